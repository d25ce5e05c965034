/*
 * Checks the in-app update flow run by Updater against the release data of the local API: the
 * prompt after launch, download and verification, handing the file to the package installer,
 * skipping a build with Later, and a required update that blocks the app. Tests reach Updater's
 * static fields by reflection, waiting on inflight and setting lastCheck and required to make a
 * launch look like a fresh process or a repeat check. The stub.apk system property names the file
 * the stub serves as the download, so swapping it changes what the client receives.
 */
package com.norvato.movies4u;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.annotation.ConscryptMode;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** Conscrypt off: under it the JDK's TLS can't start, and the download is https. */
@ConscryptMode(ConscryptMode.Mode.OFF)
public class UpdaterTest extends AppTestSupport {

    /**
     * Stores a consent answer first, then launches and waits for a dialog with the given heading.
     */
    private static TvActivity launchWithPrompt(String eyebrow) throws Exception {
        savedConsent(true);
        TvActivity a = launch();
        await(eyebrow, () -> dialogWith(eyebrow) != null);
        return a;
    }

    /** Runs the main looper until the release query has been answered. */
    private static void awaitCheck() throws Exception {
        // While inflight is non-null a release query is still running; any reflection failure
        // counts as not done yet.
        Field inflight = Updater.class.getDeclaredField("inflight");
        inflight.setAccessible(true);
        await("release query", () -> { try { return inflight.get(null) == null; } catch (Exception e) { return false; } });
        // idle runs whatever the answer posted to the main looper.
        idle();
    }

    /**
     * Where a download of build 1013 is expected in the cache directory.
     */
    private static File downloaded() { return new File(app().getCacheDir(), "updates/goldflix-1013.apk"); }

    @Test public void updateNowDownloadsVerifiesAndHandsTheApkToTheInstaller() throws Exception {
        TvActivity a = launchWithPrompt("UPDATE AVAILABLE");
        assertNotNull(dialogWith("GoldFlix 3.5.3-tv"));
        click(a, "Update now");
        await("download", () -> dialogWith("Install") != null);
        // Without permission to install unknown apps, the flow first opens the settings screen for
        // this package.
        Intent allow = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, allow.getAction());
        assertEquals("package:com.norvato.movies4u", allow.getDataString());
        // The saved file must match the served file byte for byte.
        assertArrayEquals(Files.readAllBytes(Paths.get(System.getProperty("stub.apk"))), Files.readAllBytes(downloaded().toPath()));

        shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(true);
        click(a, "Install");
        Intent installer = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The file is handed over as a content URI from the app's provider with a read grant, so
        // the installer can read it from the app's cache.
        assertEquals("content://com.norvato.movies4u.updates/updates/goldflix-1013.apk", installer.getDataString());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertNotNull(dialogWith("Follow the installer, then open GoldFlix again."));
    }

    @Test public void laterSkipsThatBuildOnLaterChecks() throws Exception {
        TvActivity a = launchWithPrompt("UPDATE AVAILABLE");
        click(a, "Later");
        assertNull(dialogWith("UPDATE AVAILABLE"));
        // Zeroing lastCheck makes the next launch query again instead of treating the last check
        // as recent.
        setStatic(Updater.class, "lastCheck", 0L);
        launch();
        awaitCheck();
        assertNull(dialogWith("UPDATE AVAILABLE"));
    }

    @Test public void requiredUpdateExitsAndReturnsOnTheNextLaunchBeforeAnyAnswer() throws Exception {
        // min_build 1013 turns the release into a required update: no Later button, and Exit
        // finishes the activity.
        stubs.ApiStub.release().put("min_build", 1013);
        TvActivity a = launchWithPrompt("UPDATE REQUIRED");
        assertNull(dialogWith("Later"));
        click(a, "Exit");
        assertTrue(a.isFinishing());
        assertNull(dialogWith("UPDATE REQUIRED"));

        // A new process: nothing in memory, and no query runs yet.
        setStatic(Updater.class, "required", null);
        // With lastCheck set to now, the launch runs no query, so the prompt must come from what
        // was stored when Exit was chosen.
        setStatic(Updater.class, "lastCheck", SystemClock.elapsedRealtime());
        launch();
        assertNotNull(dialogWith("UPDATE REQUIRED"));
    }

    @Test public void downloadsFailingTheirChecksAreRejected() throws Exception {
        String apk = System.getProperty("stub.apk");
        Path notApk = Files.createTempFile("goldflix-not-an-apk", ".apk");
        Files.write(notApk, "not a package".getBytes(StandardCharsets.UTF_8));
        try {
            // First the stub serves a file that is not a package; it is rejected and deleted.
            System.setProperty("stub.apk", notApk.toString());
            TvActivity a = launchWithPrompt("UPDATE AVAILABLE");
            click(a, "Update now");
            await("package check", () -> dialogWith("The downloaded file isn't a GoldFlix update. Check your connection and try again.") != null);
            assertFalse(downloaded().exists());

            // The file served now differs from the one the release's SHA-256 describes.
            System.setProperty("stub.apk", apk);
            click(a, "Try again");
            await("checksum", () -> dialogWith("The download was damaged (checksum mismatch). Check your connection and try again.") != null);
            assertFalse(downloaded().exists());
            // Neither failure starts the settings screen or the installer.
            assertNull(shadowOf(a).getNextStartedActivity());
        } finally {
            // Restoring the property in finally keeps later tests downloading the real package.
            System.setProperty("stub.apk", apk);
            Files.deleteIfExists(notApk);
        }
    }
}
