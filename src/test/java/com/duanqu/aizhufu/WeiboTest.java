/*
 * Exercises Weibo login, posting and friend selection starting from the blessing subject screen.
 * openSubject opens SubjectContentActivity with the extras for subject 7 and waits until its
 * adapter has rows. loginAndShare presses a row's Weibo button, logs in and returns the composer;
 * share presses the button without a login, for an account that is already bound. friends opens
 * the chooser and waits for its first page of 200. storedFriendPages reads the page sizes that
 * PageDao keeps as one semicolon-separated string. The tests cover the stored account, posting
 * with and without an image, paging, search, offline use, a refused token and unbinding.
 */
package com.duanqu.aizhufu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.duanqu.aizhufu.dao.PageDao;
import com.duanqu.aizhufu.dao.WeiboDao;
import com.duanqu.aizhufu.data.SinaContactInfo;
import com.duanqu.aizhufu.view.SinaContactListItemView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class WeiboTest {

    /** The subject screen as MainActivity opens it for 春节祝福. */
    static SubjectContentActivity openSubject() {
        TestSupport.server();
        Bundle extras = new Bundle();
        extras.putInt("originFlag", 0);
        extras.putInt("subjectId", 7);
        extras.putString("subjectName", "春节祝福");
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), SubjectContentActivity.class)
                .putExtras(extras);
        SubjectContentActivity subject = Robolectric.buildActivity(SubjectContentActivity.class, intent).setup().get();
        // The tests press rows by position, so this waits until the adapter for subject 7 has
        // loaded at least one row.
        TestSupport.waitFor(() -> subject.adapter.getCount() > 0);
        return subject;
    }

    /**
     * The account name is fixed and only the password varies. The tests expect "secret123" to log
     * in and "wrong" to be refused.
     */
    static LoginWeiboActivity login(LoginWeiboActivity login, String password) {
        ((EditText) login.findViewById(R.id.weibo_account)).setText("aizhufu");
        ((EditText) login.findViewById(R.id.weibo_secret)).setText(password);
        login.findViewById(R.id.weibo_login).performClick();
        return login;
    }

    /** Shares row 0 from the subject screen, logs in and returns the composer. */
    static WeiboSendActivity share(SubjectContentActivity subject, int row) {
        // Unlike loginAndShare, no login step follows. The account must already be bound, or the
        // next activity will not be the composer.
        BlessingsTest.row(subject, row).findViewById(R.id.weibo).performClick();
        return TestSupport.next(subject, WeiboSendActivity.class);
    }

    static WeiboSendActivity loginAndShare(SubjectContentActivity subject) {
        BlessingsTest.row(subject, 0).findViewById(R.id.weibo).performClick();
        // TestSupport.next is given the login activity, because the composer is started from the
        // login screen once the login succeeds.
        LoginWeiboActivity login = login(TestSupport.next(subject, LoginWeiboActivity.class), "secret123");
        return TestSupport.next(login, WeiboSendActivity.class);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void loggingInGoesOnToTheComposerWithTheBlessing() {
        SubjectContentActivity subject = openSubject();
        WeiboSendActivity send = loginAndShare(subject);
        // The composer is prefilled with "#爱祝福#" followed by the blessing's content, and its title
        // shows the account's user name.
        assertEquals("#爱祝福#" + subject.adapter.getItems().get(0).getContent(), text(send, R.id.edit_content));
        assertEquals("爱祝福用户", text(send, R.id.title));
        WeiboDao dao = new WeiboDao(send);
        // After the login, exactly one account row exists, with banding 1 and the user id
        // "1234567890".
        assertEquals(1, dao.count());
        assertEquals(1, dao.getBanding());
        assertEquals("1234567890", dao.getUserId());
        dao.close();
    }

    @Test
    public void aWrongPasswordShowsTheErrorAndSavesNothing() {
        SubjectContentActivity subject = openSubject();
        BlessingsTest.row(subject, 0).findViewById(R.id.weibo).performClick();
        LoginWeiboActivity login = login(TestSupport.next(subject, LoginWeiboActivity.class), "wrong");
        // The error arrives asynchronously in an alert dialog. The wait checks both that a dialog
        // exists and that its message is the weibo_wrong string.
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && login.getString(R.string.weibo_wrong).equals(
                        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        WeiboDao dao = new WeiboDao(login);
        // A refused login leaves no account row.
        assertEquals(0, dao.count());
        dao.close();
    }

    @Test
    public void postingNowSendsTheTextAndTheImageToWeibo() {
        SubjectContentActivity subject = openSubject();
        StandInServer server = TestSupport.server();
        WeiboSendActivity send = loginAndShare(subject);
        send.findViewById(R.id.rightBtn).performClick();
        TestSupport.waitFor(send::isFinishing);
        // With no image, the last field after the final bar is empty.
        assertEquals("爱祝福用户|#爱祝福#" + subject.adapter.getItems().get(0).getContent() + "|", server.posts.get(0));

        // Row 2 is the blessing whose post carries an image. The account is already bound, so
        // share goes straight to the composer.
        WeiboSendActivity withImage = share(subject, 2);
        withImage.findViewById(R.id.rightBtn).performClick();
        TestSupport.waitFor(withImage::isFinishing);
        assertEquals(send.getString(R.string.blog_send_success), TestSupport.latestToast());
        String post = server.posts.get(1);
        // An image post ends with "image:" followed by a number. The next line parses everything
        // after the last colon: for "...|image:2048" it reads 2048, which must be positive.
        assertTrue(post, post.startsWith("爱祝福用户|#爱祝福#" + subject.adapter.getItems().get(2).getContent() + "|image:"));
        assertTrue(Integer.parseInt(post.substring(post.lastIndexOf(':') + 1)) > 0);
    }

    @Test
    public void friendsChosenFromTheSecondPageAreMentioned() {
        WeiboSendActivity send = loginAndShare(openSubject());
        ChooseWeiboFriendsActivity choose = friends(send);
        // The ready flag is awaited before pulling, as in the other chooser tests.
        TestSupport.waitFor(() -> choose.ready);
        ListView list = (ListView) choose.findViewById(R.id.sina_choose_contact_list);
        // Pulling at position 199, the last row of the first page, loads the second page, taking
        // the count from 200 to 400.
        BlessingsTest.pullAtTheEnd(list, 199, () -> choose.adapter.getCount() == 400);
        // Positions 200 and 201 are the first two friends of the second page, 好友201 and 好友202.
        for (int position : new int[] { 200, 201 }) {
            CheckBox box = ((SinaContactListItemView) choose.adapter.getView(position, null, list)).getCheckBox();
            SmsTest.press(box, 1);
        }
        choose.findViewById(R.id.rightBtn).performClick();
        // The chooser's result intent is handed to the composer as if the chooser had returned it
        // with RESULT_OK, so the composer's result handling runs.
        shadowOf(send).receiveResult(new Intent(send, ChooseWeiboFriendsActivity.class), Activity.RESULT_OK,
                shadowOf(choose).getResultIntent());
        String text = text(send, R.id.edit_content);
        // Each mention is written as "@name " with a trailing space.
        assertTrue(text, text.contains("@好友201 ") && text.contains("@好友202 "));
    }

    static ChooseWeiboFriendsActivity friends(WeiboSendActivity send) {
        send.findViewById(R.id.friends).performClick();
        ChooseWeiboFriendsActivity choose = TestSupport.next(send, ChooseWeiboFriendsActivity.class);
        TestSupport.waitFor(() -> choose.adapter.getCount() == 200);
        return choose;
    }

    static String storedFriendPages(Activity activity) {
        PageDao pages = new PageDao(activity);
        // The value lists one size per loaded page, such as "200;200;50;" for three pages.
        String stored = pages.getPageInfo().getFriendsPageCount();
        pages.close();
        return stored;
    }

    @Test
    public void aSearchKeepsTheStoredPages() {
        ChooseWeiboFriendsActivity choose = friends(loginAndShare(openSubject()));
        TestSupport.waitFor(() -> choose.ready);
        EditText search = (EditText) choose.findViewById(R.id.search_edit);
        // "好友1" matches 111 of the first 200 friends: 好友1, 好友10 to 好友19, and 好友100 to 好友199, that
        // is 1 + 10 + 100.
        search.setText("好友1");
        choose.findViewById(R.id.search_btn).performClick();
        TestSupport.waitFor(() -> choose.adapter.getCount() == 111);
        // An empty search brings back the full first page of 200.
        search.setText("");
        choose.findViewById(R.id.search_btn).performClick();
        TestSupport.waitFor(() -> choose.adapter.getCount() == 200);
        ListView list = (ListView) choose.findViewById(R.id.sina_choose_contact_list);
        BlessingsTest.pullAtTheEnd(list, 199, () -> choose.adapter.getCount() == 400);
        // Three page sizes are recorded after the search, so the filtered list of 111 did not
        // replace the stored page record.
        assertEquals("200;200;50;", storedFriendPages(choose));
    }

    @Test
    public void opensOfflineOnTheStoredPageAndFetchesTheNextOnceOnline() {
        WeiboSendActivity send = loginAndShare(openSubject());
        // leaving at once stops the loader before a second page
        friends(send).findViewById(R.id.leftBtn).performClick();
        // Only the first page was stored before the chooser was left.
        assertEquals("200;", storedFriendPages(send));

        // Offline, the chooser still opens with the stored first page. Pulling at its end gives
        // the networkNotAvailable toast instead of a second page.
        TestSupport.offline();
        ChooseWeiboFriendsActivity choose = friends(send);
        ListView list = (ListView) choose.findViewById(R.id.sina_choose_contact_list);
        BlessingsTest.pullAtTheEnd(list, 199,
                () -> choose.getString(R.string.networkNotAvailable).equals(TestSupport.latestToast()));
        TestSupport.online(true);
        // Once online, the same pull loads the next page, and row 200 is its first friend.
        BlessingsTest.pullAtTheEnd(list, 199, () -> choose.adapter.getCount() == 400);
        assertEquals("好友201", ((SinaContactInfo) choose.adapter.getItem(200)).getName());
    }

    @Test
    public void aRefusedPageStoresNothing() {
        TestSupport.server();
        // The chooser is opened directly with the token pair "tk0"/"ts0", for which the server
        // refuses the friend page.
        Intent refused = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ChooseWeiboFriendsActivity.class)
                .putExtra("type", 0).putExtra("token", "tk0").putExtra("tokenSecret", "ts0");
        ChooseWeiboFriendsActivity choose = Robolectric.buildActivity(ChooseWeiboFriendsActivity.class, refused).setup().get();
        TestSupport.waitFor(() -> choose.ready);
        assertEquals(0, choose.adapter.getCount());
        String stored = storedFriendPages(choose);
        // Either a null or an empty page record counts as nothing stored.
        assertTrue(stored, stored == null || stored.isEmpty());
    }

    @Test
    public void unbindingSendsTheNextShareToTheLogin() {
        SubjectContentActivity subject = openSubject();
        // Finishing the composer leaves only the stored binding from the login.
        loginAndShare(subject).finish();
        MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
        // This row of MoreActivity opens UserManageActivity, which shows the bound user id.
        more.findViewById(R.id.linearLayout2).performClick();
        UserManageActivity users = TestSupport.next(more, UserManageActivity.class);
        assertEquals("1234567890", text(users, R.id.user));
        // Clicking the check box unbinds the account, and the user field becomes empty.
        users.findViewById(R.id.checkBox).performClick();
        assertEquals("", text(users, R.id.user));
        BlessingsTest.row(subject, 0).findViewById(R.id.weibo).performClick();
        // TestSupport.next is asked for a LoginWeiboActivity, because after unbinding the Weibo
        // button leads to the login again.
        TestSupport.next(subject, LoginWeiboActivity.class);
    }
}
