/*
 * Drives the timer-management tab through Robolectric, checking that timed items appear in their
 * tabs, are sent when due and can be deleted. timedPostAndMessage logs in to Weibo, then schedules
 * one Weibo post and one SMS through the composers' timer pickers, and returns the tab activity.
 * list and row read whichever tab is current, so each test selects a tab before reading it. row
 * builds a fresh view from the adapter, so it works without laying out the list. The tests then
 * read the DAOs directly to confirm what the screens show.
 */
package com.duanqu.aizhufu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.SmsManager;
import android.widget.ListView;
import android.widget.TextView;

import com.duanqu.aizhufu.dao.TimerBlogDao;
import com.duanqu.aizhufu.dao.TimerSmsDao;
import com.duanqu.aizhufu.data.TimerSmsInfo;
import com.duanqu.aizhufu.data.TimerWeiboInfo;
import com.duanqu.aizhufu.view.TimerManagerItemView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TimerTest {

    /**
     * The list is looked up in the content of the tab host's current tab. If the wrong tab is
     * selected, this returns that tab's list with the same id, or fails the cast.
     */
    static ListView list(TimerManagerTabActivity timers) {
        return (ListView) shadowOf(shadowOf(timers.getTabHost()).getCurrentTabSpec()).getContentView()
                .findViewById(R.id.time_send_list);
    }

    static TimerManagerItemView row(TimerManagerTabActivity timers, int position) {
        ListView list = list(timers);
        // Passing null as the recycled view makes the adapter inflate a new row. The row therefore
        // reflects the adapter's data even when the ListView has no laid-out children.
        return (TimerManagerItemView) list.getAdapter().getView(position, null, list);
    }

    /** From the timer tab: logs in, then makes a Weibo post and an SMS timed for next year. */
    static TimerManagerTabActivity timedPostAndMessage() {
        // Called before any activity is built, so the login and posts made below reach the test
        // server. The returned server is not needed here.
        TestSupport.server();
        MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        TimerManagerTabActivity timers = TestSupport.tab(tabs, R.string.main_tab_tag_2, TimerManagerTabActivity.class);
        // The first press happens while no account is bound and is expected to open
        // LoginWeiboActivity. After the login, the same button on tab 0 opens WeiboSendActivity
        // instead.
        timers.findViewById(R.id.rightBtn).performClick();
        LoginWeiboActivity login = WeiboTest.login(TestSupport.next(timers, LoginWeiboActivity.class), "secret123");
        // The second press must wait until the login screen has finished. Otherwise it could run
        // before the account is stored and open the login again.
        TestSupport.waitFor(login::isFinishing);

        timers.findViewById(R.id.rightBtn).performClick();
        WeiboSendActivity post = TestSupport.next(timers, WeiboSendActivity.class);
        ((TextView) post.findViewById(R.id.edit_content)).append("明年见");
        post.findViewById(R.id.timer).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // The swipe on the picker's year wheel is what moves the chosen send time into next year.
        // This keeps both items in the future until aTimeTickSendsWhatIsDue moves them back.
        SmsTest.swipeUp(picker.findViewById(R.id.danqoo_setting_year));
        TestSupport.click(picker, DialogInterface.BUTTON_POSITIVE);
        post.findViewById(R.id.rightBtn).performClick();
        TestSupport.waitFor(post::isFinishing);
        // This toast confirms that the post was stored as a timed post rather than sent at once.
        assertEquals(post.getString(R.string.blog_setting_success), TestSupport.latestToast());

        // Tab 1 holds the SMS list; its right button opens SendSMSActivity. The helper returns
        // with this tab still selected, which the tests rely on.
        timers.getTabHost().setCurrentTab(1);
        timers.findViewById(R.id.rightBtn).performClick();
        SendSMSActivity sms = TestSupport.next(timers, SendSMSActivity.class);
        sms.contactEditText.setText("13700000004");
        sms.contentEditText.setText("新年快乐");
        sms.findViewById(R.id.send_msg_timer).performClick();
        // The SMS screen opens its own picker, so the latest dialog is fetched again rather than
        // reusing the Weibo one.
        picker = ShadowAlertDialog.getLatestAlertDialog();
        SmsTest.swipeUp(picker.findViewById(R.id.danqoo_setting_year));
        TestSupport.click(picker, DialogInterface.BUTTON_POSITIVE);
        sms.findViewById(R.id.rightBtn).performClick();
        TestSupport.waitFor(sms::isFinishing);
        return timers;
    }

    @Test
    public void timedItemsMadeInTheComposersAppearInTheirTabs() {
        TimerManagerTabActivity timers = timedPostAndMessage();
        // Tab 1, the SMS list, is still current, so the one row is the timed SMS.
        assertEquals(1, list(timers).getAdapter().getCount());
        assertEquals("13700000004", ((TextView) row(timers, 0).findViewById(R.id.nameListView)).getText().toString());
        assertEquals("新年快乐", ((TextView) row(timers, 0).findViewById(R.id.contentView)).getText().toString());
        timers.getTabHost().setCurrentTab(0);
        // The broadcast makes the blog tab reload its list. The reload completes asynchronously,
        // hence the waitFor before reading row 0.
        timers.sendBroadcast(new Intent("refetch_timer_blog_list"));
        TestSupport.waitFor(() -> list(timers).getAdapter().getCount() == 1);
        // The stored post has "#爱祝福#" in front of the typed text "明年见".
        assertEquals("#爱祝福#明年见", ((TextView) row(timers, 0).findViewById(R.id.contentView)).getText().toString());
    }

    @Test
    public void aTimeTickSendsWhatIsDue() {
        TimerManagerTabActivity timers = timedPostAndMessage();
        StandInServer server = TestSupport.server();
        // One minute in the past makes both items due at the next time tick.
        long minuteAgo = System.currentTimeMillis() - 60000;
        TimerSmsDao smsDao = new TimerSmsDao(timers);
        TimerSmsInfo sms = smsDao.listTimerSms().get(0);
        sms.setSendtime(minuteAgo);
        // The SMS is written back with saveTimerSms and the post with updateTimerBlog. Each DAO is
        // closed before TimerService runs.
        smsDao.saveTimerSms(sms);
        smsDao.close();
        TimerBlogDao blogDao = new TimerBlogDao(timers);
        TimerWeiboInfo post = blogDao.listTimerBlogs().get(0);
        post.setSendtime(minuteAgo);
        blogDao.updateTimerBlog(post);
        blogDao.close();

        // SmsTest.smsService prepares the SMS side before TimerService is created and the tick
        // broadcast is sent.
        SmsTest.smsService();
        Robolectric.buildService(TimerService.class).create();
        timers.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        TestSupport.waitFor(() -> server.posts.size() == 1);
        // The server records a post as "user|text|". The empty last field means the post carried
        // no image.
        assertEquals("爱祝福用户|#爱祝福#明年见|", server.posts.get(0));
        assertEquals("13700000004", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams()
                .getDestinationAddress());
        // After sending, the SMS row is gone from the database, while the post stays with state 1.
        // The SMS tab, still current, then shows no rows.
        smsDao = new TimerSmsDao(timers);
        assertEquals(0, smsDao.listTimerSms().size());
        smsDao.close();
        blogDao = new TimerBlogDao(timers);
        assertEquals(1, blogDao.listTimerBlogs().get(0).getState());
        blogDao.close();
        assertEquals(0, list(timers).getAdapter().getCount());
    }

    @Test
    public void deletingARowRemovesItFromTheListAndTheDatabase() {
        TimerManagerTabActivity timers = timedPostAndMessage();
        // Row 0 of the SMS tab, which the helper leaves selected.
        row(timers, 0).findViewById(R.id.delView).performClick();
        TestSupport.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(timers.getString(R.string.delete_sucess), TestSupport.latestToast());
        assertEquals(0, list(timers).getAdapter().getCount());
        // A new DAO reads the database directly, so this shows the row was removed from storage
        // and not only from the adapter.
        TimerSmsDao dao = new TimerSmsDao(timers);
        List<TimerSmsInfo> left = dao.listTimerSms();
        dao.close();
        assertTrue(left.isEmpty());
    }
}
