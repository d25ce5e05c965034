/*
 * Exercises the account screen. It covers signing in from the home rail and out again, each
 * validation message of the form, the version line, and the sharing settings dialog. Forms are
 * filled by setting the two EditTexts and clicking submit, then idling the looper. Server answers
 * are awaited because the Api call completes later. Results are read back from
 * app().api.signedIn(), the screen's TextViews and the latest toast.
 */
package com.norvato.movies4u;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import uniffi.cr_android.CrConsentStatus;

public class TvAccountActivityTest extends AppTestSupport {

    /**
     * Built without an intent, then idled so the initial state is drawn before the test reads it.
     */
    private static TvAccountActivity account() {
        TvAccountActivity a = Robolectric.buildActivity(TvAccountActivity.class).setup().get();
        idle();
        return a;
    }

    private static void submit(TvAccountActivity a, String email, String password) {
        ((EditText) a.findViewById(R.id.ta_email)).setText(email);
        ((EditText) a.findViewById(R.id.ta_password)).setText(password);
        a.findViewById(R.id.ta_submit).performClick();
        idle();
    }

    private static String text(TvAccountActivity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    @Test public void signsInFromTheRailAndOutAgain() throws Exception {
        // A saved decision keeps the launch consent dialog from covering the rail.
        savedConsent(true);
        TvActivity home = launch();
        click(home, "Account");
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(TvAccountActivity.class.getName(), opened.getComponent().getClassName());
        // Robolectric does not launch the started activity itself, so it is built here from the
        // intent the rail click produced.
        TvAccountActivity a = Robolectric.buildActivity(TvAccountActivity.class, opened).setup().get();
        // The padded email must still sign in successfully.
        submit(a, " ana@goldflix.test ", "popcorn1");
        await("signed in", a::isFinishing);
        assertTrue(app().api.signedIn());
        assertEquals("Signed in as Ana Ribeiro.", ShadowToast.getTextOfLatestToast());

        // A fresh screen, now signed in, shows the account details and hides the form.
        TvAccountActivity again = account();
        assertEquals("Ana Ribeiro", text(again, R.id.ta_title));
        assertTrue(text(again, R.id.ta_sub).contains("ana@goldflix.test"));
        assertEquals(View.GONE, again.findViewById(R.id.ta_form).getVisibility());
        click(again, "Sign out");
        // Sign-out completes later, so the wait checks both the Api state and the redrawn submit
        // label before reading the form.
        await("signed out", () -> !app().api.signedIn() && "Sign in".equals(text(again, R.id.ta_submit)));
        assertEquals(View.VISIBLE, again.findViewById(R.id.ta_form).getVisibility());
        assertEquals("Signed out.", ShadowToast.getTextOfLatestToast());
        assertFalse(again.isFinishing());
    }

    @Test public void eachBadSignInShowsItsOwnMessage() throws Exception {
        TvAccountActivity a = account();
        // The first two messages appear without any request; only the wrong password needs the
        // server's answer, hence the await.
        submit(a, "ana.goldflix.test", "popcorn1");
        assertEquals("Enter a valid email address.", text(a, R.id.ta_error));
        assertEquals(View.VISIBLE, a.findViewById(R.id.ta_error).getVisibility());
        submit(a, "ana@goldflix.test", "");
        assertEquals("Enter your password.", text(a, R.id.ta_error));
        submit(a, "ana@goldflix.test", "popcorn2");
        await("server's answer", () -> "Wrong email or password.".equals(text(a, R.id.ta_error)));
        // After a failed request the submit button gets back its label and enabled state, so the
        // user can try again.
        assertEquals("Sign in", text(a, R.id.ta_submit));
        assertTrue(a.findViewById(R.id.ta_submit).isEnabled());
        assertFalse(a.isFinishing());
        assertFalse(app().api.signedIn());
    }

    @Test public void versionLineNamesTheInstalledBuild() throws Exception {
        TvAccountActivity a = account();
        PackageInfo info = a.getPackageManager().getPackageInfo(a.getPackageName(), 0);
        // The expected string has two spaces on each side of the dot.
        assertEquals("Version " + info.versionName + "  ·  build " + info.versionCode, text(a, R.id.ta_version));
    }

    @Test public void sharingSettingsNoKeepsSharingYesOptsOutAndExits() throws Exception {
        TvAccountActivity a = account();
        assertEquals("Bandwidth sharing is OFF", text(a, R.id.tv_cr_state));
        // Consent is granted directly, with null as the second argument, so the settings dialog
        // opens in the sharing-on state.
        GoldFlixSharing.grant(a, null);
        a.findViewById(R.id.tv_cr_enable).performClick();
        idle();
        assertNotNull(dialogWith("●  Sharing ON"));
        click(a, "No, keep sharing");
        assertNull(dialogWith("No, keep sharing"));
        // Declining the opt-out leaves the SDK running with consent still accepted.
        assertTrue(app().rentaTia.isRunning());
        assertEquals(CrConsentStatus.ACCEPTED, app().rentaTia.consentState());

        a.findViewById(R.id.tv_cr_enable).performClick();
        idle();
        // Confirming must stop the SDK, clear the saved record, reset the state label and finish
        // the activity.
        click(a, "Yes, opt out & exit");
        assertNull(dialogWith("Yes, opt out & exit"));
        assertFalse(app().rentaTia.isRunning());
        assertTrue(app().rentaTia.consentState() != CrConsentStatus.ACCEPTED);
        assertFalse(GoldFlixSharing.savedAccepted(a));
        assertEquals("Bandwidth sharing is OFF", text(a, R.id.tv_cr_state));
        assertTrue(a.isFinishing());
    }
}
