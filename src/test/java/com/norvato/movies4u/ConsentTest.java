/*
 * Checks the consent flow at launch. Each test may first seed a saved decision or the SDK's own
 * opt-in, then launches TvActivity. It then checks that the dialog, the record saved by
 * GoldFlixSharing, and the SDK's consent state and status agree. Accepting must start sharing and
 * keep the app open, while exiting must opt out and finish the activity.
 */
package com.norvato.movies4u;

import static org.junit.Assert.*;

import io.rentatia.sdk.CrStatus;
import io.rentatia.sdk.RentaTia;

import org.junit.Test;

import uniffi.cr_android.CrConsentStatus;

/** PLAN.md app job 2: the consent dialog at launch drives GoldFlixSharing and the SDK (edge stand-in). */
public class ConsentTest extends AppTestSupport {

    /**
     * Sharing starts after consent rather than inside the click, so this runs the main looper
     * through await until the SDK reports SHARING, failing after 15 s.
     */
    private static void awaitSharing(RentaTia cr) throws InterruptedException {
        await("SHARING", () -> cr.status() == CrStatus.SHARING);
    }

    @Test public void acceptGrantsAndSharingStarts() throws Exception {
        TvActivity a = launch();
        await("consent dialog", () -> dialogWith("Accept") != null);
        click(a, "Accept");
        // click() idles the looper, so the dialog must already be dismissed when this runs.
        assertNull("dialog still showing", dialogWith("Accept"));
        RentaTia cr = app().rentaTia;
        assertTrue(GoldFlixSharing.savedAccepted(a));
        assertTrue(cr.isOptedIn());
        awaitSharing(cr);
        assertFalse(a.isFinishing());
    }

    @Test public void exitAppOptsOutAndExits() throws Exception {
        TvActivity a = launch();
        await("consent dialog", () -> dialogWith("Exit App") != null);
        click(a, "Exit App");
        assertTrue(a.isFinishing());
        RentaTia cr = app().rentaTia;
        assertFalse(cr.isOptedIn());
        // Only rules out ACCEPTED, so any other consent state the SDK ends in passes.
        assertNotEquals(CrConsentStatus.ACCEPTED, cr.consentState());
        assertFalse(GoldFlixSharing.savedAccepted(a));
        assertNotEquals(CrStatus.SHARING, cr.status());
    }

    @Test public void laterLaunchWithSavedConsentResumesSharingWithoutDialog() throws Exception {
        savedConsent(true);
        TvActivity a = launch();
        RentaTia cr = app().rentaTia;
        awaitSharing(cr);
        // With the decision saved before launch, the activity must resume sharing and never show
        // the dialog.
        assertNull(dialogWith("Accept"));
        assertEquals("the saved consent is not pushed into the SDK", CrConsentStatus.ACCEPTED, cr.consentState());
        assertFalse(a.isFinishing());
    }

    @Test public void consentWithdrawnInTheSdkIsNotReGrantedFromTheSavedRecord() throws Exception {
        savedConsent(true);
        RentaTia cr = app().rentaTia;
        // Opting in and then out leaves the SDK with withdrawn consent while the saved record
        // still says accepted, so launch must follow the SDK and clear the record.
        cr.optIn();
        cr.optOut();
        TvActivity a = launch();
        assertEquals(CrConsentStatus.REVOKED, cr.consentState());
        assertFalse(GoldFlixSharing.savedAccepted(a));
        assertNotEquals(CrStatus.SHARING, cr.status());
    }

    @Test public void consentKeptOnlyByTheSdkAlsoResumesWithoutDialog() throws Exception {
        // No saved record here, so the SDK's own opt-in alone must let launch skip the dialog.
        RentaTia cr = app().rentaTia;
        cr.optIn();
        launch();
        awaitSharing(cr);
        assertNull(dialogWith("Accept"));
    }
}
