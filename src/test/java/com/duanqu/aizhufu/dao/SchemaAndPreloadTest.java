/*
 * Checks the DAOs against the app database. It preloads the offline subjects and blessings twice,
 * runs BlessDao's counting and paging queries around an id, and lists timers at the start and end
 * of a day. Each test opens its DAOs on the application context and closes them itself.
 */
package com.duanqu.aizhufu.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.duanqu.aizhufu.data.BlessInfo;
import com.duanqu.aizhufu.data.SubjectInfo;
import com.duanqu.aizhufu.data.TimerSmsInfo;
import com.duanqu.aizhufu.data.TimerWeiboInfo;
import com.duanqu.aizhufu.util.BlessActions;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SchemaAndPreloadTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void offlinePreloadFillsSubjectsAndBlessingsOnce() {
        // preloadData runs twice. The counts below, 3 subjects and 3 blessings under parent 7,
        // show the second call added no duplicates.
        BlessActions.preloadData(context);
        BlessActions.preloadData(context);

        SubjectDao subjects = new SubjectDao(context);
        assertEquals(3, subjects.getSubjectCount());
        List<SubjectInfo> list = subjects.listNormalSubjects();
        assertEquals("春节祝福", list.get(0).getName());
        assertNotNull(list.get(0).getIcon());
        // Flagged subjects are listed apart from normal ones, so 情人节 heads the flagged list while
        // 春节祝福 heads the normal one.
        assertEquals("情人节", subjects.listFlaggedSubjects().get(0).getName());
        subjects.close();
        BlessDao blessings = new BlessDao(context);
        assertEquals(3, blessings.countByParent(7));
        assertNotNull(blessings.findBlesses("id=?", new String[] { "3" }).get(0).getIcon());
        blessings.close();
        PreLoadFlagDao flags = new PreLoadFlagDao(context);
        // After the preload, the clear flag reads 1.
        assertEquals(1, flags.getClearDaoFlag());
        flags.close();
    }

    @Test
    public void blessPagingQueriesReturnTheRowsAroundAnId() {
        BlessDao dao = new BlessDao(context);
        // Ids 5, 10, 15, 20 and 25 get parent 8; the other 20 ids get parent 7.
        for (int id = 1; id <= 25; id++) {
            BlessInfo info = new BlessInfo();
            info.setId(id);
            info.setParentId(id % 5 == 0 ? 8 : 7);
            info.setContent("b" + id);
            dao.save(info);
        }
        assertEquals(20, dao.countByParent(7));
        // countAfter(7, 20) counts ids 21 to 24, giving 4. countBefore(7, 10) counts ids 1 to 4
        // and 6 to 9, giving 8. countBefore with 0 returns all 20 rows of the parent rather than
        // none, so 0 is treated as no bound.
        assertEquals(4, dao.countAfter(7, 20));
        assertEquals(8, dao.countBefore(7, 10));
        assertEquals(20, dao.countBefore(7, 0));
        // findBlesses takes a where clause that also carries the ordering and limit. Under parent
        // 7, the ids below 12 are 11, 9, 8, 7, 6, 4, 3, 2 and 1: nine rows, newest first.
        List<BlessInfo> older = dao.findBlesses("parent_id=? and id<? order by id desc limit 10",
                new String[] { "7", "12" });
        assertEquals(9, older.size());
        assertEquals(11, older.get(0).getId());
        assertEquals(1, older.get(8).getId());
        List<BlessInfo> newer = dao.findBlesses("parent_id=? and id>? order by id asc limit 10",
                new String[] { "7", "20" });
        assertEquals(21, newer.get(0).getId());
        assertEquals(4, newer.size());
        dao.close();
    }

    @Test
    public void timersAtEitherEndOfADayAreListedForThatDay() {
        Calendar day = Calendar.getInstance();
        // clear() resets every field, so after set the time is midnight local time of that day.
        day.clear();
        day.set(2027, 0, 5);
        long midnight = day.getTimeInMillis();
        TimerSmsDao messages = new TimerSmsDao(context);
        TimerSmsInfo message = new TimerSmsInfo();
        message.setId(1);
        message.setNumberList("13700000004");
        message.setMessage("新年好");
        message.setSendtime(midnight);
        messages.saveTimerSms(message);
        // The month argument is 0-based, as in Calendar, matching the value passed to day.set.
        assertEquals(1, messages.listTimerSmsByDate(2027, 0, 5).size());
        messages.close();
        TimerBlogDao posts = new TimerBlogDao(context);
        // The second time is 86,399,999 ms after midnight, the last millisecond of the day. Both
        // times must be listed for that day.
        for (long time : new long[] { midnight, midnight + 24 * 3600 * 1000L - 1 }) {
            TimerWeiboInfo post = new TimerWeiboInfo();
            post.setId(time);
            post.setMessage("新年好");
            post.setSendtime(time);
            posts.addTimerBlog(post);
        }
        assertEquals(2, posts.listTimerBlogsByDate(2027, 0, 5).size());
        posts.close();
    }
}
