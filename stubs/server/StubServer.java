/*
 * Stand-in replacement of the app's backend, for local runs and tests (not part of the app).
 * A small HTTP server on the JDK's com.sun.net.httpserver that keeps all state in memory and
 * answers the endpoints listed in ENDPOINTS.md. This file holds the start/stop API, routing,
 * request parsing (query, JSON, multipart) and the JSON reply helpers.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Routes each request through handle and dispatch: the decoded path loses any segments ahead of
 * the first ROOTS name, a path with none of them is treated as media/<last segment>, and the first
 * registered Route whose method and segment count match, with literal segments equal, gets a Req
 * built from the query, the JSON body or the multipart "string" part, and the uploaded files.
 * Handlers run while holding the monitor of the State made by the latest start, so they run one at
 * a time; pushesFor, placeRequests and mailsTo take the same lock to copy what the handlers
 * recorded. A handler's JSONObject becomes a 200 reply carrying the Req's response headers, null
 * becomes a 204, and a Reply is sent as it is. An ApiError becomes its status and JSON form, and
 * any other exception becomes a 500 in the same form.
 */
public final class StubServer {

    /** Leading path segments a request may start with; anything before them (e.g. "mask/") is a base-URL prefix. */
    private static final List<String> ROOTS = Arrays.asList("api", "media", "stub", "verify");

    private static HttpServer sHttpServer;
    private static ExecutorService sExecutor;
    private static State sState;
    private static final List<Route> ROUTES = new ArrayList<>();

    static {
        AccountApi.register();
        ContactApi.register();
        PlaceApi.register();
        ChatApi.register();
        NotifyApi.register();
    }

    private StubServer() {
    }

    /** Starts the server on the port from the system property stub.port (default 8089). */
    public static void main(String[] args) throws IOException {
        start(Integer.getInteger("stub.port", 8089));
        System.out.println("stub server listening on http://" + host() + ":" + port() + "/");
    }

    /** Starts the server with fresh, empty state; port 0 picks a free port. Returns the bound port. */
    public static synchronized int start(int port) throws IOException {
        stop();
        sState = new State();
        sHttpServer = HttpServer.create(new InetSocketAddress(host(), port), 0);
        sHttpServer.createContext("/", StubServer::handle);
        sExecutor = Executors.newFixedThreadPool(8, runnable -> {
            Thread thread = new Thread(runnable, "stub-server");
            thread.setDaemon(true);
            return thread;
        });
        sHttpServer.setExecutor(sExecutor);
        sHttpServer.start();
        return port();
    }

    public static synchronized void stop() {
        if (sHttpServer != null) {
            sHttpServer.stop(0);
            sHttpServer = null;
            sExecutor.shutdownNow();
        }
    }

    public static synchronized int port() {
        return sHttpServer == null ? -1 : sHttpServer.getAddress().getPort();
    }

    /** What the server would have pushed to one device (its registration_id or device_id), oldest first. */
    public static List<Map<String, String>> pushesFor(String deviceToken) {
        State state = sState;
        if (state == null) {
            return Collections.emptyList();
        }
        synchronized (state) {
            State.Device device = state.deviceByToken(deviceToken);
            return device == null ? Collections.emptyList() : new ArrayList<>(device.pushes);
        }
    }

    /** The city and site requests the server has received, oldest first. */
    public static List<JSONObject> placeRequests() {
        State state = sState;
        if (state == null) {
            return Collections.emptyList();
        }
        synchronized (state) {
            return new ArrayList<>(state.placeRequests);
        }
    }

    /** The mails (verification links, temporary passwords) the server would have sent to an address. */
    public static List<Map<String, String>> mailsTo(String email) {
        State state = sState;
        if (state == null) {
            return Collections.emptyList();
        }
        synchronized (state) {
            List<Map<String, String>> result = new ArrayList<>();
            for (Map<String, String> mail : state.mails) {
                if (mail.get("to").equalsIgnoreCase(email)) {
                    result.add(mail);
                }
            }
            return result;
        }
    }

    private static String host() {
        return System.getProperty("stub.host", "127.0.0.1");
    }

    // ---------------------------------------------------------------- routing

    interface Handler {
        Object handle(Req req) throws Exception;
    }

    private static final class Route {
        final String mMethod;
        final String[] mSegments;
        final Handler mHandler;

        Route(String method, String pattern, Handler handler) {
            mMethod = method;
            mSegments = pattern.split("/");
            mHandler = handler;
        }

        Map<String, String> match(String method, List<String> segments) {
            if (!mMethod.equals(method) || segments.size() != mSegments.length) {
                return null;
            }
            Map<String, String> vars = new HashMap<>();
            for (int i = 0; i < mSegments.length; i++) {
                String pattern = mSegments[i];
                if (pattern.startsWith("{")) {
                    vars.put(pattern.substring(1, pattern.length() - 1), segments.get(i));
                } else if (!pattern.equals(segments.get(i))) {
                    return null;
                }
            }
            return vars;
        }
    }

    /** Registers a route; literal routes must be registered before ones with a {variable} in the same place. */
    static void route(String method, String pattern, Handler handler) {
        ROUTES.add(new Route(method, pattern, handler));
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = dispatch(exchange);
        } catch (ApiError error) {
            reply = Reply.json(error.mStatus, error.toJson());
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.json(500, new ApiError(500, 0, "Internal error: " + e).toJson());
        }
        if (Boolean.getBoolean("stub.verbose")) {
            System.err.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + reply.mStatus);
        }
        for (Map.Entry<String, String> header : reply.mHeaders.entrySet()) {
            exchange.getResponseHeaders().add(header.getKey(), header.getValue());
        }
        if (reply.mBody == null) {
            exchange.sendResponseHeaders(reply.mStatus, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", reply.mContentType);
            exchange.sendResponseHeaders(reply.mStatus, reply.mBody.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.mBody);
            }
        }
        exchange.close();
    }

    private static Reply dispatch(HttpExchange exchange) throws Exception {
        List<String> segments = new ArrayList<>();
        for (String segment : exchange.getRequestURI().getRawPath().split("/")) {
            if (!segment.isEmpty()) {
                segments.add(URLDecoder.decode(segment, "UTF-8"));
            }
        }
        String name = segments.isEmpty() ? null : segments.get(segments.size() - 1);
        while (!segments.isEmpty() && !ROOTS.contains(segments.get(0))) {
            segments.remove(0);
        }
        if (segments.isEmpty() && name != null) {
            // A file's URL on any of the app's media hosts: its path ends in the file's name.
            segments = Arrays.asList("media", name);
        }
        String method = exchange.getRequestMethod().toUpperCase(Locale.US);
        for (Route route : ROUTES) {
            Map<String, String> vars = route.match(method, segments);
            if (vars != null) {
                Req req = new Req(exchange, sState, vars, readAll(exchange.getRequestBody()));
                Object result;
                synchronized (sState) {
                    result = route.mHandler.handle(req);
                }
                if (result instanceof Reply) {
                    return (Reply) result;
                }
                Reply reply = result == null ? Reply.empty() : Reply.json(200, (JSONObject) result);
                reply.mHeaders.putAll(req.mResponseHeaders);
                return reply;
            }
        }
        throw new ApiError(404, 3, "No such endpoint: " + method + " " + String.join("/", segments));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- replies and errors

    static final class Reply {
        final int mStatus;
        final byte[] mBody;
        final String mContentType;
        final Map<String, String> mHeaders = new LinkedHashMap<>();

        Reply(int status, byte[] body, String contentType) {
            mStatus = status;
            mBody = body;
            mContentType = contentType;
        }

        static Reply json(int status, JSONObject json) {
            return new Reply(status, json.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        }

        /** 204 with no body: the app's callback turns it into onSuccess(null). */
        static Reply empty() {
            return new Reply(204, null, null);
        }
    }

    /** An error reply in the app's form: HTTP status plus {"error_code", "message", "data"}. */
    static final class ApiError extends RuntimeException {
        final int mStatus;
        final int mCode;
        final JSONObject mData;

        ApiError(int status, int code, String message) {
            this(status, code, message, null);
        }

        ApiError(int status, int code, String message, JSONObject data) {
            super(message);
            mStatus = status;
            mCode = code;
            mData = data;
        }

        JSONObject toJson() {
            return obj("error_code", mCode, "message", getMessage(), "data", mData == null ? JSONObject.NULL : mData);
        }
    }

    static ApiError badRequest(String message) {
        return new ApiError(400, 4, message);
    }

    static ApiError forbidden(String message) {
        return new ApiError(403, 2, message);
    }

    static ApiError notFound(String message) {
        return new ApiError(404, 3, message);
    }

    // ---------------------------------------------------------------- requests

    /** One parsed request: path variables, query values, the JSON body (or multipart "string" part) and files. */
    static final class Req {
        final State mState;
        final String mMethod;
        final Map<String, String> mVars;
        final Map<String, List<String>> mQuery = new HashMap<>();
        final Map<String, Part> mParts = new HashMap<>();
        final Map<String, String> mResponseHeaders = new LinkedHashMap<>();
        final JSONObject mJson;
        private final HttpExchange mExchange;
        private State.Entity mMe;

        Req(HttpExchange exchange, State state, Map<String, String> vars, byte[] body) throws IOException {
            mExchange = exchange;
            mState = state;
            mMethod = exchange.getRequestMethod();
            mVars = vars;
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    if (pair.isEmpty()) {
                        continue;
                    }
                    int eq = pair.indexOf('=');
                    String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                    String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                    mQuery.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
                }
            }
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            JSONObject json = new JSONObject();
            if (contentType != null && contentType.toLowerCase(Locale.US).startsWith("multipart/")) {
                parseMultipart(body, contentType, mParts);
                Part stringPart = mParts.get("string");
                if (stringPart != null) {
                    json = parseJson(new String(stringPart.mData, StandardCharsets.UTF_8));
                }
            } else if (body.length > 0) {
                json = parseJson(new String(body, StandardCharsets.UTF_8));
            }
            mJson = json;
        }

        private static JSONObject parseJson(String text) {
            String trimmed = text.trim();
            if (trimmed.isEmpty()) {
                return new JSONObject();
            }
            try {
                return new JSONObject(trimmed);
            } catch (JSONException e) {
                throw badRequest("Body is not a JSON object");
            }
        }

        /** The caller, from the token in "Authorization: Bearer <token>"; 401 without one. */
        State.Entity me() {
            if (mMe == null) {
                mMe = mState.entityForToken(token());
                if (mMe == null) {
                    throw new ApiError(401, 1, "Not logged in");
                }
            }
            return mMe;
        }

        String token() {
            String auth = mExchange.getRequestHeaders().getFirst("Authorization");
            if (auth != null && !auth.trim().isEmpty()) {
                auth = auth.trim();
                return auth.regionMatches(true, 0, "Bearer ", 0, 7) ? auth.substring(7).trim() : auth;
            }
            return null;
        }

        /** Hands the token to the app as the "token" field of the reply. */
        JSONObject withToken(JSONObject reply, String token) throws JSONException {
            reply.put("token", token);
            return reply;
        }

        long varLong(String name) {
            try {
                return Long.parseLong(mVars.get(name));
            } catch (NumberFormatException e) {
                throw badRequest("Bad id in path: " + mVars.get(name));
            }
        }

        String q(String key) {
            List<String> values = mQuery.get(key);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        boolean has(String key) {
            return q(key) != null && !q(key).isEmpty();
        }

        long qLong(String key, long fallback) {
            String value = q(key);
            return value == null || value.isEmpty() || value.equals("null") ? fallback : (long) Double.parseDouble(value);
        }

        double qDouble(String key, double fallback) {
            String value = q(key);
            return value == null || value.isEmpty() || value.equals("null") ? fallback : Double.parseDouble(value);
        }

        boolean qBool(String key) {
            String value = q(key);
            return value != null && (value.equalsIgnoreCase("true") || value.equals("1"));
        }

        /** A repeated query value sent as key[]=a&key[]=b (or key=a&key=b, or key=[a,b]) as numbers. */
        double[] qRange(String key) {
            List<String> values = new ArrayList<>();
            for (String name : new String[] {key + "[]", key}) {
                List<String> found = mQuery.get(name);
                if (found != null) {
                    for (String value : found) {
                        for (String piece : value.replace("[", "").replace("]", "").split(",")) {
                            if (!piece.trim().isEmpty()) {
                                values.add(piece.trim());
                            }
                        }
                    }
                }
            }
            if (values.size() < 2) {
                return null;
            }
            return new double[] {Double.parseDouble(values.get(0)), Double.parseDouble(values.get(1))};
        }

        String str(String key) {
            return mJson.isNull(key) ? null : mJson.optString(key);
        }

        String str(String key, String fallback) {
            String value = str(key);
            return value == null ? fallback : value;
        }

        long jLong(String key, long fallback) {
            return mJson.isNull(key) ? fallback : mJson.optLong(key, fallback);
        }

        /** Accepts true/false and 1/0. */
        Boolean jBool(String key) {
            if (mJson.isNull(key)) {
                return null;
            }
            Object value = mJson.opt(key);
            if (value instanceof Boolean) {
                return (Boolean) value;
            }
            return mJson.optInt(key, 0) != 0 || "true".equalsIgnoreCase(String.valueOf(value));
        }

        List<Long> jLongs(String key) {
            List<Long> result = new ArrayList<>();
            JSONArray array = mJson.optJSONArray(key);
            if (array == null && mJson.opt(key) instanceof String) {
                try {
                    array = new JSONArray(mJson.optString(key));
                } catch (JSONException ignored) {
                    // not a list
                }
            }
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    result.add(array.optLong(i));
                }
            }
            return result;
        }

        Part file(String... names) {
            for (String name : names) {
                Part part = mParts.get(name);
                if (part != null && part.mFileName != null && part.mData.length > 0) {
                    return part;
                }
            }
            return null;
        }
    }

    /** One multipart part. */
    static final class Part {
        final String mName;
        final String mFileName;
        final String mContentType;
        final byte[] mData;

        Part(String name, String fileName, String contentType, byte[] data) {
            mName = name;
            mFileName = fileName;
            mContentType = contentType;
            mData = data;
        }
    }

    private static void parseMultipart(byte[] body, String contentType, Map<String, Part> parts) {
        String boundary = null;
        for (String param : contentType.split(";")) {
            String trimmed = param.trim();
            if (trimmed.toLowerCase(Locale.US).startsWith("boundary=")) {
                boundary = trimmed.substring(9).replace("\"", "");
            }
        }
        if (boundary == null) {
            throw badRequest("Multipart body without boundary");
        }
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int position = indexOf(body, delimiter, 0);
        while (position >= 0) {
            int start = position + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delimiter, headerEnd);
            if (headerEnd < 0 || next < 0) {
                break;
            }
            String name = null;
            String fileName = null;
            String partType = null;
            for (String line : new String(body, start, headerEnd - start, StandardCharsets.UTF_8).split("\r\n")) {
                String lower = line.toLowerCase(Locale.US);
                if (lower.startsWith("content-disposition:")) {
                    name = headerParam(line, "name");
                    fileName = headerParam(line, "filename");
                } else if (lower.startsWith("content-type:")) {
                    partType = line.substring(13).trim();
                }
            }
            int dataEnd = Math.max(headerEnd + 4, next - 2);
            if (name != null) {
                parts.put(name, new Part(name, fileName, partType, Arrays.copyOfRange(body, headerEnd + 4, dataEnd)));
            }
            position = next;
        }
    }

    private static String headerParam(String header, String param) {
        for (String piece : header.split(";")) {
            String trimmed = piece.trim();
            if (trimmed.startsWith(param + "=")) {
                return trimmed.substring(param.length() + 1).replace("\"", "");
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- JSON helpers

    /** A JSON object from key/value pairs; a null value leaves the key out (use JSONObject.NULL for an explicit null). */
    static JSONObject obj(Object... keyValues) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < keyValues.length; i += 2) {
                Object value = keyValues[i + 1];
                if (value instanceof Double && (((Double) value).isNaN() || ((Double) value).isInfinite())) {
                    continue;
                }
                if (value != null) {
                    json.put((String) keyValues[i], value);
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    static JSONArray arr(Iterable<?> values) {
        JSONArray array = new JSONArray();
        for (Object value : values) {
            array.put(value);
        }
        return array;
    }
}
