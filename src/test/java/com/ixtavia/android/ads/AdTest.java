/*
 * Checks the ad banner on the main screen. banner opens the app through LoadingActivity to the
 * first tab and finds the AdView by walking the view tree. It then waits until the banner shows
 * one of the ADS texts from the server. The tests check that the banner is visible, that
 * AdRefreshTask moves to the other ad, and that a tap opens the ad's target URL and reports the
 * click with its bid id.
 */
package com.ixtavia.android.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.duanqu.aizhufu.LoadingActivity;
import com.duanqu.aizhufu.MainActivity;
import com.duanqu.aizhufu.MainTabActivity;
import com.duanqu.aizhufu.R;
import com.duanqu.aizhufu.TestSupport;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AdTest {
    /**
     * The two ad texts the server offers in these tests.
     */
    static final List<String> ADS = Arrays.asList("爱祝福，祝福随时发", "新年快乐大礼包");

    /**
     * Depth-first search that returns the view itself when it matches. Otherwise it returns the
     * first match in child order, or null when nothing matches.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first text shown by the banner: the ad's text. */
    static String shown(AdView ad) {
        // contentView is null until an ad has loaded. shown then returns null, and the waitFor in
        // banner keeps polling.
        TextView text = ad.contentView == null ? null : find(ad.contentView, TextView.class);
        return text == null ? null : text.getText().toString();
    }

    /** The main screen as the app opens it, once its banner shows an ad. */
    static AdView banner(StandInServer server) {
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        MainTabActivity tabs = TestSupport.next(loading, MainTabActivity.class);
        MainActivity main = TestSupport.tab(tabs, R.string.main_tab_tag_1, MainActivity.class);
        // The search starts from the window's root view, since the banner is not inside the main
        // list.
        AdView ad = find(main.findViewById(R.id.main_list).getRootView(), AdView.class);
        TestSupport.waitFor(() -> ADS.contains(shown(ad)));
        return ad;
    }

    @Test
    public void theMainScreenShowsTheServersTextAd() {
        AdView ad = banner(TestSupport.server());
        assertEquals(View.VISIBLE, ad.contentView.getVisibility());
    }

    @Test
    public void aRefreshTickShowsTheNextAd() {
        AdView ad = banner(TestSupport.server());
        String first = shown(ad);
        new AdRefreshTask(ad).run();
        // The new text must be one of ADS and differ from the first, so the refresh actually
        // switched ads.
        TestSupport.waitFor(() -> ADS.contains(shown(ad)) && !first.equals(shown(ad)));
    }

    /** On a screen wider than the banner, which is centred, a small move of the finger stays on it. */
    @Test
    @Config(qualifiers = "w480dp")
    public void aClickOpensTheTargetAndIsReported() {
        StandInServer server = TestSupport.server();
        AdView ad = banner(server);
        String target = ad.contentView.getAdData().getTargetUrl();
        Long bid = ad.contentView.getAdData().getBidId();
        long now = SystemClock.uptimeMillis();
        // The finger moves one pixel, from (5,5) to (6,6), between down and up. The test expects
        // this still to count as a click.
        ad.contentView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        ad.contentView.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 6, 6, 0));
        ad.contentView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 6, 6, 0));
        Intent[] opened = new Intent[1];
        // The lambda stores the started intent in opened[0] as it polls, so the intent can be
        // checked after the wait.
        TestSupport.waitFor(() -> (opened[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, opened[0].getAction());
        assertEquals(target, opened[0].getDataString());
        TestSupport.waitFor(() -> !server.adClicks.isEmpty());
        // The click is reported asynchronously, so the test waits for any report and then checks
        // that it carries the ad's bid id.
        assertTrue(server.adClicks.contains(bid));
    }
}
