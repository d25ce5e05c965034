/*
 * Stand-in for the GoldFlix API server (and its artwork, media and update-file hosts), which
 * can't be had here. A small working replacement on loopback, built on the JDK's HTTP server:
 *   http://127.0.0.1:18480/api/<endpoint>   the API (wire protocol in the README)
 *   http://127.0.0.1:18480/files/...        placeholder artwork (see StubFiles)
 *   https://127.0.0.1:18443/...             media, subtitles, embed pages, the update APK (self-signed)
 * Every answer is computed from stubs/catalog.json, stubs/release.json and the state that calls
 * leave (sessions, My List, likes, progress, watched, plays). In-process use: start(), reset(),
 * stop(); by itself: main(). The keystore and APK come from the build (target/stubs), overridable
 * with -Dstub.keystore=... -Dstub.apk=... or as the two arguments of main().
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ApiStub {
    public static final String HOST = "127.0.0.1";
    public static final int API_PORT = 18480, TLS_PORT = 18443;
    static final String API_URL = "http://" + HOST + ":" + API_PORT, TLS_URL = "https://" + HOST + ":" + TLS_PORT;
    static final String KEY_ALIAS = "goldflix-stub", KEY_PASSWORD = "goldflix-stub";
    private static final int PAGE_SIZE = 20;
    private static final long WEEK_MS = 7L * 24 * 3600 * 1000;

    private static HttpServer api;
    private static HttpsServer tls;
    /** True when another class loader in this JVM (e.g. a second Robolectric sandbox) runs the servers. */
    private static boolean remote;
    static final Object lock = new Object();

    // Catalog, loaded from the data files.
    static final Map<Integer, JSONObject> titles = new LinkedHashMap<>();
    static final Map<Integer, Episode> episodes = new LinkedHashMap<>();
    static final Map<Integer, List<Episode>> episodesOf = new HashMap<>();
    private static final Map<String, JSONObject> users = new HashMap<>();
    private static JSONObject release;

    // State left by calls.
    private static final Map<String, String> sessions = new HashMap<>();            // token -> email
    private static final Map<String, List<Integer>> lists = new HashMap<>();        // email -> saved ids, newest first
    private static final Map<String, Map<Integer, Integer>> likes = new HashMap<>(); // email -> id -> 1
    private static final Map<String, Map<String, Progress>> progress = new HashMap<>(); // email -> "id:ep"
    private static final List<long[]> plays = new ArrayList<>();                    // {id, time}
    private static long seq = 0;

    static final class Episode {
        int id, titleId, season, number, duration; String name;
    }

    static final class Progress {
        int id, episode, position, duration; boolean finished; long updated;
    }

    static final class Fail extends Exception {
        final int status;
        Fail(int status, String message) { super(message); this.status = status; }
    }

    private ApiStub() {}

    /* ── Lifecycle ── */

    public static void main(String[] args) throws Exception {
        if (args.length > 0) System.setProperty("stub.keystore", args[0]);
        if (args.length > 1) System.setProperty("stub.apk", args[1]);
        start();
        System.out.println("GoldFlix API stand-in: " + API_URL + "/api/  files: " + API_URL + "/files/  media: " + TLS_URL + "/");
        System.out.println("Catalog " + Paths.get(dataDir(), "catalog.json").toAbsolutePath() + ", keystore " + keystorePath() + ", apk " + apkPath());
        Thread.currentThread().join();
    }

    /**
     * Starts both servers (once per class loader), loads the data files and makes this JVM trust
     * the stand-in's certificate. If another class loader already runs them, this one uses those.
     */
    public static synchronized void start() throws Exception {
        if (api != null || remote) { trustStubCertificate(); return; }
        load();
        HttpServer a;
        try {
            a = HttpServer.create(new InetSocketAddress(HOST, API_PORT), 0);
        } catch (BindException e) {
            remote = true; trustStubCertificate(); return;
        }
        a.createContext("/api/", ApiStub::handleApi);
        a.createContext("/files/", StubFiles::handleFiles);
        a.createContext("/stub/reset", ex -> {
            try { reset(); } catch (Exception e) { throw new IOException(e); }
            send(ex, 200, "application/json", "{\"ok\":true,\"data\":{}}".getBytes(StandardCharsets.UTF_8));
        });
        a.setExecutor(Executors.newCachedThreadPool(daemon()));

        HttpsServer t = HttpsServer.create(new InetSocketAddress(HOST, TLS_PORT), 0);
        KeyStore ks = keystore();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, KEY_PASSWORD.toCharArray());
        SSLContext server = SSLContext.getInstance("TLS");
        server.init(kmf.getKeyManagers(), null, null);
        t.setHttpsConfigurator(new HttpsConfigurator(server));
        t.createContext("/", StubFiles::handleTls);
        t.setExecutor(Executors.newCachedThreadPool(daemon()));
        a.start(); t.start();
        api = a; tls = t;
        trustStubCertificate();
    }

    public static synchronized void stop() {
        if (api != null) api.stop(0);
        if (tls != null) tls.stop(0);
        api = null; tls = null; remote = false;
    }

    /** Forgets every session, list, like, progress entry and play, and re-reads the data files. */
    public static void reset() throws Exception {
        if (remote) {
            HttpURLConnection c = (HttpURLConnection) new URL(API_URL + "/stub/reset").openConnection();
            c.setRequestMethod("POST");
            if (c.getResponseCode() != 200) throw new IOException("reset failed: HTTP " + c.getResponseCode());
            c.disconnect();
            return;
        }
        synchronized (lock) {
            sessions.clear(); lists.clear(); likes.clear(); progress.clear(); plays.clear(); seq = 0;
            load();
        }
    }

    /** The live release description (from release.json); tests may change it, e.g. min_build. */
    public static JSONObject release() { return release; }

    /** Makes HttpsURLConnection (and so the app's downloads and ExoPlayer) trust the stand-in's certificate. */
    public static void trustStubCertificate() throws Exception {
        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
        trust.load(null, null);
        trust.setCertificateEntry(KEY_ALIAS, keystore().getCertificate(KEY_ALIAS));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, tmf.getTrustManagers(), null);
        SSLContext.setDefault(ctx);
        HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
    }

    private static java.util.concurrent.ThreadFactory daemon() {
        return r -> { Thread th = new Thread(r, "goldflix-api-stub"); th.setDaemon(true); return th; };
    }

    static String dataDir() { return System.getProperty("stub.dir", "stubs"); }
    static String keystorePath() { return System.getProperty("stub.keystore", "target/stubs/stub-tls.p12"); }
    static String apkPath() { return System.getProperty("stub.apk", "target/stubs/update.apk"); }

    private static KeyStore keystore() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystorePath())) { ks.load(in, KEY_PASSWORD.toCharArray()); }
        return ks;
    }

    private static void load() throws Exception {
        JSONObject catalog = new JSONObject(new String(Files.readAllBytes(Paths.get(dataDir(), "catalog.json")), StandardCharsets.UTF_8));
        release = new JSONObject(new String(Files.readAllBytes(Paths.get(dataDir(), "release.json")), StandardCharsets.UTF_8));
        titles.clear(); episodes.clear(); episodesOf.clear(); users.clear();
        JSONArray us = catalog.getJSONArray("users");
        for (int i = 0; i < us.length(); i++) users.put(us.getJSONObject(i).getString("email").toLowerCase(Locale.ROOT), us.getJSONObject(i));
        JSONArray ts = catalog.getJSONArray("titles");
        for (int i = 0; i < ts.length(); i++) {
            JSONObject t = ts.getJSONObject(i);
            titles.put(t.getInt("id"), t);
            List<Episode> eps = new ArrayList<>();
            JSONArray seasons = t.optJSONArray("seasons");
            if (seasons != null) for (int s = 0; s < seasons.length(); s++) {
                JSONArray list = seasons.getJSONObject(s).getJSONArray("episodes");
                for (int e = 0; e < list.length(); e++) {
                    Episode ep = new Episode();
                    ep.id = list.getJSONObject(e).getInt("id"); ep.titleId = t.getInt("id");
                    ep.season = seasons.getJSONObject(s).getInt("season"); ep.number = e + 1;
                    ep.name = list.getJSONObject(e).getString("name"); ep.duration = list.getJSONObject(e).getInt("duration");
                    eps.add(ep); episodes.put(ep.id, ep);
                }
            }
            episodesOf.put(t.getInt("id"), eps);
        }
    }

    /* ── HTTP plumbing ── */

    private static final Set<String> WRITES = Set.of("login", "logout", "watchlist", "like", "progress", "mark_watched", "metric");

    private static void handleApi(HttpExchange ex) throws IOException {
        String endpoint = ex.getRequestURI().getPath().substring("/api/".length());
        int status = 200; JSONObject body = new JSONObject();
        try {
            Map<String, String> p = parse(ex.getRequestURI().getRawQuery());
            if ("POST".equals(ex.getRequestMethod())) {
                try (InputStream in = ex.getRequestBody()) { p.putAll(parse(new String(in.readAllBytes(), StandardCharsets.UTF_8))); }
            }
            boolean write = WRITES.contains(endpoint);
            if (write != "POST".equals(ex.getRequestMethod()))
                throw new Fail(405, write ? "Use POST for " + endpoint + "." : "Use GET for " + endpoint + ".");
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
            JSONObject data;
            synchronized (lock) { data = call(endpoint, p, token); }
            body.put("ok", true).put("data", data);
        } catch (Fail f) {
            status = f.status;
            try { body.put("ok", false).put("error", f.getMessage()); } catch (Exception ignored) {}
        } catch (Exception e) {
            status = 500;
            try { body.put("ok", false).put("error", "Server error: " + e); } catch (Exception ignored) {}
        }
        send(ex, status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    private static Map<String, String> parse(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            out.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    /* ── Endpoints ── */

    private static JSONObject call(String endpoint, Map<String, String> p, String token) throws Exception {
        String user = token == null ? null : sessions.get(token);
        switch (endpoint) {
            case "login": return login(p);
            case "logout": if (token != null) sessions.remove(token); return new JSONObject();
            case "bootstrap": return new JSONObject().put("signed_in", user != null).put("server_time", System.currentTimeMillis() / 1000)
                    .put("titles", titles.size()).put("user", user == null ? JSONObject.NULL : userJson(user));
            case "home": return home(user);
            case "spotlight": return new JSONObject().put("items", cards(spotlight(), user));
            case "library": return library(need(user, token));
            case "filters": return new JSONObject().put("genres", new JSONArray(genres()));
            case "catalog": return catalog(p, user);
            case "title": return title(title(p), user);
            case "trailer": return new JSONObject().put("trailer", title(p).optString("trailer"));
            case "people": { JSONObject t = title(p); return new JSONObject().put("cast", people(t, "cast")).put("crew", people(t, "crew")); }
            case "episodes": return episodeList(title(p), integer(p, "season"), user);
            case "watchlist": return watchlist(need(user, token), title(p), flag(p, "saved"));
            case "like": return like(need(user, token), title(p), flag(p, "value"));
            case "sources": return sources(title(p), integer(p, "episode"), user);
            case "metric": return metric(title(p), p.get("event"));
            case "progress": return saveProgress(need(user, token), title(p), p);
            case "mark_watched": return markWatched(need(user, token), title(p), integer(p, "episode"), flag(p, "watched"));
            case "app_release": return appRelease(p);
            default: throw new Fail(404, "Unknown endpoint: " + endpoint);
        }
    }

    private static String need(String user, String token) throws Fail {
        if (user != null) return user;
        throw new Fail(401, token == null ? "Sign in to continue." : "Your session has ended. Sign in again.");
    }

    private static String required(Map<String, String> p, String key) throws Fail {
        String v = p.get(key);
        if (v == null || v.trim().isEmpty()) throw new Fail(400, "Missing " + key + ".");
        return v.trim();
    }

    private static int integer(Map<String, String> p, String key) throws Fail {
        try { return Integer.parseInt(required(p, key)); } catch (NumberFormatException e) { throw new Fail(400, "Invalid " + key + "."); }
    }

    private static boolean flag(Map<String, String> p, String key) throws Fail { return integer(p, key) != 0; }

    private static JSONObject title(Map<String, String> p) throws Fail {
        JSONObject t = titles.get(integer(p, "id"));
        if (t == null) throw new Fail(404, "Title not found.");
        return t;
    }

    private static JSONObject login(Map<String, String> p) throws Exception {
        String email = p.getOrDefault("email", "").trim().toLowerCase(Locale.ROOT), password = p.getOrDefault("password", "");
        if (email.isEmpty() || password.isEmpty()) throw new Fail(400, "Enter your email and password.");
        JSONObject u = users.get(email);
        if (u == null || !u.getString("password").equals(password)) throw new Fail(401, "Wrong email or password.");
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, email);
        return new JSONObject().put("token", token).put("user", userJson(email));
    }

    private static JSONObject userJson(String email) throws Exception {
        JSONObject u = users.get(email);
        return new JSONObject().put("name", u.getString("name")).put("email", u.getString("email"));
    }

    /* ── Cards and lists ── */

    static boolean isSeries(JSONObject t) { return "series".equals(t.optString("type")); }

    private static JSONObject card(JSONObject t, String user) throws Exception {
        int id = t.getInt("id");
        JSONObject c = new JSONObject().put("id", id).put("title", t.getString("title")).put("type", t.getString("type"))
                .put("year", t.optInt("year")).put("rating", t.optDouble("rating"))
                .put("poster", t.optBoolean("poster") ? API_URL + "/files/art/" + id + "-poster.png" : "")
                .put("backdrop", t.optBoolean("backdrop") ? API_URL + "/files/art/" + id + "-backdrop.png" : "")
                .put("genres", String.join(", ", strings(t.optJSONArray("genres"))))
                .put("runtime", runtime(t)).put("is_new", isNew(t))
                .put("saved", user != null && lists.getOrDefault(user, List.of()).contains(id))
                .put("description", t.optString("description"));
        return c;
    }

    private static JSONArray cards(List<JSONObject> ts, String user) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject t : ts) out.put(card(t, user));
        return out;
    }

    /** A card carrying a progress entry, for Continue watching, history and Watched. */
    private static JSONObject historyCard(Progress pr, String user) throws Exception {
        JSONObject c = card(titles.get(pr.id), user);
        Episode ep = episodes.get(pr.episode);
        c.put("position_seconds", pr.position).put("duration_seconds", pr.duration)
                .put("season", ep == null ? 0 : ep.season).put("episode", ep == null ? 0 : ep.number).put("episode_id", pr.episode);
        return c;
    }

    private static String runtime(JSONObject t) {
        if (isSeries(t)) { int n = t.optJSONArray("seasons") == null ? 0 : t.optJSONArray("seasons").length(); return n + (n == 1 ? " Season" : " Seasons"); }
        int m = t.optInt("runtime_minutes");
        return m <= 0 ? "" : (m >= 60 ? m / 60 + "h " : "") + m % 60 + "m";
    }

    /** New: among the three most recently added titles. */
    private static boolean isNew(JSONObject t) {
        List<JSONObject> latest = sorted(new ArrayList<>(titles.values()), "latest");
        for (int i = 0; i < Math.min(3, latest.size()); i++) if (latest.get(i) == t) return true;
        return false;
    }

    static List<String> strings(JSONArray a) {
        List<String> out = new ArrayList<>();
        if (a != null) for (int i = 0; i < a.length(); i++) out.add(a.optString(i));
        return out;
    }

    private static List<JSONObject> sorted(List<JSONObject> ts, String sort) {
        Comparator<JSONObject> byRating = Comparator.comparingDouble(t -> -t.optDouble("rating"));
        Comparator<JSONObject> c;
        if ("rating".equals(sort)) c = byRating;
        else if ("year".equals(sort)) c = Comparator.<JSONObject>comparingInt(t -> -t.optInt("year")).thenComparing(byRating);
        else c = Comparator.<JSONObject, String>comparing(t -> t.optString("added")).reversed();
        ts.sort(c.thenComparingInt(t -> t.optInt("id")));
        return ts;
    }

    private static List<JSONObject> ofType(String type) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject t : titles.values()) if (type.equals(t.optString("type"))) out.add(t);
        return out;
    }

    private static List<String> genres() {
        Set<String> set = new java.util.TreeSet<>();
        for (JSONObject t : titles.values()) set.addAll(strings(t.optJSONArray("genres")));
        return new ArrayList<>(set);
    }

    private static List<JSONObject> first(List<JSONObject> ts, int n) { return new ArrayList<>(ts.subList(0, Math.min(n, ts.size()))); }

    /** Titles in today's order: a rotation seeded by the day, so it changes daily. */
    private static List<JSONObject> spotlight() {
        long day = LocalDate.now().toEpochDay();
        List<JSONObject> ts = new ArrayList<>(titles.values());
        ts.sort(Comparator.comparingLong(t -> Long.hashCode((t.optInt("id") * 2654435761L) ^ (day * 40503L)) & 0xffffffffL));
        return ts;
    }

    /** Plays of the last week, most played first. */
    private static List<JSONObject> trending() {
        Map<Integer, Integer> counts = new HashMap<>();
        long since = System.currentTimeMillis() - WEEK_MS;
        for (long[] play : plays) if (play[1] >= since) counts.merge((int) play[0], 1, Integer::sum);
        List<JSONObject> ts = new ArrayList<>();
        for (int id : counts.keySet()) ts.add(titles.get(id));
        ts.sort(Comparator.<JSONObject>comparingInt(t -> -counts.get(t.optInt("id"))).thenComparingDouble(t -> -t.optDouble("rating")));
        return ts;
    }

    /** The user's progress entries, latest per title, most recent first. */
    private static List<Progress> history(String user) {
        Map<Integer, Progress> latest = new LinkedHashMap<>();
        for (Progress pr : progress.getOrDefault(user, Map.of()).values()) {
            Progress seen = latest.get(pr.id);
            if (seen == null || pr.updated > seen.updated) latest.put(pr.id, pr);
        }
        List<Progress> out = new ArrayList<>(latest.values());
        out.sort(Comparator.comparingLong(pr -> -pr.updated));
        return out;
    }

    /** Titles sharing genres with the seeds, most shared first, seeds and excluded left out. */
    private static List<JSONObject> similar(Set<String> genres, Set<Integer> exclude, String type) {
        List<JSONObject> out = new ArrayList<>();
        Map<Integer, Integer> score = new HashMap<>();
        for (JSONObject t : titles.values()) {
            if (exclude.contains(t.optInt("id")) || (type != null && !type.equals(t.optString("type")))) continue;
            int n = 0; for (String g : strings(t.optJSONArray("genres"))) if (genres.contains(g)) n++;
            if (n > 0) { out.add(t); score.put(t.optInt("id"), n); }
        }
        out.sort(Comparator.<JSONObject>comparingInt(t -> -score.get(t.optInt("id"))).thenComparingDouble(t -> -t.optDouble("rating")));
        return out;
    }

    private static JSONObject home(String user) throws Exception {
        JSONObject out = new JSONObject();
        List<JSONObject> withArt = new ArrayList<>();
        for (JSONObject t : titles.values()) if (t.optBoolean("backdrop")) withArt.add(t);
        if (!withArt.isEmpty()) out.put("fotd", card(withArt.get((int) (LocalDate.now().toEpochDay() % withArt.size())), user));
        out.put("featured", cards(first(sorted(withArt, "rating"), 5), user));
        out.put("picks", cards(first(spotlight(), 6), user));
        List<JSONObject> trending = trending();
        out.put("trending", cards(first(trending, 10), user));
        out.put("movies", cards(first(sorted(ofType("movie"), "latest"), 10), user));
        out.put("series", cards(sorted(ofType("series"), "latest"), user));
        List<JSONObject> top = first(sorted(new ArrayList<>(titles.values()), "rating"), 10);
        out.put("top", cards(top, user));
        out.put("top10_source", trending.isEmpty() ? "rating" : "activity");
        out.put("top10", cards(trending.isEmpty() ? top : first(trending, 10), user));
        if (user != null) {
            List<Progress> history = history(user);
            JSONArray cont = new JSONArray();
            for (Progress pr : history) if (!pr.finished) cont.put(historyCard(pr, user));
            out.put("continue", cont);
            // Recommendations: genres of what the user saved, liked or played, minus those titles.
            Set<Integer> seen = new HashSet<>(lists.getOrDefault(user, List.of()));
            seen.addAll(likes.getOrDefault(user, Map.of()).keySet());
            for (Progress pr : history) seen.add(pr.id);
            Set<String> taste = new HashSet<>();
            for (int id : seen) taste.addAll(strings(titles.get(id).optJSONArray("genres")));
            out.put("rec_movies", cards(first(similar(taste, seen, "movie"), 10), user));
            out.put("rec_shows", cards(first(similar(taste, seen, "series"), 10), user));
            if (!history.isEmpty()) {
                JSONObject seed = titles.get(history.get(0).id);
                List<JSONObject> because = similar(new HashSet<>(strings(seed.optJSONArray("genres"))), Set.of(seed.getInt("id")), null);
                if (!because.isEmpty()) out.put("because", new JSONObject().put("seed_title", seed.getString("title")).put("items", cards(first(because, 10), user)));
            }
        }
        return out;
    }

    private static JSONObject library(String user) throws Exception {
        JSONArray history = new JSONArray();
        for (Progress pr : history(user)) history.put(historyCard(pr, user));
        JSONArray saved = new JSONArray();
        for (int id : lists.getOrDefault(user, List.of())) saved.put(card(titles.get(id), user));
        return new JSONObject().put("history", history).put("watchlist", saved);
    }

    private static JSONObject catalog(Map<String, String> p, String user) throws Exception {
        String type = p.getOrDefault("type", "").trim(), genre = p.getOrDefault("genre", "").trim();
        String q = p.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT), sort = p.getOrDefault("sort", "").trim();
        int page = p.containsKey("page") && !p.get("page").trim().isEmpty() ? integer(p, "page") : 1;
        if (page < 1) throw new Fail(400, "Invalid page.");
        List<JSONObject> hits = new ArrayList<>();
        Map<Integer, Integer> rank = new HashMap<>();
        for (JSONObject t : titles.values()) {
            if (!type.isEmpty() && !type.equals(t.optString("type"))) continue;
            List<String> gs = strings(t.optJSONArray("genres"));
            if (!genre.isEmpty() && gs.stream().noneMatch(g -> g.equalsIgnoreCase(genre))) continue;
            if (!q.isEmpty()) {
                int r = matchRank(t, gs, q);
                if (r < 0) continue;
                rank.put(t.optInt("id"), r);
            }
            hits.add(t);
        }
        sorted(hits, sort.isEmpty() && !q.isEmpty() ? "rating" : sort);
        // A search without an explicit sort puts title matches before cast, crew and genre matches.
        if (!q.isEmpty() && sort.isEmpty()) hits.sort(Comparator.comparingInt(t -> rank.get(t.optInt("id"))));
        int from = Math.min(hits.size(), (page - 1) * PAGE_SIZE), to = Math.min(hits.size(), from + PAGE_SIZE);
        return new JSONObject().put("items", cards(hits.subList(from, to), user)).put("page", page)
                .put("total", hits.size()).put("has_more", to < hits.size());
    }

    /** 0 title match, 1 cast or crew match, 2 genre match, -1 none. */
    private static int matchRank(JSONObject t, List<String> genres, String q) {
        if (t.optString("title").toLowerCase(Locale.ROOT).contains(q)) return 0;
        for (String group : new String[]{"cast", "crew"}) {
            JSONArray ps = t.optJSONArray(group);
            if (ps != null) for (int i = 0; i < ps.length(); i++)
                if (ps.optJSONObject(i).optString("name").toLowerCase(Locale.ROOT).contains(q)) return 1;
        }
        for (String g : genres) if (g.toLowerCase(Locale.ROOT).contains(q)) return 2;
        return -1;
    }

    /* ── Title, episodes, people ── */

    private static JSONArray people(JSONObject t, String group) throws Exception {
        JSONArray out = new JSONArray(), src = t.optJSONArray(group);
        if (src != null) for (int i = 0; i < src.length(); i++) {
            JSONObject p = src.getJSONObject(i);
            JSONObject o = new JSONObject().put("name", p.getString("name"))
                    .put("image", p.optBoolean("image") ? API_URL + "/files/people/" + StubFiles.slug(p.getString("name")) + ".png" : "");
            if ("cast".equals(group)) o.put("role", p.optString("role")); else o.put("job", p.optString("job"));
            out.put(o);
        }
        return out;
    }

    private static JSONObject title(JSONObject t, String user) throws Exception {
        int id = t.getInt("id");
        JSONObject out = card(t, user);
        out.put("ambient", t.optString("ambient"));
        out.put("likes", new JSONObject().put("mine", user == null ? 0 : likes.getOrDefault(user, Map.of()).getOrDefault(id, 0)).put("count", likeCount(id)));
        JSONObject resume = user == null ? null : resume(t, user);
        if (resume != null) out.put("resume", resume);
        List<Episode> eps = episodesOf.get(id);
        JSONArray seasons = new JSONArray();
        for (Episode ep : eps) if (seasons.length() == 0 || seasons.getInt(seasons.length() - 1) != ep.season) seasons.put(ep.season);
        out.put("episode_count", eps.size()).put("seasons", seasons);
        boolean peopleLater = t.optBoolean("people_pending"), trailerLater = t.optBoolean("trailer_pending");
        out.put("cast", peopleLater ? new JSONArray() : people(t, "cast")).put("crew", peopleLater ? new JSONArray() : people(t, "crew"));
        out.put("people_pending", peopleLater).put("trailer_pending", trailerLater);
        out.put("trailer", trailerLater ? "" : t.optString("trailer"));
        return out;
    }

    private static int likeCount(int id) {
        int n = 0;
        for (Map<Integer, Integer> m : likes.values()) n += m.getOrDefault(id, 0);
        return n;
    }

    /**
     * Where play would resume: the latest progress entry; for a series whose latest episode is
     * finished, the start of the next episode.
     */
    private static JSONObject resume(JSONObject t, String user) throws Exception {
        Progress latest = null;
        for (Progress pr : progress.getOrDefault(user, Map.of()).values())
            if (pr.id == t.getInt("id") && (latest == null || pr.updated > latest.updated)) latest = pr;
        if (latest == null) return null;
        Episode ep = episodes.get(latest.episode);
        int position = latest.position; boolean finished = latest.finished;
        if (ep != null && finished) {
            Episode next = next(ep);
            if (next != null) { ep = next; position = 0; finished = false; }
        }
        return new JSONObject().put("position_seconds", position).put("finished", finished)
                .put("season", ep == null ? JSONObject.NULL : ep.season).put("episode", ep == null ? JSONObject.NULL : ep.number)
                .put("episode_id", ep == null ? 0 : ep.id);
    }

    static Episode next(Episode ep) {
        List<Episode> eps = episodesOf.get(ep.titleId);
        int i = eps.indexOf(ep);
        return i >= 0 && i + 1 < eps.size() ? eps.get(i + 1) : null;
    }

    private static JSONObject episodeList(JSONObject t, int season, String user) throws Exception {
        JSONArray items = new JSONArray();
        Map<String, Progress> mine = user == null ? Map.of() : progress.getOrDefault(user, Map.of());
        for (Episode ep : episodesOf.get(t.getInt("id"))) {
            if (ep.season != season) continue;
            Progress pr = mine.get(t.getInt("id") + ":" + ep.id);
            items.put(new JSONObject().put("id", ep.id).put("episode", ep.number).put("name", ep.name)
                    .put("position_seconds", pr == null ? 0 : pr.position).put("duration_seconds", pr != null && pr.duration > 0 ? pr.duration : ep.duration)
                    .put("watched", pr != null && pr.finished));
        }
        return new JSONObject().put("season", season).put("items", items);
    }

    /* ── Changes ── */

    private static JSONObject watchlist(String user, JSONObject t, boolean saved) throws Exception {
        List<Integer> list = lists.computeIfAbsent(user, k -> new ArrayList<>());
        Integer id = t.getInt("id");
        list.remove(id);
        if (saved) list.add(0, id);
        return new JSONObject().put("id", id).put("saved", saved).put("count", list.size());
    }

    private static JSONObject like(String user, JSONObject t, boolean value) throws Exception {
        Map<Integer, Integer> mine = likes.computeIfAbsent(user, k -> new HashMap<>());
        if (value) mine.put(t.getInt("id"), 1); else mine.remove(t.getInt("id"));
        return new JSONObject().put("id", t.getInt("id")).put("likes", new JSONObject().put("mine", value ? 1 : 0).put("count", likeCount(t.getInt("id"))));
    }

    /** The episode a call names: 0 for a movie; for a series a real episode of it (0 = the first). */
    private static Episode episodeOf(JSONObject t, int episode) throws Fail {
        if (!isSeries(t)) return null;
        List<Episode> eps = episodesOf.get(t.optInt("id"));
        if (episode == 0) { if (eps.isEmpty()) throw new Fail(404, "This series has no episodes yet."); return eps.get(0); }
        Episode ep = episodes.get(episode);
        if (ep == null || ep.titleId != t.optInt("id")) throw new Fail(404, "Episode not found.");
        return ep;
    }

    private static JSONObject sources(JSONObject t, int episode, String user) throws Exception {
        int id = t.getInt("id");
        Episode ep = episodeOf(t, episode);
        int epId = ep == null ? 0 : ep.id;
        Progress pr = user == null ? null : progress.getOrDefault(user, Map.of()).get(id + ":" + epId);
        Episode next = ep == null ? null : next(ep);
        JSONArray list = new JSONArray(), src = t.optJSONArray("sources");
        if (src != null) for (int i = 0; i < src.length(); i++) {
            JSONObject s = src.getJSONObject(i);
            String kind = s.getString("kind"), name = id + "-" + epId;
            String url = "embed".equals(kind) ? TLS_URL + "/embed/" + name + ".html"
                    : TLS_URL + "/media/" + name + ("hls".equals(kind) ? ".m3u8" : ".mp3");
            list.put(new JSONObject().put("url", url).put("kind", "embed".equals(kind) ? "embed" : "file")
                    .put("subtitle_url", s.optBoolean("subtitle") ? TLS_URL + "/subs/" + name + ".vtt" : ""));
        }
        return new JSONObject().put("id", id).put("episode", epId).put("next_episode", next == null ? 0 : next.id)
                .put("position", pr == null || pr.finished ? 0 : pr.position).put("title", t.getString("title"))
                .put("episode_name", ep == null ? "" : ep.name)
                .put("season", ep == null ? JSONObject.NULL : ep.season).put("episode_number", ep == null ? JSONObject.NULL : ep.number)
                .put("sources", list);
    }

    private static JSONObject metric(JSONObject t, String event) throws Exception {
        if (!"play_starts".equals(event) && !"play_errors".equals(event)) throw new Fail(400, "Unknown event.");
        if ("play_starts".equals(event)) plays.add(new long[]{t.getInt("id"), System.currentTimeMillis()});
        int count = 0;
        for (long[] play : plays) if (play[0] == t.getInt("id")) count++;
        return new JSONObject().put("id", t.getInt("id")).put("event", event).put("plays", count);
    }

    /**
     * Saves a position. started=1 only says playback began (an embed page, whose position isn't
     * known): it adds the title to history at position 1 but never moves an existing position.
     */
    private static JSONObject saveProgress(String user, JSONObject t, Map<String, String> p) throws Exception {
        Episode ep = episodeOf(t, integer(p, "episode"));
        int epId = ep == null ? 0 : ep.id;
        boolean started = "1".equals(p.get("started"));
        int position = integer(p, "position"), duration = integer(p, "duration");
        Map<String, Progress> mine = progress.computeIfAbsent(user, k -> new HashMap<>());
        Progress pr = mine.get(t.getInt("id") + ":" + epId);
        if (pr == null) { pr = new Progress(); pr.id = t.getInt("id"); pr.episode = epId; mine.put(pr.id + ":" + epId, pr); pr.position = -1; }
        if (!started || pr.position < 0) {
            pr.position = Math.max(0, position);
            pr.duration = duration > 0 ? duration : pr.duration > 0 ? pr.duration : fullLength(t, ep);
            pr.finished = !started && pr.duration > 0 && pr.position >= pr.duration - 30;
        }
        pr.updated = ++seq;
        return new JSONObject().put("id", pr.id).put("episode", epId).put("position_seconds", pr.position)
                .put("duration_seconds", pr.duration).put("finished", pr.finished);
    }

    private static int fullLength(JSONObject t, Episode ep) { return ep != null ? ep.duration : t.optInt("runtime_minutes") * 60; }

    private static JSONObject markWatched(String user, JSONObject t, int episode, boolean watched) throws Exception {
        Episode ep = episodeOf(t, episode);
        int epId = ep == null ? 0 : ep.id;
        Map<String, Progress> mine = progress.computeIfAbsent(user, k -> new HashMap<>());
        String key = t.getInt("id") + ":" + epId;
        if (!watched) { mine.remove(key); return new JSONObject().put("id", t.getInt("id")).put("episode", epId).put("watched", false); }
        Progress pr = mine.computeIfAbsent(key, k -> new Progress());
        pr.id = t.getInt("id"); pr.episode = epId;
        if (pr.duration <= 0) pr.duration = fullLength(t, ep);
        pr.position = pr.duration; pr.finished = true; pr.updated = ++seq;
        Episode next = ep == null ? null : next(ep);
        return new JSONObject().put("id", pr.id).put("episode", epId).put("watched", true).put("next_episode", next == null ? 0 : next.id);
    }

    private static JSONObject appRelease(Map<String, String> p) throws Exception {
        String platform = required(p, "platform");
        int installed = integer(p, "installed");
        JSONObject update = new JSONObject();
        boolean offered = strings(release.optJSONArray("platforms")).contains(platform);
        int build = release.getInt("build");
        boolean available = offered && build > installed;
        update.put("available", available).put("required", available && installed < release.optInt("min_build"));
        if (available) {
            byte[] apk;
            try { apk = Files.readAllBytes(Paths.get(apkPath())); }
            catch (IOException e) { throw new Fail(503, "The update file isn't available right now."); }
            update.put("release", new JSONObject().put("version", release.getString("version")).put("build", build)
                    .put("notes", release.optString("notes")).put("size_text", sizeText(apk.length))
                    .put("download_url", TLS_URL + "/update.apk").put("sha256", StubFiles.sha256(apk)));
        }
        return new JSONObject().put("installed", installed).put("update", update);
    }

    private static String sizeText(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format(Locale.US, "%.1f KB", bytes / 1024.0);
        return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024));
    }
}
