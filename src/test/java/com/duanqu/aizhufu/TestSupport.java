/*
 * Shared helpers for the tests: server resets the StandInServer, waitFor polls a condition, next
 * and tab build the activities the app starts, click presses dialog buttons, and offline and
 * online switch the connectivity shadow. waitFor is behind next and most of the tests' waits, so
 * its 20 s limit applies everywhere.
 */
package com.duanqu.aizhufu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** Shared steps of the job tests: the stand-in server, waiting on the app's threads, navigation. */
public final class TestSupport {

    /** The stand-in server, back at the state its data files give. */
    public static StandInServer server() {
        try {
            StandInServer server = StandInServer.get();
            server.reset();
            return server;
        } catch (Exception e) {
            // Checked exceptions from get or reset become unchecked, so tests need no throws
            // clause.
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the condition holds, while the app's worker threads go on. */
    public static void waitFor(Callable<Boolean> condition) {
        // The deadline is real wall-clock time, because worker threads run in real time.
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    fail("condition not met in time");
                }
                // Runs the main looper through 20 ms of its clock, so results posted by workers
                // are handled.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                // The real sleep gives worker threads time to run; idling the looper alone would
                // not move them on.
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // A last idle runs anything posted while the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the activity to start another one and builds it from the intent it sent. */
    public static <T extends Activity> T next(final Activity from, Class<T> type) {
        // A one-slot array lets the lambda store the intent it found.
        final Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so each call on the same activity
        // takes the next start.
        waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(type.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(type, started[0]).setup().get();
    }

    /** Builds the activity of a tab from the intent the tab activity gave it. */
    public static <T extends Activity> T tab(TabActivity host, int tagRes, Class<T> type) {
        ShadowTabHost tabs = shadowOf(host.getTabHost());
        // Looks up the tab spec by its tag text and takes the intent that tab launches.
        Intent intent = shadowOf(tabs.getSpecByTag(host.getString(tagRes))).getContentAsIntent();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Clicks a dialog button; the dialog hands the click on through the main looper. */
    public static void click(android.app.AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idling delivers the click that the dialog posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    public static void offline() {
        online(false);
    }

    public static void online(boolean connected) {
        Context context = RuntimeEnvironment.getApplication();
        // Sets the default network's active flag on the connectivity shadow; online(true) turns it
        // back on.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(connected);
    }
}
