package com.norvato.movies4u;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import io.rentatia.sdk.RentaTia;

import uniffi.cr_android.CrConsentStatus;

/**
 * Bandwidth-sharing controller for the Cash Raven SDK.
 *
 * The SDK instance is held by MovieApp. Sharing is only enabled once the
 * user has opted in through the consent dialog.
 */
public final class GoldFlixSharing {

    private static final String TAG = "GoldFlixCR";
    private static final String PREFS = "goldflix_sharing_ui";
    private static final String KEY_ACCEPTED = "consent_accepted";

    private GoldFlixSharing() {}

    public static RentaTia sdk(Context context) {
        // This assumes the application object is a MovieApp. The field may be null, so every
        // caller checks for that.
        return ((MovieApp) context.getApplicationContext()).rentaTia;
    }

    public static boolean accepted(Context context) {
        // A locally saved acceptance wins, and the SDK is only consulted without it. A missing SDK
        // or a read error counts as not accepted.
        if (savedAccepted(context)) return true;
        try {
            RentaTia cr = sdk(context);
            return cr != null && cr.consentState() == CrConsentStatus.ACCEPTED;
        } catch (Throwable t) {
            Log.e(TAG, "Read consent failed", t);
            return false;
        }
    }

    static boolean savedAccepted(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean(KEY_ACCEPTED, false);
    }

    public static String consent(Context context) {
        try {
            RentaTia cr = sdk(context);
            return cr == null ? "SDK unavailable" : cr.consentState().name();
        } catch (Throwable t) {
            return "SDK error";
        }
    }

    public static String status(Context context) {
        try {
            RentaTia cr = sdk(context);
            // The checks run in order: no SDK, then no consent, and only then is live SDK status
            // queried.
            if (cr == null) return "SDK unavailable — no traffic is permitted";
            if (!accepted(context)) return "Off — consent not granted";
            return cr.status().name() + " · " + cr.servingStatus().getMessage();
        } catch (Throwable t) {
            return "SDK unavailable: " + t.getMessage();
        }
    }

    /**
     * Accepted sharing resumes directly with no UI or prompt. Without
     * consent, the consent dialog is shown before any bandwidth is used.
     */
    public static void onAppLaunch(Activity activity) {
        // With saved or SDK-reported consent, sharing restarts with no prompt. Otherwise the
        // consent dialog opens, with null as its callback.
        if (accepted(activity)) resumeIfAllowed(activity);
        else GoldFlixConsentDialog.show(activity, false, null);
    }

    /** Shows the consent dialog for an explicit opt-in request. */
    public static void requestOptIn(Activity activity, Runnable onDone) {
        GoldFlixConsentDialog.show(activity, true, onDone);
    }

    static void markDecision(Context context) {
        // commit() writes synchronously, so the decision is on disk before the SDK starts or the
        // app exits.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean("onboarding_seen", true)
                .putBoolean(KEY_ACCEPTED, true)
                .commit();
    }

    static void clearDecision(Context context) {
        // Removing both keys makes savedAccepted false, so the next launch shows the consent
        // dialog again.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .remove("onboarding_seen")
                .remove(KEY_ACCEPTED)
                .commit();
    }

    /** Stops the SDK and then finishes the task's activities. */
    public static void exitApp(Activity activity) {
        // The SDK is stopped before the activities finish. A stop error is logged and does not
        // block the exit.
        stopForTaskRemoval(activity);
        if (!activity.isFinishing()) activity.finishAffinity();
    }

    static void grant(Activity activity, Runnable onDone) {
        RentaTia cr = sdk(activity);
        if (cr == null) {
            Toast.makeText(activity, "Sharing is unavailable.", Toast.LENGTH_LONG).show();
            if (onDone != null) onDone.run();
            return;
        }
        // The decision is saved before the SDK calls. If they throw, acceptance stays recorded and
        // resumeIfAllowed retries on the next launch.
        markDecision(activity);
        try {
            cr.optIn();
            cr.setEnabled(true);
            cr.start();
        } catch (Throwable t) {
            Log.e(TAG, "SDK opt in/start error", t);
            Toast.makeText(activity, "Unable to start sharing.", Toast.LENGTH_LONG).show();
        }
        // onDone runs on every path, including a missing SDK and a failed start.
        if (onDone != null) onDone.run();
    }

    public static void optOut(Context context) {
        try {
            RentaTia cr = sdk(context);
            if (cr != null) cr.optOut();
        } catch (Throwable t) {
            Log.e(TAG, "SDK opt-out error", t);
        }
        // The local record is cleared even when the SDK call throws, so it can't re-grant consent
        // on the next launch.
        clearDecision(context);
    }

    /**
     * Withdraws consent and confirms the SDK changed state. Returns false if
     * the SDK still reports consent as accepted or the call failed.
     */
    public static boolean tryOptOut(Context context) {
        try {
            RentaTia cr = sdk(context);
            // With no SDK there is nothing to withdraw, so clearing the local record counts as
            // success.
            if (cr == null) {
                clearDecision(context);
                return true;
            }
            cr.optOut();
            CrConsentStatus status = cr.consentState();
            // The local record is kept whenever the SDK still reports ACCEPTED, so both sides stay
            // consistent.
            if (status == CrConsentStatus.ACCEPTED) return false;
            clearDecision(context);
            return true;
        } catch (Throwable t) {
            Log.e(TAG, "Unable to withdraw consent", t);
            return false;
        }
    }

    static void stopForTaskRemoval(Context context) {
        try {
            RentaTia cr = sdk(context);
            if (cr != null) cr.stop();
        } catch (Throwable t) {
            Log.e(TAG, "SDK stop error", t);
        }
    }

    static void resumeIfAllowed(Context context) {
        try {
            RentaTia cr = sdk(context);
            // accepted() is true when either the saved preference or the SDK shows consent.
            if (cr == null || !accepted(context)) return;
            // A consent withdrawn in the SDK wins over the local record, which is cleared. Any other
            // local acceptance the SDK does not reflect is pushed back into the SDK with optIn(),
            // and the preference is rewritten.
            CrConsentStatus state = cr.consentState();
            if (state == CrConsentStatus.REVOKED) {
                clearDecision(context);
                return;
            }
            if (state != CrConsentStatus.ACCEPTED) {
                cr.optIn();
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                        .putBoolean(KEY_ACCEPTED, true).commit();
            }
            cr.setEnabled(true);
            cr.start();
        } catch (Throwable t) {
            Log.e(TAG, "SDK resume error", t);
        }
    }
}
