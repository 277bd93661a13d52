#!/usr/bin/env python3
"""Android side of the build, run by Maven at generate-sources (see pom.xml).

Unpacks the AARs and the apklib that `copy-dependencies` put in target/aars, explodes their
classes into target/classes, runs Debian's aapt over the app's and the AARs' resources, and
writes an R class for each AAR package that holds that AAR's names with the merged ids.
Usage: python3 build/android.py <framework-res.apk>
"""
import glob, os, re, shutil, subprocess, sys, zipfile

FRAMEWORK = sys.argv[1]
ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, "target")
CLASSES, R_OUT = os.path.join(T, "classes"), os.path.join(T, "generated-sources", "r")
R_NEW = os.path.join(T, "aapt", "r")
APKLIB_SRC = os.path.join(T, "generated-sources", "apklib")
APP_PACKAGES = ["com.jalmetor.library"]


def package_of(manifest):
    return re.search(r'package="([^"]+)"', open(manifest, encoding="utf-8").read()).group(1)


def explode(jar):
    with zipfile.ZipFile(jar) as z:
        for name in z.namelist():
            if name.endswith("/") or (name.startswith("META-INF/") and not name.endswith(".kotlin_module")):
                continue
            z.extract(name, CLASSES)


def fix_resources(res):
    """Rewrites what aapt 10 can't read in the unpacked copies."""
    for path in glob.glob(os.path.join(res, "*", "*.xml")):
        text = original = open(path, encoding="utf-8").read()
        folder = os.path.basename(os.path.dirname(path))
        if folder.startswith("values"):
            text = re.sub(r"<id name=\"([^\"]+)\"\s*/>", r'<item type="id" name="\1"/>', text)
            text = re.sub(r'<attr ([^>]*name="android:[^>]*)>', lambda m: "<attr %s>" % re.sub(r'\s*format="[^"]*"', "", m.group(1)), text)
        elif folder.startswith("layout"):
            text = text.replace('"@id/', '"@+id/')
        if text != original:
            open(path, "w", encoding="utf-8").write(text)


def unpack(archive):
    name = os.path.splitext(os.path.basename(archive))[0]
    out = os.path.join(T, "aar", name)
    stamp = os.path.join(out, ".unpacked")
    if not os.path.exists(stamp):
        shutil.rmtree(out, ignore_errors=True)
        with zipfile.ZipFile(archive) as z:
            for entry in z.namelist():
                if entry in ("classes.jar", "R.txt", "AndroidManifest.xml") or entry.startswith(("libs/", "res/")):
                    z.extract(entry, out)
                elif entry.startswith("src/") and not entry.endswith("/"):
                    target = os.path.join(APKLIB_SRC, entry[4:])
                    os.makedirs(os.path.dirname(target), exist_ok=True)
                    with open(target, "wb") as f:
                        f.write(z.read(entry))
        for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar")):
            if os.path.exists(jar):
                explode(jar)
        if os.path.isdir(os.path.join(out, "res")):
            fix_resources(os.path.join(out, "res"))
        open(stamp, "w").close()
    return out


def read_symbols(path):
    """R.txt lines: `int type name value` and `int[] styleable name { ... }`."""
    symbols = {}
    for line in open(path, encoding="utf-8"):
        parts = line.split(None, 3)
        if len(parts) == 4:
            symbols[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return symbols


def write_r(package, names, merged):
    types = {}
    for key in names:
        if key in merged:
            types.setdefault(key[0], []).append((key[1],) + merged[key])
    lines = ["package %s;" % package, "", "public final class R {"]
    for rtype in sorted(types):
        lines.append("  public static final class %s {" % rtype)
        for name, jtype, value in sorted(types[rtype]):
            lines.append("    public static final %s %s = %s;" % (jtype, name, value))
        lines.append("  }")
    lines.append("}")
    folder = os.path.join(R_NEW, *package.split("."))
    os.makedirs(folder, exist_ok=True)
    open(os.path.join(folder, "R.java"), "w", encoding="utf-8").write("\n".join(lines) + "\n")


def sync(wanted, out):
    """Makes `out` hold exactly `wanted` ({relative path: source}), touching only what differs, so
    that the compilers see unchanged files as unchanged. Sources are linked, or copied when
    `copy` is set (generated files)."""
    for root, _, files in os.walk(out):
        for name in files:
            relative = os.path.relpath(os.path.join(root, name), out)
            if relative not in wanted:
                os.remove(os.path.join(root, name))
    for relative, (source, copy) in wanted.items():
        target = os.path.join(out, relative)
        if copy:
            data = open(source, "rb").read()
            if os.path.exists(target) and open(target, "rb").read() == data:
                continue
            os.makedirs(os.path.dirname(target), exist_ok=True)
            open(target, "wb").write(data)
        elif not os.path.islink(target) or os.readlink(target) != source:
            os.makedirs(os.path.dirname(target), exist_ok=True)
            if os.path.lexists(target):
                os.remove(target)
            os.symlink(source, target)


def tree(folder, copy):
    return {os.path.relpath(p, folder): (p, copy) for p in glob.glob(os.path.join(folder, "**", "*.*"), recursive=True)}


def link_sources():
    """Kotlin has no exclude list: link the sources that pom.xml's compiler excludes leave in
    into one tree, which both compilers build."""
    excluded = set(re.findall(r"<exclude>([^<]+)</exclude>", open(os.path.join(ROOT, "pom.xml"), encoding="utf-8").read()))
    wanted = tree(os.path.join(ROOT, "src", "main", "java"), False)
    sync({k: v for k, v in wanted.items() if k not in excluded}, os.path.join(T, "main-sources"))


def main():
    os.makedirs(CLASSES, exist_ok=True)
    link_sources()
    libraries = [unpack(a) for a in sorted(glob.glob(os.path.join(T, "aars", "*.aar")) + glob.glob(os.path.join(T, "aars", "*.apklib")))]
    extra = list(APP_PACKAGES)
    by_package = {}
    for lib in libraries:
        package = package_of(os.path.join(lib, "AndroidManifest.xml"))
        if os.path.exists(os.path.join(lib, "R.txt")):
            by_package.setdefault(package, set()).update(read_symbols(os.path.join(lib, "R.txt")))
        elif os.path.isdir(os.path.join(lib, "res")):
            extra.append(package)
    shutil.rmtree(R_NEW, ignore_errors=True)
    os.makedirs(R_NEW)
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
               "-M", os.path.join(ROOT, "src", "main", "AndroidManifest.xml"), "-S", os.path.join(ROOT, "src", "main", "res")]
    for lib in libraries:
        if os.path.isdir(os.path.join(lib, "res")):
            command += ["-S", os.path.join(lib, "res")]
    if os.path.isdir(os.path.join(ROOT, "src", "main", "assets")):
        command += ["-A", os.path.join(ROOT, "src", "main", "assets")]
    command += ["-I", FRAMEWORK, "-J", R_NEW, "--extra-packages", ":".join(extra),
                "--output-text-symbols", os.path.join(T, "aapt"), "-F", os.path.join(T, "resources.ap_")]
    os.makedirs(os.path.join(T, "aapt"), exist_ok=True)
    if subprocess.run(command).returncode != 0:
        sys.exit("aapt failed")
    merged = read_symbols(os.path.join(T, "aapt", "R.txt"))
    for package, names in by_package.items():
        if package not in extra:
            write_r(package, names, merged)
    sync(tree(R_NEW, True), R_OUT)


if __name__ == "__main__":
    main()
