/*
 * Robolectric tests of the input checks in the SMS and post composers: recipient format, empty
 * recipients, a timer set in the past, and the text length and network checks before posting.
 * SendSMSActivity comes from SmsTest.compose(). WeiboSendActivity is built directly from an intent
 * that carries a TimerWeiboInfo. Each case asserts the toast or dialog text from the matching
 * string resource, and that the activity stays open.
 */
package com.duanqu.aizhufu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.duanqu.aizhufu.dao.TimerSmsDao;
import com.duanqu.aizhufu.data.TimerWeiboInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ComposerRulesTest {

    /**
     * Opens the post composer with a TimerWeiboInfo under "timerBlogInfo" and type 1, as the app's
     * own intent does.
     */
    static WeiboSendActivity weibo(String message) {
        TimerWeiboInfo post = new TimerWeiboInfo();
        post.setMessage(message);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WeiboSendActivity.class)
                .putExtra("timerBlogInfo", post).putExtra("type", 1);
        return Robolectric.buildActivity(WeiboSendActivity.class, intent).setup().get();
    }

    @Test
    public void smsRecipientsMustBeNumbersOrNamesWithNumbers() {
        SendSMSActivity sms = SmsTest.compose();
        // The first entry is a plain number. The second has a name, but its number contains a
        // letter, which brings up the format error dialog.
        sms.contactEditText.setText("13700000004;王五<137x>");
        sms.findViewById(R.id.rightBtn).performClick();
        assertEquals(sms.getString(R.string.format_error_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(sms.isFinishing());
        // Separators with nothing between them count as no recipient at all, the same as empty
        // text.
        sms.contactEditText.setText(";;");
        sms.findViewById(R.id.rightBtn).performClick();
        assertEquals(sms.getString(R.string.contact_is_null), TestSupport.latestToast());
        // Clears the recorded toasts so the next assertion sees a new toast, not the earlier one
        // with the same text.
        ShadowToast.reset();
        sms.contactEditText.setText("");
        sms.findViewById(R.id.rightBtn).performClick();
        assertEquals(sms.getString(R.string.contact_is_null), TestSupport.latestToast());
    }

    @Test
    public void anSmsTimedInThePastIsRefused() {
        SendSMSActivity sms = SmsTest.compose();
        sms.contactEditText.setText("13700000004");
        sms.findViewById(R.id.send_msg_timer).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // Dragging the year wheel moves the timer into the past before it is confirmed.
        SmsTest.swipe(picker.findViewById(R.id.danqoo_setting_year), 100, 300);
        TestSupport.click(picker, DialogInterface.BUTTON_POSITIVE);
        sms.findViewById(R.id.rightBtn).performClick();
        TestSupport.waitFor(() -> sms.getString(R.string.out_of_date).equals(TestSupport.latestToast()));
        assertFalse(sms.isFinishing());
        TimerSmsDao dao = new TimerSmsDao(sms);
        // A refused timed message stores nothing.
        assertEquals(0, dao.listTimerSms().size());
        dao.close();
    }

    @Test
    public void aWeiboPostNeedsTheNetworkTextAndAtMost140Characters() {
        WeiboSendActivity send = weibo("祝福");
        assertEquals("#爱祝福#祝福", ((TextView) send.findViewById(R.id.edit_content)).getText().toString());
        // "#爱祝福#祝福" is 7 characters, so 140 − 7 leaves 133.
        assertEquals("133字", ((TextView) send.findViewById(R.id.content_count)).getText().toString());
        StringBuilder longText = new StringBuilder();
        for (int i = 0; i < 141; i++) {
            longText.append('福');
        }
        ((TextView) send.findViewById(R.id.edit_content)).setText(longText);
        // 141 characters give 140 − 141 = −1.
        assertEquals("-1字", ((TextView) send.findViewById(R.id.content_count)).getText().toString());
        send.findViewById(R.id.rightBtn).performClick();
        assertEquals(send.getString(R.string.weibo_beyond_the_word_limit), TestSupport.latestToast());
        ((TextView) send.findViewById(R.id.edit_content)).setText("");
        send.findViewById(R.id.rightBtn).performClick();
        assertEquals(send.getString(R.string.sms_content_null), TestSupport.latestToast());
        TestSupport.offline();
        // The text is still empty here, yet the network message wins, so the network check runs
        // before the empty-text check.
        send.findViewById(R.id.rightBtn).performClick();
        assertEquals(send.getString(R.string.weibo_check_net), TestSupport.latestToast());
        assertFalse(send.isFinishing());
    }
}
