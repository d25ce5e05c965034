package com.norvato.movies4u;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads artwork into image views. Images are fetched and decoded off the main thread at about the
 * width asked and set on the main thread. Each view is tagged with the URL it waits for, so a
 * cancelled or rebound view never gets a late image.
 */
final class Images {

    /** Receives the bitmap once it is shown. */
    interface Loaded { void loaded(Bitmap bitmap); }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final ExecutorService POOL = Executors.newFixedThreadPool(3, r -> {
        Thread t = new Thread(r, "images");
        t.setDaemon(true);
        return t;
    });
    /** A small memory cache (in KB) so rows scrolling back do not fetch again. */
    private static final LruCache<String, Bitmap> CACHE =
            new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 16)) {
                @Override protected int sizeOf(String key, Bitmap b) { return b.getByteCount() / 1024; }
            };

    private Images() {}

    static void load(ImageView view, String url, int width, View fallback) {
        load(view, url, width, fallback, null, null);
    }

    static void load(ImageView view, String url, int width, View fallback, Loaded onLoaded) {
        load(view, url, width, fallback, onLoaded, null);
    }

    /**
     * The fallback shows until an image arrives and stays when there is none; onFail runs when the
     * URL is empty or the load fails.
     */
    static void load(ImageView view, String url, int width, View fallback, Loaded onLoaded,
            Runnable onFail) {
        String src = url == null ? "" : url;
        view.setTag(src);
        if (fallback != null) fallback.setVisibility(View.VISIBLE);
        String key = src + "@" + width;
        Bitmap cached = src.isEmpty() ? null : CACHE.get(key);
        if (cached != null) {
            show(view, cached, fallback, onLoaded);
            return;
        }
        view.setImageDrawable(null);
        if (src.isEmpty()) {
            if (onFail != null) onFail.run();
            return;
        }
        POOL.execute(() -> {
            Bitmap bmp = fetch(src, width);
            MAIN.post(() -> {
                if (bmp != null) CACHE.put(key, bmp);
                if (!src.equals(view.getTag())) return;
                if (bmp != null) show(view, bmp, fallback, onLoaded);
                else if (onFail != null) onFail.run();
            });
        });
    }

    /** A pending load for the view is dropped when it finishes. */
    static void cancel(ImageView view) { view.setTag(null); }

    private static void show(ImageView view, Bitmap bmp, View fallback, Loaded onLoaded) {
        view.setImageBitmap(bmp);
        if (fallback != null) fallback.setVisibility(View.INVISIBLE);
        if (onLoaded != null) onLoaded.loaded(bmp);
    }

    /** Null when the request or the decode fails. */
    private static Bitmap fetch(String url, int width) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(15000);
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[16384];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            }
            byte[] data = out.toByteArray();
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, o);
            // Halves the size while the result stays at least as wide as asked.
            int sample = 1;
            while (width > 0 && o.outWidth / (sample * 2) >= width) sample *= 2;
            o = new BitmapFactory.Options();
            o.inSampleSize = sample;
            return BitmapFactory.decodeByteArray(data, 0, data.length, o);
        } catch (Exception e) {
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }
}
