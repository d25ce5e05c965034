/*
 * Stand-in for the GoldFlix artwork, media and update-file hosts: the files ApiStub's answers
 * point at, made at request time from the catalog.
 *   http  /files/art/<id>-poster.png, /files/art/<id>-backdrop.png, /files/people/<slug>.png
 *         plain placeholders: one solid shape on a colour from the name, and readable text
 *   https /media/<id>-<episode>.mp3      3 minutes of real (silent) MPEG audio
 *         /media/<id>-<episode>.m3u8     an HLS playlist of three such one-minute segments
 *         /subs/<id>-<episode>.vtt       a WebVTT subtitle from the title and episode names
 *         /embed/<id>-<episode>.html     the embed player page
 *         /update.apk                    the update APK the build makes
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

final class StubFiles {
    /** MPEG-2 Layer III, 8 kbit/s, 16 kHz, mono: 36-byte frames of 576 samples (36 ms). */
    private static final byte[] FRAME_HEADER = {(byte) 0xFF, (byte) 0xF3, (byte) 0x18, (byte) 0xC0};
    private static final int FRAME_BYTES = 36, FRAME_MS = 36, FULL_SECONDS = 180, SEGMENTS = 3;
    private static final Pattern MEDIA = Pattern.compile("/(media|subs|embed)/(\\d+)-(\\d+)(?:-(\\d+))?\\.(mp3|m3u8|vtt|html)");
    private static final Map<String, byte[]> art = new HashMap<>();

    private StubFiles() {}

    static void handleFiles(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] png = null;
        try {
            synchronized (ApiStub.lock) {
                png = art.get(path);
                if (png == null) { png = artFor(path); if (png != null) art.put(path, png); }
            }
        } catch (Exception e) {
            ApiStub.send(ex, 500, "text/plain", ("Art failed: " + e).getBytes(StandardCharsets.UTF_8)); return;
        }
        if (png == null) ApiStub.send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        else ApiStub.send(ex, 200, "image/png", png);
    }

    private static byte[] artFor(String path) throws Exception {
        Matcher m = Pattern.compile("/files/art/(\\d+)-(poster|backdrop)\\.png").matcher(path);
        if (m.matches()) {
            JSONObject t = ApiStub.titles.get(Integer.parseInt(m.group(1)));
            if (t == null || !t.optBoolean(m.group(2))) return null;
            boolean poster = "poster".equals(m.group(2));
            return placeholder(poster ? 300 : 640, poster ? 450 : 360, t.getString("title"), poster ? "POSTER" : "BACKDROP", poster ? 0 : 1);
        }
        m = Pattern.compile("/files/people/([a-z0-9-]+)\\.png").matcher(path);
        if (m.matches()) for (JSONObject t : ApiStub.titles.values()) {
            JSONArray cast = t.optJSONArray("cast");
            if (cast != null) for (int i = 0; i < cast.length(); i++) {
                JSONObject p = cast.getJSONObject(i);
                if (p.optBoolean("image") && slug(p.getString("name")).equals(m.group(1)))
                    return placeholder(240, 240, p.getString("name"), "PHOTO", 2);
            }
        }
        return null;
    }

    static String slug(String name) { return name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", ""); }

    /**
     * A plain placeholder: background hue from the name; one lighter solid shape whose form tells
     * the kind (0 poster: tall panel, 1 backdrop: wide band, 2 person: circle); the name and kind as text.
     */
    private static byte[] placeholder(int w, int h, String name, String kind, int form) throws IOException {
        System.setProperty("java.awt.headless", "true");
        float hue = (name.hashCode() & 0xffff) / 65536f;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(Color.getHSBColor(hue, .55f, .35f));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.getHSBColor(hue, .45f, .6f));
        if (form == 0) g.fillRoundRect(w / 10, h / 10, w * 8 / 10, h * 8 / 10, 24, 24);
        else if (form == 1) g.fillRect(0, h / 3, w, h / 3);
        else g.fillOval(w / 8, h / 8, w * 3 / 4, h * 3 / 4);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(14, Math.min(w, h) / 10)));
        List<String> lines = wrap(name, g.getFontMetrics(), w * 8 / 10 - 16);
        FontMetrics fm = g.getFontMetrics();
        int y = h / 2 - lines.size() * fm.getHeight() / 2 + fm.getAscent();
        for (String line : lines) { g.drawString(line, (w - fm.stringWidth(line)) / 2, y); y += fm.getHeight(); }
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, Math.max(10, Math.min(w, h) / 22)));
        g.drawString(kind, (w - g.getFontMetrics().stringWidth(kind)) / 2, h - h / 10 - 8);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static List<String> wrap(String text, FontMetrics fm, int width) {
        List<String> lines = new ArrayList<>();
        String line = "";
        for (String word : text.split("\\s+")) {
            String next = line.isEmpty() ? word : line + " " + word;
            if (!line.isEmpty() && fm.stringWidth(next) > width) { lines.add(line); line = word; } else line = next;
        }
        if (!line.isEmpty()) lines.add(line);
        return lines;
    }

    /* ── TLS host: media, subtitles, embed pages, the update ── */

    static void handleTls(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if ("/update.apk".equals(path)) {
                byte[] apk;
                try { apk = Files.readAllBytes(Paths.get(ApiStub.apkPath())); }
                catch (IOException e) { ApiStub.send(ex, 404, "text/plain", "No update file".getBytes(StandardCharsets.UTF_8)); return; }
                ApiStub.send(ex, 200, "application/vnd.android.package-archive", apk);
                return;
            }
            Matcher m = MEDIA.matcher(path);
            String[] answer = null; byte[] bytes = null;
            if (m.matches()) synchronized (ApiStub.lock) {
                JSONObject t = ApiStub.titles.get(Integer.parseInt(m.group(2)));
                int ep = Integer.parseInt(m.group(3));
                ApiStub.Episode episode = ApiStub.episodes.get(ep);
                boolean known = t != null && (ApiStub.isSeries(t) ? episode != null && episode.titleId == t.getInt("id") : ep == 0);
                String dir = m.group(1), ext = m.group(5), segment = m.group(4);
                if (known && "media".equals(dir) && "mp3".equals(ext) && segment == null && (has(t, "file", false) || has(t, "embed", false))) {
                    bytes = silence(FULL_SECONDS); answer = new String[]{"audio/mpeg"};
                } else if (known && "media".equals(dir) && "mp3".equals(ext) && segment != null && Integer.parseInt(segment) < SEGMENTS && has(t, "hls", false)) {
                    bytes = silence(FULL_SECONDS / SEGMENTS); answer = new String[]{"audio/mpeg"};
                } else if (known && "media".equals(dir) && "m3u8".equals(ext) && segment == null && has(t, "hls", false)) {
                    bytes = playlist(m.group(2) + "-" + ep).getBytes(StandardCharsets.UTF_8); answer = new String[]{"application/vnd.apple.mpegurl"};
                } else if (known && "subs".equals(dir) && "vtt".equals(ext) && segment == null && has(t, null, true)) {
                    bytes = vtt(t, episode).getBytes(StandardCharsets.UTF_8); answer = new String[]{"text/vtt; charset=utf-8"};
                } else if (known && "embed".equals(dir) && "html".equals(ext) && segment == null && has(t, "embed", false)) {
                    bytes = embedPage(t, episode, m.group(2) + "-" + ep).getBytes(StandardCharsets.UTF_8); answer = new String[]{"text/html; charset=utf-8"};
                }
            }
            if (answer == null || bytes == null) ApiStub.send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            else ApiStub.send(ex, 200, answer[0], bytes);
        } catch (Exception e) {
            ApiStub.send(ex, 500, "text/plain", ("Failed: " + e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Whether the title has a source of the kind (any kind when null), or one with a subtitle. */
    private static boolean has(JSONObject t, String kind, boolean subtitle) {
        JSONArray src = t.optJSONArray("sources");
        if (src != null) for (int i = 0; i < src.length(); i++) {
            JSONObject s = src.optJSONObject(i);
            if ((kind == null || kind.equals(s.optString("kind"))) && (!subtitle || s.optBoolean("subtitle"))) return true;
        }
        return false;
    }

    /** Real MPEG audio: frames whose side information is all zero decode to silence. */
    private static byte[] silence(int seconds) {
        int frames = seconds * 1000 / FRAME_MS;
        byte[] out = new byte[frames * FRAME_BYTES];
        for (int f = 0; f < frames; f++) System.arraycopy(FRAME_HEADER, 0, out, f * FRAME_BYTES, FRAME_HEADER.length);
        return out;
    }

    private static String playlist(String name) {
        int seconds = FULL_SECONDS / SEGMENTS;
        StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-PLAYLIST-TYPE:VOD\n#EXT-X-TARGETDURATION:" + (seconds + 1) + "\n#EXT-X-MEDIA-SEQUENCE:0\n");
        for (int i = 0; i < SEGMENTS; i++)
            sb.append(String.format(Locale.US, "#EXTINF:%.3f,\n%s-%d.mp3\n", seconds * 1000 / FRAME_MS * FRAME_MS / 1000.0, name, i));
        return sb.append("#EXT-X-ENDLIST\n").toString();
    }

    private static String vtt(JSONObject t, ApiStub.Episode ep) {
        String heading = ep == null ? t.optString("title") : t.optString("title") + " · S" + ep.season + " E" + ep.number + " — " + ep.name;
        String line = t.optString("description").split("(?<=[.!?])\\s")[0];
        return "WEBVTT\n\n1\n00:00:01.000 --> 00:00:06.000\n" + heading + "\n\n2\n00:00:07.000 --> 00:00:14.000\n" + line + "\n";
    }

    private static String embedPage(JSONObject t, ApiStub.Episode ep, String name) {
        String heading = esc(t.optString("title")), sub = ep == null ? "Movie" : "S" + ep.season + " · E" + ep.number + " — " + esc(ep.name);
        return "<!doctype html><html><head><meta charset=\"utf-8\"><title>" + heading + "</title></head>"
                + "<body style=\"margin:0;background:#000;color:#fff;font-family:sans-serif\"><h1>" + heading + "</h1><p>" + sub + "</p>"
                + "<audio controls autoplay src=\"/media/" + name + ".mp3\"></audio></body></html>";
    }

    private static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }

    static String sha256(byte[] bytes) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
