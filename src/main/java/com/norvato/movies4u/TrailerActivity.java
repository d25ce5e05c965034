/*
 * Plays a trailer, named by the string key passed in the launching Intent, inside a WebView that
 * fills a black landscape screen with a close button on top. open starts the activity and ignores
 * null or empty keys. onCreate builds the WebView, lays out the views, hides the system bars and
 * then loads the HTML returned by Trailer.page. The lifecycle methods pause, resume and destroy
 * that same web field.
 */
package com.norvato.movies4u;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;

// Full-screen landscape trailer player backed by a WebView.
public class TrailerActivity extends Activity {

    /**
     * Returning early here means the activity only starts when it has the "key" extra that
     * onCreate later reads.
     */
    static void open(Context c, String ytKey) {
        if (ytKey == null || ytKey.isEmpty()) return;
        c.startActivity(new Intent(c, TrailerActivity.class).putExtra("key", ytKey));
    }

    private WebView web;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        try {
            // Any RuntimeException is taken to mean the system WebView is unusable, so the
            // activity shows a message and finishes before setContentView, leaving web null.
            web = Trailer.makeWebView(this, null);
        } catch (RuntimeException e) {
            Ui.message(this, "Trailers need Android System WebView. Update it from the Play Store.");
            finish();
            return;
        }
        // The player fills the whole screen behind the close button.
        root.addView(web, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Close control (top end).
        ImageButton close = new ImageButton(this);
        close.setImageResource(R.drawable.ic_close);
        close.setBackgroundResource(R.drawable.bg_glass_circle);
        close.setColorFilter(Color.WHITE);
        close.setContentDescription("Close trailer");
        close.setOnClickListener(v -> finish());
        // This makes a 44 dp square anchored to the top end corner.
        FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(Ui.dp(this, 44), Ui.dp(this, 44),
                Gravity.TOP | Gravity.END);
        // setMargins takes left, top, right and bottom, so this adds 16 dp above and on the right.
        clp.setMargins(0, Ui.dp(this, 16), Ui.dp(this, 16), 0);
        root.addView(close, clp);

        setContentView(root);

        // Lock to true fullscreen (hide status + nav bars).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // getInsetsController can return null, so the calls below are guarded.
            WindowInsetsController wic = getWindow().getInsetsController();
            if (wic != null) {
                wic.hide(WindowInsets.Type.systemBars());
                wic.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            @SuppressWarnings("deprecation")
            int flags = View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            // On releases before R, sticky immersive flags hide both bars and let them reappear
            // briefly on a swipe.
            root.setSystemUiVisibility(flags);
        }

        // Load the trailer page with an https base URL as its origin.
        web.loadDataWithBaseURL("https://trailer.example/", Trailer.page(getIntent().getStringExtra("key"), false),
                "text/html", "utf-8", null);
    }

    /**
     * The null checks cover the early-finish path in which the WebView was never created.
     */
    @Override protected void onPause() { super.onPause(); if (web != null) web.onPause(); }
    @Override protected void onResume() { super.onResume(); if (web != null) web.onResume(); }

    @Override protected void onDestroy() {
        // Clearing web after destroy stops any later callback from touching a destroyed WebView.
        if (web != null) { web.stopLoading(); web.destroy(); web = null; }
        super.onDestroy();
    }
}
