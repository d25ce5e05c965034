package com.norvato.movies4u;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Shared base of the app tests: starts the stand-ins before Robolectric creates MovieApp, resets
 * the API stand-in and Updater's process-wide state before each test, and finds views by text.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public abstract class AppTestSupport {

    @BeforeClass public static void startStandIns() throws Exception {
        stubs.ApiStub.start();
        stubs.ConsentEndpointStub.start();
        stubs.EdgeStub.start();
    }

    @Before public void resetState() throws Exception {
        // Animations off (Ui.motion() false): with them on, the hero's 9 s Ken Burns zoom and the
        // 9 s rotation keep Robolectric's frame clock running, so the main looper is never idle.
        ValueAnimator.setDurationScale(0f);
        stubs.ApiStub.reset();
        // Robolectric keeps static fields between tests; a fresh process starts with these cleared.
        for (String name : new String[]{"showing", "showingOwner", "required", "inflight", "readyApk"}) setStatic(Updater.class, name, null);
        setStatic(Updater.class, "lastCheck", 0L);
        setStatic(Updater.class, "downloading", false);
    }

    static MovieApp app() { return (MovieApp) RuntimeEnvironment.getApplication(); }

    /** Saves (true) or removes (false) the consent decision GoldFlixSharing reads at launch. */
    static void savedConsent(boolean accepted) {
        if (accepted) GoldFlixSharing.markDecision(app());
        else GoldFlixSharing.clearDecision(app());
    }

    /** Launches the manifest's launcher activity (create, start, resume, visible). */
    static TvActivity launch() { return launchController().get(); }

    static ActivityController<TvActivity> launchController() {
        ActivityController<TvActivity> c = Robolectric.buildActivity(TvActivity.class).setup();
        idle();
        return c;
    }

    /** Makes an API call through the app's Api, waits for it and returns its data (fails on an error). */
    static JSONObject apiCall(String endpoint, boolean post, String... params) throws InterruptedException {
        final Object[] out = new Object[2];
        final boolean[] done = {false};
        app().api.call(endpoint, Api.params(params), post, (d, e) -> { out[0] = d; out[1] = e; done[0] = true; });
        await(endpoint, () -> done[0]);
        if (out[1] != null) fail(endpoint + " failed: " + out[1]);
        return (JSONObject) out[0];
    }

    /** Signs in through the Api (as the account screen does). */
    static void signIn(String email, String password) throws InterruptedException {
        apiCall("login", true, "email", email, "password", password);
    }

    static void signInAna() throws InterruptedException { signIn("ana@goldflix.test", "popcorn1"); }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Runs the main looper until the condition holds, failing after 15 s. */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            idle();
            Thread.sleep(20);
        }
    }

    /** Advances the main looper's clock (runs postDelayed work such as focus moves). */
    static void idleFor(long ms) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms)); }

    /** Texts of the shown TextViews (buttons included) under root, in layout order. */
    static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    static List<String> texts(Activity a) { return texts(a.getWindow().getDecorView()); }

    /** The shown view under root whose text equals text, or null. */
    static View find(View root, String text) {
        if (!root.isShown()) return null;
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            View hit = find(((ViewGroup) root).getChildAt(i), text);
            if (hit != null) return hit;
        }
        return null;
    }

    static View find(Activity a, String text) { return find(a.getWindow().getDecorView(), text); }

    /** The showing dialog that shows a view with this text, or null. */
    static Dialog dialogWith(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && find(d.getWindow().getDecorView(), text) != null) return d;
        }
        return null;
    }

    /** Clicks the shown view with this text in the activity or any showing dialog. */
    static void click(Activity a, String text) {
        View v = find(a, text);
        if (v == null) { Dialog d = dialogWith(text); if (d != null) v = find(d.getWindow().getDecorView(), text); }
        if (v == null) fail("no shown view with text \"" + text + "\" in " + texts(a));
        // A label inside a clickable item (a rail entry, a card) clicks the item.
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        if (!v.performClick()) fail("\"" + text + "\" has no click listener");
        idle();
    }

    /** TvActivity's rows as shown: heading -> cards, in order (empty before a load ends). */
    @SuppressWarnings("unchecked")
    static Map<String, JSONArray> rows(TvActivity a) {
        Map<String, JSONArray> out = new LinkedHashMap<>();
        try {
            Field f = TvUi.Rows.class.getDeclaredField("rows");
            f.setAccessible(true);
            RecyclerView list = a.findViewById(R.id.tv_rows);
            for (TvUi.Row row : (List<TvUi.Row>) f.get(list.getAdapter())) out.put(row.title, row.items);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return out;
    }

    /** The ids of the cards in a row (null row: empty). */
    static List<Integer> ids(JSONArray items) {
        List<Integer> out = new ArrayList<>();
        for (int i = 0; items != null && i < items.length(); i++) out.add(items.optJSONObject(i).optInt("id"));
        return out;
    }

    static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
