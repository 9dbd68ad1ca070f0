/*
 * Tests the SMS composer reached from More's tell-friends row. Contacts come from PhoneContacts,
 * which is registered under the contacts authority before each test. Sending now goes through an
 * ISms proxy that only the send test installs. A recipient can be chosen in the contact chooser,
 * which is narrowed by its alphabet ruler or a search, and typed recipients are also used. A timed
 * message is stored through the time picker, and empty content is rejected. press and swipe build
 * raw touch events, because the check boxes, the ruler and the picker fields are driven by touches
 * here, not by clicks. Results are read back from the content resolver's insert log, the
 * SmsManager shadow and TimerSmsDao.
 */
package com.duanqu.aizhufu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.telephony.ISms;
import com.duanqu.aizhufu.dao.TimerSmsDao;
import com.duanqu.aizhufu.data.TimerSmsInfo;
import com.duanqu.aizhufu.view.ContactListItemView;
import com.duanqu.aizhufu.view.NumberItemView;

import java.lang.reflect.Proxy;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
public class SmsTest {

    /** The phone's contacts, which the host supplies. */
    public static class PhoneContacts extends ContentProvider {
        /**
         * Columns are contact id, name and number. Contact 2 has two rows with different numbers,
         * which makes the chooser ask which number to use. Contact 1's number has dashes, and the
         * expected recipient text shows it without them.
         */
        static final Object[][] ROWS = { { 1L, "张三", "138-0000-0001" }, { 2L, "李四", "13900000002" },
                { 2L, "李四", "13900000003" }, { 3L, "王五", "13700000004" } };

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Ignores the uri, selection and order, so every query returns all four rows in array
            // order. A null projection throws NullPointerException at projection.length.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] row : ROWS) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    // Maps columns by name: "contact_id" takes index 0, "display_name" takes index
                    // 1, and any other column takes the number at index 2. For example, the
                    // projection {"display_name", "x"} yields {row[1], row[2]}.
                    values[i] = row[projection[i].equals("contact_id") ? 0 : projection[i].equals("display_name") ? 1 : 2];
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Returning true marks the provider as loaded.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The phone's SMS service, which the host supplies; the shadow of SmsManager records sends. */
    static void smsService() {
        // Every call is answered by the handler. asBinder gets a new Binder so the service can be
        // registered. Methods returning int get 1 and methods returning boolean get false, because
        // a proxy handler that returns null for a primitive return type fails. Every other method
        // gets null.
        ISms service = (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[] { ISms.class },
                (proxy, method, args) -> method.getName().equals("asBinder") ? new Binder()
                        : method.getReturnType() == int.class ? 1
                        : method.getReturnType() == boolean.class ? false : null);
        // Registered under the service name "isms", where SmsManager looks for it.
        ShadowServiceManager.addBinderService("isms", ISms.class, service);
    }

    @Before
    public void contacts() {
        // Runs before each test, so each composer and chooser sees the same four rows.
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
    }

    /** More's "tell friends" row opens the composer with the app's invitation text. */
    static SendSMSActivity compose() {
        MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
        more.findViewById(R.id.linearLayout3).performClick();
        SendSMSActivity sms = TestSupport.next(more, SendSMSActivity.class);
        // The composer arrives with the invitation text filled in; the send test builds its
        // expected body from this text.
        assertEquals(sms.getString(R.string.to_friends_content), sms.contentEditText.getText().toString());
        return sms;
    }

    static ChooseContactActivity chooser(SendSMSActivity sms) {
        sms.findViewById(R.id.contact_btn).performClick();
        ChooseContactActivity choose = TestSupport.next(sms, ChooseContactActivity.class);
        // Six entries are read below as three contacts, with contact 2's two rows merged into one,
        // each after a letter header. Index 0 is the header "L", index 1 is contact 2 and index 5
        // is contact 1.
        TestSupport.waitFor(() -> choose.adapter.getCount() == 6);
        return choose;
    }

    static void press(View view, float y) {
        long now = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent; the check boxes and the ruler react on the press itself.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, y, 0));
    }

    /** A quick swipe over a time field of the picker; upward moves it one step on. */
    static void swipe(View field, float fromY, float toY) {
        long now = SystemClock.uptimeMillis();
        field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, fromY, 0));
        // The move lands halfway, with events 20 ms apart, so the gesture reads as one quick fling
        // over 40 ms.
        field.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 5, (fromY + toY) / 2, 0));
        field.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, 5, toY, 0));
    }

    static void swipeUp(View field) {
        // From y=300 to y=100 is upward, which moves the field one step on.
        swipe(field, 300, 100);
    }

    static CheckBox box(ChooseContactActivity choose, int position) {
        ListView list = (ListView) choose.findViewById(R.id.choose_contact_list);
        // Passing a null convertView builds a new row each time. A check state seen through a
        // later call must therefore be kept by the adapter, not only by an on-screen view.
        return ((ContactListItemView) choose.adapter.getView(position, null, list)).getCheckBox();
    }

    @Test
    public void chosenContactsAreWrittenIntoTheRecipients() {
        SendSMSActivity sms = compose();
        ChooseContactActivity choose = chooser(sms);
        assertEquals("L", choose.adapter.getItem(0));
        // Contact 1 has one number, so pressing its box checks it directly.
        press(box(choose, 5), 1);
        assertTrue(box(choose, 5).isChecked());
        // Contact 2 has two numbers, so pressing its box opens a dialog to pick them.
        press(box(choose, 1), 1);
        AlertDialog numbers = ShadowAlertDialog.getLatestAlertDialog();
        ListView numberList = numbers.getListView();
        for (int i = 0; i < numberList.getAdapter().getCount(); i++) {
            NumberItemView row = (NumberItemView) numberList.getAdapter().getView(i, null, numberList);
            // Only the second number of contact 2 is picked.
            if (row.getNumberView().getText().toString().equals("13900000003")) {
                press(row.getCheckBox(), 1);
            }
        }
        TestSupport.click(numbers, DialogInterface.BUTTON_POSITIVE);
        choose.findViewById(R.id.rightBtn).performClick();
        assertTrue(choose.isFinishing());
        // The chooser and the composer were built separately and are not linked, so the chooser's
        // result is handed to the composer by hand.
        shadowOf(sms).receiveResult(new Intent(sms, ChooseContactActivity.class), Activity.RESULT_OK,
                shadowOf(choose).getResultIntent());
        // Each recipient is written as name<number>; with a trailing ';'. The contact picked
        // through the dialog comes first, and contact 1's dashes are gone.
        assertEquals("李四<13900000003>;张三<13800000001>;", sms.contactEditText.getText().toString());
    }

    @Test
    public void searchAndTheRulerNarrowAndMoveTheList() {
        ChooseContactActivity choose = chooser(compose());
        ListView list = (ListView) choose.findViewById(R.id.choose_contact_list);
        View ruler = choose.findViewById(R.id.choose_ruler);
        // The ruler is taken as 27 equal slots inside its padding, less 10 px, starting 5 px down.
        // For example, an inner height of 280 gives spacing 10, and 'W' (index 22) is then pressed
        // at 5 + 220 + 5 = 230.
        float spacing = (ruler.getHeight() - ruler.getPaddingTop() - ruler.getPaddingBottom() - 10) / 27f;
        press(ruler, 5 + spacing * ('W' - 'A') + spacing / 2);
        // Position 2 is the "W" header, so the list jumps to that letter's section.
        assertEquals(2, list.getSelectedItemPosition());

        ((EditText) choose.findViewById(R.id.search_edit)).setText("zs");
        // Two entries are one contact and its header, as the name at position 1 shows.
        TestSupport.waitFor(() -> choose.adapter.getCount() == 2);
        assertEquals("张三", ((TextView) ((View) choose.adapter.getView(1, null, list)).findViewById(R.id.nameView))
                .getText().toString());
    }

    @Test
    public void sendingNowTextsEveryRecipientWithTheSignature() {
        SendSMSActivity sms = compose();
        // Installed after compose and before the send click, which is when SmsManager needs the
        // service.
        smsService();
        // A bare number and a name<number> form are both accepted, and the last entry needs no
        // trailing ';'.
        sms.contactEditText.setText("13700000004;王五<13800000001>");
        sms.findViewById(R.id.rightBtn).performClick();
        TestSupport.waitFor(sms::isFinishing);
        assertEquals(sms.getString(R.string.sms_send_success), TestSupport.latestToast());
        // The body sent is "^o^", then the content, then "--" and the app name.
        String text = "^o^" + sms.getString(R.string.to_friends_content) + "--" + sms.getString(R.string.app_name);
        List<ShadowContentResolver.InsertStatement> sent = shadowOf(sms.getContentResolver()).getInsertStatements();
        // One insert is written per recipient, in the order they were typed.
        assertEquals(2, sent.size());
        assertEquals("13700000004", sent.get(0).getContentValues().getAsString("address"));
        assertEquals("13800000001", sent.get(1).getContentValues().getAsString("address"));
        assertEquals(text, sent.get(1).getContentValues().getAsString("body"));
        // The last multipart send went to the last recipient.
        assertEquals("13800000001", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams()
                .getDestinationAddress());
        // each message's sent report has its own PendingIntent, keyed by the message's row id
        PendingIntent report = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams()
                .getSentIntents().get(0);
        // PendingIntents that differ only in extras count as the same one, so a distinct request
        // code keeps each message's report separate.
        assertEquals(shadowOf(report).getSavedIntent().getIntExtra("smsId", -1), shadowOf(report).getRequestCode());
    }

    @Test
    public void aFutureTimeStoresATimedMessage() {
        SendSMSActivity sms = compose();
        sms.contactEditText.setText("13700000004");
        sms.findViewById(R.id.send_msg_timer).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // Moving the year field one step ahead puts the send time about a year away.
        swipeUp(picker.findViewById(R.id.danqoo_setting_year));
        TestSupport.click(picker, DialogInterface.BUTTON_POSITIVE);
        sms.findViewById(R.id.rightBtn).performClick();
        TestSupport.waitFor(sms::isFinishing);
        assertEquals(sms.getString(R.string.sms_setting_success), TestSupport.latestToast());
        // A new DAO is opened on the composer's context and closed once the list is read.
        TimerSmsDao dao = new TimerSmsDao(sms);
        List<TimerSmsInfo> timers = dao.listTimerSms();
        dao.close();
        assertEquals(1, timers.size());
        assertEquals("13700000004", timers.get(0).getNumberList());
        // 300 days is 300 * 24 * 3600 * 1000 = 25,920,000,000 ms, which is more than an int can
        // hold, so the long literal 300L is needed.
        assertTrue(timers.get(0).getSendtime() > System.currentTimeMillis() + 300L * 24 * 3600 * 1000);
    }

    @Test
    public void anEmptyMessageToastsAndKeepsTheRecipients() {
        SendSMSActivity sms = compose();
        sms.contactEditText.setText("13700000004");
        // Clears the invitation text that compose filled in.
        sms.contentEditText.setText("");
        sms.findViewById(R.id.rightBtn).performClick();
        assertEquals(sms.getString(R.string.sms_content_null), TestSupport.latestToast());
        // The recipients are kept, so only the content has to be fixed.
        assertEquals("13700000004", sms.contactEditText.getText().toString());
    }
}
