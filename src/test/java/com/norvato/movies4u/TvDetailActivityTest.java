/*
 * Opens TvDetailActivity for single title ids against the local API and checks its header text,
 * play and resume button, season chips and episodes, credits, Like and My List buttons, trailer
 * preview and load-error state. open builds the activity with an "id" extra and waits until a
 * title or a "Try again" view appears, so failing ids return too. call makes a direct API request
 * and blocks through await until its callback fires; it seeds progress and reads back what the
 * screen saved. started checks which activity the screen launched next and returns its intent.
 */
package com.norvato.movies4u;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class TvDetailActivityTest extends AppTestSupport {

    private static TvDetailActivity open(int id) throws InterruptedException {
        TvDetailActivity d = Robolectric.buildActivity(TvDetailActivity.class,
                new Intent(app(), TvDetailActivity.class).putExtra("id", id)).setup().get();
        // Waiting on either condition lets an id that fails to load return the error screen
        // instead of timing out.
        await("title " + id, () -> text(d, R.id.td_title).length() > 0 || find(d, "Try again") != null);
        return d;
    }

    /**
     * Reads the text of a view by id, which must be a TextView.
     */
    private static String text(TvDetailActivity d, int id) { return ((TextView) d.findViewById(id)).getText().toString(); }

    private static JSONObject call(String endpoint, boolean post, String... kv) {
        // One-element arrays let the callback lambda set results while the captured variables stay
        // effectively final.
        final JSONObject[] out = {null};
        final boolean[] done = {false};
        app().api.call(endpoint, Api.params(kv), post, (data, err) -> { out[0] = data; done[0] = true; });
        // The InterruptedException is rethrown unchecked, so call can run inside await's condition
        // lambda as in the "kept" check below.
        try { await(endpoint, () -> done[0]); } catch (InterruptedException e) { throw new RuntimeException(e); }
        // Null when the callback delivered no data.
        return out[0];
    }

    private static Intent started(TvDetailActivity d, Class<?> type) {
        Intent next = shadowOf(d).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test public void showsTheTitleAndResumesWherePlayStopped() throws Exception {
        signInAna();
        // Progress for series 201, episode 2102, at 600 of 2700 seconds; the button then reads
        // "Resume S1 · E2", and Play passes episode 2102 to the player.
        call("progress", true, "id", "201", "episode", "2102", "position", "600", "duration", "2700");
        TvDetailActivity d = open(201);
        assertEquals("TV series · 6 episodes", text(d, R.id.td_eyebrow));
        assertEquals("Harbor Lights", text(d, R.id.td_title));
        assertEquals("★ 8.1   ·   2020   ·   Series   ·   Drama   ·   2 Seasons", text(d, R.id.td_meta));
        assertEquals("Resume S1 · E2", text(d, R.id.td_play));
        await("episodes", () -> find(d, "The Night Ferry") != null);
        assertTrue(find(d, "Season 1").isSelected());
        d.findViewById(R.id.td_play).performClick();
        Intent play = started(d, PlayerActivity.class);
        assertEquals(201, play.getIntExtra("id", 0));
        assertEquals(2102, play.getIntExtra("episode", 0));
    }

    @Test public void seasonChipsSwitchTheEpisodesAndAnEpisodeOpensThePlayer() throws Exception {
        TvDetailActivity d = open(201);
        // With no progress saved, the button offers the first episode.
        assertEquals("Play S1 · E1", text(d, R.id.td_play));
        await("season 1", () -> find(d, "Low Tide") != null);
        assertTrue(texts(d).contains("Not started"));
        click(d, "Season 2");
        await("season 2", () -> find(d, "Breakwater") != null);
        assertTrue(find(d, "Season 2").isSelected());
        assertFalse(find(d, "Season 1").isSelected());
        click(d, "Breakwater");
        // Clicking an episode row starts the player with that episode's id, here 2111.
        assertEquals(2111, started(d, PlayerActivity.class).getIntExtra("episode", 0));

        TvDetailActivity movie = open(101);
        assertEquals("Movie", text(movie, R.id.td_eyebrow));
        // For a movie, both the season chips and the episode list are hidden.
        assertEquals(View.GONE, movie.findViewById(R.id.td_seasons_scroll).getVisibility());
        assertEquals(View.GONE, movie.findViewById(R.id.td_episodes).getVisibility());
    }

    @Test public void castAndCrewShowAtOnceOrWhenTheyArriveLater() throws Exception {
        TvDetailActivity d = open(201);
        assertEquals("Starring: Mara Quinn, Oskar Hale, Priya Nair\nDirector: Aiko Brandt\nCreator: Paul Adeyemi",
                text(d, R.id.td_credits));
        // Five cast entries for title 201, each showing a character name such as the one checked
        // next.
        assertEquals(5, ((ViewGroup) d.findViewById(R.id.td_cast)).getChildCount());
        assertTrue(texts(d).contains("DI Nell Garvey"));

        // Credits for title 106 arrive after the first render, so the test waits for them before
        // checking the text and the cast strip.
        TvDetailActivity later = open(106);
        await("people", () -> text(later, R.id.td_credits).length() > 0);
        assertEquals("Starring: Ruth Okonjo\nDirector: Ruth Okonjo", text(later, R.id.td_credits));
        assertEquals(3, ((ViewGroup) later.findViewById(R.id.td_cast)).getChildCount());
        assertEquals(View.VISIBLE, later.findViewById(R.id.td_cast_title).getVisibility());
    }

    @Test public void likeAndMyListAreKeptAtTheServer() throws Exception {
        // Signed out, Like and My List each open the account screen instead of changing state.
        TvDetailActivity out = open(102);
        click(out, "Like");
        started(out, TvAccountActivity.class);
        click(out, "My List");
        started(out, TvAccountActivity.class);

        signInAna();
        TvDetailActivity d = open(102);
        click(d, "Like");
        click(d, "My List");
        assertEquals("Liked", text(d, R.id.td_like));
        assertEquals("In My List", text(d, R.id.td_save));
        // The labels switch at once; this polls the title endpoint until the server holds both the
        // save and this user's like.
        await("kept", () -> {
            JSONObject title = call("title", false, "id", "102");
            return title.optBoolean("saved") && title.optJSONObject("likes").optInt("mine") == 1;
        });
        assertEquals(102, call("library", false).getJSONArray("watchlist").getJSONObject(0).getInt("id"));

        // A fresh screen reads the like back from the server.
        TvDetailActivity back = open(102);
        assertEquals("Liked", text(back, R.id.td_like));
        click(back, "In My List");
        assertEquals("My List", text(back, R.id.td_save));
        await("removed", () -> call("library", false).optJSONArray("watchlist").length() == 0);
    }

    @Test public void trailerPreviewsInlineAndOpensFullScreen() throws Exception {
        TvDetailActivity d = open(101);
        // Running the looper for 1700 ms gives the preview WebView time to be added to
        // td_trailer_host.
        idleFor(1700);
        WebView preview = (WebView) ((ViewGroup) d.findViewById(R.id.td_trailer_host)).getChildAt(0);
        String page = shadowOf(preview).getLastLoadDataWithBaseURL().data;
        // The inline preview loads muted (mute:1), while the full-screen player below loads with
        // controls:1.
        assertTrue(page.contains("\"Lh7kQ2mXv9A\"") && page.contains("mute:1"));
        click(d, "Trailer");
        Intent full = started(d, TrailerActivity.class);
        assertEquals("Lh7kQ2mXv9A", full.getStringExtra("key"));
        TrailerActivity t = Robolectric.buildActivity(TrailerActivity.class, full).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) t.findViewById(android.R.id.content)).getChildAt(0);
        String fullPage = shadowOf((WebView) root.getChildAt(0)).getLastLoadDataWithBaseURL().data;
        assertTrue(fullPage.contains("\"Lh7kQ2mXv9A\"") && fullPage.contains("controls:1"));

        TvDetailActivity pending = open(105);
        // Title 105's trailer arrives late, and the Trailer button waits until then to become
        // visible.
        await("trailer later", () -> pending.findViewById(R.id.td_trailer).getVisibility() == View.VISIBLE);
        click(pending, "Trailer");
        assertEquals("0rb1tN1neQz", started(pending, TrailerActivity.class).getStringExtra("key"));
    }

    @Test public void aTitleThatFailsToLoadOffersTryAgain() throws Exception {
        TvDetailActivity d = open(999);
        assertTrue(texts(d).contains("Couldn\u2019t open this title"));
        assertTrue(texts(d).contains("Title not found."));
        // A failed load keeps the activity open with the error and Try again.
        assertFalse(d.isFinishing());
    }
}
