/*
 * Drives PlayerActivity through each way it plays a title: a file in ExoPlayer, an HLS episode,
 * and an embed in a WebView. It also covers the options menu, the hand-off to the next episode and
 * the message shown when a title has no source. Each test opens the player with a title id and an
 * episode extra, then waits until the header or the error message is filled. It then inspects the
 * current media item, the sync line, and the home and title answers fetched through the app's Api.
 * Timed behaviour such as progress saves and countdowns is reached by advancing the main looper's
 * clock with idleFor, not by waiting in real time.
 */
package com.norvato.movies4u;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.Player;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/** Conscrypt off: under it the JDK's TLS can't start, and media and downloads are https. */
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PlayerActivityTest extends AppTestSupport {

    /**
     * Prefix that media, subtitle and embed addresses are expected to carry; it is https, which is
     * why Conscrypt is off for this class.
     */
    private static final String TLS = "https://127.0.0.1:18443/";

    /**
     * The wait ends on either outcome of loading the sources: a filled title for a playable title,
     * or a visible video_message when there is none.
     */
    private static PlayerActivity play(Intent intent) throws InterruptedException {
        PlayerActivity p = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        await("sources", () -> text(p, R.id.p_title).length() > 0
                || p.findViewById(R.id.video_message).getVisibility() == View.VISIBLE);
        return p;
    }

    private static PlayerActivity play(int id, int episode) throws InterruptedException {
        // The movie tests pass 0 as the episode extra; the series tests pass an episode id.
        return play(new Intent(app(), PlayerActivity.class).putExtra("id", id).putExtra("episode", episode));
    }

    private static String text(PlayerActivity p, int id) { return ((TextView) p.findViewById(id)).getText().toString(); }

    private static Player exo(PlayerActivity p) { return ((PlayerView) p.findViewById(R.id.player_view)).getPlayer(); }

    private static JSONObject call(String endpoint, boolean post, String... kv) throws InterruptedException {
        final JSONObject[] out = {null};
        final boolean[] done = {false};
        // Unlike apiCall in AppTestSupport, the error argument is ignored and whatever data came
        // back is returned, so this never fails the test by itself.
        app().api.call(endpoint, Api.params(kv), post, (data, err) -> { out[0] = data; done[0] = true; });
        await(endpoint, () -> done[0]);
        return out[0];
    }

    private static boolean has(JSONArray cards, int id) {
        // A null array counts as not containing the id.
        for (int i = 0; cards != null && i < cards.length(); i++) if (cards.optJSONObject(i).optInt("id") == id) return true;
        return false;
    }

    private static void tool(PlayerActivity p, int id) { p.findViewById(id).performClick(); idle(); }

    /** Opens the controller's options menu and picks the row with this label. */
    private static void option(PlayerActivity p, String label) {
        // The options menu opens from the controller's ctl_fullscreen button, and the menu is
        // taken as the latest AlertDialog shown.
        p.findViewById(R.id.player_view).findViewById(R.id.ctl_fullscreen).performClick();
        idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // Labels are matched exactly against the menu items, so a label that carries state, such
        // as the current speed, must be given as displayed.
        int row = Arrays.asList(shadowOf(menu).getItems()).indexOf(label);
        assertTrue(label + " in " + Arrays.toString(shadowOf(menu).getItems()), row >= 0);
        shadowOf(menu).clickOnItem(row);
        idle();
    }

    @Test public void playsAMovieFileInExoPlayerWithItsWebVttSubtitles() throws Exception {
        signInAna();
        TvDetailActivity detail = Robolectric.buildActivity(TvDetailActivity.class,
                new Intent(app(), TvDetailActivity.class).putExtra("id", 101)).setup().get();
        await("detail", () -> find(detail, "Play") != null);
        click(detail, "Play");
        // Play on the detail screen only starts an intent; the player activity is built from that
        // intent here.
        PlayerActivity p = play(shadowOf(detail).getNextStartedActivity());
        assertEquals("The Last Lighthouse", text(p, R.id.p_title));
        MediaItem.LocalConfiguration media = exo(p).getCurrentMediaItem().localConfiguration;
        assertEquals(TLS + "media/101-0.mp3", media.uri.toString());
        // The file gets no explicit MIME type, while its subtitle must carry the VTT type.
        assertNull(media.mimeType);
        MediaItem.SubtitleConfiguration subs = media.subtitleConfigurations.get(0);
        assertEquals(TLS + "subs/101-0.vtt", subs.uri.toString());
        assertEquals(MimeTypes.TEXT_VTT, subs.mimeType);
        // Waits until buffering ends or an error appears, then requires no error, so a failed
        // media fetch fails the test.
        await("media answered", () -> exo(p).getPlaybackState() != Player.STATE_BUFFERING || exo(p).getPlayerError() != null);
        assertNull(exo(p).getPlayerError());
    }

    @Test public void filePlayStartAndProgressAreSavedAtTheStandIn() throws Exception {
        signInAna();
        PlayerActivity p = play(106, 0);
        // Playback start is polled by advancing the looper clock 100 ms at a time, for up to 15 s
        // of wall time.
        long end = System.currentTimeMillis() + 15_000;
        while (!exo(p).isPlaying()) {
            assertTrue("playing", System.currentTimeMillis() < end);
            idleFor(100);
            Thread.sleep(10);
        }
        assertEquals(180_000, exo(p).getDuration());
        // Advancing the clock 15 s lets the periodic progress save fire. The sync line confirms
        // it, and the saved resume position must then be past zero.
        idleFor(15_000);
        await("progress", () -> "Progress saved".equals(text(p, R.id.p_sync)));
        assertTrue(call("title", false, "id", "106").getJSONObject("resume").getInt("position_seconds") > 0);
        // A started title must show up in both the continue and trending rows of home.
        JSONObject home = call("home", false);
        assertTrue(has(home.getJSONArray("continue"), 106));
        assertTrue(has(home.getJSONArray("trending"), 106));
    }

    @Test public void hlsEpisodeIsTypedLabelledAndPicksOtherEpisodes() throws Exception {
        PlayerActivity p = play(202, 2201);
        // The HLS source must be typed as M3U8 explicitly, unlike the file source.
        assertEquals(MimeTypes.APPLICATION_M3U8, exo(p).getCurrentMediaItem().localConfiguration.mimeType);
        await("playlist read", () -> exo(p).getPlaybackState() == Player.STATE_READY || exo(p).getPlayerError() != null);
        assertNull(exo(p).getPlayerError());
        assertEquals("S1 · E1 — Night Shift", text(p, R.id.p_sub));
        // No sign-in in this test, so the sync line asks to sign in instead of saving.
        assertEquals("Sign in to save progress", text(p, R.id.p_sync));
        assertEquals(View.VISIBLE, p.findViewById(R.id.next_card).getVisibility());
        option(p, "Episodes");
        await("picker", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Season 1".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // Items are zero-based, so row 1 is the second episode. Clicking it must start a player
        // for episode 2202 and finish this one.
        assertEquals("2. Parallax", shadowOf(picker).getItems()[1].toString());
        shadowOf(picker).clickOnItem(1);
        idle();
        assertEquals(2202, shadowOf(p).getNextStartedActivity().getIntExtra("episode", 0));
        assertTrue(p.isFinishing());
    }

    @Test public void embedPlaysInTheWebViewAndIsSavedAsStartedThenWatched() throws Exception {
        signInAna();
        PlayerActivity p = play(104, 0);
        // The WebView is the first child added to embed_host, and the ExoPlayer view is hidden
        // while the embed plays.
        WebView web = (WebView) ((ViewGroup) p.findViewById(R.id.embed_host)).getChildAt(0);
        assertEquals(TLS + "embed/104-0.html", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, p.findViewById(R.id.player_view).getVisibility());
        await("continue watching", () -> "Added to Continue watching".equals(text(p, R.id.p_sync)));
        JSONObject home = call("home", false);
        assertTrue(has(home.getJSONArray("continue"), 104));
        assertTrue(has(home.getJSONArray("trending"), 104));

        tool(p, R.id.tool_watched);
        await("watched", () -> "Marked as watched".equals(text(p, R.id.p_sync)));
        // Marking watched sets finished on the resume record and drops the title from continue
        // watching.
        assertTrue(call("title", false, "id", "104").getJSONObject("resume").getBoolean("finished"));
        assertFalse(has(call("home", false).getJSONArray("continue"), 104));
    }

    @Test public void anEndedOrWatchedEpisodeLeadsToTheNextCountingDownOnlyWithAutoplay() throws Exception {
        PlayerActivity p = play(201, 2103);
        // The episode must play to its end before the next card shows, so the clock moves 500 ms
        // per step within a 30 s wall-time budget.
        long end = System.currentTimeMillis() + 30_000;
        while (!"Episode complete · next episode".equals(text(p, R.id.next_title))) {
            assertTrue("episode end", System.currentTimeMillis() < end);
            idleFor(500);
            Thread.sleep(5);
        }
        // With autoplay at its default, the button counts down; after 11 s the activity has
        // started episode 2111 and is finishing.
        assertTrue(text(p, R.id.next_button).startsWith("Next in "));
        idleFor(11_000);
        assertTrue(p.isFinishing());
        assertEquals(2111, shadowOf(p).getNextStartedActivity().getIntExtra("episode", 0));

        signInAna();
        // commit() writes the preference synchronously, so the next player reads autoplay as off.
        app().getSharedPreferences("goldflix_prefs", 0).edit().putBoolean("autoplay", false).commit();
        PlayerActivity manual = play(203, 2301);
        tool(manual, R.id.tool_watched);
        await("next card", () -> "Episode complete · next episode".equals(text(manual, R.id.next_title)));
        // Twelve seconds is past the countdown seen above, so nothing may advance by itself; the
        // button keeps its plain label until clicked.
        idleFor(12_000);
        assertEquals("Next ›", text(manual, R.id.next_button));
        assertFalse(manual.isFinishing());
        click(manual, "Next ›");
        assertEquals(2302, shadowOf(manual).getNextStartedActivity().getIntExtra("episode", 0));
    }

    @Test public void optionsMenuSetsSpeedAndFitAndOffersSubtitlesAndPictureInPicture() throws Exception {
        // Picture-in-picture support is declared before launch because the last step expects
        // isInPictureInPictureMode to become true.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        PlayerActivity p = play(101, 0);
        option(p, "Speed · 1×");
        AlertDialog speeds = ShadowAlertDialog.getLatestAlertDialog();
        // Item 4 of the speed list must be 1.5×; the speed tool's label must then show the same
        // value.
        shadowOf(speeds).clickOnItem(4);
        idle();
        assertEquals(1.5f, exo(p).getPlaybackParameters().speed, 0f);
        assertEquals("1.5×", ((TextView) p.findViewById(R.id.tool_speed).findViewById(R.id.tool_label)).getText().toString());
        option(p, "Fill screen");
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, ((PlayerView) p.findViewById(R.id.player_view)).getResizeMode());
        option(p, "Fit to screen");
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, ((PlayerView) p.findViewById(R.id.player_view)).getResizeMode());
        // Subtitles & audio is only opened once the player exposes a text track.
        await("tracks", () -> exo(p).getCurrentTracks().containsType(C.TRACK_TYPE_TEXT));
        option(p, "Subtitles & audio");
        assertEquals("Subtitles", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        option(p, "Mini player");
        assertTrue(p.isInPictureInPictureMode());
    }

    @Test public void aTitleWithoutSourcesSaysSoAndBackLeaves() throws Exception {
        PlayerActivity p = play(105, 0);
        assertEquals("Playback is not available yet. No enabled media source has been added for this movie.",
                text(p, R.id.video_message_text));
        click(p, "Back");
        assertTrue(p.isFinishing());
        // Back must also release the player, leaving PlayerView with none.
        assertNull(exo(p));
    }
}
