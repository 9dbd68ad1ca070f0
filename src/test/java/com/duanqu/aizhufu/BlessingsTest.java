/*
 * Robolectric tests of a subject's blessing list. They cover the first fetch and its storage,
 * paging by pulling at the end, reading stored rows while offline, the full-size image, favourites
 * and the share menu. Each test starts from StartTest.startToSubjects() and openFirstSubject,
 * which taps row 0 of the subject list and waits for the adapter of SubjectContentActivity to
 * fill. The expected ids and texts are what the server serves: a first page of 10 blessings that
 * begins with id 1025, and a second page that ends with id 1006. Stored state is checked directly
 * through BlessDao and SubjectDao, and each one is closed after use.
 */
package com.duanqu.aizhufu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.duanqu.aizhufu.dao.BlessDao;
import com.duanqu.aizhufu.dao.SubjectDao;
import com.duanqu.aizhufu.data.BlessInfo;
import com.duanqu.aizhufu.data.SubjectInfo;
import com.duanqu.aizhufu.util.BlessActions;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BlessingsTest {

    /** Opens the first subject of the list (春节祝福, id 7) as a user's tap does. */
    static SubjectContentActivity openFirstSubject(MainActivity main) {
        ListView list = (ListView) main.findViewById(R.id.main_list);
        // The row view is built from the adapter so the click carries a real view. Its position
        // and id are both 0.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        SubjectContentActivity subject = TestSupport.next(main, SubjectContentActivity.class);
        // Loading is asynchronous, so the test waits until the adapter holds rows and does not
        // assert on an empty list.
        TestSupport.waitFor(() -> subject.adapter.getCount() > 0);
        return subject;
    }

    static View row(SubjectContentActivity subject, int position) {
        ListView list = (ListView) subject.findViewById(R.id.bless_list);
        // Builds a new view with a null convertView, so it shows the item's current state and not
        // the row that is on screen.
        return subject.adapter.getView(position, null, list);
    }

    /**
     * Scrolls to the row at position and, once the footer row shows, pulls up; both again, as a
     * user would, while a layout moves the list or the app is still busy, until the load came.
     */
    static void pullAtTheEnd(ListView list, int position, Callable<Boolean> loaded) {
        TestSupport.waitFor(() -> {
            if (loaded.call()) {
                return true;
            }
            // The pull is only sent once the last row of the list's adapter is visible. Otherwise
            // the list is scrolled and the next poll checks again.
            if (list.getLastVisiblePosition() == list.getAdapter().getCount() - 1) {
                long now = SystemClock.uptimeMillis();
                // Down at y 500 and up at y 100, 100 ms later: a 400-pixel upward drag.
                list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 500, 0));
                list.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 10, 100, 0));
            } else {
                list.setSelection(position);
            }
            return false;
        });
    }

    @Test
    public void openingASubjectFetchesStoresAndShowsTheNewestPage() {
        MainActivity main = StartTest.startToSubjects();
        SubjectContentActivity subject = openFirstSubject(main);
        assertEquals("春节祝福", ((TextView) subject.findViewById(R.id.title)).getText().toString());
        List<BlessInfo> items = subject.adapter.getItems();
        // One page is 10 rows, newest first, so index 0 has the highest id, 1025.
        assertEquals(10, items.size());
        assertEquals(1025, items.get(0).getId());
        assertEquals("新年的钟声响起，祝你快乐安康。",
                ((TextView) row(subject, 0).findViewById(R.id.content)).getText().toString());
        BlessDao dao = new BlessDao(subject);
        // The same 10 rows are stored under parent 7, so an offline open can show them.
        assertEquals(10, dao.countByParent(7));
        dao.close();
        SubjectDao subjects = new SubjectDao(subject);
        for (SubjectInfo info : subjects.listNormalSubjects()) {
            // Opening subject 7 clears its update flag to 0. Every other subject keeps 1.
            assertEquals(info.getId() == 7 ? 0 : 1, info.getBlessUpdateFlag());
        }
        subjects.close();
        // The icon of blessing 1023 is stored after the list shows, so this polls for it instead
        // of asserting once.
        TestSupport.waitFor(() -> {
            BlessDao d = new BlessDao(subject);
            boolean stored = d.findBlesses("id=?", new String[] { "1023" }).get(0).getIcon() != null;
            d.close();
            return stored;
        });
    }

    @Test
    public void pullingAtTheEndLoadsTheNextServerPage() {
        SubjectContentActivity subject = openFirstSubject(StartTest.startToSubjects());
        ListView list = (ListView) subject.findViewById(R.id.bless_list);
        // 20 means a second page of 10 has been appended to the first.
        pullAtTheEnd(list, subject.adapter.getCount() - 1, () -> subject.adapter.getCount() == 20);
        // Index 19 is the last row of the second page.
        assertEquals(1006, subject.adapter.getItems().get(19).getId());
        BlessDao dao = new BlessDao(subject);
        assertEquals(20, dao.countByParent(7));
        dao.close();
    }

    @Test
    public void anOfflineOpenReadsTheStoredRows() {
        MainActivity main = StartTest.startToSubjects();
        // The first open fetches and stores the rows. Finishing it makes the next open start
        // fresh.
        openFirstSubject(main).finish();
        TestSupport.offline();
        ListView list = (ListView) main.findViewById(R.id.main_list);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // Being offline only shows a toast, and the subject still opens.
        assertEquals(main.getString(R.string.networkNotAvailable), TestSupport.latestToast());
        SubjectContentActivity subject = TestSupport.next(main, SubjectContentActivity.class);
        assertEquals(10, subject.adapter.getCount());
        assertEquals(1025, subject.adapter.getItems().get(0).getId());

        // one opened as updated keeps its stored rows too while offline
        Intent updated = new Intent(main, SubjectContentActivity.class).putExtra("originFlag", 0)
                .putExtra("subjectId", 7).putExtra("subjectName", "春节祝福");
        SubjectContentActivity again = Robolectric.buildActivity(SubjectContentActivity.class, updated).setup().get();
        assertEquals(10, again.adapter.getCount());
        // The progress view must be hidden, because nothing is loading while offline.
        assertEquals(View.GONE, again.findViewById(R.id.loading_progress).getVisibility());
    }

    @Test
    public void tappingAThumbnailDownloadsAndShowsTheFullImage() {
        SubjectContentActivity subject = openFirstSubject(StartTest.startToSubjects());
        View image = row(subject, 2).findViewById(R.id.image);
        // Row 2, blessing 1023, has a thumbnail, so its image view is visible and can be tapped.
        assertEquals(View.VISIBLE, image.getVisibility());
        image.performClick();
        TestSupport.waitFor(() -> subject.adapter.getItems().get(2).getIconFileUri() != null);
        File saved = new File(subject.adapter.getItems().get(2).getIconFileUri());
        // The full image is saved under its blessing id, and its path is stored on the item.
        assertTrue(saved.getPath().endsWith("aizhufu/bless/1023.png"));
        assertTrue(saved.length() > 0);
        assertNotNull(((AlertDialog) ShadowDialog.getLatestDialog()));
        ShadowDialog.getLatestDialog().dismiss();
        // Clearing the dialog record lets the next check see only what the second tap opens.
        ShadowDialog.reset();
        row(subject, 2).findViewById(R.id.image).performClick();
        // With the file already saved, the second tap shows the image without a download progress
        // dialog.
        assertFalse(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aFailedFullImageDownloadToasts() {
        SubjectContentActivity subject = openFirstSubject(StartTest.startToSubjects());
        // The item's icon URI is replaced so that the full-size download fails.
        subject.adapter.getItems().get(2).setIconUri("http://api.greetings.example:8087/img/small/1.png");
        row(subject, 2).findViewById(R.id.image).performClick();
        TestSupport.waitFor(() -> subject.getString(R.string.get_big_image_fail).equals(TestSupport.latestToast()));
    }

    @Test
    public void collectedBlessingsShowInTheFavouritesTab() {
        SubjectContentActivity subject = openFirstSubject(StartTest.startToSubjects());
        row(subject, 0).findViewById(R.id.collect).performClick();
        assertEquals(subject.getString(R.string.collect_success), TestSupport.latestToast());
        row(subject, 1).findViewById(R.id.collect).performClick();
        // Row 0 now shows the loved drawable because its collected state is kept on the item, and
        // row() builds a fresh view from it.
        assertEquals(R.drawable.loved, shadowOf(((android.widget.ImageView) row(subject, 0)
                .findViewById(R.id.collect)).getDrawable()).getCreatedFromResId());

        // A new tab host reads the favourites again, with both blessings collected.
        MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        CollectActivity collect = TestSupport.tab(tabs, R.string.main_tab_tag_3, CollectActivity.class);
        assertEquals("(共2条)", ((TextView) collect.findViewById(R.id.number)).getText().toString());
        ListView favourites = (ListView) collect.findViewById(R.id.collect_list);
        // The favourites list puts the blessing collected last first.
        assertEquals(subject.adapter.getItems().get(1).getContent(),
                ((TextView) favourites.getAdapter().getView(0, null, favourites).findViewById(R.id.content)).getText().toString());

        // Tapping collect on a collected row removes it and shows a different toast.
        row(subject, 1).findViewById(R.id.collect).performClick();
        assertEquals(subject.getString(R.string.delete_from_collect), TestSupport.latestToast());
        // Switching to the favourites tab refreshes its count.
        tabs.getTabHost().setCurrentTab(2);
        assertEquals("(共1条)", ((TextView) collect.findViewById(R.id.number)).getText().toString());

        favourites.getAdapter().getView(0, null, favourites).findViewById(R.id.delete).performClick();
        // Deleting from favourites asks first. The positive button confirms it.
        TestSupport.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("(共0条)", ((TextView) collect.findViewById(R.id.number)).getText().toString());
        assertEquals(0, favourites.getAdapter().getCount());
        // removing one that is gone already only reports it
        BlessActions.removeCollect(collect, 1024, subject.adapter.getItems().get(1).getContent());
        assertEquals(collect.getString(R.string.delete_from_collect), TestSupport.latestToast());
    }

    @Test
    public void theShareMenuHandsTheTextOn() {
        SubjectContentActivity subject = openFirstSubject(StartTest.startToSubjects());
        row(subject, 0).findViewById(R.id.more).performClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // Item 0 of the row's menu is share.
        shadowOf(menu).clickOnItem(0);
        Intent chooser = shadowOf(subject).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(subject.adapter.getItems().get(0).getContent(), send.getStringExtra(Intent.EXTRA_TEXT));
        // Only the chooser was started, with no second activity.
        assertNull(shadowOf(subject).getNextStartedActivity());
    }
}
