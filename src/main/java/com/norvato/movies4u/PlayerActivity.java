/*
 * Plays one title's media in a landscape, full-screen activity, using the movie id and episode
 * passed in the intent. A "bootstrap" call runs first, then load fetches "sources" and select
 * walks that list from the first entry: entries whose url is not https are skipped, entries of
 * kind "embed" open in a WebView, and all others play in a fresh ExoPlayer with an optional VTT
 * subtitle. A player error moves on to the next source. Progress is posted every 15 s while
 * playing and also on source switch, end, stop and episode change. The gen counter and the calls
 * list keep responses that arrive late from touching the views.
 */
package com.norvato.movies4u;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Rational;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.TrackSelectionDialogBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlayerActivity extends Activity {
    /**
     * Choices offered by the speed dialog; speedIndex points into this array, and index 2 is
     * normal speed.
     */
    private static final float[] SPEEDS = {0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f};

    private Api api;
    private RatioFrameLayout box;
    private PlayerView video;
    private ScrollView info;
    private View root;
    private View message;
    private TextView messageText;
    private Button messageAction;
    private View errorCard;
    private TextView errorText;
    private View nextCard;
    private TextView title;
    private TextView sub;
    private TextView sync;
    private LinearLayout sourcesBox;
    private ExoPlayer player;
    private int movieId;
    private int episode;
    /**
     * Id of the following episode from the "sources" response, or 0 when there is none. It
     * controls the next card, the countdown, playNext and the "Done · next" label.
     */
    private int next = 0;
    /**
     * Each load and onDestroy increments this; a response whose captured value no longer matches
     * is dropped.
     */
    private int gen = 0;
    private JSONArray sources;
    /**
     * Position in sources of the entry now playing, or -1 before the first select; onPlayerError
     * adds one to it to try the next entry.
     */
    private int selectedIndex = -1;
    private int speedIndex = 2;
    /**
     * Start position in milliseconds for the next player. It comes from saved state, from the
     * previous player on a source switch, or from the server's "position" only while it is still
     * 0.
     */
    private long resume = 0;
    /**
     * Cleared after the first player is built, so the "Resuming at" message appears at most once
     * per activity.
     */
    private boolean askResume = true;
    private boolean countdownActive = false;
    private int season = 0;
    private int countdown = 0;
    /**
     * False until the current player first reaches STATE_READY. While false, READY runs the
     * near-end restart check and the loading overlay is opaque; afterwards the overlay is
     * translucent.
     */
    private boolean checkedResume = false;
    /**
     * True between onStart and onStop. It decides whether a new player starts playing and whether
     * the end-of-episode countdown may start.
     */
    private boolean foreground = true;
    /**
     * Reset for each player and set once playback starts (or an embed loads). It sends
     * "play_starts" once, and save posts nothing until it is set.
     */
    private boolean startedMetric = false;
    private boolean fullscreen = false;

    private boolean forcedLandscape = false;
    private WebView web;
    private FrameLayout embedHost;
    private TextView ctlTitle;
    private TextView ctlSub;
    private ImageButton ctlFullscreen;
    private TextView seekBubble;
    /**
     * Hides the seek bubble; each double tap removes the pending post before posting again, so
     * repeated taps keep it visible 700 ms after the last one.
     */
    private final Runnable hideBubble = () -> seekBubble.setVisibility(View.GONE);
    private View customView;
    private WebChromeClient.CustomViewCallback customCallback;
    private boolean embedMode = false;
    /**
     * Set after "mark_watched" succeeds; from then on the watched tool reads "Watched" and
     * pressing it again only goes to the next episode.
     */
    private boolean embedWatched = false;
    /**
     * Lower-cased host of the current embed url, or "" when it has none; shouldOverrideUrlLoading
     * compares navigation hosts against it.
     */
    private String embedHostName = "";
    private String embedUrl = "";
    /**
     * Requests registered through track, all cancelled in onDestroy; metric and progress calls are
     * not added here.
     */
    private final List<Api.Call> calls = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Re-posts itself every 15 s until removed, saving only while the player is actually playing.
     * select and playEmbed remove it before a switch, and onDestroy clears it with every other
     * handler message.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (player != null && player.isPlaying()) save();
            handler.postDelayed(this, 15000);
        }
    };
    /**
     * Latest inset sizes from the root's inset listener; applyLayout uses left, top and right as
     * root padding and bottom as padding for the info area.
     */
    private Ui.Bars bars = new Ui.Bars();

    /**
     * Reads "id" and "episode" from the intent (0 when absent), binds the views and handlers, and
     * loads sources only after "bootstrap" succeeds. A position restored here wins over the
     * server's, because load reads the server value only while resume is 0.
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        api = ((MovieApp) getApplication()).api;
        movieId = getIntent().getIntExtra("id", 0);
        episode = getIntent().getIntExtra("episode", 0);
        if (state != null) {
            resume = state.getLong("position", 0);
            speedIndex = state.getInt("speed", 2);
        }
        Ui.edgeToEdge(this);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        setContentView(R.layout.activity_player);

        root = findViewById(R.id.root);
        box = findViewById(R.id.video_box);
        video = findViewById(R.id.player_view);
        info = findViewById(R.id.info_scroll);
        message = findViewById(R.id.video_message);
        messageText = findViewById(R.id.video_message_text);
        messageAction = findViewById(R.id.video_message_action);
        errorCard = findViewById(R.id.error_card);
        errorText = findViewById(R.id.error_text);
        nextCard = findViewById(R.id.next_card);
        title = findViewById(R.id.p_title);
        sub = findViewById(R.id.p_sub);
        sync = findViewById(R.id.p_sync);
        sourcesBox = findViewById(R.id.sources);
        // These views live in the PlayerView's controller layout and may be missing, so every use
        // checks for null.
        ctlTitle = video.findViewById(R.id.ctl_title);
        ctlSub = video.findViewById(R.id.ctl_sub);
        ctlFullscreen = video.findViewById(R.id.ctl_fullscreen);
        View back = video.findViewById(R.id.ctl_back);
        if (back != null) back.setOnClickListener(v -> onBackPressed());
        // The controller's fullscreen button opens the options menu, so it gets a settings icon
        // and a matching description.
        if (ctlFullscreen != null) {
            ctlFullscreen.setImageResource(R.drawable.ic_settings_small);
            ctlFullscreen.setContentDescription("Playback options");
            ctlFullscreen.setOnClickListener(v -> options());
        }
        View floatingBack = findViewById(R.id.video_back);
        floatingBack.setOnClickListener(v -> onBackPressed());
        video.setKeepScreenOn(true);
        video.setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER);
        video.setControllerShowTimeoutMs(3500);
        // The floating back button is shown only when no player exists and the controller is
        // hidden; while a player exists the controller supplies its own back button.
        video.setControllerVisibilityListener((PlayerView.ControllerVisibilityListener) visibility ->
                floatingBack.setVisibility(player == null && visibility != View.VISIBLE
                        ? View.VISIBLE : View.GONE));
        embedHost = findViewById(R.id.embed_host);
        setupTools();
        findViewById(R.id.error_retry).setOnClickListener(v -> retry());
        findViewById(R.id.next_button).setOnClickListener(v -> playNext());
        findViewById(R.id.next_cancel).setOnClickListener(v -> cancelCountdown());
        seekBubble = findViewById(R.id.seek_bubble);
        GestureDetector doubleTap = new GestureDetector(this,
                new GestureDetector.SimpleOnGestureListener() {
                    @Override public boolean onDoubleTap(MotionEvent event) {
                        if (player == null) return false;
                        // The left half of the view rewinds 10 s and the right half skips ahead 10
                        // s. For example, a left double tap at 4 s seeks to max(0, -6000) = 0.
                        boolean forward = event.getX() > video.getWidth() / 2f;
                        long target = Math.max(0, player.getCurrentPosition()
                                + (forward ? 10000 : -10000));
                        player.seekTo(target);
                        seekBubble.setText(forward ? "10 s  »" : "«  10 s");
                        seekBubble.setVisibility(View.VISIBLE);
                        seekBubble.removeCallbacks(hideBubble);
                        seekBubble.postDelayed(hideBubble, 700);
                        return true;
                    }
                });
        // Returning the detector's result lets touches it does not report as handled go on to the
        // PlayerView's own handling.
        video.setOnTouchListener((v, e) -> doubleTap.onTouchEvent(e));
        // Each inset change stores the new bar sizes and re-applies the layout; the insets are
        // passed on unconsumed.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            bars = Ui.bars(insets);
            applyLayout();
            return insets;
        });
        applyLayout();

        // A null action shows only the loading overlay. A bootstrap error offers Retry, which
        // calls load directly instead of repeating bootstrap.
        status("Loading playback sources…", null, null);
        track(api.call("bootstrap", Api.params(), false, (response, error) -> {
            if (isDestroyed()) return;
            if (error != null) { status(error, "Retry", this::load); return; }
            load();
        }));
    }

    /**
     * Registers the call for cancellation in onDestroy and returns the same call.
     */
    private Api.Call track(Api.Call call) {
        calls.add(call);
        return call;
    }

    /**
     * Sets up the tool row. Watched, browser and episodes start hidden: load shows episodes when
     * an episode is set, and embedTools shows watched in embed mode. The picture-in-picture tool
     * needs Android O and the system feature.
     */
    private void setupTools() {
        tool(R.id.tool_speed, R.drawable.ic_speed, speedLabel(), v -> {
            String[] labels = new String[SPEEDS.length];
            for (int i = 0; i < SPEEDS.length; i++) labels[i] = fmtSpeed(SPEEDS[i]);
            Ui.dialog(this).setTitle("Playback speed")
                    .setSingleChoiceItems(labels, speedIndex, (dialog, index) -> {
                        speedIndex = index;
                        if (player != null) player.setPlaybackSpeed(SPEEDS[index]);
                        tool(R.id.tool_speed, R.drawable.ic_speed, speedLabel(), null);
                        dialog.dismiss();
                    })
                    .setNegativeButton("Close", null).show();
        });
        tool(R.id.tool_subs, R.drawable.ic_subtitles, "Subtitles", v -> {
            if (player == null) { Ui.message(this, "Start playback first."); return; }
            Tracks tracks = player.getCurrentTracks();
            boolean text = tracks.containsType(C.TRACK_TYPE_TEXT);
            boolean audio = tracks.containsType(C.TRACK_TYPE_AUDIO);
            if (!text && !audio) {
                Ui.message(this, "This source has no selectable subtitles or audio tracks.");
                return;
            }
            // Text tracks win: the audio dialog opens only when the source has no text tracks.
            int track = text ? C.TRACK_TYPE_TEXT : C.TRACK_TYPE_AUDIO;
            new TrackSelectionDialogBuilder(this,
                    track == C.TRACK_TYPE_TEXT ? "Subtitles" : "Audio", player, track)
                    .setTheme(R.style.DialogTheme).build().show();
        });
        tool(R.id.tool_fit, R.drawable.ic_fit, "Fit", v -> {
            // Toggles between FIT and ZOOM; the label then names the mode now active, e.g. FIT
            // becomes ZOOM and the label reads "Fill".
            boolean fill = video.getResizeMode() == AspectRatioFrameLayout.RESIZE_MODE_FIT;
            video.setResizeMode(fill ? AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                    : AspectRatioFrameLayout.RESIZE_MODE_FIT);
            tool(R.id.tool_fit, R.drawable.ic_fit, fill ? "Fill" : "Fit", null);
        });
        tool(R.id.tool_episodes, R.drawable.ic_episodes, "Episodes", v -> episodePicker());
        tool(R.id.tool_watched, R.drawable.ic_check, "Mark watched",
                v -> markWatched());
        findViewById(R.id.tool_watched).setVisibility(View.GONE);
        findViewById(R.id.tool_browser).setVisibility(View.GONE);
        findViewById(R.id.tool_episodes).setVisibility(View.GONE);

        boolean pip = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
        View pipTool = findViewById(R.id.tool_pip);
        tool(R.id.tool_pip, R.drawable.ic_pip, "Mini player", v -> pip());
        pipTool.setVisibility(pip ? View.VISIBLE : View.GONE);
    }

    /**
     * Sets the tool's icon, label and content description. A null click leaves the existing
     * listener, which lets callers just relabel.
     */
    private void tool(int id, int icon, String label, View.OnClickListener click) {
        View tool = findViewById(id);
        ((android.widget.ImageView) tool.findViewById(R.id.tool_icon)).setImageResource(icon);
        ((TextView) tool.findViewById(R.id.tool_label)).setText(label);
        tool.setContentDescription(label);
        if (click != null) tool.setOnClickListener(click);
    }

    /**
     * Normal speed reads "Speed"; any other reads as its value, e.g. "1.5×".
     */
    private String speedLabel() {
        float speed = SPEEDS[speedIndex];
        return speed == 1 ? "Speed" : fmtSpeed(speed);
    }

    /**
     * Whole speeds drop the decimal, so 2f gives "2×", while others use Float's own text, so 0.75f
     * gives "0.75×".
     */
    private static String fmtSpeed(float speed) {
        return (speed == (int) speed ? String.valueOf((int) speed) : String.format(Locale.US, "%s", speed))
                + "×";
    }

    private void load() {
        // The value is captured for the callback. If Retry starts a second load while the first is
        // in flight, the first response finds gen changed and returns.
        final int request = ++gen;
        status("Loading playback sources…", null, null);
        track(api.call("sources", Api.params("id", movieId + "", "episode", episode + ""), false,
                (response, error) -> {
                    if (request != gen || isDestroyed()) return;
                    if (error != null) { status(error, "Retry", this::load); return; }
                    episode = response.optInt("episode");
                    next = response.optInt("next_episode");
                    // The server position is in seconds and is converted to milliseconds; it is
                    // used only when no saved or earlier position exists.
                    if (resume == 0) resume = response.optLong("position") * 1000;
                    String item = response.optString("title");
                    String name = response.optString("episode_name");
                    title.setText(item);
                    ((TextView) findViewById(R.id.video_loading_title)).setText(
                            name.isEmpty() ? item : item + " · " + name);
                    if (ctlTitle != null) ctlTitle.setText(item);
                    if (ctlSub != null) ctlSub.setText(name);
                    // A null season counts as 0. The subtitle reads "Movie" when there is no
                    // episode name, "S2 · E5 — Name" when season > 0, and just the name otherwise.
                    season = response.isNull("season") ? 0 : response.optInt("season");
                    sub.setText(name.isEmpty() ? "Movie" :
                            (season > 0 ? "S" + season + " · E" + response.optInt("episode_number") + " — " : "") + name);
                    if (ctlSub != null && season > 0)
                        ctlSub.setText("S" + season + " · E" + response.optInt("episode_number") + " — " + name);
                    findViewById(R.id.tool_episodes).setVisibility(episode > 0 ? View.VISIBLE : View.GONE);
                    sources = response.optJSONArray("sources");
                    nextCard.setVisibility(next > 0 ? View.VISIBLE : View.GONE);
                    ((TextView) findViewById(R.id.next_title)).setText("Next episode");
                    renderSources();
                    // A missing or empty list shows a message whose Back button finishes the
                    // activity.
                    if (sources == null || sources.length() == 0) {
                        status("Playback is not available yet. No enabled media source has been added for this "
                                + (episode > 0 ? "episode." : "movie."), "Back", this::finish);
                        return;
                    }
                    // Starts at the first entry; select itself moves past entries it cannot use.
                    select(0);
                }));
    }

    /**
     * Empties and hides the source list and its label; it runs after every source change.
     */
    private void renderSources() {
        sourcesBox.removeAllViews();
        findViewById(R.id.sources_label).setVisibility(View.GONE);
        sourcesBox.setVisibility(View.GONE);
    }

    private void selectSource(int index, View ignored) {
        select(index);
    }

    private void loading(boolean on) {
        View loading = findViewById(R.id.video_loading);
        // A call that asks for the current visibility changes nothing, except that showing while a
        // fade-out is still running cancels it, so its end action can't hide the overlay.
        if (on == (loading.getVisibility() == View.VISIBLE)) {
            if (on) { loading.animate().cancel(); loading.setAlpha(1f); }
            return;
        }
        // The overlay is solid black before the first READY, then 0x66 black, so the video stays
        // visible dimmed while it re-buffers.
        if (on) {
            loading.setBackgroundColor(checkedResume ? 0x66000000 : 0xFF000000);
            loading.animate().cancel();
            loading.setAlpha(1f);
            loading.setVisibility(View.VISIBLE);
            if (player == null) findViewById(R.id.video_back).setVisibility(View.VISIBLE);
            return;
        }
        // Fades out over 220 ms when Ui.motion() is true, hiding the overlay only when the fade
        // ends; otherwise it hides at once.
        if (Ui.motion()) loading.animate().alpha(0f).setDuration(220)
                .withEndAction(() -> loading.setVisibility(View.GONE)).start();
        else loading.setVisibility(View.GONE);
    }

    /**
     * With a null action the text is ignored and only the loading overlay appears. With an action,
     * the loading overlay hides and the message shows a button that runs click, plus the floating
     * back button.
     */
    private void status(String text, String action, Runnable click) {
        if (action == null) { loading(true); return; }
        loading(false);
        message.setVisibility(View.VISIBLE);
        messageText.setText(text);
        messageAction.setVisibility(action == null ? View.GONE : View.VISIBLE);
        messageAction.setText(action == null ? "" : action);
        messageAction.setOnClickListener(v -> { if (click != null) click.run(); });
        findViewById(R.id.video_back).setVisibility(View.VISIBLE);
    }

    private void clearStatus() {
        message.setVisibility(View.GONE);
        errorCard.setVisibility(View.GONE);
        findViewById(R.id.video_back).setVisibility(View.GONE);
    }

    private void select(int index) {
        // Out-of-range indexes and a missing list do nothing.
        if (sources == null || index < 0 || index >= sources.length()) return;
        JSONObject source = sources.optJSONObject(index);
        String url = source.optString("url");
        // A url that is not https is skipped by recursing to the next index. For example, [http,
        // https] plays entry 1; if the last entry is also skipped, a Back message is shown.
        if (!url.startsWith("https://")) {
            if (index + 1 < sources.length()) select(index + 1);
            else status("This title can't be played right now.", "Back", this::finish);
            return;
        }
        if ("embed".equals(source.optString("kind"))) {
            playEmbed(index, url);
            return;
        }
        // Order matters: leave any embed, stop the tick, save the old player's progress, then copy
        // its position into resume so the new source starts at the same spot.
        leaveEmbed();
        handler.removeCallbacks(tick);
        save();
        if (player != null) {
            resume = player.getCurrentPosition();
            player.release();
            player = null;
        }
        selectedIndex = index;
        renderSources();
        clearStatus();
        loading(true);
        // A new player is built for every source, with 10 s seek steps to match the double-tap
        // seek.
        player = new ExoPlayer.Builder(this)
                .setSeekBackIncrementMs(10000)
                .setSeekForwardIncrementMs(10000)
                .setHandleAudioBecomingNoisy(true)
                .build();
        // The true argument lets the player manage audio focus itself.
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), true);
        video.setPlayer(player);

        MediaItem.Builder media = new MediaItem.Builder().setUri(url);
        // Any url containing ".m3u8" is declared HLS; other urls keep ExoPlayer's own format
        // detection.
        if (url.toLowerCase(Locale.ROOT).contains(".m3u8")) {
            media.setMimeType(MimeTypes.APPLICATION_M3U8);
        }
        // A subtitle is attached only when its url is https, and then as a default English WebVTT
        // track.
        String subtitle = Ui.str(source, "subtitle_url");
        if (subtitle.startsWith("https://")) {
            media.setSubtitleConfigurations(Collections.singletonList(
                    new MediaItem.SubtitleConfiguration.Builder(Uri.parse(subtitle))
                            .setMimeType(MimeTypes.TEXT_VTT)
                            .setLanguage("en")
                            .setLabel("English")
                            .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                            .build()));
        }
        player.setMediaItem(media.build());
        // A negative resume is clamped to 0; the seek is set before prepare, so loading starts at
        // that point.
        player.seekTo(Math.max(0, resume));
        player.setPlaybackSpeed(SPEEDS[speedIndex]);
        startedMetric = false;
        checkedResume = false;
        player.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_BUFFERING) loading(true);
                if (state == Player.STATE_READY) {
                    loading(false);
                    errorCard.setVisibility(View.GONE);
                    // For example, with a duration of 3,600,000 ms, a position of 3,580,000 is
                    // past 3,570,000, so playback starts from 0. The check runs once per player
                    // because checkedResume is then set.
                    long duration = player.getDuration();
                    // A saved position in the last 30 seconds restarts from the beginning.
                    if (!checkedResume && duration != C.TIME_UNSET && duration > 0
                            && player.getCurrentPosition() > duration - 30_000) {
                        player.seekTo(0);
                    }
                    checkedResume = true;
                }
                if (state == Player.STATE_ENDED) {
                    // Saves the final position, then shows the next card and starts the countdown
                    // only when Prefs.autoplay returns true and the activity is in the foreground.
                    save();
                    if (next > 0) {
                        ((TextView) findViewById(R.id.next_title)).setText("Episode complete · next episode");
                        nextCard.setVisibility(View.VISIBLE);
                        video.showController();
                        if (Prefs.autoplay(PlayerActivity.this) && foreground) startCountdown();
                    }
                }
            }

            @Override public void onIsPlayingChanged(boolean playing) {
                if (playing && !startedMetric) {
                    startedMetric = true;
                    metric("play_starts");
                }
            }

            @Override public void onPlayerError(PlaybackException error) {
                metric("play_errors");
                // Every error moves to the next entry while one remains; with three entries
                // failing in turn, 0 leads to 1, then 2, and only then to the message.
                if (sources != null && selectedIndex + 1 < sources.length()) {
                    select(selectedIndex + 1);
                    return;
                }
                // Turns the error code name into readable words, e.g.
                // ERROR_CODE_IO_NETWORK_CONNECTION_FAILED becomes "io network connection failed".
                String code = error.getErrorCodeName().replace("ERROR_CODE_", "")
                        .replace('_', ' ').toLowerCase(Locale.ROOT);
                status("Playback failed (" + code + "). Retry, or report the problem from the title page.",
                        "Retry", () -> { selectedIndex = 0; select(0); });
            }
        });
        player.prepare();
        // The message appears only for the first player and only when more than 5 s in.
        if (askResume && resume > 5000)
            Ui.message(this, "Resuming at " + clock(resume));
        askResume = false;
        // A player built while in the background is prepared but not started.
        player.setPlayWhenReady(foreground);
        handler.postDelayed(tick, 15_000);
        // The badge shows whole minutes, e.g. 720,000 ms reads "Resumed at 12 min".
        if (resume > 5000) syncBadge("Resumed at " + (resume / 60000) + " min", false);
        else if (!api.signedIn()) syncBadge("Sign in to save progress", true);
    }

    /**
     * Shows the error card; while fullscreen it also shows the message overlay with a Retry
     * button.
     */
    private void showError(String text) {
        loading(false);
        errorText.setText(text);
        errorCard.setVisibility(View.VISIBLE);
        if (fullscreen) status(text, "Retry", this::retry);
    }

    /**
     * Re-prepares an existing player; with no player it re-selects the current source (0 if none),
     * and with no sources it reloads.
     */
    private void retry() {
        clearStatus();
        if (player != null) {
            player.prepare();
            player.play();
        } else if (sources != null && sources.length() > 0) select(Math.max(0, selectedIndex));
        else load();
    }

    /**
     * A partial badge uses the muted background and colour; a full one uses the ok style.
     */
    private void syncBadge(String text, boolean partial) {
        sync.setVisibility(View.VISIBLE);
        sync.setText(text);
        sync.setBackgroundResource(partial ? R.drawable.bg_badge_muted : R.drawable.bg_badge_ok);
        sync.setTextColor(getColor(partial ? R.color.muted : R.color.ok));
    }

    /**
     * Hours appear only when non-zero: 3,725,000 ms gives 3725 s and "1:02:05", while 65,000 ms
     * gives "1:05".
     */
    private static String clock(long milliseconds) {
        long total = milliseconds / 1000;
        long hours = total / 3600;
        long minutes = total % 3600 / 60;
        long seconds = total % 60;
        return hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    /**
     * The first tick is posted at once, so "Next in 10 s" shows immediately. Removing any pending
     * tick first keeps two chains from running.
     */
    private void startCountdown() {
        countdown = 10;
        countdownActive = true;
        findViewById(R.id.next_cancel).setVisibility(View.VISIBLE);
        handler.removeCallbacks(countdownTick);
        handler.post(countdownTick);
        nextCard.announceForAccessibility("Next episode starts in 10 seconds");
    }

    /**
     * Restores the button label and hides cancel; a tick already queued sees countdownActive false
     * and stops.
     */
    private void cancelCountdown() {
        countdownActive = false;
        handler.removeCallbacks(countdownTick);
        ((Button) findViewById(R.id.next_button)).setText("Next ›");
        findViewById(R.id.next_cancel).setVisibility(View.GONE);
    }

    /**
     * Runs once a second: the ticks show 10 down to 1, leaving countdown at 0, and the eleventh
     * run, about 10 s after the first, calls playNext.
     */
    private final Runnable countdownTick = new Runnable() {
        @Override public void run() {
            if (!countdownActive) return;
            Button button = findViewById(R.id.next_button);
            if (countdown <= 0) {
                countdownActive = false;
                playNext();
                return;
            }
            button.setText("Next in " + countdown + " s");
            countdown--;
            handler.postDelayed(this, 1000);
        }
    };

    private void episodePicker() {
        // Needs a season or an episode; the list is fetched per season.
        if (season <= 0 && episode <= 0) return;
        track(api.call("episodes", Api.params("id", movieId + "", "season", season + ""), false,
                (response, error) -> {
                    if (isDestroyed()) return;
                    if (error != null) { Ui.message(this, error); return; }
                    final JSONArray items = response.optJSONArray("items");
                    if (items == null || items.length() == 0) return;
                    String[] labels = new String[items.length()];
                    int current = 0;
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.optJSONObject(i);
                        labels[i] = item.optInt("episode") + ". " + item.optString("name")
                                + (item.optBoolean("watched") ? "  ✓" : "");
                        // Entries are matched by their "id" against episode; with no match the
                        // first entry is preselected.
                        if (item.optInt("id") == episode) current = i;
                    }
                    Ui.dialog(this).setTitle("Season " + season)
                            .setSingleChoiceItems(labels, current, (dialog, index) -> {
                                dialog.dismiss();
                                int target = items.optJSONObject(index).optInt("id");
                                // Choosing the current episode only closes the dialog; any other
                                // saves and restarts this activity for that episode.
                                if (target == episode) return;
                                save();
                                startActivity(new Intent(this, PlayerActivity.class)
                                        .putExtra("id", movieId).putExtra("episode", target));
                                finish();
                            }).setNegativeButton("Close", null).show();
                }));
    }

    private void playNext() {
        // Cancels first so a queued tick can't call back in, even when there is no next episode.
        cancelCountdown();
        if (next <= 0) return;
        save();
        startActivity(new Intent(this, PlayerActivity.class)
                .putExtra("id", movieId).putExtra("episode", next));
        finish();
    }

    /**
     * Switches to the WebView path: the tick stops, progress is saved, and the player is released
     * and detached from the view, so save does nothing until a player exists again.
     */
    private void playEmbed(int index, String url) {
        handler.removeCallbacks(tick);
        save();
        if (player != null) { player.release(); player = null; video.setPlayer(null); }
        selectedIndex = index;
        renderSources();
        clearStatus();
        embedMode = true;
        embedUrl = url;
        Uri parsed = Uri.parse(url);
        embedHostName = parsed.getHost() == null ? "" : parsed.getHost().toLowerCase(Locale.ROOT);
        video.setVisibility(View.GONE);
        embedHost.setVisibility(View.VISIBLE);
        // The WebView is built once and reused; if building it throws, the embed area is hidden
        // and a Back message is shown.
        if (web == null) {
            try {
                web = buildWebView();
            } catch (RuntimeException e) {
                embedHost.setVisibility(View.GONE);
                status("Playback isn't available on this device right now.", "Back", this::finish);
                return;
            }
            embedHost.addView(web, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        loading(true);
        web.loadUrl(url);
        embedTools(true);
        findViewById(R.id.video_back).setVisibility(View.VISIBLE);
        if (!startedMetric) { startedMetric = true; metric("play_starts"); }
        // When signed in, marks the title as started with position 1 and duration 0; this call is
        // not tracked, so its callback checks isDestroyed.
        if (api.signedIn()) {
            api.call("progress", Api.params("id", movieId + "", "episode", episode + "",
                    "started", "1", "position", "1", "duration", "0"), true, (r, e) -> {
                if (isDestroyed()) return;
                syncBadge(e != null ? "History not synced" : "Added to Continue watching",
                        e != null);
            });
        } else {
            syncBadge("Sign in to keep your history", true);
        }
    }

    /**
     * JavaScript, DOM storage, autoplay and third-party cookies are enabled; file and content
     * access and mixed content are not. The "; wv" token is removed from the user agent.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private WebView buildWebView() {
        WebView view = new WebView(this);
        view.setBackgroundColor(Color.BLACK);
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setSupportMultipleWindows(true);
        // Multiple windows are supported, but onCreateWindow returns false, so no new window is
        // created.
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setUserAgentString(settings.getUserAgentString().replace("; wv", ""));
        CookieManager.getInstance().setAcceptThirdPartyCookies(view, true);
        view.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView v, String url) {
                // The overlay hides 600 ms after the page reports finished.
                v.postDelayed(() -> loading(false), 600);
            }

            // Main-frame navigation is only allowed over https within the embed's own site.
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                if (!r.isForMainFrame()) return false;
                Uri uri = r.getUrl();
                String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
                // Same site means the same host, a subdomain, or a parent host that has a dot. For
                // example, with "player.example.com", "cdn.player.example.com" and "example.com"
                // pass but "com" does not. Returning true cancels the navigation.
                boolean sameSite = host.equals(embedHostName)
                        || host.endsWith("." + embedHostName)
                        || (host.indexOf('.') > 0 && embedHostName.endsWith("." + host));
                return !("https".equals(uri.getScheme()) && sameSite);
            }
        });
        view.setWebChromeClient(new WebChromeClient() {
            @Override public void onShowCustomView(View view, CustomViewCallback callback) {
                // Only one custom view at a time; a second request is dismissed at once.
                if (customView != null) { callback.onCustomViewHidden(); return; }
                customView = view;
                customCallback = callback;
                ((FrameLayout) getWindow().getDecorView()).addView(view,
                        new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.MATCH_PARENT));
                systemBars(false);
                forcedLandscape = true;
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }

            @Override public void onHideCustomView() {
                exitCustomView();
            }

            @Override public boolean onCreateWindow(WebView v, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                return false;
            }
        });
        return view;
    }

    /**
     * Removes the full-screen view before telling the page it is hidden, clears both references,
     * and sets the bars back from fullscreen.
     */
    private void exitCustomView() {
        if (customView == null) return;
        ((FrameLayout) getWindow().getDecorView()).removeView(customView);
        customView = null;
        if (customCallback != null) customCallback.onCustomViewHidden();
        customCallback = null;
        forcedLandscape = false;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        systemBars(!fullscreen);
    }

    /**
     * Loading about:blank stops the embedded page and its media, while the WebView itself is kept
     * for reuse.
     */
    private void leaveEmbed() {
        if (!embedMode) return;
        embedMode = false;
        exitCustomView();
        if (web != null) web.loadUrl("about:blank");
        embedHost.setVisibility(View.GONE);
        video.setVisibility(View.VISIBLE);
        embedTools(false);
    }

    /**
     * Embed mode hides the player-only tools and shows the watched tool. Its label reads "Watched"
     * after marking, "Done · next" when a next episode exists, and "Mark watched" otherwise.
     */
    private void embedTools(boolean embed) {
        findViewById(R.id.tool_speed).setVisibility(embed ? View.GONE : View.VISIBLE);
        findViewById(R.id.tool_subs).setVisibility(embed ? View.GONE : View.VISIBLE);
        findViewById(R.id.tool_fit).setVisibility(embed ? View.GONE : View.VISIBLE);
        boolean pip = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
        findViewById(R.id.tool_pip).setVisibility(!embed && pip ? View.VISIBLE : View.GONE);
        findViewById(R.id.tool_watched).setVisibility(embed ? View.VISIBLE : View.GONE);
        tool(R.id.tool_watched, R.drawable.ic_check,
                embedWatched ? "Watched" : next > 0 ? "Done · next" : "Mark watched", null);
    }

    /**
     * Needs sign-in. Once watched, a press only goes on to the next episode; otherwise a
     * successful call updates the badge and label, and may show the next card and start the
     * countdown.
     */
    private void markWatched() {
        if (!api.signedIn()) {
            Ui.message(this, "Sign in to keep track of what you've watched.");
            return;
        }
        if (embedWatched) {
            if (next > 0) playNext();
            return;
        }
        track(api.call("mark_watched", Api.params("id", movieId + "", "episode", episode + "",
                "watched", "1"), true, (r, e) -> {
            if (isDestroyed()) return;
            if (e != null) { Ui.message(this, e); return; }
            embedWatched = true;
            Ui.haptic(findViewById(R.id.tool_watched));
            syncBadge("Marked as watched", false);
            embedTools(true);
            if (next > 0) {
                ((TextView) findViewById(R.id.next_title)).setText("Episode complete · next episode");
                nextCard.setVisibility(View.VISIBLE);
                if (Prefs.autoplay(this) && foreground) startCountdown();
            }
        }));
    }

    /**
     * labels and actions are filled in step, so the chosen index runs the matching action. Player
     * entries click the hidden tools so the same dialogs are reused. With nothing to offer, no
     * menu opens.
     */
    private void options() {
        java.util.List<String> labels = new java.util.ArrayList<>();
        java.util.List<Runnable> actions = new java.util.ArrayList<>();
        if (player != null) {
            labels.add("Speed · " + fmtSpeed(SPEEDS[speedIndex]));
            actions.add(() -> findViewById(R.id.tool_speed).performClick());
            labels.add("Subtitles & audio");
            actions.add(() -> findViewById(R.id.tool_subs).performClick());
            labels.add(video.getResizeMode() == AspectRatioFrameLayout.RESIZE_MODE_FIT
                    ? "Fill screen" : "Fit to screen");
            actions.add(() -> findViewById(R.id.tool_fit).performClick());
        }
        if (episode > 0) {
            labels.add("Episodes");
            actions.add(this::episodePicker);
        }
        if (next > 0) {
            labels.add("Next episode");
            actions.add(this::playNext);
        }
        if (embedMode) {
            labels.add(embedWatched ? "Watched ✓" : "Mark as watched");
            actions.add(this::markWatched);
        }
        if (player != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
            labels.add("Mini player");
            actions.add(this::pip);
        }
        if (labels.isEmpty()) return;
        Ui.dialog(this).setItems(labels.toArray(new String[0]),
                (dialog, index) -> actions.get(index).run()).show();
    }

    /**
     * Sent and not tracked; its result is ignored.
     */
    private void metric(String type) {
        api.call("metric", Api.params("id", movieId + "", "event", type), true, (r, e) -> {});
    }

    /**
     * Posts seconds, e.g. 754,321 ms becomes "754". It needs a player, sign-in, a known positive
     * duration and a playback start.
     */
    private void save() {
        if (player == null || !api.signedIn()) return;
        long duration = player.getDuration();
        if (duration <= 0 || duration == C.TIME_UNSET) return;
        long position = player.getCurrentPosition();
        if (!startedMetric) return;
        api.call("progress", Api.params("id", movieId + "", "episode", episode + "",
                "position", (position / 1000) + "", "duration", (duration / 1000) + ""),
                true, (r, e) -> {
            if (isDestroyed()) return;
            syncBadge(e == null ? "Progress saved" : "Progress not synced", e != null);
        });
    }

    /**
     * True when the current configuration is landscape.
     */
    private boolean landscape() {
        return getResources().getConfiguration().orientation
                == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * The video box gets weight 1 and height 0 so it fills the column, the info area is hidden,
     * and the controller is turned off in picture-in-picture.
     */
    private void applyLayout() {
        boolean pip = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isInPictureInPictureMode();
        fullscreen = true;
        box.setRatio(0);
        LinearLayout.LayoutParams videoLayout = (LinearLayout.LayoutParams) box.getLayoutParams();
        videoLayout.height = fullscreen ? 0 : LinearLayout.LayoutParams.WRAP_CONTENT;
        videoLayout.weight = fullscreen ? 1 : 0;
        box.setLayoutParams(videoLayout);
        info.setVisibility(fullscreen ? View.GONE : View.VISIBLE);
        root.setPadding(fullscreen ? 0 : bars.left, fullscreen ? 0 : bars.top,
                fullscreen ? 0 : bars.right, 0);
        info.setPadding(0, 0, 0, bars.bottom);
        video.setUseController(!pip);
        systemBars(!fullscreen);
    }

    /**
     * Android R and later use the insets controller, where bars hidden by a swipe come back for a
     * moment; older versions use immersive-sticky flags with a stable full-screen layout.
     */
    private void systemBars(boolean show) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller == null) return;
            if (show) {
                controller.show(WindowInsets.Type.systemBars());
            } else {
                controller.hide(WindowInsets.Type.systemBars());
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            if (!show) flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }
    }

    /**
     * Re-applies the layout so the box and system bars match the new configuration.
     */
    @Override public void onConfigurationChanged(android.content.res.Configuration config) {
        super.onConfigurationChanged(config);
        applyLayout();
    }

    @SuppressWarnings("deprecation")
    private void pip() {
        // Needs Android O, a player and the system feature; without a player the user is told to
        // start playback first.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || player == null
                || !getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
            if (player == null) Ui.message(this, "Start playback first.");
            return;
        }
        try {
            // Always asks for a 16:9 window; a refusal from the system shows a message.
            enterPictureInPictureMode(new android.app.PictureInPictureParams.Builder()
                    .setAspectRatio(new Rational(16, 9)).build());
        } catch (IllegalStateException e) {
            Ui.message(this, "Picture in picture is unavailable.");
        }
    }

    @SuppressWarnings("deprecation")
    @Override protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Leaving the app while a player is playing switches to the mini player.
        if (player != null && player.isPlaying()) pip();
    }

    @Override public void onPictureInPictureModeChanged(boolean active,
            android.content.res.Configuration config) {
        // Re-applies the layout, which turns the controller off while in picture-in-picture.
        super.onPictureInPictureModeChanged(active, config);
        applyLayout();
    }

    @Override protected void onStart() {
        super.onStart();
        foreground = true;
        if (web != null) web.onResume();
    }

    /**
     * Stops the countdown and saves before clearing foreground. The player keeps playing in
     * picture-in-picture and pauses otherwise.
     */
    @Override protected void onStop() {
        cancelCountdown();
        save();
        foreground = false;
        if (player != null && !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && isInPictureInPictureMode())) player.pause();
        if (web != null) web.onPause();
        super.onStop();
    }

    @Override protected void onDestroy() {
        // Bumping gen and cancelling tracked calls keeps late responses from touching views;
        // removing all handler messages stops both the tick and the countdown.
        gen++;
        for (Api.Call call : calls) call.cancel();
        handler.removeCallbacksAndMessages(null);
        if (player != null) { player.release(); player = null; }
        if (web != null) {
            exitCustomView();
            embedHost.removeView(web);
            web.stopLoading();
            web.destroy();
            web = null;
        }
        super.onDestroy();
    }

    @Override public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Stores the live position when a player exists and the pending resume otherwise; onCreate
        // reads both keys back.
        state.putLong("position", player != null ? player.getCurrentPosition() : resume);
        state.putInt("speed", speedIndex);
    }

    /**
     * Back first closes a full-screen embed view, then steps back through the embed's page
     * history, and only then leaves the activity.
     */
    @Override public void onBackPressed() {
        if (customView != null) { exitCustomView(); return; }
        if (embedMode && web != null && web.canGoBack()) { web.goBack(); return; }
        super.onBackPressed();
    }
}
