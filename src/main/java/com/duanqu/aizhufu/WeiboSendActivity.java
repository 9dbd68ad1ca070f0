/*
 * Screen for writing a weibo post that is either sent at once or saved as a timed post to go out
 * later. onCreate fills the editor from an optional TimerWeiboInfo extra, adding the hash tag when
 * it is missing, and wires listeners for the timer dialog, picking contacts, previewing the image
 * and sending. The timer dialog changes the shared year, month, day, hour and minute fields
 * through TimeChangeListener and updatePickedTime, and the picked time is committed to
 * sendTimeMillis only when the dialog is confirmed. SendClickListener checks the text and then
 * starts a background UserTask. That task sends the post when sendTimeMillis is 0, fails when the
 * time has already passed, and otherwise adds or updates the record in TimerBlogDao. onPostExecute
 * then reports the outcome and finishes the screen on success.
 */
package com.duanqu.aizhufu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources.NotFoundException;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.duanqu.aizhufu.application.Configuration;
import com.duanqu.aizhufu.application.UserTask;
import com.duanqu.aizhufu.dao.TimerBlogDao;
import com.duanqu.aizhufu.dao.WeiboDao;
import com.duanqu.aizhufu.data.SinaContactInfo;
import com.duanqu.aizhufu.data.TimerInfo;
import com.duanqu.aizhufu.data.TimerWeiboInfo;
import com.duanqu.aizhufu.util.BlessActions;
import com.duanqu.aizhufu.util.DateFormatter;
import com.duanqu.aizhufu.util.ImageDownloader;
import com.duanqu.aizhufu.util.NetworkUtil;
import com.duanqu.aizhufu.util.ProgressDialogFactory;
import com.duanqu.aizhufu.util.SearchHelper;
import com.duanqu.aizhufu.util.StringCallback;
import com.duanqu.aizhufu.util.WeiboSender;
import com.duanqu.aizhufu.view.TimeView;
import com.mobclick.android.MobclickAgent;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * 发signo微博界面，包括定时功能
 * 
 */
public class WeiboSendActivity extends Activity {
	private Button backButton, sendButton;
	private TextView titleView;
	// 删除内容按钮。
	private LinearLayout deleteContentLayout;
	// 选中的发送类型
	private int sendType = 0;
	/**
	 * Tag of the last receiver icon tapped, 1 for followers and 0 for friends. It chooses the type
	 * extra and the request code sent to ChooseWeiboFriendsActivity.
	 */
	private int lastSendType = -1;
	private EditText contentEdit;
	private ImageView followerIcon, friendsIcon;
	private ImageView timerIcon;
	private TextView contentCountView;

	// 保存选中的联系人。
	private List<SinaContactInfo> checkedContacts;

	private HashMap<String, Integer> sinaIdMap = new HashMap<String, Integer>();

	// 定时发送的时间和时间选择器中选中的时间。
	private long sendTimeMillis = 0;
	/**
	 * Rewritten on every swipe in the picker. It reaches sendTimeMillis only through the dialog's
	 * confirm button, so cancelling leaves the earlier send time in place.
	 */
	private long pickedTimeMillis = 0;

	private String tokenSecret;
	/**
	 * Read from WeiboDao in onCreate and passed on only as the token extras when choosing
	 * contacts.
	 */
	private String token;

	// 时间选择器控件。
	private View timePickerView = null;
	private TimeView yearView = null;
	private TimeView monthView = null;
	private TimeView dayView = null;
	private TimeView hourView = null;
	private TimeView minuteView = null;

	// 不同月份有几天
	private int[] daysInMonth = new int[] { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };

	// 闰年不同月份有几天。
	private int[] daysInLeapMonth = new int[] { 31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };

	/**
	 * Gregorian rule, where && binds tighter than ||: divisible by 4 but not by 100, or divisible
	 * by 400. For example, 2024 and 2000 are leap years, but 1900 is not.
	 */
	public static boolean isLeapYear(int year) {
		if (year % 4 == 0 && year % 100 != 0 || year % 400 == 0) {
			return true;
		}
		return false;
	}

	// 用户按下确认之后置为True,取消置为false。
	private boolean timeDialogConfirmed = true;

	// 时间选择器的监听器。
	private TimeChangeListener timeChangeListener = null;

	/**
	 * Written by the background send task and read in onPostExecute on the UI thread to choose
	 * between the failure toasts and the success path.
	 */
	private boolean sendSuccess = true;
	/**
	 * Picker fields with a 1-based month, which is Calendar's month plus one. TimerClickListener
	 * seeds them and TimeChangeListener changes them.
	 */
	private int year;
	private int month;
	private int day;
	private int hour;
	private int minute;

	/**
	 * Created for each send, with a label that depends on whether a send time is shown. It is
	 * cancelled in onPostExecute on both outcomes.
	 */
	public ProgressDialog progressDialog;

	/**
	 * 搜索键打开搜索。
	 */
	public boolean onSearchRequested() {
		SearchHelper searchHelper = new SearchHelper();
		searchHelper.openSearch(this);
		// Returning true reports the search request as handled.
		return true;
	}

	/**
	 * 创建的时候，初始化界面控件。
	 */
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weibo_send);

		// 设置返回按钮的监听器
		backButton = (Button) findViewById(R.id.leftBtn);
		backButton.setText(getString(R.string.back));
		backButton.setOnClickListener(new BackClickListener());

		sendButton = (Button) findViewById(R.id.rightBtn);
		sendButton.setText(getString(R.string.send));
		sendButton.setOnClickListener(new SendClickListener());
		titleView = (TextView) findViewById(R.id.title);
		// The DAO supplies the title's user name and the token pair used later when picking
		// contacts. It is closed as soon as these are read.
		WeiboDao dao = new WeiboDao(this);
		titleView.setText(dao.getUsername());
		token = dao.getAppKey();
		tokenSecret = dao.getAppSecret();
		dao.close();
		// 删除内容的按钮
		deleteContentLayout = (LinearLayout) findViewById(R.id.delete_content);
		deleteContentLayout.setOnClickListener(new ClearContentClickListener());
		sendTimeView = (TextView) findViewById(R.id.send_time);
		deleteTimeView = (ImageView) findViewById(R.id.delete_time);
		deleteTimeView.setOnClickListener(new ClearTimeClickListener());
		showImageView = (ImageView) findViewById(R.id.show_image);
		divider1 = (ImageView) findViewById(R.id.divider_1);
		divider2 = (ImageView) findViewById(R.id.divider_2);
		showImageView.setOnClickListener(new ImageClickListener());
		contentEdit = (EditText) findViewById(R.id.edit_content);

		// Both extras are optional. Without timerBlogInfo the screen writes a new post, and type
		// falls back to -1.
		this.timerWeiboInfo = (TimerWeiboInfo) this.getIntent().getSerializableExtra("timerBlogInfo");
		type = this.getIntent().getIntExtra("type", -1);

		// Tag that an edited message should start with, built from the app name string placed
		// between two hash signs.
		String signoTag = "#" + getString(R.string.duanqu_aizhufu) + "#";
		if (timerWeiboInfo != null) {
			// 如果微博的消息不为空，那么把这个消息设置到微博的信息上。
			if (timerWeiboInfo.getMessage() != null) {
				// The message's leading characters are compared with the tag so that it is not
				// added twice. A message shorter than the tag gets a placeholder that does not
				// start with a hash sign, so it never matches and the tag is added.
				if (timerWeiboInfo.getMessage().length() >= signoTag.length())
					messageTag = timerWeiboInfo.getMessage().substring(0, 5);
				else
					messageTag = "norepeat";
				if (messageTag.equals(signoTag)) {
					contentEdit.setText(timerWeiboInfo.getMessage());
					Log.e("aizhufuTemp", messageTag);
				} else {
					contentEdit.setText(signoTag + timerWeiboInfo.getMessage());
				}
			}

			// 设置发送的时间
			sendTimeMillis = timerWeiboInfo.getSendtime();
			// 发送的时间是0.
			if (sendTimeMillis == 0) {
				sendTimeView.setText("");
				deleteTimeView.setVisibility(View.GONE);
			} else {
				sendTimeView.setText(DateFormatter.formatDate("yyyy-MM-dd HH:mm", sendTimeMillis));
				deleteTimeView.setVisibility(View.VISIBLE);
			}
			// 有图片时显示查看图片的按钮。
			if (timerWeiboInfo.getImageUri() != null) {
				showImageView.setVisibility(View.VISIBLE);
			} else {
				showImageView.setVisibility(View.GONE);
			}

			// The dividers separate the time label from the image button, so they are shown only
			// when both are present.
			if (sendTimeMillis != 0 && timerWeiboInfo.getImageUri() != null) {
				divider1.setVisibility(View.VISIBLE);
				divider2.setVisibility(View.VISIBLE);
			}

		} else {
			// 没有传入微博时只填入默认标签
			contentEdit.setText("#" + getString(R.string.duanqu_aizhufu) + "#");
			showImageView.setVisibility(View.GONE);
		}
		contentEdit.setBackgroundDrawable(null);

		// Puts the cursor after the prefilled text so that typing continues after the tag.
		Editable etable = contentEdit.getText();
		Selection.setSelection(etable, etable.length());
		// 点击了好友或者粉丝的处理
		ReceiverTypeClickListener rtclistener = new ReceiverTypeClickListener();
		// The tag on each icon is the receiver type that ReceiverTypeClickListener reads back: 1
		// for followers and 0 for friends.
		followerIcon = (ImageView) findViewById(R.id.follower);
		followerIcon.setTag(Integer.valueOf(1));
		followerIcon.setOnClickListener(rtclistener);
		friendsIcon = (ImageView) findViewById(R.id.friends);
		friendsIcon.setTag(Integer.valueOf(0));
		friendsIcon.setOnClickListener(rtclistener);

		// 定时发送的一个按钮
		timerIcon = (ImageView) findViewById(R.id.timer);
		timerIcon.setOnClickListener(new TimerClickListener());
		contentCountView = (TextView) findViewById(R.id.content_count);
		// Characters left of the 140 limit that SendClickListener enforces. For example, a
		// 12-character text shows 128, and text over the limit shows a negative number.
		contentCountView.setText(140 - etable.length() + "字");
		contentEdit.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				contentCountView.setText(140 - s.length() + "字");
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		checkedContacts = new ArrayList<SinaContactInfo>();
	}

	// 如何定时发送的监听器。
	final class TimerClickListener implements OnClickListener {

		/**
		 * Marks the timer icon as selected and clears the receiver marks. It seeds the picker
		 * fields from the clock, or from an existing send time, then builds a fresh picker and
		 * shows it in a dialog.
		 */
		public final void onClick(View v) {
			followerIcon.setImageDrawable(null);
			friendsIcon.setImageDrawable(null);

			timerIcon.setImageDrawable(getResources().getDrawable(R.drawable.weibo_select));
			Calendar calendar = Calendar.getInstance();
			year = calendar.get(Calendar.YEAR);
			month = calendar.get(Calendar.MONTH) + 1;
			day = calendar.get(Calendar.DAY_OF_MONTH);
			hour = calendar.get(Calendar.HOUR_OF_DAY);
			minute = calendar.get(Calendar.MINUTE);

			// An existing send time replaces the clock values, so reopening the dialog shows the
			// time chosen before.
			if (sendTimeMillis != 0) {

				Calendar tempCalendar = Calendar.getInstance();
				tempCalendar.setTimeInMillis(sendTimeMillis);

				year = tempCalendar.get(Calendar.YEAR);
				month = tempCalendar.get(Calendar.MONTH) + 1;
				day = tempCalendar.get(Calendar.DAY_OF_MONTH);
				hour = tempCalendar.get(Calendar.HOUR_OF_DAY);
				minute = tempCalendar.get(Calendar.MINUTE);

				Log.e("year", year + "");
				Log.e("month", month + "");
				Log.e("day", day + "");
				Log.e("hour", hour + "");
				Log.e("minute", minute + "");
			}

			// A new listener and a new view are inflated on every click, so the TimeView fields
			// always refer to the dialog currently on screen.
			timeChangeListener = new TimeChangeListener();
			LayoutInflater inflater = (LayoutInflater) WeiboSendActivity.this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			timePickerView = inflater.inflate(R.layout.danqoo_setting, null);
			yearView = (TimeView) timePickerView.findViewById(R.id.danqoo_setting_year);
			yearView.setEnabled(true);
			yearView.setSwipeListener(timeChangeListener);
			monthView = (TimeView) timePickerView.findViewById(R.id.danqoo_setting_month);
			monthView.setEnabled(true);
			monthView.setSwipeListener(timeChangeListener);
			dayView = (TimeView) timePickerView.findViewById(R.id.danqoo_setting_day);
			dayView.setEnabled(true);
			dayView.setSwipeListener(timeChangeListener);
			hourView = (TimeView) timePickerView.findViewById(R.id.danqoo_setting_hour);
			hourView.setEnabled(true);
			hourView.setSwipeListener(timeChangeListener);
			minuteView = (TimeView) timePickerView.findViewById(R.id.danqoo_setting_minute);
			minuteView.setEnabled(true);
			minuteView.setSwipeListener(timeChangeListener);
			// 更新时间选择器的时间。
			updatePickedTime(year, month, day, hour, minute);
			try {
				// 创建一个对话框。
				new AlertDialog.Builder(WeiboSendActivity.this).setIcon(R.drawable.danqootip).setTitle(
						R.string.duanqu_setting_title).setView(timePickerView).setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								// Cancelling does not touch sendTimeMillis or the time label.
								timeDialogConfirmed = false;
							}
						}).setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Commits the picked time, then shows it with its clear button. The
						// dividers appear only if the image button is visible too.
						sendTimeMillis = pickedTimeMillis;
						timeDialogConfirmed = true;
						sendTimeView.setText(DateFormatter.formatDate("yyyy-MM-dd HH:mm", sendTimeMillis));
						// 设置发送时间。
						deleteTimeView.setVisibility(View.VISIBLE);
						if (showImageView.getVisibility() == View.VISIBLE) {
							divider1.setVisibility(View.VISIBLE);
							divider2.setVisibility(View.VISIBLE);
						}

					}
				}).show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// 更新用户选择好的时间的年月日。
	private void updatePickedTime(int year, int month, int day, int hour, int minute) {
		// Calendar months are 0-based, hence month - 1. For example, month 3, day 15, hour 9 and
		// minute 5 give March 15 at 09:05 in the default time zone. Seconds and milliseconds are
		// left from the current instant, because only these five fields are set.
		Calendar c = Calendar.getInstance();
		c.set(year, month - 1, day, hour, minute);
		pickedTimeMillis = c.getTimeInMillis();

		// 设置时间选择器里面的日期。
		yearView.setText(String.valueOf(year));
		monthView.setText(String.valueOf(month));
		dayView.setText(String.valueOf(day));
		hourView.setText(String.valueOf(hour));
		minuteView.setText(String.valueOf(minute));
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back deletes the passed-in post's local image file whenever one exists, then finishes.
		// The event still goes to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (timerWeiboInfo != null && timerWeiboInfo.getImageFileUri() != null) {
				File f = new File(timerWeiboInfo.getImageFileUri());
				if (f.exists()) {
					f.delete();
				}

			}
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	// 返回的监听器。
	final class BackClickListener implements OnClickListener {

		public final void onClick(View v) {
			// Drops any pending image removal. The local file is deleted only when the post is not
			// stored as a timed post, so files of saved timed posts are kept.
			hasImage = false;
			// The DAO is closed on both branches before the screen finishes.
			TimerBlogDao dao = new TimerBlogDao(WeiboSendActivity.this);
			if (timerWeiboInfo != null) {

				boolean isExistInDbFlag = dao.hasTimerBlog(timerWeiboInfo.getId());
				dao.close();

				if (!isExistInDbFlag && timerWeiboInfo != null && timerWeiboInfo.getImageFileUri() != null) {
					File f = new File(timerWeiboInfo.getImageFileUri());
					if (f.exists()) {
						f.delete();
					}

				}
			} else {
				dao.close();
			}
			finish();
		}
	}

	/**
	 * 删除内容监听器
	 * 
	 */
	final class ClearContentClickListener implements OnClickListener {
		public void onClick(View v) {
			try {
				// Clearing needs confirmation. It also removes the tag, and an empty editor is
				// then refused by the send check.
				new AlertDialog.Builder(WeiboSendActivity.this).setTitle(getString(R.string.weibo_delete_weibo))
						.setIcon(R.drawable.danqootip).setMessage(getString(R.string.weibo_sure_to_delete_weibo))
						.setNegativeButton(getString(R.string.cancel), null).setPositiveButton(
								getString(R.string.sure), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										contentEdit.setText("");
									}
								}).show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 删除时间的监听器
	 * 
	 */
	// 点击x清楚时间
	final class ClearTimeClickListener implements OnClickListener {

		public final void onClick(View v) {
			// Returns to immediate sending. Both dividers are hidden because the time label they
			// separate is now gone.
			sendTimeMillis = 0;
			sendTimeView.setText("");
			deleteTimeView.setVisibility(View.GONE);
			divider1.setVisibility(View.GONE);
			divider2.setVisibility(View.GONE);
		}

	}

	// 点击查看图片的监听器。
	final class ImageClickListener implements OnClickListener {
		/**
		 * If the post has a local file path, the image is previewed directly. If it has only a
		 * remote URI, the image is first downloaded over the network and previewed in the
		 * callback. The preview's delete button sets hasImage so that the send task removes the
		 * image.
		 */
		public final void onClick(View v) {
			if (timerWeiboInfo != null && timerWeiboInfo.getImageUri() != null) {
				// Given the outer check, this branch is taken whenever a local file path is
				// already recorded.
				if (timerWeiboInfo.getImageUri() == null
						|| (timerWeiboInfo.getImageUri() != null && timerWeiboInfo.getImageFileUri() != null)) {
					if (timerWeiboInfo.getImageFileUri() != null) {
						File f = new File(timerWeiboInfo.getImageFileUri());
						// A recorded path whose file no longer exists shows a failure toast
						// instead of a preview.
						if (!f.exists()) {
							Toast.makeText(WeiboSendActivity.this, getString(R.string.get_big_image_fail),
									Toast.LENGTH_SHORT).show();
							return;
						}
					}
					byte[] bitmapByte = BlessActions.loadScaledImage(WeiboSendActivity.this, timerWeiboInfo
							.getImageFileUri());
					ImageDownloader imageDownloader = new ImageDownloader(WeiboSendActivity.this);
					ImageView bigImageView = imageDownloader.createImageView(bitmapByte);
					// Tapping the image closes the preview through dismissListener, which uses the
					// dialog field assigned just below.
					bigImageView.setOnClickListener(dismissListener);
					try {
						dialog = new AlertDialog.Builder(WeiboSendActivity.this)
								.setView(bigImageView)
								.setPositiveButton(getResources().getString(R.string.del),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
												if (timerWeiboInfo != null) {
													// 删除这个图片，发送时清除图片文件。
													if (timerWeiboInfo.getImageFileUri() != null)
														hasImage = true;
													// Only the button is hidden here. The file and the
													// stored record are removed later by the send task.
													showImageView.setVisibility(View.GONE);
												}
											}
										}).show();
					} catch (NotFoundException e1) {
						e1.printStackTrace();
					}
				} else {
					// The download needs a connection. Its absence is also recorded in the shared
					// Configuration flag.
					if (!NetworkUtil.isNetworkConnected(WeiboSendActivity.this)) {
						Configuration.isNetworkAvailable = false;
						Toast.makeText(WeiboSendActivity.this,
								WeiboSendActivity.this.getString(R.string.networkNotAvailable), Toast.LENGTH_SHORT)
								.show();
						return;
					}
					// Stores the returned path on the post before using it. A null path shows the
					// failure toast.
					StringCallback callback = new StringCallback() {

						@Override
						public void onResult(final String uri) {

							timerWeiboInfo.setImageFileUri(uri);
							if (timerWeiboInfo.getImageFileUri() != null) {
								byte[] bitmapByte = BlessActions.loadScaledImage(WeiboSendActivity.this, timerWeiboInfo
										.getImageFileUri());
								ImageDownloader imageDownloader = new ImageDownloader(WeiboSendActivity.this);
								ImageView bigImageView = imageDownloader.createImageView(bitmapByte);
								bigImageView.setOnClickListener(dismissListener);
								try {
									dialog = new AlertDialog.Builder(WeiboSendActivity.this).setView(bigImageView)
											.setPositiveButton(getResources().getString(R.string.del),
													new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int whichButton) {
															if (timerWeiboInfo != null) {
																if (timerWeiboInfo.getImageFileUri() != null) {
																	hasImage = true;
																}
																showImageView.setVisibility(View.GONE);
															}
														}
													}).show();
								} catch (NotFoundException e1) {
									e1.printStackTrace();
								}
							} else {
								Toast.makeText(WeiboSendActivity.this, getString(R.string.get_big_image_fail),
										Toast.LENGTH_SHORT).show();
							}
						}
					};
					// Saves into the aizhufu/weibo folder, the same one the send task downloads
					// into.
					BlessActions.loadImage(WeiboSendActivity.this, timerWeiboInfo.getImageUri(),
							"aizhufu/weibo", callback);
				}
			}
		}

	}

	/**
	 * Clears the field after dismissing, so each preview builds its own dialog.
	 */
	private OnClickListener dismissListener = new OnClickListener() {
		public final void onClick(View v) {
			dialog.dismiss();
			dialog = null;
		}
	};

	// 如果点击了发送
	final class SendClickListener implements OnClickListener {
		public final void onClick(View v) {
			// Resetting sendType to 0 lets the success toast show. Tapping a receiver icon sets it
			// to 1.
			sendType = 0;
			long id;
			if (timerWeiboInfo != null) {
				// 如果是一个定时的微博 那么首先进行一部分更新。
				id = timerWeiboInfo.getId();
				// An id of 0, as left by a successful send, is replaced by the current time in
				// milliseconds as a new id.
				if (id == 0) {
					id = System.currentTimeMillis();
				}
			} else {
				timerWeiboInfo = new TimerWeiboInfo();
				id = System.currentTimeMillis();
			}
			timerWeiboInfo.setMessage(contentEdit.getText().toString());
			timerWeiboInfo.setId(id);
			timerWeiboInfo.setSendtime(sendTimeMillis);
			// 网络不能用
			if (!NetworkUtil.isNetworkConnected(WeiboSendActivity.this) && timerWeiboInfo.getSendtime() == 0) {
				Configuration.isNetworkAvailable = false;
				Toast.makeText(WeiboSendActivity.this, getString(R.string.weibo_check_net), Toast.LENGTH_SHORT).show();
				return;
			}
			// 发送内容位空
			if (contentEdit.getText() == null || contentEdit.getText().toString().equals("")) {
				contentEdit.setText("");
				Toast.makeText(WeiboSendActivity.this, getString(R.string.sms_content_null), Toast.LENGTH_LONG).show();
				return;
			}
			// 超出了限制的长度
			if (contentEdit.getText().length() > 140) {
				Toast.makeText(WeiboSendActivity.this, getString(R.string.weibo_beyond_the_word_limit), Toast.LENGTH_LONG).show();
				return;
			}

			// 没有定时时间显示正在发送，否则显示正在设置定时微博
			if (sendTimeView.getText().toString().equals("")) {
				progressDialog = ProgressDialogFactory.createProgressDialog(getString(R.string.blog_sending),
						WeiboSendActivity.this);
			} else {
				progressDialog = ProgressDialogFactory.createProgressDialog(getString(R.string.timer_blog_sending),
						WeiboSendActivity.this);
			}
			try {
				progressDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// doInBackground leaves its outcome in sendSuccess and returns null. onPostExecute
			// reads that field on the UI thread.
			new UserTask() {

				@Override
				public Object doInBackground(Object[] params) {
					// 用户删除了图片，清除图片文件和记录
					if (hasImage) {
						File f = new File(timerWeiboInfo.getImageFileUri());
						if (f.exists()) {
							f.delete();
						}

						TimerBlogDao dao = new TimerBlogDao(WeiboSendActivity.this);
						Log.e("mTimerBlogInfo.getId()", timerWeiboInfo.getId() + "");
						dao.deleteTimerBlog(timerWeiboInfo.getId());
						dao.close();
						timerWeiboInfo.setImage(null);
						timerWeiboInfo.setImageUri(null);
						hasImage = false;
					}

					long connectTimerWeiboId;
					if (timerWeiboInfo != null) {
						// 如果是一个定时的微博 那么首先进行一部分更新。
						connectTimerWeiboId = timerWeiboInfo.getId();
						if (connectTimerWeiboId == 0) {
							connectTimerWeiboId = System.currentTimeMillis();
						}
					} else {
						timerWeiboInfo = new TimerWeiboInfo();
						connectTimerWeiboId = System.currentTimeMillis();
					}
					timerWeiboInfo.setMessage(contentEdit.getText().toString());
					timerWeiboInfo.setId(connectTimerWeiboId);
					timerWeiboInfo.setSendtime(sendTimeMillis);
					// 有网络且图片还没下载时，先下载图片。
					if (NetworkUtil.isNetworkConnected(WeiboSendActivity.this)) {
						// A remote image with no local copy is downloaded first. If the download
						// fails the path stays null and no image file is used.
						if (timerWeiboInfo.getImageUri() != null && timerWeiboInfo.getImageFileUri() == null) {
							String uri;
							ImageDownloader imageDownloader = new ImageDownloader(WeiboSendActivity.this);
							if (imageDownloader.downloadImage(timerWeiboInfo.getImageUri(),
									"aizhufu/weibo")) {
								uri = imageDownloader.getSavedFileName();
								timerWeiboInfo.setImageFileUri(uri);
							} else {
								timerWeiboInfo.setImageFileUri(null);
							}
						}
					}

					// 没有定时时间就直接发送，定时时间已过则失败，否则保存为定时微博
					if (timerWeiboInfo.getSendtime() == 0) {
						// Any stored timed record with this id is removed before the immediate
						// send.
						TimerBlogDao dao = new TimerBlogDao(WeiboSendActivity.this);
						dao.deleteTimerBlog(timerWeiboInfo.getId());
						dao.close();

						System.setProperty("weibo4j.oauth.consumerKey", c.e.a);
						System.setProperty("weibo4j.oauth.consumerSecret", c.e.b);

						// The proxy settings from NetworkUtil and the two values read from
						// WeiboDao are handed to config. The DAO is closed before sending.
						WeiboDao weiboDao = new WeiboDao(WeiboSendActivity.this);
						c.e config = new c.e();
						NetworkUtil.loadProxy(WeiboSendActivity.this, config);
						config.a(weiboDao.getAppKey(), weiboDao.getAppSecret());
						weiboDao.close();

						WeiboSender sender = new WeiboSender();
						int sendingResultFlag = sender.sendTimerWeibo(WeiboSendActivity.this, timerWeiboInfo, config);

						// The local image file is deleted after the attempt, whatever the result.
						if (timerWeiboInfo.getImageFileUri() != null) {
							File f = new File(timerWeiboInfo.getImageFileUri());
							if (f.exists()) {
								f.delete();
							}
						}

						// Only a result flag of 1 counts as success.
						if (sendingResultFlag == 1)
							sendSuccess = true;
						else
							sendSuccess = false;
					} else if (timerWeiboInfo.getSendtime() != 0
							&& timerWeiboInfo.getSendtime() < System.currentTimeMillis()) {
						// A send time already in the past fails without saving. onPostExecute
						// repeats this comparison to choose the out-of-date message.
						sendSuccess = false;
					} else {
						// Otherwise the post is inserted or updated by id, so editing an existing
						// timed post replaces its record instead of adding a second one.
						TimerBlogDao dao = new TimerBlogDao(WeiboSendActivity.this);
						TimerWeiboInfo info = timerWeiboInfo;

						boolean isExistInDbFlag = dao.hasTimerBlog(info.getId());
						if (!isExistInDbFlag)
							dao.addTimerBlog(info);
						else
							dao.updateTimerBlog(info);
						dao.close();

						sendSuccess = true;
					}
					return null;
				}

				@Override
				public void onPostExecute(Object result) {
					super.onPostExecute((Integer) result);
					if (!sendSuccess) {
						try {
							if (progressDialog != null) {
								progressDialog.cancel();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						if (timerWeiboInfo.getSendtime() != 0
								&& timerWeiboInfo.getSendtime() < System.currentTimeMillis()) {
							Toast.makeText(WeiboSendActivity.this, getString(R.string.out_of_date), Toast.LENGTH_LONG)
									.show();
						} else {
							Toast.makeText(WeiboSendActivity.this, getString(R.string.blog_send_false),
									Toast.LENGTH_LONG).show();
						}
					} else {
						try {
							if (progressDialog != null) {
								progressDialog.cancel();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						// On success the editor and the shared post object are reset before the
						// screen finishes.
						Editable etable = contentEdit.getText();
						Selection.setSelection(etable, etable.length());
						contentEdit.setText("");
						timerWeiboInfo.setId(0);
						timerWeiboInfo.setImageFileUri(null);
						timerWeiboInfo.setImageUri(null);
						timerWeiboInfo.setMessage(null);
						timerWeiboInfo.setSendtime(0);
						timerWeiboInfo.setState(TimerInfo.STATE_SEND_TIMER);
						timerWeiboInfo.setImage(null);

						if (sendType == 0) {
							if (sendTimeView.getText().equals(""))
								Toast.makeText(WeiboSendActivity.this, getString(R.string.blog_send_success),
										Toast.LENGTH_LONG).show();
							else
								Toast.makeText(WeiboSendActivity.this, getString(R.string.blog_setting_success),
										Toast.LENGTH_LONG).show();
						}
						// The refetch_timer_blog_list broadcast lets any registered receiver
						// reload its list of timed posts.
						Intent intent = new Intent();
						intent.setAction("refetch_timer_blog_list");
						WeiboSendActivity.this.sendBroadcast(intent);
						finish();
					}
				}

			}.execute();
		}
	}

	private AlertDialog dialog;
	TimerWeiboInfo timerWeiboInfo;

	final class ReceiverTypeClickListener implements OnClickListener {

		/**
		 * Marks the tapped receiver icon and clears the other marks, including the timer. It then
		 * opens ChooseWeiboFriendsActivity with the type and the token pair, using request code 2
		 * for friends and 1 for followers.
		 */
		public final void onClick(View v) {
			// 点了新浪好友或者微博粉丝才会执行如下代码
			sendType = 1;
			int tempSendType = (Integer) v.getTag();

			lastSendType = tempSendType;
			if (lastSendType == 1) {
				followerIcon.setImageDrawable(getResources().getDrawable(R.drawable.weibo_select));
				friendsIcon.setImageDrawable(null);
				timerIcon.setImageDrawable(null);
			} else {
				followerIcon.setImageDrawable(null);
				friendsIcon.setImageDrawable(getResources().getDrawable(R.drawable.weibo_select));
				timerIcon.setImageDrawable(null);
			}
			Intent intent = new Intent(WeiboSendActivity.this, ChooseWeiboFriendsActivity.class);
			intent.putExtra("type", lastSendType);
			intent.putExtra("token", token);
			intent.putExtra("tokenSecret", tokenSecret);
			if (lastSendType == 0) {
				startActivityForResult(intent, 2);
			} else {
				startActivityForResult(intent, 1);
			}

		}
	}

	/**
	 * 对时间的一些改变，处理函数，时间选择器的监听函数。
	 * 
	 */
	// 对时间的一些改变，处理函数。
	// 这个和其中的时间选择器有关。
	final class TimeChangeListener implements TimeView.SwipeListener {

		// 调整日期，超出当月天数时循环。
		private void adjustDay(int d) {
			// Also called with 0 after a year or month change, to clamp the current day. For
			// example, day 31 moved into April becomes 1, and February 29 in a non-leap year
			// becomes 1.
			int[] days = daysInMonth;
			day += d;
			if (isLeapYear(year)) {
				days = daysInLeapMonth;
			}
			if (day > days[month - 1]) {
				day = 1;
			}
			// Going below 1 wraps to the month's last day. For example, day 1 minus one in
			// February 2024 gives 29.
			if (day <= 0) {
				day = (int) days[month - 1];
			}
		}

		/**
		 * Month, hour and minute wrap around when they pass either end of their range; for
		 * example, hour 23 plus one gives 0, and month 1 minus one gives 12. Year is only kept
		 * from going below 0. Every swipe ends in updatePickedTime, which refreshes the labels and
		 * pickedTimeMillis.
		 */
		public void onSwipe(int id, int delta) {
			switch (id) {
			case R.id.danqoo_setting_year:
				year += delta;
				if (year < 0) {
					year = 0;
				}
				adjustDay(0);
				break;
			case R.id.danqoo_setting_month:
				month += delta;
				if (month > 12) {
					month = 1;
				}
				if (month <= 0) {
					month = 12;
				}
				adjustDay(0);
				break;
			case R.id.danqoo_setting_day:
				adjustDay(delta);
				break;
			case R.id.danqoo_setting_hour:
				hour += delta;
				if (hour > 23) {
					hour = 0;
				}
				if (hour < 0) {
					hour = 23;
				}
				break;
			case R.id.danqoo_setting_minute:
				minute += delta;
				if (minute < 0) {
					minute = 59;
				}
				if (minute > 59) {
					minute = 0;
				}
				break;
			}
			updatePickedTime(year, month, day, hour, minute);
		}

	}

	ImageView showImageView;
	private TextView sendTimeView;
	private ImageView deleteTimeView;

	private ImageView divider1;
	private ImageView divider2;

	// 启动时传入的类型
	private int type = -1;
	/**
	 * Set when the previewed image is deleted. The send task then removes the file and the stored
	 * record, and the back button clears the flag.
	 */
	boolean hasImage = false;
	private String messageTag;

	/**
	 * 接收选中的联系人，追加到微博内容后面。
	 */
	@SuppressWarnings("unchecked")
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both request codes replace checkedContacts with the returned list. Each contact is then
		// appended as @name followed by a space, so two contacts A and B add "@A @B ". The cursor
		// is moved to the end.
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (requestCode == 1) {
				checkedContacts.clear();
				Serializable tempContatcs = data
						.getSerializableExtra("checkedSinaContactList");
				if (tempContatcs != null) {
					List<SinaContactInfo> temp = (List<SinaContactInfo>) tempContatcs;
					checkedContacts.addAll(temp);
				}
			} else if (requestCode == 2) {
				checkedContacts.clear();
				Serializable tempContatcs = data
						.getSerializableExtra("checkedSinaContactList");
				if (tempContatcs != null) {
					List<SinaContactInfo> temp = (List<SinaContactInfo>) tempContatcs;
					checkedContacts.addAll(temp);
				}
			}
			StringBuffer sb = new StringBuffer();
			StringBuffer idsb = new StringBuffer();
			for (int i = 0; i < checkedContacts.size(); i++) {
				SinaContactInfo info = checkedContacts.get(i);
				sb.append("@");
				sb.append(info.getName());
				idsb.append(info.getId());

				sb.append(" ");
				idsb.append(";");
			}
			String temp = contentEdit.getText().toString();
			contentEdit.setText(temp + sb.toString());
			Editable etable = contentEdit.getText();
			Selection.setSelection(etable, etable.length());
		}
	}
	
	public void onResume() {
		super.onResume();
		try
		{
			// Any exception from MobclickAgent is printed and ignored, so the resume still
			// completes.
			MobclickAgent.onResume(this);	
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void onPause() {
		super.onPause();
		try
		{
			// Same handling as in onResume: failures in MobclickAgent are printed and do not
			// interrupt the pause.
			MobclickAgent.onPause(this);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
