/*
 * Covers the start-up path from LoadingActivity to MainTabActivity to MainActivity on the first
 * tab, both online and offline. It also checks the guide overlay, subject icons being saved, the
 * exit dialog, refresh, the load-failure retry and the upgrade prompt. startToTabs and
 * startToSubjects are the shared way in for the other test classes, and they reset the server
 * before anything loads.
 */
package com.duanqu.aizhufu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.duanqu.aizhufu.dao.SubjectDao;
import com.duanqu.aizhufu.dao.UpgradeDao;
import com.duanqu.aizhufu.view.SubjectItemView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    static String rowName(ListAdapter adapter, int position) {
        // Builds a fresh row with no convertView or parent and reads the subject it carries.
        return ((SubjectItemView) adapter.getView(position, null, null)).getSubjectInfo().getName();
    }

    static MainTabActivity startToTabs() {
        TestSupport.server();
        // setup runs the create, start and resume steps, which starts the loading.
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        return TestSupport.next(loading, MainTabActivity.class);
    }

    static MainActivity startToSubjects() {
        return TestSupport.tab(startToTabs(), R.string.main_tab_tag_1, MainActivity.class);
    }

    @Test
    public void onlineStartShowsTheServersSubjectsAndFetchesTheirIcons() {
        TestSupport.server();
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        MainTabActivity tabs = TestSupport.next(loading, MainTabActivity.class);
        // The tab screen starts TimerService as it comes up.
        assertEquals(TimerService.class.getName(),
                shadowOf(tabs).getNextStartedService().getComponent().getClassName());
        View guide = tabs.findViewById(R.id.operate_layout);
        assertEquals(View.VISIBLE, guide.getVisibility());
        guide.performClick();
        // Clicking the guide hides it. The check at the end of the test shows the dismissal lasts
        // beyond this activity.
        assertEquals(View.GONE, guide.getVisibility());

        MainActivity main = TestSupport.tab(tabs, R.string.main_tab_tag_1, MainActivity.class);
        ListAdapter rows = ((ListView) main.findViewById(R.id.main_list)).getAdapter();
        assertEquals(2, rows.getCount());
        assertEquals("春节祝福", rowName(rows, 0));
        assertEquals("生日祝福", rowName(rows, 1));
        // The gallery holds a view tagged 9.
        assertNotNull(main.findViewById(R.id.custom_image_gallery).findViewWithTag(9));
        // Icons are fetched after the list shows, so this polls the database, opening and closing
        // a new DAO on each try.
        TestSupport.waitFor(() -> {
            SubjectDao dao = new SubjectDao(main);
            boolean stored = dao.listNormalSubjects().get(0).getIcon() != null;
            dao.close();
            return stored;
        });

        // Back asks for confirmation instead of leaving at once.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(main.getString(R.string.exit_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        MainTabActivity again = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        // A newly built tab screen no longer shows the guide.
        assertEquals(View.GONE, again.findViewById(R.id.operate_layout).getVisibility());
    }

    @Test
    public void theSplashWaitEndsOnceThePictureHasCome() {
        startToTabs();
        long begin = System.currentTimeMillis();
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        // the start waits at most 3 s for the server's picture, which comes well before
        assertTrue(System.currentTimeMillis() - begin < 3000);
        TestSupport.next(loading, MainTabActivity.class);
    }

    @Test
    public void offlineStartShowsTheBundledSubjects() {
        // Must come before LoadingActivity is built, so the start sees no network.
        TestSupport.offline();
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        assertEquals(loading.getString(R.string.networkNotAvailable), TestSupport.latestToast());
        MainTabActivity tabs = TestSupport.next(loading, MainTabActivity.class);
        MainActivity main = TestSupport.tab(tabs, R.string.main_tab_tag_1, MainActivity.class);
        ListAdapter rows = ((ListView) main.findViewById(R.id.main_list)).getAdapter();
        // Offline, the same two subjects appear as when online.
        assertEquals(2, rows.getCount());
        assertEquals("春节祝福", rowName(rows, 0));
    }

    @Test
    public void refreshPicksUpASubjectTheServerAdded() {
        MainActivity main = startToSubjects();
        // The subject is added after startup, so only a refresh can show it.
        TestSupport.server().addSubject(10, "中秋祝福", 4001, "中秋快乐，花好月圆。");
        View refresh = main.findViewById(R.id.love_icon_view);
        refresh.performClick();
        // A second click while the first refresh is still running brings the waiting toast.
        refresh.performClick();
        assertEquals(main.getString(R.string.subject_refresh_waiting), TestSupport.latestToast());
        ListAdapter rows = ((ListView) main.findViewById(R.id.main_list)).getAdapter();
        // The new subject is added after the two existing rows, at position 2.
        TestSupport.waitFor(() -> rows.getCount() == 3);
        assertEquals("中秋祝福", rowName(rows, 2));
    }

    @Test
    public void loadFailureRetryReloadsFromTheServer() {
        TestSupport.server();
        // The tab screen is built directly, without LoadingActivity, and the first tab then shows
        // the load-failure dialog.
        MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        MainActivity main = TestSupport.tab(tabs, R.string.main_tab_tag_1, MainActivity.class);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.load_fail), shadowOf(dialog).getMessage());
        // The positive button retries, loading from the server.
        TestSupport.click(dialog, DialogInterface.BUTTON_POSITIVE);
        ListAdapter rows = ((ListView) main.findViewById(R.id.main_list)).getAdapter();
        TestSupport.waitFor(() -> rows.getCount() == 2);
        assertEquals("春节祝福", rowName(rows, 0));
    }

    @Test
    public void anUpgradeUnderWayAsksToWaitOrEnter() {
        TestSupport.server();
        // The upgrade flag is stored through the application context before loading starts, so
        // LoadingActivity sees it.
        UpgradeDao upgrade = new UpgradeDao(org.robolectric.RuntimeEnvironment.getApplication());
        upgrade.setUpgrading(1);
        upgrade.close();
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(loading.getString(R.string.upgrade_prompt), shadowOf(dialog).getMessage());
        // The negative button goes on into the app without waiting.
        TestSupport.click(dialog, DialogInterface.BUTTON_NEGATIVE);
        TestSupport.next(loading, MainTabActivity.class);
    }
}
