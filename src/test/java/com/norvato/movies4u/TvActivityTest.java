/*
 * Drives TvActivity under Robolectric against the local API stub (stubs.ApiStub) and checks
 * launch, the home, spotlight, movie and series tabs, search, My List and cancelled API calls. The
 * private helpers either click a rail tab or submit a query, then poll with await until the
 * activity's rows or a state message appear. idle and idleFor run the main looper so that posted
 * work lands before assertions read the screen. Server-side effects are read back through apiCall
 * rather than taken from the screen. The one test that stops the stub restarts it in a finally
 * block, so later tests find it running.
 */
package com.norvato.movies4u;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import io.rentatia.sdk.ResolvedConsent;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** PLAN.md app jobs 1, 3, 4, 5 and 7: TvActivity launched from the manifest against the stand-ins. */
public class TvActivityTest extends AppTestSupport {

    /**
     * Clicking the rail view switches the tab, and idle runs the looper so the click's posted work
     * has started before the caller begins polling.
     */
    private static void tab(TvActivity a, int railId) { a.findViewById(railId).performClick(); idle(); }

    private static void awaitRow(TvActivity a, String heading) throws InterruptedException {
        // rows(a) is keyed by row heading, so polling ends as soon as the wanted heading exists,
        // not when every row has loaded.
        await("row " + heading, () -> rows(a).containsKey(heading));
        idleFor(200); // focus moves to the hero's Play after the load
    }

    /**
     * True only when every item in every row carries the given "type" string; an empty map returns
     * false, so a tab that has not loaded yet never passes. Example: one row
     * [{type:"movie"},{type:"series"}] checked for "movie" fails on the second item.
     */
    private static boolean allOfType(Map<String, JSONArray> rows, String type) {
        for (JSONArray items : rows.values())
            for (int i = 0; i < items.length(); i++) if (!type.equals(items.optJSONObject(i).optString("type"))) return false;
        return !rows.isEmpty();
    }

    /**
     * find walks the activity's views for one showing this text, and a state message is how the
     * screen reports an error or an empty result.
     */
    private static void awaitState(Activity a, String title) throws InterruptedException {
        await("state " + title, () -> find(a, title) != null);
    }

    /**
     * The query is submitted through the search editor action, the same path the keyboard's search
     * key takes, and idle lets the request start.
     */
    private static void search(TvActivity a, String query) {
        EditText field = a.findViewById(R.id.tv_search);
        field.setText(query);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
    }

    private static void assertStarted(Activity from, Class<?> screen) {
        // getNextStartedActivity hands back the oldest recorded start and removes it, so repeated
        // calls check launches in order; null means nothing was started.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", next);
        assertEquals(screen.getName(), next.getComponent().getClassName());
    }

    /** Polls the server's My List until it holds exactly these ids. */
    private static void awaitSaved(Integer... expected) throws InterruptedException {
        // Ten-second deadline, polled every 50 ms.
        long end = System.currentTimeMillis() + 10_000;
        List<Integer> saved;
        // Compares the server's watchlist ids with expected position by position, so order
        // matters; awaitSaved() with no arguments waits for an empty list.
        while (!(saved = ids(apiCall("library", false).optJSONArray("watchlist"))).equals(Arrays.asList(expected))) {
            // On timeout the failure message carries the last list read from the server.
            if (System.currentTimeMillis() > end) fail("My List on the server is " + saved);
            Thread.sleep(50);
        }
    }

    // Job 1
    @Test public void launchCreatesApiAndSdkLoadsHomeChecksForUpdatesAndAsksForConsent() throws Exception {
        MovieApp app = app();
        assertNotNull(app.api);
        assertNotNull("SDK not created from the settings", app.rentaTia);
        // Version 3 rather than 0 shows the consent configuration from the server was applied, and
        // waiting before launch makes the dialog use that copy.
        await("consent config", () -> app.rentaTia.consentConfigVersion() == 3);
        TvActivity a = launch();
        awaitRow(a, "Today’s pick");
        assertTrue(rows(a).keySet().containsAll(Arrays.asList("Latest movies", "TV series", "Top rated")));
        assertEquals("FILM OF THE DAY", text(a, R.id.tv_eyebrow));
        assertFalse(text(a, R.id.tv_title).isEmpty());
        // The update prompt and the consent dialog are both expected to be open after launch;
        // dialogWith finds a dialog containing the text.
        await("update prompt", () -> dialogWith("Update now") != null);
        assertNotNull(dialogWith("Later"));
        Dialog consent = dialogWith("Accept");
        assertNotNull("no consent dialog", consent);
        // The dialog must show the title and intro of the SDK's resolved consent copy.
        ResolvedConsent copy = app.rentaTia.resolvedConsent();
        assertNotNull(find(consent.getWindow().getDecorView(), copy.getTitle()));
        assertNotNull(find(consent.getWindow().getDecorView(), copy.getIntro()));
    }

    // Job 3
    @Test public void spotlightMoviesAndSeriesTabsShowTheirRowsAndHero() throws Exception {
        TvActivity a = launch();
        awaitRow(a, "Today’s pick");
        tab(a, R.id.rail_spotlight);
        awaitRow(a, "Today’s spotlight");
        assertEquals("IN THE SPOTLIGHT", text(a, R.id.tv_eyebrow));
        // Genre names come from the filters endpoint, so any genre row the tab builds satisfies
        // the check.
        JSONArray genreList = apiCall("filters", false).getJSONArray("genres");
        List<String> genres = new java.util.ArrayList<>();
        for (int i = 0; i < genreList.length(); i++) genres.add(genreList.getString(i));
        for (String type : new String[]{"movie", "series"}) {
            tab(a, type.equals("movie") ? R.id.rail_movies : R.id.rail_series);
            // Both tabs use the same "New on…" heading, so the type check is what keeps the series
            // pass from accepting rows left over from the movies tab.
            await(type + " rows", () -> rows(a).containsKey("New on GoldFlix") && allOfType(rows(a), type));
            idleFor(200);
            Map<String, JSONArray> rows = rows(a);
            assertTrue(rows.keySet().containsAll(Arrays.asList("Top rated", "Newest releases")));
            assertTrue("no genre row", rows.keySet().stream().anyMatch(genres::contains));
            assertEquals(type.equals("movie") ? "MOVIES" : "TV SERIES", text(a, R.id.tv_eyebrow));
            // The hero shows the first title of the "Top rated" row.
            assertEquals(rows.get("Top rated").getJSONObject(0).getString("title"), text(a, R.id.tv_title));
        }
    }

    @Test public void failedLoadShowsErrorAndTryAgainReloads() throws Exception {
        // With the stub stopped before launch, the first home load fails.
        stubs.ApiStub.stop();
        TvActivity a;
        try {
            a = launch();
            awaitState(a, "Can’t reach GoldFlix");
            assertTrue(rows(a).isEmpty());
        } finally {
            // Restarting in finally keeps the server up for later tests even when an assertion
            // above fails.
            stubs.ApiStub.start();
        }
        // Try again reloads against the restarted server, after which the state view is hidden.
        click(a, "Try again");
        awaitRow(a, "Today’s pick");
        assertEquals(View.GONE, a.findViewById(R.id.state).getVisibility());
    }

    // Job 4
    @Test public void searchSplitsResultsIntoMoviesAndSeries() throws Exception {
        TvActivity a = launch();
        tab(a, R.id.rail_search);
        // isShown also requires every ancestor to be visible, so this proves the field is really
        // on screen for the search tab.
        assertTrue(a.findViewById(R.id.tv_search).isShown());
        search(a, "Mara Quinn");
        awaitRow(a, "Movies");
        // Results are split by type: movie 101 goes to the Movies row and series 201 to TV series.
        assertEquals(Arrays.asList(101), ids(rows(a).get("Movies")));
        assertEquals(Arrays.asList(201), ids(rows(a).get("TV series")));
    }

    @Test public void blankQueryDoesNothingAndNoHitsShowTheEmptyState() throws Exception {
        TvActivity a = launch();
        tab(a, R.id.rail_search);
        search(a, "orbit");
        awaitRow(a, "TV series");
        // A string snapshot of the rows, to show later that the blank query changed nothing.
        String before = rows(a).toString();
        search(a, "   ");
        // Twenty rounds of idle plus 20 ms sleep, about 400 ms, give any request a blank query
        // might start time to arrive before the comparison.
        for (int i = 0; i < 20; i++) { idle(); Thread.sleep(20); }
        assertEquals(before, rows(a).toString());
        assertEquals(View.GONE, a.findViewById(R.id.state).getVisibility());
        search(a, "zzzz");
        // With no hits, the state message quotes the query and every row is cleared.
        awaitState(a, "No results for “zzzz”");
        assertTrue(rows(a).isEmpty());
    }

    // Job 5
    @Test public void myListSignedOutAsksToSignIn() throws Exception {
        TvActivity a = launch();
        tab(a, R.id.rail_library);
        awaitState(a, "Sign in to see My List");
        assertFalse(a.findViewById(R.id.tv_hero).isShown());
        click(a, "Sign in");
        assertStarted(a, TvAccountActivity.class);
    }

    @Test public void myListSignedInShowsContinueWatchingMyListAndWatched() throws Exception {
        signInAna();
        // Seeds the server: 103 saved, 102 at 600 of 6000 seconds and 101 at 5990 of 6000. The
        // expected rows put 102 in Continue watching and 101 in Watched.
        apiCall("watchlist", true, "id", "103", "saved", "1");
        apiCall("progress", true, "id", "102", "episode", "0", "position", "600", "duration", "6000", "started", "0");
        apiCall("progress", true, "id", "101", "episode", "0", "position", "5990", "duration", "6000", "started", "0");
        TvActivity a = launch();
        tab(a, R.id.rail_library);
        awaitRow(a, "My List");
        Map<String, JSONArray> rows = rows(a);
        // Row order is checked through the map's key order, so the map must iterate in screen
        // order.
        assertEquals(Arrays.asList("Continue watching", "My List", "Watched"), Arrays.asList(rows.keySet().toArray()));
        assertEquals(Arrays.asList(102), ids(rows.get("Continue watching")));
        assertEquals(Arrays.asList(103), ids(rows.get("My List")));
        assertEquals(Arrays.asList(101), ids(rows.get("Watched")));
        assertEquals("MY LIST", text(a, R.id.tv_eyebrow));
    }

    @Test public void myListSignedInWithNothingShowsTheEmptyState() throws Exception {
        signInAna();
        TvActivity a = launch();
        tab(a, R.id.rail_library);
        awaitState(a, "Your list is empty");
        assertTrue(rows(a).isEmpty());
    }

    // Job 7
    @Test public void myListToggleFromHeroAndDetailSavesOnTheServer() throws Exception {
        signInAna();
        TvActivity a = launch();
        awaitRow(a, "Today’s pick");
        click(a, "Details");
        // Details starts TvDetailActivity, and its "id" extra gives the hero's title id; the same
        // intent opens the detail screen below.
        Intent open = shadowOf(a).getNextStartedActivity();
        int heroId = open.getIntExtra("id", 0);
        click(a, "My List");
        // The label flips at once, before the server answers; awaitSaved then confirms the change
        // reached the server.
        assertEquals("In My List", text(a, R.id.tv_save));
        awaitSaved(heroId);
        click(a, "In My List");
        assertEquals("My List", text(a, R.id.tv_save));
        awaitSaved();

        TvDetailActivity d = Robolectric.buildActivity(TvDetailActivity.class, open).setup().get();
        await("detail", () -> text(d, R.id.td_title).length() > 0);
        assertEquals(text(a, R.id.tv_title), text(d, R.id.td_title));
        click(d, "My List");
        assertEquals("In My List", text(d, R.id.td_save));
        awaitSaved(heroId);
    }

    @Test public void myListToggleSignedOutOpensAccount() throws Exception {
        TvActivity a = launch();
        awaitRow(a, "Today’s pick");
        click(a, "My List");
        assertStarted(a, TvAccountActivity.class);
        // Signed out, the toggle opens the account screen and leaves the label unchanged.
        assertEquals("My List", text(a, R.id.tv_save));
        TvDetailActivity d = Robolectric.buildActivity(TvDetailActivity.class,
                new Intent(app(), TvDetailActivity.class).putExtra("id", 101)).setup().get();
        await("detail", () -> text(d, R.id.td_title).length() > 0);
        click(d, "My List");
        assertStarted(d, TvAccountActivity.class);
    }

    @Test public void myListToggleRevertsWhenTheServerRefuses() throws Exception {
        signInAna();
        TvActivity a = launch();
        awaitRow(a, "Today’s pick");
        stubs.ApiStub.reset(); // the session ends on the server
        click(a, "My List");
        await("error", () -> "Your session has ended. Sign in again.".equals(ShadowToast.getTextOfLatestToast()));
        // After the server refuses, the label is back to "My List".
        assertEquals("My List", text(a, R.id.tv_save));
    }

    @Test public void cancelledCallNeverCallsBackWhileOthersDo() throws Exception {
        Api api = app().api;
        boolean[] called = new boolean[2];
        // The first call is cancelled as soon as it is made. The identical second call shows the
        // server answers, and 500 ms more of looper time leaves room for any late callback from
        // the first.
        api.call("home", Api.params(), false, (d, e) -> called[0] = true).cancel();
        api.call("home", Api.params(), false, (d, e) -> called[1] = true);
        await("the second call", () -> called[1]);
        idleFor(500);
        assertFalse(called[0]);
    }
}
