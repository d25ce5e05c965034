/*
 * Sends JSON API requests on a four-thread pool and delivers each outcome back on the main looper.
 * call() snapshots the token, and request() encodes the parameters as a query or form body and
 * unwraps the response envelope. A successful login or logout then rewrites the token and user in
 * both the volatile fields and SharedPreferences. Cancelling a Call only suppresses its callback:
 * the request and any sign-in it triggers still complete.
 */
package com.norvato.movies4u;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Client for the GoldFlix API. Reads are GET with the parameters in the query, calls that change
 * state are POST with a form body. The session token goes with every call and, with the user,
 * is kept across restarts.
 */
public final class Api {

    /**
     * Called on the main thread. On success data is a non-null object and err is null; on failure
     * err holds the message to show.
     */
    public interface Callback { void done(JSONObject data, String err); }

    /** A call in flight; after cancel() its callback never runs. */
    public static final class Call {
        /**
         * Volatile because cancel() can run on any thread while the check happens in the
         * main-thread post.
         */
        private volatile boolean cancelled;
        public void cancel() { cancelled = true; }
    }

    private static final String PREFS = "goldflix_api";
    /**
     * Shown for any failure other than ApiError, such as a timeout, an unreachable host or a body
     * that is not JSON.
     */
    private static final String OFFLINE = "Can't reach GoldFlix. Check your connection and try again.";

    private final String base;
    private final SharedPreferences prefs;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService pool = Executors.newFixedThreadPool(4);
    /**
     * Volatile because pool threads write it in signIn and signOut while call() and signedIn()
     * read it on other threads.
     */
    private volatile String token;
    /** The signed-in user (name, email); empty when signed out. */
    public volatile JSONObject user = new JSONObject();

    public Api(Context context, String base) {
        this.base = base;
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        token = prefs.getString("token", null);
        try { user = new JSONObject(prefs.getString("user", "{}")); } catch (Exception ignored) {}
    }

    public static Map<String, String> params(String... kv) {
        Map<String, String> map = new LinkedHashMap<>();
        // Pairs each key with the next argument, so an odd trailing key is dropped: params("q",
        // "x", "page") gives {q=x}. Insertion order is kept for the encoded string.
        for (int i = 0; i + 1 < kv.length; i += 2) map.put(kv[i], kv[i + 1]);
        return map;
    }

    public boolean signedIn() { return token != null; }

    public Call call(String endpoint, Map<String, String> params, boolean post, Callback callback) {
        Call call = new Call();
        // Read once here, so a login or logout that finishes meanwhile does not change this
        // request's header.
        String session = token;
        pool.execute(() -> {
            JSONObject data = null;
            String err = null;
            try {
                data = request(endpoint, params, post, session);
                // Only reached when the server answered ok, because request() throws otherwise.
                if ("login".equals(endpoint)) signIn(data);
                else if ("logout".equals(endpoint)) signOut();
            } catch (Exception e) {
                err = e instanceof ApiError ? e.getMessage() : OFFLINE;
            }
            JSONObject result = data;
            String error = err;
            // Cancellation is checked when the post runs, so cancel() on the main thread before
            // then suppresses the callback.
            main.post(() -> { if (!call.cancelled) callback.done(result, error); });
        });
        return call;
    }

    private JSONObject request(String endpoint, Map<String, String> params, boolean post, String session)
            throws Exception {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (form.length() > 0) form.append('&');
            form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
        }
        // Example: a GET to endpoint search with q="a b" gives base + "search?q=a+b". A POST keeps
        // the bare URL and sends that same string as the body.
        String url = base + endpoint + (!post && form.length() > 0 ? "?" + form : "");
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            conn.setRequestProperty("Accept", "application/json");
            if (session != null) conn.setRequestProperty("Authorization", "Bearer " + session);
            if (post) {
                byte[] body = form.toString().getBytes(StandardCharsets.UTF_8);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = conn.getOutputStream()) { out.write(body); }
            }
            int code = conn.getResponseCode();
            // Error statuses are read from the error stream so the server's message survives. When
            // that stream is null, read() yields {}, ok is false and a 500 becomes "Something went
            // wrong (500)."
            JSONObject json = new JSONObject(read(code >= 400 ? conn.getErrorStream() : conn.getInputStream()));
            if (!json.optBoolean("ok")) {
                throw new ApiError(json.optString("error", "Something went wrong (" + code + ")."));
            }
            // A missing data object becomes an empty one, so a success never passes null to the
            // callback.
            JSONObject data = json.optJSONObject("data");
            return data == null ? new JSONObject() : data;
        } finally {
            conn.disconnect();
        }
    }

    private void signIn(JSONObject data) {
        JSONObject u = data.optJSONObject("user");
        token = data.optString("token", null);
        user = u == null ? new JSONObject() : u;
        prefs.edit().putString("token", token).putString("user", user.toString()).apply();
    }

    private void signOut() {
        token = null;
        user = new JSONObject();
        prefs.edit().remove("token").remove("user").apply();
    }

    private static String read(InputStream in) throws Exception {
        if (in == null) return "{}";
        try (InputStream s = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = s.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toString("UTF-8");
        }
    }

    private static final class ApiError extends Exception {
        ApiError(String message) { super(message); }
    }
}
