/*
 * Lets the user enter recipients and a message, then either send it at once or schedule it for a
 * chosen time as a TimerSmsInfo record. Recipients live in contactEditText as ";"-separated
 * entries, each either a bare digit string or "name<num,num>". The contact button parses those
 * entries into plainNumbers and inputContacts, opens ChooseContactActivity, and rebuilds the text
 * from the result. The timer icon opens a dialog of five TimeViews whose swipes edit the selected
 * date fields through TimeChangeListener; confirming copies pendingTime into sendTime. Send
 * validates the entries, then builds name and number lists on a UserTask and sends or stores them
 * through TimerSmsSender or TimerSmsDao.
 */
package com.duanqu.aizhufu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Selection;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.duanqu.aizhufu.application.UserTask;
import com.duanqu.aizhufu.dao.TimerSmsDao;
import com.duanqu.aizhufu.util.DateFormatter;
import com.duanqu.aizhufu.util.ProgressDialogFactory;
import com.duanqu.aizhufu.util.SearchHelper;
import com.duanqu.aizhufu.util.TimerSmsSender;
import com.duanqu.aizhufu.data.ContactInfo;
import com.duanqu.aizhufu.data.TimerSmsInfo;
import com.duanqu.aizhufu.view.TimeView;
import com.mobclick.android.MobclickAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Screen for composing an SMS, sending it now or scheduling it for a later
 * time.
 */
public class SendSMSActivity extends Activity {
	/**
	 * Contacts that came back from the chooser or were rebuilt from an edited record; isNewNumber
	 * checks numbers against their number maps when sending.
	 */
	private List<ContactInfo> selectedContacts;
	/**
	 * Contacts parsed from the text before opening the chooser, plus those the chooser returns;
	 * collectChoosedContacts renders these back into the recipient text.
	 */
	private List<ContactInfo> inputContacts;
	/**
	 * Bare-digit entries kept across a chooser round trip and appended after the contact entries
	 * when the text is rebuilt.
	 */
	private List<String> plainNumbers;
	/**
	 * Refilled on every send with numbers from bracketed entries that are not in any selected
	 * contact, so each gets its own name lookup.
	 */
	List<String> contactNumbers;
	/**
	 * Static list searched by getContactName; while it is null every lookup returns null.
	 */
	public static List<ContactInfo> allContacts;
	private Button leftButton;
	private Button rightButton;
	private Button contactButton = null;// 选择联系人按钮
	EditText contactEditText;// 收件人编辑框
	EditText contentEditText;// 短信内容编辑框
	private TextView titleText;
	private View settingView = null;
	private TimeView yearView = null;
	private TimeView monthView = null;
	private TimeView dayView = null;
	private TimeView hourView = null;
	private TimeView minuteView = null;
	TextView sendTimeText = null;
	ProgressDialog progressDialog;
	TimerSmsInfo timerSmsInfo;
	private ImageView clearTimeView, timerView;

	/**
	 * Indexed by month minus one, so month 2 reads 28 here and 29 in leapDaysPerMonth.
	 */
	private int[] daysPerMonth = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30,
			31 };
	private int[] leapDaysPerMonth = { 31, 29, 31, 30, 31, 30, 31, 31, 30, 31,
			30, 31 };
	/**
	 * Date fields edited by the time dialog; month is 1-based, unlike Calendar.MONTH.
	 */
	private int selectedYear, selectedMonth, selectedDay, selectedHour,
			selectedMinute;

	private boolean dialogConfirmed = true;
	private TimeChangeListener timeListener = null;
	/**
	 * Written by the background task and read in onPostExecute to choose between the out-of-date
	 * toast and the success path.
	 */
	boolean sendTimeValid = true;
	/**
	 * Zero means send immediately; otherwise the scheduled time in epoch milliseconds.
	 */
	long sendTime = 0;
	/**
	 * Time currently shown in the dialog, recomputed by showDateTime on every change; it reaches
	 * sendTime only when the dialog is confirmed.
	 */
	private long pendingTime = 0;

	/**
	 * Receives swipes from the five TimeViews and applies the change to the matching field, then
	 * redraws the dialog. Wrapping resets to the opposite end instead of carrying the remainder,
	 * so month 12 plus 3 becomes 1 and minute 0 minus 1 becomes 59. Year stops at 0.
	 */
	final class TimeChangeListener implements TimeView.SwipeListener {

		@Override
		public final void onSwipe(int viewId, int change) {
			switch (viewId) {
			case R.id.danqoo_setting_year:
				selectedYear = selectedYear + change;
				if (selectedYear < 0) {
					selectedYear = 0;
				}
				// A year change can leave Feb 29 in a non-leap year, so the day is rechecked with
				// no shift.
				shiftDay(0);
				break;

			case R.id.danqoo_setting_month:
				selectedMonth = selectedMonth + change;
				if (selectedMonth > 12) {
					selectedMonth = 1;
				}
				if (selectedMonth <= 0) {
					selectedMonth = 12;
				}
				// Rechecks the day for the new month; March 31 moved back one month gives 31 > 28,
				// which shiftDay resets to 1, so the result is Feb 1, not Feb 28.
				shiftDay(0);
				break;

			case R.id.danqoo_setting_day:
				shiftDay(change);
				break;

			case R.id.danqoo_setting_hour:
				selectedHour = selectedHour + change;
				if (selectedHour > 23) {
					selectedHour = 0;
				}
				if (selectedHour < 0) {
					selectedHour = 23;
				}
				break;

			case R.id.danqoo_setting_minute:
				selectedMinute = selectedMinute + change;
				if (selectedMinute < 0) {
					selectedMinute = 59;
				}
				if (selectedMinute > 59) {
					selectedMinute = 0;
				}
				break;
			}

			showDateTime(selectedYear, selectedMonth, selectedDay, selectedHour,
					selectedMinute);
		}

		/**
		 * Moves the day by diff and wraps within the current month's length: day 28 + 1 in a
		 * non-leap February becomes 1, and day 1 - 1 becomes the month's last day. It relies on
		 * selectedMonth being 1 to 12.
		 */
		private void shiftDay(int diff) {
			int[] days = daysPerMonth;
			selectedDay = selectedDay + diff;
			if (isLeapYear(selectedYear)) {
				days = leapDaysPerMonth;
			}
			if (selectedDay > days[selectedMonth - 1]) {
				selectedDay = 1;
			}
			if (selectedDay <= 0) {
				selectedDay = days[selectedMonth - 1];
			}
		}
	};

	/**
	 * OnClickListener for send button. Validates the input, then sends or
	 * schedules the message.
	 */
	private View.OnClickListener sendListener = new View.OnClickListener() {
		// Splitting "a;;b" yields an empty middle entry, which both validation and the loop below
		// skip. Only the emptiness test on the whole text catches blank input, because
		// "".split(";") returns one empty element.
		public void onClick(View v) {
			// Split the input text string
			final String[] contacts = contactEditText.getText().toString().split(";");

			// Condition checking.
			if (contactEditText.getText().toString().equals("") || contacts == null
					|| contacts.length == 0) {
				Toast
						.makeText(SendSMSActivity.this,
								getString(R.string.contact_is_null),
								Toast.LENGTH_LONG).show();
			} else if (!validateInput(contacts)) {
				// The invalid input has already been reported.
			} else if (contentEditText.getText() == null
					|| contentEditText.getText().toString().equals("")) {
				contentEditText.setText("");
				Toast.makeText(SendSMSActivity.this,
						getString(R.string.sms_content_null), Toast.LENGTH_LONG)
						.show();
			} else {
				// Show send dialog or setting dialog;
				if (sendTimeText.getText().toString().equals(getString(R.string.no_send_time_msg))) {
					// The dialog text is chosen by comparing the time label with the no-time
					// string, which is how the screen marks an immediate send.
					progressDialog = ProgressDialogFactory
							.createProgressDialog(
									getString(R.string.sms_sending),
									SendSMSActivity.this);
				} else {
					progressDialog = ProgressDialogFactory
							.createProgressDialog(
									getString(R.string.sms_setting),
									SendSMSActivity.this);
				}
				try {
					progressDialog.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Send the message using one task.
				UserTask<Object, Integer, Object> task = new UserTask<Object, Integer, Object>() {
					// Builds two parallel ";"-separated strings, display names and numbers, with
					// one group per recipient entry. With "Ann<111,222>;333" and Ann selected in
					// the chooser, the numbers become "111,222;333" and the names "Ann;333". If
					// Ann was typed by hand, 111 and 222 go to contactNumbers instead and come out
					// as "333;111;222".
					@Override
					public Object doInBackground(Object... params) {
						String[] tmp = new String[2];
						StringBuffer displayNames = new StringBuffer();
						StringBuffer receiptNumbers = new StringBuffer();
						contactNumbers.clear();
						int listIndex = 0;
						for (int i = 0; i < contacts.length; i++) {
							if (contacts[i] != null && !contacts[i].equals("")) {
								// There is a bracket in the element of string
								// array.
								// So the element is a contact selected in choose
								// contact screen.
								if (contacts[i].indexOf("<") != -1) {
									// Entries reaching here passed validateInput, so they end with
									// '>' and the numbers lie between '<' and the last character.
									listIndex = contacts[i].indexOf("<");
									String numbers = contacts[i].substring(
											listIndex + 1,
											contacts[i].length() - 1);
									String[] strs = numbers.split(",");
									int haveNoContact = 0;
									if (strs != null && !strs.equals("")) {
										for (int j = 0; j < strs.length; j++) {
											// Numbers that are not in a selected contact are
											// deferred; those that are stay grouped under this
											// entry's name.
											if (isNewNumber(strs[j])) {
												String str = strs[j];
												contactNumbers.add(str);
											} else {
												haveNoContact++;
												receiptNumbers.append(strs[j]);
												receiptNumbers.append(",");
											}
										}
										// The comma after the last grouped number is dropped
										// before ";" closes the group; the entry's text before '<'
										// names it, or the name_null string when that text is
										// empty.
										if (haveNoContact > 0) {
											if (receiptNumbers.toString()
													.substring(
															receiptNumbers
																	.length() - 1)
													.equals(",")) {
												receiptNumbers.replace(
														receiptNumbers
																.length() - 1,
														receiptNumbers.length(),
														"");
											}
											receiptNumbers.append(";");
											String str = contacts[i]
													.substring(0, listIndex);
											if (str == null || str.equals("")) {
												str = getString(R.string.name_null);
											}
											displayNames.append(str);
											displayNames.append(";");
										}
									}
								}
								// Otherwise the element is a plain number.
								else {
									String str = contacts[i];
									if (str == null || str.equals("")) {

									} else {
										receiptNumbers.append(str);
										receiptNumbers.append(";");
										displayNames.append(str);
										displayNames.append(";");
									}
								}
							}

						}
						// Each deferred number becomes its own recipient, named by getContactName
						// when a contact owns it or else shown as the bare number.
						if (contactNumbers.size() > 0) {
							for (int i = 0; i < contactNumbers.size(); i++) {
								String number = contactNumbers.get(i);
								if (number == null || number.equals("")) {
									continue;
								} else {
									receiptNumbers.append(number);
									receiptNumbers.append(";");
								}
								String name = getContactName(number);
								if (name == null || name.equals("")) {
									displayNames.append(number);
									displayNames.append(";");
								} else {
									displayNames.append(name);
									displayNames.append(";");
								}
							}
						}

						// Strips the final ";" separator. This relies on at least one number
						// having been appended, which the checks before the task ensure.
						if (receiptNumbers.toString()
								.substring(receiptNumbers.length() - 1).equals(
										";")) {
							receiptNumbers.replace(receiptNumbers.length() - 1,
									receiptNumbers.length(), "");
						}
						if (displayNames.toString().substring(
								displayNames.length() - 1).equals(";")) {
							displayNames.replace(displayNames.length() - 1,
									displayNames.length(), "");
						}
						tmp[0] = displayNames.toString();
						tmp[1] = receiptNumbers.toString();

						// A new record takes the current time as its id; an edited record keeps
						// its own id so the save or delete below targets it.
						long id = System.currentTimeMillis();
						if (timerSmsInfo != null) {
							if (timerSmsInfo.getId() != 0) {
								id = timerSmsInfo.getId();
							}
						}
						timerSmsInfo.setId(id);
						timerSmsInfo.setNameList(tmp[0]);
						timerSmsInfo.setNumberList(tmp[1]);
						timerSmsInfo.setSendtime(sendTime);
						timerSmsInfo.setMessage(contentEditText.getText()
								.toString());
						// Immediate send: any stored schedule with this id is deleted first, so
						// clearing the time on an edited record also drops its schedule.
						if (timerSmsInfo.getSendtime() == 0) {
							try {
								TimerSmsDao dao = new TimerSmsDao(
										SendSMSActivity.this);
								dao.deleteTimerSms(timerSmsInfo.getId());
								dao.close();
							} catch (Exception e) {
								e.printStackTrace();
							}
							TimerSmsSender send = new TimerSmsSender(
									SendSMSActivity.this);
							send.sendTimerSms(timerSmsInfo);
							sendTimeValid = true;
						} else if (timerSmsInfo.getSendtime() == 0
								|| timerSmsInfo.getSendtime() >= System
										.currentTimeMillis()) {
							// A future time is stored for later sending, and a time in the past
							// sets the flag that triggers the out-of-date toast.
							TimerSmsDao dao = new TimerSmsDao(
									SendSMSActivity.this);
							dao.saveTimerSms(timerSmsInfo);
							dao.close();
							sendTimeValid = true;
						} else {
							sendTimeValid = false;
							System.out.println(timerSmsInfo.getSendtime());
							System.out.println(System.currentTimeMillis());
						}

						return null;
					}

					@Override
					public void onPostExecute(Object result) {
						super.onPostExecute(result);

						try {
							if (progressDialog != null) {
								progressDialog.cancel();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						/* The send time lies in the past. */
						if (!sendTimeValid) {
							// Moves the cursor to the end of the message so the user can keep
							// editing after the error.
							Editable temp = contentEditText.getText();
							Selection.setSelection(temp, temp.length());
							Toast
									.makeText(
											SendSMSActivity.this,
											getString(R.string.out_of_date),
											Toast.LENGTH_LONG).show();
						}
						/* The message was sent or scheduled. */
						else {
							Editable temp = contentEditText.getText();
							Selection.setSelection(temp, temp.length());
							sendTimeText
									.setText(getString(R.string.no_send_time_msg));
							// Tells other screens to reload their list of scheduled messages.
							Intent intent = new Intent();
							intent.setAction("refetch_timer_sms_list");
							sendBroadcast(intent);
							if (timerSmsInfo.getSendtime() == 0) {
								// On an immediate send the message was already handed to
								// TimerSmsSender; the SIM check only picks the toast, and the
								// screen stays open when no card is present.
								TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
								if (tm.getSimState() == android.telephony.TelephonyManager.SIM_STATE_ABSENT) {
									Toast
											.makeText(
													SendSMSActivity.this,
													getString(R.string.simcard_not_existed),
													Toast.LENGTH_LONG).show();
								} else {
									Toast
											.makeText(
													SendSMSActivity.this,
													getString(R.string.sms_send_success),
													Toast.LENGTH_LONG).show();
									finish();
								}

							} else {
								Toast.makeText(
										SendSMSActivity.this,
										getString(R.string.sms_setting_success),
										Toast.LENGTH_LONG).show();
								finish();
							}
						}
					}
				};

				task.execute();
			}
		}

	};

	/**
	 * Returns true when no selected contact's number map has this number as a key; with no
	 * selected contacts every number is new.
	 */
	private boolean isNewNumber(String number) {
		boolean isNew = true;
		for (int i = 0; i < selectedContacts.size(); i++) {
			if (selectedContacts.get(i).getNumberMap().containsKey(number)) {
				isNew = false;
				break;
			}
		}
		return isNew;
	}

	/**
	 * Returns the name of the first contact in allContacts whose number map has this number, or
	 * null when none matches.
	 */
	static String getContactName(String number) {
		String phoneName = null;
		if (allContacts == null) {
			return null;
		}
		for (int i = 0; i < allContacts.size(); i++) {
			if (allContacts.get(i).getNumberMap().containsKey(number)) {
				phoneName = allContacts.get(i).getName();
				break;
			}
		}
		return phoneName;
	}

	/**
	 * Rebuilds plainNumbers and inputContacts from the current text so the chooser's result is
	 * appended to what is already entered.
	 */
	private View.OnClickListener contactListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Preset the contacts selected by user before.
			plainNumbers.clear();
			inputContacts.clear();
			String str = contactEditText.getText().toString();
			String[] strs = str.split(";");
			// Empty text skips parsing but still opens the chooser; invalid text has already shown
			// an error dialog and stops here.
			if (contactEditText.getText().toString().equals("") || strs == null) {
			} else if (!validateInput(strs)) {
				return;
			} else {
				int listIndex;
				for (int i = 0; i < strs.length; i++) {
					if (strs[i] != null && !strs[i].equals("")) {
						// Each number of a bracketed entry is mapped to true, which
						// collectChoosedContacts needs to print it again.
						if (matchesRegex("[0-9]+", strs[i])) {
							plainNumbers.add(strs[i]);
						} else {
							ContactInfo info = new ContactInfo();

							listIndex = strs[i].indexOf("<");
							if (listIndex != -1) {
								info.setName(strs[i].substring(0, listIndex));
								HashMap<String, Boolean> numberMap = new HashMap<String, Boolean>();
								String numberList = strs[i].substring(
										listIndex + 1, strs[i].length() - 1);
								String[] numbers = numberList.split(",");
								for (int j = 0; j < numbers.length; j++) {
									numberMap.put(numbers[j], true);
								}
								info.setNumberMap(numberMap);
								inputContacts.add(info);
							}

						}

					}
				}
			}

			// Fire an activity to view contacts.
			Intent intent = new Intent(SendSMSActivity.this,
					ChooseContactActivity.class);
			// Request code 0 is the one onActivityResult accepts.
			startActivityForResult(intent, 0);
		}
	};
	private View.OnClickListener clearTimeListener = new View.OnClickListener() {

		// Resetting sendTime to 0 turns the next send into an immediate one.
		public void onClick(View v) {
			sendTime = 0;
			sendTimeText.setText(getString(R.string.no_send_time_msg));
			clearTimeView.setVisibility(View.GONE);
		}
	};

	/**
	 * OnClickListener for sending time setting button.Show setting dialog.
	 */
	private View.OnClickListener timerListener = new View.OnClickListener() {
		// Starts the dialog at the current time, or at the already chosen sendTime when one is
		// set; Calendar.MONTH is zero-based, hence the + 1.
		public void onClick(View v) {
			Calendar currentTime = Calendar.getInstance();
			selectedYear = currentTime.get(Calendar.YEAR);
			selectedMonth = currentTime.get(Calendar.MONTH) + 1;
			selectedDay = currentTime.get(Calendar.DAY_OF_MONTH);
			selectedHour = currentTime.get(Calendar.HOUR_OF_DAY);
			selectedMinute = currentTime.get(Calendar.MINUTE);
			if (sendTime != 0) {
				Calendar tempTime = Calendar.getInstance();
				tempTime.setTimeInMillis(sendTime);
				selectedYear = tempTime.get(Calendar.YEAR);
				selectedMonth = tempTime.get(Calendar.MONTH) + 1;
				selectedDay = tempTime.get(Calendar.DAY_OF_MONTH);
				selectedHour = tempTime.get(Calendar.HOUR_OF_DAY);
				selectedMinute = tempTime.get(Calendar.MINUTE);
				Log.e("year", "" + selectedYear);
				Log.e("month", "" + selectedMonth);
				Log.e("day", "" + selectedDay);
				Log.e("hour", "" + selectedHour);
				Log.e("minute", "" + selectedMinute);
			}

			// A fresh listener and freshly inflated views are made on every open, and the view
			// fields are replaced so showDateTime updates the dialog that is showing.
			timeListener = new TimeChangeListener();

			LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			settingView = factory.inflate(R.layout.danqoo_setting, null);

			yearView = (TimeView) settingView
					.findViewById(R.id.danqoo_setting_year);
			yearView.setEnabled(true);
			yearView.setSwipeListener(timeListener);

			monthView = (TimeView) settingView
					.findViewById(R.id.danqoo_setting_month);
			monthView.setEnabled(true);
			monthView.setSwipeListener(timeListener);

			dayView = (TimeView) settingView
					.findViewById(R.id.danqoo_setting_day);
			dayView.setEnabled(true);
			dayView.setSwipeListener(timeListener);

			hourView = (TimeView) settingView
					.findViewById(R.id.danqoo_setting_hour);
			hourView.setEnabled(true);
			hourView.setSwipeListener(timeListener);

			minuteView = (TimeView) settingView
					.findViewById(R.id.danqoo_setting_minute);
			minuteView.setEnabled(true);
			minuteView.setSwipeListener(timeListener);

			// Sets pendingTime at once, so confirming without any swipe schedules the initial
			// time.
			showDateTime(selectedYear, selectedMonth, selectedDay,
					selectedHour, selectedMinute);

			try {
				new AlertDialog.Builder(SendSMSActivity.this).setIcon(
						R.drawable.danqootip).setTitle(
						R.string.duanqu_setting_title).setView(settingView)
						.setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(
											final DialogInterface dialog,
											final int which) {
										dialogConfirmed = false;
									}
								}).setPositiveButton(R.string.sure,
								new DialogInterface.OnClickListener() {
									public void onClick(
											final DialogInterface dialog,
											final int which) {
										// Cancel leaves sendTime unchanged; only confirm adopts
										// the dialog's time and shows it as "yyyy-MM-dd HH:mm".
										sendTime = pendingTime;
										dialogConfirmed = true;
										sendTimeText
												.setText(getString(R.string.send_time_msg)
														+ DateFormatter
																.formatDate(
																		"yyyy-MM-dd HH:mm",
																		sendTime));
										clearTimeView.setVisibility(View.VISIBLE);
									}
								}).show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * OnClickListener for back button. Closes this screen.
	 */

	private View.OnClickListener backListener = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};

	/**
	 * Turns a stored record back into recipient text, pairing names and number groups by index.
	 * Names "Ann;333" with numbers "111,222;333" give "Ann<111,222>;333<333>;". Each pair is also
	 * added to selectedContacts, so its numbers stay grouped under its name on the next send. A
	 * null list gives "".
	 */
	private String formatContacts(TimerSmsInfo timerSmsInfo) {
		StringBuffer contacts = new StringBuffer();
		if (timerSmsInfo.getNameList() == null
				|| timerSmsInfo.getNumberList() == null) {
			return "";
		} else {
			String[] names = timerSmsInfo.getNameList().split(";");
			String[] numbers = timerSmsInfo.getNumberList().split(";");
			for (int i = 0; i < names.length; i++) {
				ContactInfo info = new ContactInfo();
				info.setName(names[i]);
				HashMap<String, Boolean> nm = new HashMap<String, Boolean>();
				String[] groupNumbers = numbers[i].split(",");
				for (int j = 0; j < groupNumbers.length; j++) {
					nm.put(groupNumbers[j], true);
				}
				info.setNumberMap(nm);
				selectedContacts.add(info);
				contacts.append(names[i]);
				contacts.append("<");
				contacts.append(numbers[i]);
				contacts.append(">");
				contacts.append(";");
			}
		}
		return contacts.toString();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.send_sms);

		contactButton = (Button) findViewById(R.id.contact_btn);
		contactButton.setOnClickListener(contactListener);

		contactEditText = (EditText) findViewById(R.id.contact_editer);
		contentEditText = (EditText) findViewById(R.id.content_editer);

		sendTimeText = (TextView) findViewById(R.id.send_time);

		leftButton = (Button) findViewById(R.id.leftBtn);
		leftButton.setText(getString(R.string.back));
		leftButton.setOnClickListener(backListener);
		rightButton = (Button) findViewById(R.id.rightBtn);
		rightButton.setText(getString(R.string.send));
		rightButton.setOnClickListener(sendListener);

		titleText = (TextView) findViewById(R.id.title);
		titleText.setText(R.string.sms_setting_title);

		clearTimeView = (ImageView) findViewById(R.id.send_msg_delete);
		clearTimeView.setOnClickListener(clearTimeListener);
		timerView = (ImageView) findViewById(R.id.send_msg_timer);
		timerView.setOnClickListener(timerListener);

		// Init arraylists.
		contactNumbers = new ArrayList<String>();
		// The lists are created before the intent is read because formatContacts adds to
		// selectedContacts.
		plainNumbers = new ArrayList<String>();
		selectedContacts = new ArrayList<ContactInfo>();
		inputContacts = new ArrayList<ContactInfo>();
		// Set values on views if editing a default sms and configuration of the
		// default sms.
		Serializable serial = getIntent().getSerializableExtra("timerSmsInfo");
		// A "timerSmsInfo" extra means an existing record is being edited, so its recipients,
		// message and time fill the screen.
		if (serial != null) {
			timerSmsInfo = (TimerSmsInfo) serial;
			contactEditText.setText(formatContacts(timerSmsInfo));
			contentEditText.setText(timerSmsInfo.getMessage());

			sendTime = timerSmsInfo.getSendtime();
			if (sendTime == 0) {
				sendTimeText.setText(getString(R.string.no_send_time_msg));
				clearTimeView.setVisibility(View.GONE);
			} else {
				sendTimeText.setText(getString(R.string.send_time_msg)
						+ DateFormatter.formatDate("yyyy-MM-dd HH:mm",
								sendTime));
				clearTimeView.setVisibility(View.VISIBLE);
			}
		}
		// Or a new TimerSmsInfo instance.
		else {
			timerSmsInfo = new TimerSmsInfo();
		}

	}

	/**
	 * Matches the whole string, not a part of it; DOTALL lets '.' also match line breaks.
	 */
	private static boolean matchesRegex(String regex_timer, String str) {
		Matcher mc = Pattern.compile(regex_timer, Pattern.DOTALL)
				.matcher(str);
		Log.e("matches", "" + mc.matches());
		return mc.matches();
	}

	/**
	 * Opens the app's search through SearchHelper and returns true to mark the request as handled.
	 */
	@Override
	public boolean onSearchRequested() {
		SearchHelper sh = new SearchHelper();
		sh.openSearch(this);
		return true;
	}

	/**
	 * Check the input is avalid string
	 * 
	 * @param strings
	 *            String array that is split by ";" from input string of
	 *            contactEditText
	 * @return If the string is valid then return true else return false
	 */

	private boolean validateInput(String[] strings) {
		// Each non-empty entry must be all digits, or any text followed by '<', digits separated
		// by one or more commas, and '>'. "Ann<111,,222>" passes; "Ann<111" fails.
		boolean isValid = true;
		for (int i = 0; i < strings.length; i++) {
			if (strings[i] != null && !strings[i].equals("")) {
				if (!matchesRegex("([0-9]+)|(.*<[0-9]+(,+[0-9]+)*>)", strings[i])) {
					try {
						new AlertDialog.Builder(SendSMSActivity.this)
								.setTitle(
										getString(R.string.format_error_title))
								.setIcon(R.drawable.danqootip).setMessage(
										R.string.format_error_message)
								.setPositiveButton(R.string.sure,
										new DialogInterface.OnClickListener() {

											public void onClick(
													DialogInterface dialog,
													int which) {
												return;
											}
										}).show();
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Checking goes on after a failure, so every invalid entry shows its own error
					// dialog.
					isValid = false;
				}
			}
		}
		return isValid;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK is handled; a cancelled chooser leaves the text as it was.
		switch (resultCode) {
		case RESULT_OK:
			if (requestCode == 0) {
				// The chooser's contacts join both lists: inputContacts for redisplay and
				// selectedContacts for grouping at send time.
				List<ContactInfo> contacts = (List<ContactInfo>) data
						.getSerializableExtra("checkedContactList");
				if (contacts != null && contacts.size() > 0) {
					for (int i = 0; i < contacts.size(); i++) {
						inputContacts.add(contacts.get(i));
						selectedContacts.add(contacts.get(i));
					}
				}
				contactEditText.setText(collectChoosedContacts());
			}
		}
	}

	/**
	 * Renders inputContacts as "name<numbers>;" entries followed by the plain numbers, giving the
	 * same format validateInput accepts.
	 */
	private String collectChoosedContacts() {

		String result;
		StringBuffer contact = new StringBuffer();
		if (inputContacts == null || inputContacts.size() == 0) {
			result = contact.toString();
		} else {
			for (int i = 0; i < inputContacts.size(); i++) {
				if (inputContacts.get(i).getName() != null) {
					contact.append(inputContacts.get(i).getName());
				}
				contact.append("<");
				HashMap<String, Boolean> numbers = inputContacts.get(i)
						.getNumberMap();
				// Only numbers mapped to true are printed. HashMap order is unspecified, so
				// numbers can come back in a different order than they were typed.
				Iterator iter = numbers.keySet().iterator();
				while (iter.hasNext()) {
					String key = (String) iter.next();
					if (numbers.get(key)) {
						contact.append(key);
						if (iter.hasNext()) {
							contact.append(",");
						}
					}
				}
				// A comma is written whenever more keys follow, even if they are mapped to false,
				// so a trailing comma is removed here.
				if (contact.toString().substring(contact.length() - 1).equals(
						",")) {
					contact.replace(contact.length() - 1, contact.length(), "");
				}
				contact.append(">");
				contact.append(";");
			}
			for (int i = 0; i < plainNumbers.size(); i++) {
				contact.append(plainNumbers.get(i) + ";");
			}

			result = contact.toString();
		}
		return result;
	}

	private void showDateTime(int year, int month, int day, int hour, int minute) {
		// Month is converted back to Calendar's zero-based form; seconds and milliseconds keep the
		// values from the moment getInstance was called.
		Calendar calendar = Calendar.getInstance();
		calendar.set(year, month - 1, day, hour, minute);
		pendingTime = calendar.getTimeInMillis();

		yearView.setText(String.valueOf(year));
		monthView.setText(String.valueOf(month));
		dayView.setText(String.valueOf(day));
		hourView.setText(String.valueOf(hour));
		minuteView.setText(String.valueOf(minute));
	}

	/**
	 * Gregorian rule: 2024 and 2000 are leap years, 1900 is not.
	 */
	public static boolean isLeapYear(int year) {
		return (year % 4 == 0 && year % 100 != 0) || (year % 400 == 0);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Analytics session start; a failure is printed so it cannot crash the screen.
		try {
			MobclickAgent.onResume(this);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		// Ends the analytics session opened in onResume, with failures printed in the same way.
		try {
			MobclickAgent.onPause(this);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
