/*
 * Exercises the RentaTia SDK object under Robolectric: its factory methods, the consent dialog,
 * sharing with pause and stop, a refused key, battery and network reports feeding the serving
 * rules, and the event listener and buffer. Every instance goes through keep, so closeAll closes
 * it after each test, including tests that fail midway. The servers are started once per class by
 * standIns. Status changes come from background work, so tests poll with await, and they run the
 * main looper by hand where a dialog click posts its result.
 */
package io.rentatia.sdk;

import static io.rentatia.sdk.SdkTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import uniffi.cr_android.CrConsentStatus;

/** SDK jobs 11-15 of PLAN.md, through RentaTia against the native-core, consent and edge stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RentaTiaTest {
    /**
     * Instances to close after the current test.
     */
    private final List<RentaTia> opened = new ArrayList<>();
    private final Context ctx = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void standIns() throws Exception {
        startStandIns();
    }

    @After
    public void closeAll() {
        for (RentaTia cr : opened) cr.close();
    }

    private RentaTia keep(RentaTia cr) {
        opened.add(cr);
        return cr;
    }

    /**
     * The managed factory also takes the consent endpoint, from which the configuration is
     * fetched.
     */
    private RentaTia managed(String key) {
        return keep(RentaTia.createManaged(ctx, key, "user-1", HOST, EDGE_PORT, ENDPOINT));
    }

    // Job 11
    @Test
    public void createVariants() throws Exception {
        assertFalse(RentaTia.version().isEmpty());
        RentaTia cr = managed(KEY);
        // Version 3 shows the server configuration was applied, and the app name then comes from
        // it.
        await("consent config applied", () -> cr.consentConfigVersion() == 3);
        assertEquals("GoldFlix", cr.resolvedConsent().getAppName());
        assertEquals(ctx.getPackageName(), cr.appId());
        assertFalse(cr.deviceId().isEmpty());

        // The headless factory takes an explicit device id and reports it unchanged.
        assertEquals("dev-42", keep(RentaTia.createHeadless(HOST, EDGE_PORT, KEY, "u", "dev-42")).deviceId());
        assertFalse(keep(RentaTia.create(HOST, EDGE_PORT, KEY, "u")).deviceId().isEmpty());
        // The branded factory's colour, app name and accept label show up in the consent screen
        // and the resolved copy.
        RentaTia branded = keep(RentaTia.createBranded(HOST, EDGE_PORT, KEY, "u",
                "#000000", "", "", "", "Brand", "", "Join", ""));
        assertEquals("#000000", branded.consentScreen().getColors().getBackground());
        assertEquals("Brand", branded.resolvedConsent().getAppName());
        assertEquals("Join", branded.resolvedConsent().getAccept());
    }

    // Job 12
    @Test
    public void requestConsentGatesAcceptAndDeliversOneResult() throws Exception {
        RentaTia cr = managed(KEY);
        // No decision exists before the first request.
        assertFalse(cr.hasConsentDecision());
        await("consent config applied", () -> cr.consentConfigVersion() == 3);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<CrConsentResult> results = Collections.synchronizedList(new ArrayList<>());
        cr.requestConsent(activity, results::add);
        await("consent screen", () -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog.getWindow().getDecorView();
        assertNotNull(find(root, TextView.class, "Optional bandwidth sharing"));
        Button accept = find(root, Button.class, "Accept and share");
        // With null text this returns the first CheckBox in the dialog.
        CheckBox box = find(root, CheckBox.class, null);
        // Accept stays disabled until the box is ticked.
        assertFalse(accept.isEnabled());
        box.performClick();
        assertTrue(accept.isEnabled());
        accept.performClick();
        // The result is posted to the main looper, so it is run before checking that exactly one
        // GRANTED arrived.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList(CrConsentResult.GRANTED), results);
        assertEquals(CrConsentStatus.ACCEPTED, cr.consentState());
        assertTrue(cr.isOptedIn() && cr.hasConsentDecision());

        // A stored decision is reported at once, with no screen.
        List<CrConsentResult> again = new ArrayList<>();
        // With a decision stored, the result comes back synchronously, without looper time and
        // without a new dialog.
        cr.requestConsent(activity, again::add);
        assertEquals(Collections.singletonList(CrConsentResult.GRANTED), again);
        cr.optOut();
        assertFalse(cr.isOptedIn());
        assertNotEquals(CrConsentStatus.ACCEPTED, cr.consentState());
    }

    @Test
    public void declineOnStoredCopyWhenTheKeyIsRefused() throws Exception {
        RentaTia cr = managed("wrong-key");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<CrConsentResult> results = Collections.synchronizedList(new ArrayList<>());
        cr.requestConsent(activity, true, results::add);
        await("consent screen", () -> ShadowDialog.getLatestDialog() != null);
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // 403 from the endpoint: the config stays the built-in one.
        assertEquals(0, cr.consentConfigVersion());
        // With the fetch refused, the screen keeps the built-in consent title.
        assertEquals(cr.consentText().getTitle(), cr.consentScreen().getTitle());
        // The decline control is found by the label the consent screen reports.
        find(root, TextView.class, cr.consentScreen().getDecline()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList(CrConsentResult.DECLINED), results);
        assertEquals(CrConsentStatus.DECLINED, cr.consentState());
    }

    // Job 13
    @Test
    public void sharingReachesSharingAndFollowsPauseAndStop() throws Exception {
        RentaTia cr = keep(RentaTia.create(ctx, HOST, EDGE_PORT, KEY, "user-1"));
        assertEquals(CrStatus.STOPPED, cr.status());
        cr.optIn();
        cr.setEnabled(true);
        cr.setMbps(20);
        cr.start();
        await("SHARING", () -> cr.status() == CrStatus.SHARING);
        // Once sharing, the SDK is running, allowed to serve, connected and authenticated.
        assertTrue(cr.isRunning() && cr.isServingAllowed() && cr.metrics().getConnected());
        assertEquals(CrServingReason.NONE, cr.servingStatus().getReason());
        assertEquals(CrAuthState.AUTHENTICATED, cr.authState());
        assertEquals(CrAuthState.AUTHENTICATED, cr.authStatus().getState());

        // Pause takes effect at once: status and serving reason are PAUSED without waiting, while
        // resume is awaited.
        cr.pause();
        assertTrue(cr.isPaused());
        assertEquals(CrStatus.PAUSED, cr.status());
        assertEquals(CrServingReason.PAUSED, cr.servingStatus().getReason());
        cr.resume();
        await("SHARING again", () -> cr.status() == CrStatus.SHARING);
        cr.stop();
        assertFalse(cr.isRunning());
        assertEquals(CrStatus.STOPPED, cr.status());
    }

    @Test
    public void refusedKeyIsAnErrorWithLastError() throws Exception {
        RentaTia cr = keep(RentaTia.create(ctx, HOST, EDGE_PORT, "wrong-key", "user-1"));
        cr.optIn();
        cr.start();
        // With the key refused, auth is REJECTED, status is ERROR, and lastError keeps an
        // AUTH_REJECTED event until clearLastError.
        await("REJECTED", () -> cr.authState() == CrAuthState.REJECTED);
        assertEquals(CrStatus.ERROR, cr.status());
        CrEvent err = cr.lastError();
        assertNotNull(err);
        assertTrue(err.isError());
        assertEquals(CrEventKind.AUTH_REJECTED, err.getKind());
        cr.clearLastError();
        assertNull(cr.lastError());
    }

    // Job 14
    @Test
    public void batteryBridgeAndReportsDriveServingRules() throws Exception {
        // A sticky broadcast before create lets the SDK read the current battery at creation; the
        // later plain broadcast reaches it through its receiver.
        ctx.sendStickyBroadcast(battery(50, BatteryManager.BATTERY_STATUS_CHARGING));
        RentaTia cr = keep(RentaTia.create(ctx, HOST, EDGE_PORT, KEY, "user-1"));
        assertEquals(new CrBattery(50, CrChargingState.CHARGING), cr.battery());
        ctx.sendBroadcast(battery(30, BatteryManager.BATTERY_STATUS_DISCHARGING));
        await("bridge report", () -> new CrBattery(30, CrChargingState.DISCHARGING).equals(cr.battery()));
        cr.reportNetwork(CrNetworkType.WIFI);

        cr.optIn();
        cr.start();
        await("SHARING", () -> cr.status() == CrStatus.SHARING);
        // At 10% and discharging, serving stops with DEVICE_BUSY and status PAUSED.
        cr.reportBattery(10, CrChargingState.DISCHARGING, 30);
        assertEquals(CrServingReason.DEVICE_BUSY, cr.servingStatus().getReason());
        assertEquals(CrStatus.PAUSED, cr.status());
        // Charging at 10% with the third argument at 50 instead of 30 changes the reason to
        // DEVICE_HOT.
        cr.reportBattery(10, CrChargingState.CHARGING, 50);
        assertEquals(CrServingReason.DEVICE_HOT, cr.servingStatus().getReason());
        // At 80% with null for the other two values, serving is allowed again.
        cr.reportBattery(80, null, null);
        assertTrue(cr.isServingAllowed());
    }

    // Job 15
    @Test
    public void listenerAndEventBufferSeeTheCoreEvents() throws Exception {
        RentaTia cr = keep(RentaTia.create(ctx, HOST, EDGE_PORT, KEY, "user-1"));
        List<CrEvent> heard = Collections.synchronizedList(new ArrayList<>());
        cr.setListener(heard::add);
        cr.optIn();
        cr.start();
        await("CONNECTED event", () -> cr.status() == CrStatus.SHARING);
        await("listener call", () -> heard.stream().anyMatch(e -> e.getKind() == CrEventKind.CONNECTED));
        // The listener and the buffer see the same events; eventsSince(eventSeq()) is empty, so
        // eventSeq marks the latest event.
        assertEquals(heard, cr.eventsSince(0));
        assertTrue(cr.eventsSince(cr.eventSeq()).isEmpty());
        assertNull(cr.lastError());

        // After clearListener, stopping still adds events to the buffer, but the listener receives
        // none.
        cr.clearListener();
        int before = heard.size();
        cr.stop();
        assertTrue(cr.eventsSince(0).size() > before);
        assertEquals(before, heard.size());
    }

    private static Intent battery(int level, int status) {
        // Level over scale 100 gives a percentage, and EXTRA_TEMPERATURE is in tenths of a degree
        // Celsius, so 300 is 30.0 °C.
        return new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PRESENT, true)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 300);
    }

    /** The first view of the type in the tree, with the given text when text is not null. */
    private static <T extends View> T find(View v, Class<T> type, String text) {
        // Each view is checked before its children, so the first match in depth-first order wins;
        // when text is given, the match is cast to TextView to compare its text.
        if (type.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString()))) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T found = find(g.getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
