/*
 * Tests UpdateChecker against a local ReleaseServer, pointing the checker at it through the
 * URL_PROPERTY system property before each check. The version comparison is tested directly. The
 * stale refresh runs on a thread named gow2-update-check that the tests wait for, and its result
 * is read back as a pending update until that version is skipped. refreshNow reports through a
 * callback, which checkNow turns into one string.
 */
package com.rendania.gow2recomp.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import device.ReleaseServer;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Checks now against the server and returns "ok newer tag". */
    private String checkNow(ReleaseServer server) throws InterruptedException {
        System.setProperty(UpdateChecker.URL_PROPERTY, server.latestUrl());
        // A queue of capacity one carries the callback's result from the checker's thread. If
        // nothing arrives, poll returns null after 20 seconds and the assertion fails instead of
        // hanging.
        BlockingQueue<String> result = new ArrayBlockingQueue<>(1);
        UpdateChecker.refreshNow(context, "0.4.7", (ok, info, newer) ->
                result.add(ok + " " + newer + " " + (info != null ? info.tag() : null)));
        return result.poll(20, TimeUnit.SECONDS);
    }

    @Test
    public void versionsCompareAsNumbers() {
        // Versions drop the leading v and compare part by part as numbers: 10 beats 9, an extra
        // fourth part is newer, and a -beta suffix does not stop 0.4.8 beating 0.4.7.
        assertTrue(UpdateChecker.isNewer("v0.4.10", "0.4.9"));
        assertTrue(UpdateChecker.isNewer("v1", "0.9.9"));
        assertTrue(UpdateChecker.isNewer("0.4.7.1", "0.4.7"));
        assertTrue(UpdateChecker.isNewer("v0.4.8-beta", "0.4.7"));
        assertFalse(UpdateChecker.isNewer("v0.4.7", "0.4.7"));
        // Missing parts count as zero and leading zeros do not matter, so 0.5 equals 0.5.0 and 07
        // equals 7; in the last case 10 is less than 100, so it is not newer.
        assertFalse(UpdateChecker.isNewer("v0.5", "0.5.0"));
        assertFalse(UpdateChecker.isNewer("0.4.07", "0.4.7"));
        assertFalse(UpdateChecker.isNewer("v0.4.6", "0.4.7"));
        assertFalse(UpdateChecker.isNewer("v0.10.0", "0.100"));
    }

    /** Runs the start's check against the server and waits for it. */
    private void refreshIfStale(ReleaseServer server) throws InterruptedException {
        System.setProperty(UpdateChecker.URL_PROPERTY, server.latestUrl());
        UpdateChecker.refreshIfStale(context, "0.4.7");
        // Waits for the checker's named thread, so the pending update is stored before the test
        // reads it.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("gow2-update-check")) {
                thread.join(20_000);
            }
        }
    }

    @Test
    public void aStaleCheckFindsAReleaseThatStaysPendingUntilSkipped() throws Exception {
        // The server lists an older release next to a newer one, and only v0.4.8 becomes pending
        // for 0.4.7.
        try (ReleaseServer server = new ReleaseServer(0, "v0.4.8", "v0.4.6")) {
            refreshIfStale(server);
        }
        UpdateInfo pending = UpdateChecker.pendingUpdate(context, "0.4.7");
        assertEquals("v0.4.8", pending.tag());
        assertEquals(UpdateChecker.RELEASES_PAGE + "tag/v0.4.8", pending.downloadUrl());
        // The same stored release is not pending for a current version of 0.4.8, since it is not
        // newer.
        assertNull(UpdateChecker.pendingUpdate(context, "0.4.8"));
        // A second refresh straight after the first leaves v0.4.8 pending, even though this server
        // offers v0.4.9.
        try (ReleaseServer newer = new ReleaseServer(0, "v0.4.9")) {
            refreshIfStale(newer);
        }
        assertEquals("v0.4.8", UpdateChecker.pendingUpdate(context, "0.4.7").tag());
        UpdateChecker.skipVersion(context, "v0.4.8");
        assertNull(UpdateChecker.pendingUpdate(context, "0.4.7"));
    }

    @Test
    public void checkNowReportsFailedAndNewerReleases() throws Exception {
        // A server with no releases counts as a failed check: not ok, nothing newer and no info.
        try (ReleaseServer none = new ReleaseServer(0)) {
            assertEquals("false false null", checkNow(none));
        }
        try (ReleaseServer same = new ReleaseServer(0, "v0.4.7")) {
            assertEquals("true false v0.4.7", checkNow(same));
        }
        try (ReleaseServer server = new ReleaseServer(0, "v0.4.8")) {
            assertEquals("true true v0.4.8", checkNow(server));
        }
    }
}
