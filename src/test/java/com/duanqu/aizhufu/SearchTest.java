/*
 * Drives the search screens: openSearch goes from the subjects tab through the search icon to
 * SearchingActivity, and a tag click or a typed keyword leads on to SearchingDetailActivity
 * through results. The tests then check the tag texts, the count line and how many rows are
 * loaded, paging at the end of the list, the empty-keyword toast, offline behaviour and the
 * long-press search intent. Tags and results load on the app's worker threads, so every helper
 * waits through TestSupport.waitFor, which fails after 20 s instead of hanging.
 */
package com.duanqu.aizhufu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * The search screen starts on the subjects tab that StartTest.startToSubjects reaches, so the
     * server has been reset before the search icon is clicked.
     */
    static SearchingActivity openSearch() {
        MainActivity main = StartTest.startToSubjects();
        main.findViewById(R.id.search_icon_view).performClick();
        SearchingActivity search = TestSupport.next(main, SearchingActivity.class);
        TextView first = (TextView) search.findViewById(R.id.textView11);
        // The first tag slot turning VISIBLE is the sign that the tags have arrived; without this
        // wait, reading the tag texts would race the loading thread.
        TestSupport.waitFor(() -> first.getVisibility() == View.VISIBLE);
        return search;
    }

    static String notes(SearchingDetailActivity detail) {
        return ((TextView) detail.findViewById(R.id.search_notes)).getText().toString();
    }

    /**
     * Needs the search screen to have already fired its intent; the wait on a non-empty adapter
     * means an empty result would time out here, so only use this for searches that find
     * something.
     */
    static SearchingDetailActivity results(SearchingActivity search) {
        SearchingDetailActivity detail = TestSupport.next(search, SearchingDetailActivity.class);
        TestSupport.waitFor(() -> detail.adapter.getCount() > 0);
        return detail;
    }

    /** Types the keyword on the search screen and searches. */
    static SearchingDetailActivity typed(String keyword) {
        // The screen is opened, with its tags loaded, before the keyword is typed, so the click
        // reads the typed text rather than racing the tag load.
        SearchingActivity search = openSearch();
        ((EditText) search.findViewById(R.id.search_editer)).setText(keyword);
        search.findViewById(R.id.search_btn).performClick();
        return results(search);
    }

    @Test
    public void theSearchIconShowsTheServersTags() {
        SearchingActivity search = openSearch();
        assertEquals("春节", ((TextView) search.findViewById(R.id.textView11)).getText().toString());
        assertEquals("新年", ((TextView) search.findViewById(R.id.textView23)).getText().toString());
        // Tag slots the server's tags don't fill are expected to be INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, search.findViewById(R.id.textView31).getVisibility());
    }

    @Test
    public void aTagOpensItsResultsWithTheServersCount() {
        SearchingActivity search = openSearch();
        // A tag click searches for that tag directly, with no typing.
        search.findViewById(R.id.textView12).performClick();
        SearchingDetailActivity detail = results(search);
        // With 5 hits, every hit fits in the first page, so the count line and the adapter both
        // show 5.
        assertEquals("搜索到5条相关的信息！", notes(detail));
        assertEquals(5, detail.adapter.getCount());
        assertEquals(2006, detail.adapter.getBlessings().get(0).getId());
    }

    @Test
    public void aTypedKeywordSearchesAndTheNextPageLoadsAtTheEnd() {
        SearchingDetailActivity detail = typed("快乐");
        assertEquals("搜索到19条相关的信息！", notes(detail));
        // The count line shows the server's total of 19, while only the first page of 10 rows is
        // loaded.
        assertEquals(10, detail.adapter.getCount());

        ListView list = (ListView) detail.findViewById(R.id.searched_list);
        // Pulling at the end loads the next page, which brings the remaining 19 - 10 = 9 rows.
        BlessingsTest.pullAtTheEnd(list, detail.adapter.getCount(), () -> detail.adapter.getCount() == 19);
        assertEquals(19, detail.adapter.getBlessings().size());
    }

    @Test
    public void anEmptyKeywordAfterResultsEmptiesTheListAndLoadsNothing() {
        SearchingDetailActivity detail = typed("快乐");
        ((EditText) detail.findViewById(R.id.search_editer)).setText("");
        detail.findViewById(R.id.search_btn).performClick();
        assertEquals(detail.getString(R.string.please_enter_the_key_word), TestSupport.latestToast());
        ListView list = (ListView) detail.findViewById(R.id.searched_list);
        // Only header and footer views remain, which means the results were cleared, not just
        // hidden.
        assertEquals(list.getHeaderViewsCount() + list.getFooterViewsCount(), list.getCount());
        // A pull down and then up; the adapter staying at 0 shows that no page load starts without
        // a keyword.
        SmsTest.swipe(list, 100, 400);
        SmsTest.swipe(list, 400, 100);
        assertEquals(0, detail.adapter.getCount());
    }

    @Test
    public void anEmptyKeywordOnlyToasts() {
        SearchingActivity search = openSearch();
        search.findViewById(R.id.search_btn).performClick();
        assertEquals(search.getString(R.string.please_enter_the_key_word), TestSupport.latestToast());
        // No activity is started, so the toast is the only response.
        assertNull(shadowOf(search).getNextStartedActivity());
    }

    @Test
    public void offlineTheSearchIconOnlyToasts() {
        MainActivity main = StartTest.startToSubjects();
        // Going offline after startup matters: doing it first would send the start down the
        // offline path, and only the icon click should see the missing network.
        TestSupport.offline();
        main.findViewById(R.id.search_icon_view).performClick();
        assertEquals(main.getString(R.string.search_icon_on_net), TestSupport.latestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void aLongPressOfTheSearchKeyOpensTheSearch() {
        // The server is reset because the SearchingActivity that next builds at the end loads its
        // tags.
        TestSupport.server();
        Intent longPress = new Intent(Intent.ACTION_SEARCH_LONG_PRESS);
        // The activity is only built, not created, and serves as a Context for reaching the
        // package manager.
        ResolveInfo target = Robolectric.buildActivity(SearchingActivity.class).get()
                .getPackageManager().resolveActivity(longPress, 0);
        assertEquals(SearchLongPressListener.class.getName(), target.activityInfo.name);
        // Making the intent explicit lets buildActivity deliver it to the resolved listener.
        longPress.setClassName(target.activityInfo.packageName, target.activityInfo.name);
        SearchLongPressListener listener = Robolectric.buildActivity(SearchLongPressListener.class, longPress)
                .setup().get();
        // Passes only if the listener starts SearchingActivity, because next checks the class.
        TestSupport.next(listener, SearchingActivity.class);
    }
}
