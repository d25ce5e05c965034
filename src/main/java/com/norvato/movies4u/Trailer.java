package com.norvato.movies4u;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.json.JSONObject;

/**
 * Muted trailer preview inside a host view, played by a WebView showing the YouTube embed page
 * for the key. The static helpers also serve the full-screen TrailerActivity.
 */
final class Trailer {

    /** The page's origin, as TrailerActivity uses. */
    private static final String BASE = "https://trailer.example/";

    private final ViewGroup host;
    private WebView web;

    Trailer(ViewGroup host) { this.host = host; }

    /** Starts the muted preview for the key. Every caller passes null for onEnded. */
    void start(String key, Runnable onEnded) {
        release();
        try {
            web = makeWebView(host.getContext(), onEnded);
        } catch (RuntimeException e) {
            // No WebView on the device: the detail screen keeps its backdrop.
            return;
        }
        // The preview only plays; D-pad focus stays on the screen's buttons.
        web.setFocusable(false);
        web.setFocusableInTouchMode(false);
        host.addView(web, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        host.setVisibility(View.VISIBLE);
        web.loadDataWithBaseURL(BASE, page(key, true), "text/html", "utf-8", null);
    }

    void pause() {
        if (web == null) return;
        web.evaluateJavascript("if (window.player && player.pauseVideo) player.pauseVideo();", null);
        web.onPause();
    }

    void resume() {
        if (web == null) return;
        web.onResume();
        web.evaluateJavascript("if (window.player && player.playVideo) player.playVideo();", null);
    }

    void release() {
        if (web == null) return;
        host.removeView(web);
        web.stopLoading();
        web.destroy();
        web = null;
    }

    /** A black WebView that runs the embed page and may autoplay. Every caller passes null for onEnded. */
    static WebView makeWebView(Context context, Runnable onEnded) {
        WebView web = new WebView(context);
        web.setBackgroundColor(Color.BLACK);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        web.setWebChromeClient(new WebChromeClient());
        return web;
    }

    /**
     * The page playing the YouTube video key: inline is the muted preview without controls,
     * otherwise the full-screen player with sound and controls.
     */
    static String page(String key, boolean inline) {
        String vars = inline
                ? "{autoplay:1,mute:1,controls:0,playsinline:1,rel:0,modestbranding:1}"
                : "{autoplay:1,controls:1,playsinline:1,rel:0,modestbranding:1}";
        return "<!DOCTYPE html><html><head>"
                + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
                + "<style>html,body{margin:0;height:100%;background:#000;overflow:hidden}"
                + "#player{width:100%;height:100%}</style></head><body><div id=\"player\"></div>"
                + "<script>var player;"
                + "function onYouTubeIframeAPIReady(){player=new YT.Player('player',"
                + "{width:'100%',height:'100%',videoId:" + JSONObject.quote(key)
                + ",playerVars:" + vars + ",events:{"
                + "onReady:function(e){" + (inline ? "e.target.mute();" : "") + "e.target.playVideo();}}});}"
                + "</script><script src=\"https://www.youtube.com/iframe_api\"></script>"
                + "</body></html>";
    }
}
