/*
 * Checks a release endpoint for a newer build and shows a full-screen update prompt. For non-store
 * installs it downloads, verifies and installs the APK. All state is static and shared across
 * activities: the cached required release, the throttle for server checks, the one visible dialog,
 * and the download status. The flow runs check(), then show(), then start() when the primary
 * button is clicked, then download() on a worker thread, then install() back on the main thread.
 * Required releases are also saved in SharedPreferences so the blocking prompt returns on the next
 * launch without waiting for the network.
 */
package com.norvato.movies4u;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

/**
 * In-app update flow. Checks the server for a newer release in the background
 * and shows a full-screen prompt with "Update now" plus "Later" (optional
 * update) or "Exit" (required update). "Update now" opens the Play Store for
 * store installs, otherwise downloads an SHA-verified APK over HTTPS and hands
 * it to the system installer, or falls back to opening the download link.
 */
final class Updater {
    /**
     * Minimum gap between successful server checks: 30 minutes, or 1,800,000 ms, measured on the
     * elapsedRealtime clock.
     */
    private static final long RECHECK_MS = 30 * 60 * 1000L;
    /**
     * Wait before retrying after a failed check. check() applies it by backdating lastCheck rather
     * than through a separate timer.
     */
    private static final long RETRY_MS = 5 * 60 * 1000L;

    /**
     * Permission that canSelfInstall looks for among the app's requested permissions to decide
     * whether in-app download and install is possible.
     */
    private static final String PERMISSION = "android.permission.REQUEST_INSTALL_PACKAGES";

    /**
     * Main-thread handler. The download thread posts progress and its final result through it
     * because it may not touch views directly.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * The one prompt on screen, if any. Together with showingOwner and showingRequired it lets
     * show() skip rebuilding an identical dialog. dismiss() clears showing and showingOwner.
     */
    private static Dialog showing;
    private static Activity showingOwner;
    private static boolean showingRequired;
    /**
     * Release JSON of a mandatory update. It is mirrored under the prefs key "required" and loaded
     * lazily by check(), so the blocking prompt survives process restarts.
     */
    private static JSONObject required;
    /**
     * Pending release query. While it is non-null, check() starts no new query; the callback
     * resets it to null.
     */
    private static Api.Call inflight;
    /**
     * elapsedRealtime of the last query start. 0 means no query has run in this process yet.
     */
    private static long lastCheck;

    /**
     * Set on the main thread before the worker starts and cleared in the posted result. While it
     * is true, further taps on the primary button are ignored.
     */
    private static volatile boolean downloading;
    /**
     * Verified APK from the last successful download and its build number. start() and show()
     * reuse it only if the build matches and the file still exists, because the next download
     * empties the directory.
     */
    private static File readyApk;
    private static int readyBuild;

    private Updater() {}

    /**
     * Sent as the "platform" parameter of the release query, so the server can answer per
     * platform.
     */
    static String platform() {
        // The build flavor is fixed at compile time.
        return "tv".equals("tv") ? "android_tv" : "android";
    }

    /**
     * Selects the larger TV text sizes, paddings and card width, and the focus highlight in
     * button().
     */
    private static boolean tv() {
        return "tv".equals("tv");
    }

    /**
     * Holds two keys: "required" (release JSON string) and "skipped" (build number the user
     * dismissed with Later).
     */
    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("updates", Context.MODE_PRIVATE);
    }

    /**
     * Call from an activity, for example on resume. Any known required release is shown at once,
     * before the throttle is even checked, so a required prompt cannot be escaped by reopening the
     * app. Example: a first call with lastCheck 0 queries the server; a call 10 minutes later sees
     * 600,000 < 1,800,000 and returns after the cached re-show.
     */
    static void check(Activity act) {
        if (required == null) {
            required = cachedRequired(act);
        }
        if (required != null) {
            show(act, required, true);
        }
        // elapsedRealtime is monotonic, so changing the wall clock cannot skip or extend the
        // throttle.
        long now = SystemClock.elapsedRealtime();
        if (inflight != null || (lastCheck != 0 && now - lastCheck < RECHECK_MS)) {
            return;
        }
        lastCheck = now;
        inflight = ((MovieApp) act.getApplication()).api.call(
                "app_release",
                Api.params("platform", platform(), "installed", String.valueOf(1012)),
                false,
                (data, err) -> {
                    inflight = null;
                    if (err != null || data == null) {
                        // On failure, lastCheck becomes now minus 25 minutes. The next check()
                        // sees a 25-minute gap and is allowed again 5 minutes later, the RETRY_MS
                        // interval.
                        lastCheck = SystemClock.elapsedRealtime() - (RECHECK_MS - RETRY_MS);
                        return;
                    }
                    JSONObject update = data.optJSONObject("update");
                    // No update object means nothing changes: a cached required release and any
                    // visible prompt stay as they are.
                    if (update == null) {
                        return;
                    }
                    JSONObject release = update.optJSONObject("release");
                    // The callback may arrive after the activity started finishing, so the release
                    // is persisted either way but only shown when the activity is still alive.
                    if (update.optBoolean("required") && release != null) {
                        required = release;
                        prefs(act).edit().putString("required", release.toString()).apply();
                        if (!act.isFinishing()) {
                            show(act, release, true);
                        }
                        return;
                    }
                    // Not required → clear any stale required prompt; offer an
                    // optional update only if it hasn't been skipped.
                    required = null;
                    // The server no longer marks an update as required, so the persisted copy is
                    // removed; otherwise cachedRequired would resurrect it on the next launch.
                    prefs(act).edit().remove("required").apply();
                    // Only a required prompt is closed here. An optional prompt already on screen
                    // stays until the user acts.
                    if (showing != null && showingRequired) {
                        dismiss();
                    }
                    // getInt defaults to 0. Example: skipped 1015 with release build 1015 shows
                    // nothing, while build 1016 shows the prompt again.
                    if (update.optBoolean("available") && release != null
                            && !act.isFinishing()
                            && prefs(act).getInt("skipped", 0) != release.optInt("build")) {
                        show(act, release, false);
                    }
                }
        );
    }

    /**
     * Returns null for a missing, empty or unparsable entry. An entry whose build is not above
     * 1012, the same number sent as the installed build, is removed so an already applied update
     * never blocks again.
     */
    private static JSONObject cachedRequired(Context c) {
        try {
            String raw = prefs(c).getString("required", "");
            if (raw.isEmpty()) {
                return null;
            }
            JSONObject release = new JSONObject(raw);
            if (release.optInt("build") <= 1012) {
                prefs(c).edit().remove("required").apply();
                return null;
            }
            return release;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A dismiss failure is swallowed, for example when the window is already gone. The fields are
     * still cleared so the next show() starts fresh.
     */
    private static void dismiss() {
        try {
            if (showing != null) {
                showing.dismiss();
            }
        } catch (Exception e) {
            // best effort
        }
        showing = null;
        showingOwner = null;
    }

    /**
     * Replaces any other prompt, so at most one dialog exists. The early return avoids flicker
     * when check() repeatedly re-shows the same required release on the same activity.
     */
    private static void show(Activity act, JSONObject release, boolean required) {
        if (act.isFinishing()) {
            return;
        }
        if (showing != null && showing.isShowing()
                && showingOwner == act && showingRequired == required) {
            return;
        }
        dismiss();

        // Not cancelable: Back is routed through the key listener below so it behaves exactly like
        // the secondary button.
        Dialog dialog = new Dialog(act, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen);
        dialog.setCancelable(false);

        FrameLayout root = new FrameLayout(act);
        // A required prompt covers the app with the opaque theme background; an optional one uses
        // a translucent overlay color.
        root.setBackgroundColor(required ? act.getResources().getColor(R.color.bg) : 0xD9050608);

        LinearLayout card = new LinearLayout(act);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = Ui.dp(act, tv() ? 36 : 26);
        card.setPadding(pad, pad, pad, pad);
        GradientDrawable cardBg = new GradientDrawable();
        cardBg.setColor(act.getResources().getColor(R.color.surface));
        cardBg.setCornerRadius(Ui.dp(act, 24));
        cardBg.setStroke(Ui.dp(act, 1), 0x33F2B84B);
        card.setBackground(cardBg);
        // Card width is the smaller of a fixed cap and screen width minus 32 dp. Example: with the
        // 480 dp cap on a 360 dp-wide screen, the result is 328 dp.
        int cardWidth = Math.min(Ui.dp(act, tv() ? 620 : 480),
                act.getResources().getDisplayMetrics().widthPixels - Ui.dp(act, 32));
        FrameLayout.LayoutParams cardLp = new FrameLayout.LayoutParams(
                cardWidth, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        root.addView(card, cardLp);

        ImageView logo = new ImageView(act);
        logo.setImageResource(R.drawable.logo_mark);
        card.addView(logo, new LinearLayout.LayoutParams(Ui.dp(act, 64), Ui.dp(act, 64)));

        TextView eyebrow = text(act, required ? "UPDATE REQUIRED" : "UPDATE AVAILABLE",
                12f, R.color.gold, true);
        eyebrow.setLetterSpacing(0.18f);
        card.addView(eyebrow, margins(act, 18, 0));

        card.addView(text(act, "GoldFlix " + release.optString("version", ""),
                tv() ? 30f : 24f, R.color.text, true), margins(act, 6, 0));

        // The size text is appended in parentheses only when the release supplies it.
        String size = release.optString("size_text", "");
        card.addView(text(act,
                (required
                        ? "This version of GoldFlix is no longer supported. Update to keep watching — it takes a minute and you stay signed in."
                        : "A new version is ready. Update now — you stay signed in.")
                        + (size.isEmpty() ? "" : "  (" + size + ")"),
                tv() ? 17f : 15f, R.color.soft, false), margins(act, 10, 0));

        // Clean, skimmable "what's new": one bullet per line, markdown prefixes
        // stripped, internal labels (New / Fixed …) removed.
        String changes = notes(release.optString("notes", ""));
        if (!changes.isEmpty()) {
            ScrollView notesScroll = new ScrollView(act);
            TextView notes = text(act, changes, tv() ? 16f : 14f, R.color.muted, false);
            notes.setGravity(Gravity.START);
            notes.setLineSpacing(Ui.dp(act, 3), 1f);
            notesScroll.addView(notes);
            // Notes with more than five lines get a fixed 150 dp scroll area so the buttons stay
            // on screen; shorter notes wrap their content.
            int lines = changes.split("\n").length;
            LinearLayout.LayoutParams notesLp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    lines > 5 ? Ui.dp(act, 150) : LinearLayout.LayoutParams.WRAP_CONTENT);
            notesLp.topMargin = Ui.dp(act, 16);
            card.addView(notesScroll, notesLp);
        }

        // Hidden until a download starts. start() switches between indeterminate and percentage
        // display.
        final ProgressBar progress = new ProgressBar(act, null,
                android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        progress.setVisibility(View.GONE);
        LinearLayout.LayoutParams progressLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(act, 6));
        progressLp.topMargin = Ui.dp(act, 18);
        card.addView(progress, progressLp);

        // Starts empty and hidden. say() shows it whenever it receives text.
        final TextView status = text(act, "", 13f, R.color.muted, false);
        status.setVisibility(View.GONE);
        card.addView(status, margins(act, 8, 0));

        // Two buttons: update, or "Later" (optional) / "Exit" (required).
        LinearLayout row = new LinearLayout(act);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER);
        final Button primary = button(act, "Update now", true);
        final Button secondary = button(act, required ? "Exit" : "Later", false);
        // Horizontal weights split the row width. In required mode the total is 1.6, so primary
        // gets about 62 percent; in optional mode the total is 1.75, so about 57 percent.
        LinearLayout.LayoutParams primaryLp = new LinearLayout.LayoutParams(
                0, Ui.dp(act, tv() ? 52 : 50), 1f);
        LinearLayout.LayoutParams secondaryLp = new LinearLayout.LayoutParams(
                0, Ui.dp(act, tv() ? 52 : 50), required ? 0.6f : 0.75f);
        secondaryLp.leftMargin = Ui.dp(act, 12);
        row.addView(primary, primaryLp);
        row.addView(secondary, secondaryLp);
        LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rowLp.topMargin = Ui.dp(act, 22);
        card.addView(row, rowLp);

        // Captured for the Later handler, which writes this number as "skipped" so check() stops
        // offering this build.
        final int build = release.optInt("build");

        // start() receives this dialog's views so download progress and results appear in the
        // prompt the user clicked.
        primary.setOnClickListener(v -> start(act, release, primary, progress, status));
        // Required: exit the app. Optional: remember this build as skipped.
        secondary.setOnClickListener(v -> {
            if (required) {
                dismiss();
                // finishAffinity closes every activity in the task, leaving the app unusable until
                // it is updated.
                act.finishAffinity();
            } else {
                prefs(act).edit().putInt("skipped", build).apply();
                dismiss();
            }
        });

        // Back acts like the secondary button; the dialog itself isn't cancelable.
        dialog.setOnKeyListener((d, keyCode, event) -> {
            // Both down and up events are consumed, but only the up event clicks, so one Back
            // press triggers one action.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    secondary.performClick();
                }
                return true;
            }
            return false;
        });

        dialog.setContentView(root);
        // State is recorded before show(). If show() throws, for example because the activity
        // window is gone, it is reset so the next call does not think a dialog is visible.
        showing = dialog;
        showingOwner = act;
        showingRequired = required;
        try {
            dialog.show();
        } catch (Exception e) {
            showing = null;
            showingOwner = null;
            return;
        }
        primary.requestFocus();
        // An APK for this exact build that was already downloaded and is still on disk lets the
        // user go straight to installing.
        if (readyApk != null && readyBuild == build && readyApk.exists()) {
            primary.setText("Install");
        }
    }

    /**
     * Normalizes release notes into one bullet per non-blank line. Example: "- New: Faster search"
     * becomes "•  Faster search", and "* Fixed – crash on start" becomes "•  crash on start".
     * Empty input returns an empty string, which hides the notes area.
     */
    private static String notes(String raw) {
        StringBuilder out = new StringBuilder();
        for (String line : raw.split("\\r?\\n")) {
            // Only the first leading -, • or * and the spaces after it are stripped, so nested
            // markers deeper in the line remain.
            String item = line.trim().replaceFirst("^[-•*]\\s*", "");
            if (item.isEmpty()) continue;
            // Drop internal change-kind labels ("New:", "Fixed:" …).
            item = item.replaceFirst("(?i)^(new|improved|fixed|changed)\\s*[:\\-–]\\s*", "");
            if (out.length() > 0) out.append('\n');
            out.append("•  ").append(item);
        }
        return out.toString();
    }

    /**
     * Centered by default; callers change the gravity where left alignment is wanted, as for the
     * notes.
     */
    private static TextView text(Context c, String value, float sp, int colorRes, boolean bold) {
        TextView t = new TextView(c);
        t.setText(value);
        t.setTextSize(sp);
        t.setTextColor(c.getResources().getColor(colorRes));
        t.setGravity(Gravity.CENTER);
        if (bold) {
            t.setTypeface(Typeface.DEFAULT_BOLD);
        }
        return t;
    }

    /**
     * Full-width, content-height layout params with vertical margins converted from dp.
     */
    private static LinearLayout.LayoutParams margins(Context c, int top, int bottom) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Ui.dp(c, top);
        lp.bottomMargin = Ui.dp(c, bottom);
        return lp;
    }

    /**
     * The paint runnable rebuilds the background from the current focus and enabled state. It is
     * stored in the view tag so setButton can repaint after enabling or disabling. The white focus
     * fill and 1.05 scale apply only when tv() is true.
     */
    private static Button button(Context c, String label, boolean primary) {
        Button b = new Button(c);
        b.setText(label);
        b.setAllCaps(false);
        b.setTextSize(16f);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setFocusable(true);
        b.setStateListAnimator(null);

        final int ink = c.getResources().getColor(R.color.gold_ink);
        final int gold = c.getResources().getColor(R.color.gold);
        final int text = c.getResources().getColor(R.color.text);
        final Runnable paint = () -> {
            boolean focused = b.hasFocus() && tv();
            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(Ui.dp(c, 14));
            if (focused) {
                bg.setColor(0xFFFFFFFF);
            } else if (primary) {
                bg.setColor(gold);
            } else {
                bg.setColor(0x14FFFFFF);
                bg.setStroke(Ui.dp(c, 1), 0x33FFFFFF);
            }
            if (!b.isEnabled()) {
                // Disabled buttons draw their background at alpha 140 of 255, so they look dimmed.
                bg.setAlpha(140);
            }
            b.setBackground(bg);
            b.setTextColor(focused || primary ? ink : text);
            b.setScaleX(focused ? 1.05f : 1f);
            b.setScaleY(focused ? 1.05f : 1f);
        };
        paint.run();
        b.setOnFocusChangeListener((v, hasFocus) -> paint.run());
        b.setTag(paint);
        return b;
    }

    /**
     * Always use this instead of setEnabled alone, because the disabled look comes only from
     * re-running the tagged paint runnable.
     */
    private static void setButton(Button b, String label, boolean enabled) {
        b.setText(label);
        b.setEnabled(enabled);
        Object tag = b.getTag();
        if (tag instanceof Runnable) {
            ((Runnable) tag).run();
        }
    }

    /**
     * A null or empty message hides the status line instead of leaving an empty gap.
     */
    private static void say(TextView status, String msg) {
        status.setText(msg);
        status.setVisibility(msg == null || msg.isEmpty() ? View.GONE : View.VISIBLE);
    }

    // ---------------------------------------------------------------------

    private static void start(Activity act, JSONObject rel, Button primary,
                              ProgressBar progress, TextView status) {
        // Build belongs to the Play Store: the store updates the app.
        if (fromPlayStore(act)) {
            openStore(act, status);
            return;
        }
        if (!canSelfInstall(act)) {
            // No install permission declared: hand off the download link.
            openLink(act, rel, status);
            return;
        }
        // The fallback order is: store install, no install permission, an already verified APK, a
        // download already running, then a fresh download. The checks before this line never touch
        // the network.
        final int build = rel.optInt("build");
        if (readyApk != null && readyBuild == build && readyApk.exists()) {
            install(act, readyApk, primary, status);
            return;
        }
        if (downloading) {
            return;
        }
        String url = rel.optString("download_url", "");
        final String sha = rel.optString("sha256", "").toLowerCase(Locale.ROOT);
        // The expected hash was lowercased above and must be exactly 64 hex digits. Anything else,
        // or a non-HTTPS URL, falls back to opening the link.
        if (!url.startsWith("https://") || !sha.matches("[0-9a-f]{64}")) {
            openLink(act, rel, status);
            return;
        }
        // Set before the worker starts. Together with the disabled button this blocks a second
        // download until the result is posted back.
        downloading = true;
        setButton(primary, "Downloading…", false);
        progress.setIndeterminate(true);
        progress.setVisibility(View.VISIBLE);
        say(status, "Downloading GoldFlix " + rel.optString("version") + "…");
        // The worker uses the application context for files and package checks. The activity is
        // used again only in the posted result.
        final Context appCtx = act.getApplicationContext();

        new Thread(() -> {
            // The updates cache directory is emptied first, so only one APK is ever kept. This can
            // delete an older readyApk, which the exists() checks account for.
            File dir = new File(appCtx.getCacheDir(), "updates");
            dir.mkdirs();
            File[] old = dir.listFiles();
            if (old != null) {
                for (File f : old) {
                    f.delete();
                }
            }
            File dest = new File(dir, "goldflix-" + build + ".apk");
            String error = null;
            try {
                // Each progress callback is posted to the main thread. A percent of -1 switches
                // the bar to indeterminate.
                download(url, dest, sha, percent -> MAIN.post(() -> {
                    progress.setIndeterminate(percent < 0);
                    if (percent >= 0) {
                        progress.setProgress(percent);
                        say(status, "Downloading… " + percent + "%");
                    }
                }));
                // After the checksum passes, the archive must parse with this app's package name
                // and a version code above 1012; otherwise it is rejected like a failed download.
                PackageInfo info = appCtx.getPackageManager()
                        .getPackageArchiveInfo(dest.getPath(), 0);
                if (info == null || !appCtx.getPackageName().equals(info.packageName)) {
                    throw new IOException("The downloaded file isn't a GoldFlix update.");
                }
                long versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        ? info.getLongVersionCode() : info.versionCode;
                if (versionCode <= 1012L) {
                    throw new IOException("The download is not newer than this version.");
                }
            } catch (Exception e) {
                // The exception message becomes the status text. The partial or rejected file is
                // deleted so it can never be reused.
                error = e.getMessage() == null ? "Download failed." : e.getMessage();
                dest.delete();
            }
            final String failure = error;
            // Runs on the main thread, so downloading is cleared on the same thread that sets it.
            MAIN.post(() -> {
                downloading = false;
                progress.setIndeterminate(false);
                if (failure != null) {
                    progress.setVisibility(View.GONE);
                    say(status, failure + " Check your connection and try again.");
                    setButton(primary, "Try again", true);
                    primary.requestFocus();
                    return;
                }
                progress.setProgress(100);
                // Recorded before install(), so if install() sends the user to settings, pressing
                // Install later reuses this file without downloading again.
                readyApk = dest;
                readyBuild = build;
                setButton(primary, "Install", true);
                primary.requestFocus();
                // A prompt closed with Later or Exit meanwhile keeps the file but opens no installer.
                if (primary.isAttachedToWindow()) install(act, dest, primary, status);
            });
        }, "goldflix-update").start();
    }

    /**
     * Receives download progress from download() on the worker thread; start() forwards each value
     * to the main thread.
     */
    interface Progress {
        /** 0-100, or -1 for indeterminate. */
        void at(int percent);
    }

    /** Streams the APK to disk over HTTPS, following redirects and computing SHA-256. */
    private static void download(String url, File dest, String expectedSha, Progress progress)
            throws Exception {
        // Redirects are followed manually, at most six hops. Each hop must use HTTPS, and a
        // relative Location header is resolved against the current URL.
        URL next = new URL(url);
        HttpURLConnection conn = null;
        int hops = 0;
        while (hops < 6) {
            if (!"https".equals(next.getProtocol())) {
                throw new IOException("The download link must use HTTPS.");
            }
            conn = (HttpURLConnection) next.openConnection();
            // Automatic following is disabled so every redirect target passes the HTTPS check
            // above.
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setRequestProperty("User-Agent", "Movies4UAndroid/3.5.2-tv");
            int code = conn.getResponseCode();
            if (code >= 300 && code < 400) {
                String location = conn.getHeaderField("Location");
                conn.disconnect();
                if (location == null) {
                    throw new IOException("Download link is broken.");
                }
                next = new URL(next, location);
                hops++;
                continue;
            }
            // Any final status other than 200, including 2xx codes such as 204, is a failure that
            // reports the HTTP code.
            if (code != 200) {
                conn.disconnect();
                throw new IOException("Download failed (HTTP " + code + ").");
            }
            break;
        }
        if (hops == 6) {
            throw new IOException("The download link redirects too many times.");
        }
        if (conn == null) {
            throw new IOException("Download failed.");
        }
        // getContentLength returns -1 when the length is unknown, which makes every reported
        // percent -1, shown as indeterminate.
        long total = conn.getContentLength();
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        try (InputStream in = conn.getInputStream();
             OutputStream out = new FileOutputStream(dest)) {
            byte[] buf = new byte[65536];
            long done = 0;
            // Starting at -2 ensures the first chunk always reports, even -1. Example: a total of
            // 10,000,000 bytes with 65,536-byte reads gives 0% first and then fires only when the
            // integer percent changes.
            int lastPercent = -2;
            int read;
            while ((read = in.read(buf)) != -1) {
                out.write(buf, 0, read);
                // The hash is computed over exactly the bytes written, so the file on disk is what
                // gets verified.
                sha.update(buf, 0, read);
                done += read;
                int percent = total > 0 ? (int) Math.min(100, done * 100 / total) : -1;
                if (percent != lastPercent) {
                    lastPercent = percent;
                    progress.at(percent);
                }
            }
        } finally {
            // The connection is closed even when reading or writing fails.
            conn.disconnect();
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : sha.digest()) {
            // Each byte becomes two lowercase hex digits, matching the lowercased expected hash.
            hex.append(String.format("%02x", b));
        }
        // A mismatch throws; the caller deletes the file and shows the message.
        if (!hex.toString().equals(expectedSha)) {
            throw new IOException("The download was damaged (checksum mismatch).");
        }
    }

    /**
     * On Android 8 and later, without "allow from this source" approval, the user is sent to this
     * app's settings page and the method returns. The user then presses Install again, which comes
     * back here through readyApk.
     */
    private static void install(Activity act, File apk, Button primary, TextView status) {
        // Without "allow this source" approval, send the user to that setting first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !act.getPackageManager().canRequestPackageInstalls()) {
            say(status, "Allow GoldFlix to install updates: turn on “Allow from this source”,"
                    + " then come back and press Install.");
            try {
                act.startActivity(new Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + act.getPackageName())));
                return;
            } catch (Exception e) {
                // fall through to direct install attempt
            }
        }
        try {
            // The content URI uses the authority package name + ".updates" and carries a read
            // grant, so the system installer can open a file in the app's private cache.
            Uri uri = FileProvider.getUriForFile(
                    act, act.getPackageName() + ".updates", apk);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            act.startActivity(intent);
            say(status, "Follow the installer, then open GoldFlix again.");
        } catch (Exception e) {
            // Resets the button. The next press goes through start() again, which still finds the
            // ready APK if it exists.
            say(status, "Couldn't open the installer. Use the download link instead.");
            setButton(primary, "Update now", true);
        }
    }

    /** Self-install only works when the app declares the install permission. */
    private static boolean canSelfInstall(Context c) {
        // Returns true only if the permission is among the app's declared permissions. Any lookup
        // failure returns false, which leads to the link fallback.
        try {
            PackageInfo info = c.getPackageManager()
                    .getPackageInfo(c.getPackageName(), android.content.pm.PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                for (String p : info.requestedPermissions) {
                    if (PERMISSION.equals(p)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            // no self-install
        }
        return false;
    }

    /**
     * Android 11 and later query install-source info; older versions use the installer package
     * name. A failure counts as not from the store, so self-install or the link is used instead.
     */
    private static boolean fromPlayStore(Context c) {
        try {
            String installer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? c.getPackageManager().getInstallSourceInfo(c.getPackageName())
                    .getInstallingPackageName()
                    : c.getPackageManager().getInstallerPackageName(c.getPackageName());
            return "com.android.vending".equals(installer);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Tries the store app's URI first, then the web listing, and shows a text hint only if neither
     * can be opened.
     */
    private static void openStore(Activity act, TextView status) {
        String pkg = act.getPackageName();
        try {
            act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
        } catch (ActivityNotFoundException e) {
            try {
                act.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
            } catch (Exception ignored) {
                say(status, "Open Google Play and update GoldFlix.");
            }
        }
    }

    /** Last resort: open the download link, or show it to type into Downloader. */
    private static void openLink(Activity act, JSONObject rel, TextView status) {
        String url = rel.optString("download_url", "");
        try {
            act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            say(status, "Open the Downloader app and enter: " + url.replaceFirst("^https?://", ""));
        }
    }
}
