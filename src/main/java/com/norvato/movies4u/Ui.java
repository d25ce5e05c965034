package com.norvato.movies4u;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.os.Build;
import android.os.SystemClock;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Shared UI helpers used by the screens: window insets / edge-to-edge, touch feedback,
 * entrance motion, haptics and small presentation helpers.
 */
final class Ui {

    /** What the body area of a screen is currently showing. */
    static final int STATE_HIDDEN = 0;
    static final int STATE_LOADING = 1;
    static final int STATE_EMPTY = 2;
    static final int STATE_ERROR = 3;

    private Ui() {
    }

    /**
     * At density 2.0, 14 becomes 28 px.
     */
    static int dp(Context c, float v) {
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    /** True unless the user has turned animations off. */
    static boolean motion() {
        // areAnimatorsEnabled exists from API 26; older devices are treated as having motion on.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || ValueAnimator.areAnimatorsEnabled();
    }

    // --- Tapped artwork handoff ----------------------------------------------------------
    // A view registers itself here just before a screen is opened, and the opened screen
    // can take it back shortly afterwards.

    private static WeakReference<View> lastArt;
    private static long lastArtAt;

    /** Remember the view that was just tapped. */
    static void tapped(View art) {
        lastArt = new WeakReference<>(art);
        lastArtAt = SystemClock.uptimeMillis();
    }

    /** The remembered view, but only if it was tapped within the last second (else null). */
    static View takeTapped() {
        WeakReference<View> ref = lastArt;
        View art = ref == null ? null : ref.get();
        // The reference is cleared even when stale or collected, so a tap is handed over at most
        // once.
        boolean recent = SystemClock.uptimeMillis() - lastArtAt < 1000;
        lastArt = null;
        return recent ? art : null;
    }

    /** Scale a view down on press; the touch listener returns false so the click still fires. No-op when motion is off. */
    static void pressable(View v) {
        v.setOnTouchListener((view, e) -> {
            // Checked on each touch, so a change to the animation setting applies without
            // re-registering.
            if (!motion()) return false;
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    view.animate().scaleX(0.965f).scaleY(0.965f).setDuration(110).start();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    view.animate().scaleX(1f).scaleY(1f).setDuration(180).start();
                    break;
            }
            // Returning false leaves click and ripple handling to the view.
            return false;
        });
    }

    /** Fade+rise entrance for one content card. Index staggers cards by 40ms (capped). */
    static void enter(View v, int index) {
        if (!motion()) return;
        v.setAlpha(0f);
        v.setTranslationY(dp(v.getContext(), 14));
        v.animate()
                .alpha(1f)
                .translationY(0f)
                .setStartDelay(Math.min(index, 6) * 40L)
                .setDuration(320)
                .setInterpolator(new DecelerateInterpolator(1.6f))
                .start();
    }

    /** Slow ambient zoom on the hero poster. */
    static void kenBurns(View poster) {
        // Cancel and reset first, so repeated calls restart from 1x instead of compounding. With
        // motion off, the poster is still left at 1x.
        poster.animate().cancel();
        poster.setScaleX(1f);
        poster.setScaleY(1f);
        if (!motion()) return;
        poster.animate()
                .scaleX(1.08f)
                .scaleY(1.08f)
                .setStartDelay(0)
                .setDuration(9000)
                .setInterpolator(new DecelerateInterpolator())
                .start();
    }

    /**
     * The detail page's ambience colour. The bitmap is scaled down and averaged, with each
     * pixel weighted by its saturation and brightness (plus a small floor), so colourful bright
     * pixels dominate over dark and grey ones. The result is then normalised.
     */
    static int ambient(Bitmap b) {
        if (b == null || b.getWidth() <= 0) return 0;
        Bitmap scaled = Bitmap.createScaledBitmap(b, 24, 36, true);
        double r = 0, g = 0, bl = 0, w, total = 0;
        for (int y = 0; y < 36; y++)
            for (int x = 0; x < 24; x++) {
                int c = scaled.getPixel(x, y);
                int pr = (c >> 16) & 0xFF, pg = (c >> 8) & 0xFF, pb = c & 0xFF;
                int mx = Math.max(pr, Math.max(pg, pb)), mn = Math.min(pr, Math.min(pg, pb));
                // Weight is saturation times brightness plus a 0.02 floor. Pure red (255,0,0)
                // weighs 1.02, while grey or black weighs 0.02, so one red pixel counts as much as
                // 51 grey ones. The floor keeps total above zero for all-grey images.
                w = (mx - mn) / 255.0 * (mx / 255.0) + 0.02;
                r += pr * w;
                g += pg * w;
                bl += pb * w;
                total += w;
            }
        // createScaledBitmap can hand back the source itself when it is already 24x36; recycling
        // it then would destroy the caller's bitmap.
        if (scaled != b) scaled.recycle();
        return total > 0 ? normalise(r / total, g / total, bl / total) : 0;
    }

    /**
     * Fold a weighted-average colour into a clean colour at fixed lightness and clamped
     * saturation: keep the hue, discard the grey.
     */
    static int normalise(double r, double g, double b) {
        r /= 255;
        g /= 255;
        b /= 255;
        double mx = Math.max(r, Math.max(g, b)), mn = Math.min(r, Math.min(g, b)), d = mx - mn,
                l = (mx + mn) / 2d, s = 0, h = 0;
        if (d > 0) {
            // d > 0 puts l strictly between 0 and 1, so this divisor is never zero.
            s = d / (1 - Math.abs(2 * l - 1));
            if (mx == r) h = ((g - b) / d) % 6;
            else if (mx == g) h = ((b - r) / d) + 2;
            else h = ((r - g) / d) + 4;
            h *= 60;
            // The % 6 in the red branch can leave h negative; this brings it back into 0–360.
            if (h < 0) h += 360;
        }
        // Below 0.12 saturation the hue is mostly noise, so a fixed muted orange is used. Anything
        // else is clamped to 0.38–0.72.
        if (s < 0.12) {    /* near-grey source: fall back to a muted orange hue */
            h = 38;
            s = 0.22;
        } else s = Math.min(0.72, Math.max(0.38, s));
        l = 0.52;
        // Standard HSL-to-RGB at the clamped values. For the grey fallback (h=38, s=0.22, l=0.52):
        // c≈0.211, x≈0.134 and m≈0.414, giving RGB ≈ (160, 140, 106).
        double c = (1 - Math.abs(2 * l - 1)) * s, x = c * (1 - Math.abs((h / 60) % 2 - 1)), m = l - c / 2, R = 0, G = 0, B = 0;
        if (h < 60) {
            R = c;
            G = x;
        } else if (h < 120) {
            R = x;
            G = c;
        } else if (h < 180) {
            G = c;
            B = x;
        } else if (h < 240) {
            G = x;
            B = c;
        } else if (h < 300) {
            R = x;
            B = c;
        } else {
            R = c;
            B = x;
        }
        int ir = (int) Math.round((R + m) * 255), ig = (int) Math.round((G + m) * 255), ib = (int) Math.round((B + m) * 255);
        return 0xFF000000 | (ir << 16) | (ig << 8) | ib;
    }

    /** Parse a #RRGGBB colour, fully opaque. 0 when absent/invalid. */
    static int parseColor(String hex) {
        // Only exactly six hex digits are accepted; "#RGB" and "#AARRGGBB" give 0. Valid results
        // always carry the FF alpha, so 0 never collides with a real colour.
        if (hex == null || !hex.matches("#[0-9a-fA-F]{6}")) return 0;
        return 0xFF000000 | Integer.parseInt(hex.substring(1), 16);
    }

    /** Short haptic confirmation on the given view; ignored when the view is null. */
    static void haptic(View v) {
        if (v == null) return;
        // CONFIRM is only available from API 30.
        v.performHapticFeedback(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? HapticFeedbackConstants.CONFIRM
                : HapticFeedbackConstants.VIRTUAL_KEY);
    }

    static void edgeToEdge(Activity a) {
        Window w = a.getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            w.setDecorFitsSystemWindows(false);
        } else {
            w.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }
    }

    static final class Bars {
        int left, top, right, bottom, ime;
    }

    static Bars bars(WindowInsets in) {
        Bars b = new Bars();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Insets ins = in.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            Insets keyboard = in.getInsets(WindowInsets.Type.ime());
            b.left = ins.left;
            b.top = ins.top;
            b.right = ins.right;
            b.bottom = ins.bottom;
            b.ime = keyboard.bottom;
        } else {
            b.left = in.getSystemWindowInsetLeft();
            b.top = in.getSystemWindowInsetTop();
            b.right = in.getSystemWindowInsetRight();
            // Before API 30, the stable bottom inset leaves out the keyboard, while the
            // system-window bottom includes it. With no keyboard, ime therefore equals the nav bar
            // height.
            b.bottom = in.getStableInsetBottom();
            b.ime = in.getSystemWindowInsetBottom();
        }
        return b;
    }

    /** Apply the view's own (XML) padding plus live system-bar (and optionally IME) insets. */
    static void padForInsets(View v, boolean top, boolean bottom) {
        // Padding is captured once, outside the listener, so repeated inset passes always add to
        // the XML padding and never to padding applied earlier.
        final int pl = v.getPaddingLeft(), pt = v.getPaddingTop(), pr = v.getPaddingRight(), pb = v.getPaddingBottom();
        v.setOnApplyWindowInsetsListener((view, in) -> {
            Bars b = bars(in);
            view.setPadding(pl + b.left,
                    pt + (top ? b.top : 0),
                    pr + b.right,
                    pb + (bottom ? Math.max(b.bottom, b.ime) : 0));
            // Insets are passed on unconsumed, so child views still receive them.
            return in;
        });
        // Forces a dispatch so the listener runs even if insets were already delivered before it
        // was set.
        v.requestApplyInsets();
    }

    static void message(Context c, String msg) {
        if (msg != null && !msg.isEmpty()) Toast.makeText(c, msg, Toast.LENGTH_LONG).show();
    }

    static void hideKeyboard(View anchor) {
        InputMethodManager imm = (InputMethodManager)
                anchor.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(anchor.getWindowToken(), 0);
    }

    static TextView chip(Context c, ViewGroup parent, String label, boolean selected, View.OnClickListener l) {
        TextView t = (TextView) LayoutInflater.from(c).inflate(R.layout.chip, parent, false);
        t.setText(label);
        t.setSelected(selected);
        t.setOnClickListener(l);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The parent must accept LinearLayout params; each chip gets an 8dp end margin.
        lp.setMarginEnd(dp(c, 8));
        parent.addView(t, lp);
        return t;
    }

    /** Deterministic top/bottom gradient colours plus a dark base colour, from a title. */
    static int[] titlePalette(String title) {
        // String.hashCode is stable, so a title always maps to the same palette; null counts as
        // "".
        int hash = Math.abs((title == null ? "" : title).hashCode());
        float[] hues = {210, 265, 330, 18, 160, 190, 40, 290};
        float hue = hues[hash % hues.length];
        int top = Color.HSVToColor(new float[]{hue, 0.62f, 0.62f});
        int bot = Color.HSVToColor(new float[]{(hue + 28f) % 360f, 0.70f, 0.32f});
        return new int[]{top, bot, 0xFF0C0D10};
    }

    /** An AlertDialog using the app's dialog theme. */
    static AlertDialog.Builder dialog(Context c) {
        return new AlertDialog.Builder(c, R.style.DialogTheme);
    }

    static String rating(JSONObject item) {
        // isNull covers both a missing key and JSON null; an empty string is also treated as no
        // rating.
        if (item.isNull("rating") || item.optString("rating").isEmpty()) return "";
        double r = item.optDouble("rating", 0);
        // 8.0 shows as "8" and 7.45 as "7.5". Locale.US keeps the decimal point a dot.
        return String.format(Locale.US, r == Math.floor(r) ? "%.0f" : "%.1f", r);
    }

    static boolean isSeries(JSONObject item) {
        return "series".equals(item.optString("type"));
    }

    static String year(JSONObject item) {
        String y = item.optString("year", "");
        // A JSON null can come back from optString as the text "null".
        return "null".equals(y) ? "" : y;
    }

    static String meta(JSONObject item) {
        String y = year(item);
        return (y.isEmpty() ? "" : y + " · ") + (isSeries(item) ? "TV series" : "Movie");
    }

    /** "1h 23m left" -- or "Almost done" inside the final minute. */
    static String left(int pos, int dur) {
        // With no known duration, pos 0 or 1 gives "Started", and pos 30 or 90 gives "1 min
        // watched".
        if (dur <= 0) return pos > 1 ? Math.max(1, pos / 60) + " min watched" : "Started";
        int remain = Math.max(0, dur - pos);
        if (remain < 60) return "Almost done";
        // For example, remain 5000 gives h=1 and m=23, so "1h 23m left".
        int h = remain / 3600, m = (remain % 3600) / 60;
        return (h > 0 ? h + "h " : "") + m + "m left";
    }

    static String initials(String title) {
        StringBuilder sb = new StringBuilder();
        // At most two characters, taken from words that start with a letter or digit. "The Dark
        // Knight" gives "TD".
        for (String w : title.trim().split("\\s+")) {
            if (!w.isEmpty() && Character.isLetterOrDigit(w.charAt(0))) sb.append(Character.toUpperCase(w.charAt(0)));
            if (sb.length() >= 2) break;
        }
        return sb.length() == 0 ? "M" : sb.toString();
    }

    static String str(JSONObject o, String k) {
        return o != null && !o.isNull(k) ? o.optString(k, "") : "";
    }

    /**
     * Paint the shared state panel inside the given root view.
     * {@link #STATE_HIDDEN} hides it; every other state shows state_progress / state_icon /
     * state_title / state_message / state_action as appropriate.
     */
    static void state(View root, int state, String title, String message, String action, Runnable onRetry) {
        View panel = root.findViewById(R.id.state);
        // Roots without a state panel are left untouched.
        if (panel == null) return;
        if (state == STATE_HIDDEN) {
            panel.setVisibility(View.GONE);
            return;
        }
        panel.setVisibility(View.VISIBLE);
        panel.findViewById(R.id.state_progress).setVisibility(state == STATE_LOADING ? View.VISIBLE : View.GONE);
        ImageView icon = panel.findViewById(R.id.state_icon);
        icon.setVisibility(state == STATE_LOADING ? View.GONE : View.VISIBLE);
        icon.setImageResource(state == STATE_ERROR ? R.drawable.ic_wifi_off : R.drawable.ic_film);

        TextView t = panel.findViewById(R.id.state_title);
        t.setText(title == null ? "" : title);
        t.setVisibility(title == null || title.isEmpty() ? View.GONE : View.VISIBLE);

        TextView m = panel.findViewById(R.id.state_message);
        m.setText(message == null ? "" : message);
        m.setVisibility(message == null || message.isEmpty() ? View.GONE : View.VISIBLE);

        TextView a = panel.findViewById(R.id.state_action);
        // Only null hides the action; an empty string still shows an empty button.
        a.setVisibility(action == null ? View.GONE : View.VISIBLE);
        a.setText(action == null ? "" : action);
        // Replaced on every call, so the button always runs the latest onRetry.
        a.setOnClickListener(v -> {
            if (onRetry != null) onRetry.run();
        });

        /* Non-loading states are announced for accessibility, not just shown. */
        if (state != STATE_LOADING)
            panel.announceForAccessibility((title == null ? "" : title + ". ")
                    + (message == null ? "" : message));
    }

    /** Linear blend of two 0xRRGGBB colours. {@code alpha} is the alpha byte of the result. */
    static int blend(int a, int b, float t, int alpha) {
        // The alpha bytes of a and b are ignored.
        int ar = (a >> 16) & 0xFF, ag = (a >> 8) & 0xFF, ab = a & 0xFF;
        int br = (b >> 16) & 0xFF, bg = (b >> 8) & 0xFF, bb = b & 0xFF;
        // Channels are truncated: blending 0x000000 and 0xFFFFFF at t=0.5 gives 127 per channel.
        return (alpha << 24)
                | ((int) (ar * (1 - t) + br * t) << 16)
                | ((int) (ag * (1 - t) + bg * t) << 8)
                | (int) (ab * (1 - t) + bb * t);
    }
}
