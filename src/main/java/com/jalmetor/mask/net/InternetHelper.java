/*
 * Holds process-wide HTTP setup: a single cookie jar that keeps cookies in shared preferences, and
 * a builder step that adds a bundled certificate to the trusted set on older Android versions.
 */
package com.jalmetor.mask.net;

import android.os.Build;

import com.franmontiel.persistentcookiejar.ClearableCookieJar;
import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.jalmetor.library.utils.FileUtil;
import com.jalmetor.mask.Application;
import com.jalmetor.mask.R;
import com.jalmetor.mask.util.LogWriter;

import java.security.cert.X509Certificate;

import okhttp3.CookieJar;
import okhttp3.OkHttpClient;
import okhttp3.tls.Certificates;
import okhttp3.tls.HandshakeCertificates;

public class InternetHelper {
    /**
     * volatile makes sure a thread that sees the field as non-null also sees a fully built jar,
     * which the double-checked locking below depends on.
     */
    private static volatile ClearableCookieJar sSharedCookieJar;

    public static CookieJar getSharedCookieJar() {
        // The first check avoids locking once the jar exists; the second, inside the lock, stops
        // two threads that both saw null from creating two jars.
        if (sSharedCookieJar == null) {
            synchronized (InternetHelper.class) {
                if (sSharedCookieJar == null) {
                    // Cookies are held in an in-memory set cache and written through to shared
                    // preferences, so they survive process restarts.
                    sSharedCookieJar = new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(Application.get()));
                }
            }
        }

        return sSharedCookieJar;
    }

    public static OkHttpClient.Builder createMaskServerTrustingClientPreLollipop(OkHttpClient.Builder okHttpClientBuilder) {
        // Applies to API levels below 22; newer devices get the builder back untouched.
        if (Build.VERSION.SDK_INT < 22) {
            try {
                X509Certificate maskCertificate = Certificates.decodeCertificatePem(FileUtil.readTextFile(Application.get().getResources().openRawResource(R.raw.mask_server_intermediate_certificate)));
                // The bundled certificate is trusted in addition to the platform's own roots, not
                // instead of them.
                HandshakeCertificates certificates = new HandshakeCertificates.Builder().addTrustedCertificate(maskCertificate).addPlatformTrustedCertificates().build();
                okHttpClientBuilder.sslSocketFactory(certificates.sslSocketFactory(), certificates.trustManager());
            } catch (Exception ex) {
                // On any failure, such as an unreadable resource or bad PEM, the error is logged
                // and the builder keeps its default TLS settings.
                LogWriter.writeLog(6, "OkHttpTLSCompat", "Error while configuring certificate" + ex);
            }
        }

        // The same builder is returned so callers can keep chaining.
        return okHttpClientBuilder;
    }
}
