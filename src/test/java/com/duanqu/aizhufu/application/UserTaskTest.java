/*
 * Checks that UserTask runs doInBackground on a thread other than the main one and delivers
 * onPostExecute on the main looper. Two tasks are started one after the other. The first blocks on
 * a latch that only the second releases, so the second must start before the first ends. If it
 * could not, the first would time out after five seconds and report "queued" instead of "done".
 */
package com.duanqu.aizhufu.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserTaskTest {

    @Test
    public void theWorkRunsAsideAndTheResultArrivesOnTheMainLooper() throws Exception {
        // threads[0] records the thread of doInBackground and threads[1] the thread of
        // onPostExecute.
        final Thread[] threads = new Thread[2];
        final String[] result = new String[1];
        CountDownLatch second = new CountDownLatch(1);
        // the first task waits for the second, so they must not queue behind each other
        new UserTask<String, Object, String>() {
            @Override
            public String doInBackground(String... params) {
                threads[0] = Thread.currentThread();
                try {
                    return second.await(5, TimeUnit.SECONDS) ? params[0] : "queued";
                } catch (InterruptedException e) {
                    return "interrupted";
                }
            }

            @Override
            public void onPostExecute(String value) {
                threads[1] = Thread.currentThread();
                result[0] = value;
            }
        }.execute("done");
        new UserTask<Object, Object, Object>() {
            @Override
            public Object doInBackground(Object... params) {
                second.countDown();
                return null;
            }
        }.execute();

        long end = System.currentTimeMillis() + 5000;
        // onPostExecute sets threads[1] just before result[0], so while no result has arrived,
        // threads[1] must still be null. Each pass idles the main looper so that a posted result
        // can run.
        while (result[0] == null && System.currentTimeMillis() < end) {
            assertNull(threads[1]);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("done", result[0]);
        assertNotSame(Looper.getMainLooper().getThread(), threads[0]);
        assertSame(Looper.getMainLooper().getThread(), threads[1]);
    }
}
