/*
 * Persists scheduled Weibo posts in the timer_blog table, keyed by a long id and mapped to
 * TimerWeiboInfo. addTimerBlog inserts a row and updateTimerBlog rewrites one by id. Neither write
 * checks whether the id exists; hasTimerBlog answers that separately. Both list methods read the
 * same seven columns by position and sort by send_time ascending. One covers all rows and the
 * other is limited to a single calendar day.
 */
package com.duanqu.aizhufu.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.duanqu.aizhufu.data.TimerWeiboInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 微博定时器表 数据操作
 * 
 */
public final class TimerBlogDao extends BaseDao {
	// 保存每月天数
	private int[] daysInMonth = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30,
			31 };
	private int[] daysInLeapYearMonth = { 31, 29, 31, 30, 31, 30, 31, 31, 30,
			31, 30, 31 };

	public TimerBlogDao(Context context) {
		super(context);
	}

	/**
	 * True when at least one row has this id.
	 */
	public final boolean hasTimerBlog(long id) {
		Cursor c = this.query("timer_blog", new String[] { "id" },
				"id" + "=?", new String[] { String
						.valueOf(id) });
		boolean result = c.getCount() > 0;
		c.close();
		return result;
	}

	public final void addTimerBlog(TimerWeiboInfo timerblog) {
		ContentValues cv = new ContentValues();
		cv.put("id", timerblog.getId());
		// A null message or image field is left out of the values. An update then keeps what is
		// stored, and an insert leaves those columns at their defaults.
		if (timerblog.getMessage() != null) {
			cv.put("message", timerblog.getMessage());
		}
		if (timerblog.getImage() != null) {
			cv.put("image", timerblog.getImage());
		}
		if (timerblog.getImageFileUri() != null) {
			cv
					.put("image_file_uri", timerblog
							.getImageFileUri());
		}
		if (timerblog.getImageUri() != null) {
			cv.put("image_uri", timerblog.getImageUri());
		}
		cv.put("send_time", timerblog.getSendtime());
		cv.put("state", timerblog.getState());
		this.insert("timer_blog", cv);
	}

	public final void updateTimerBlog(TimerWeiboInfo timerblog) {
		ContentValues cv = new ContentValues();
		cv.put("id", timerblog.getId());
		if (timerblog.getMessage() != null) {
			cv.put("message", timerblog.getMessage());
		}
		if (timerblog.getImage() != null) {
			cv.put("image", timerblog.getImage());
		}
		if (timerblog.getImageFileUri() != null) {
			cv
					.put("image_file_uri", timerblog
							.getImageFileUri());
		}
		if (timerblog.getImageUri() != null) {
			cv.put("image_uri", timerblog.getImageUri());
		}
		cv.put("send_time", timerblog.getSendtime());
		cv.put("state", timerblog.getState());
		this.update("timer_blog", cv, "id" + "=?",
				new String[] { String.valueOf(timerblog.getId()) });
	}

	public final void updateImageFileUri(String uri, long id) {
		ContentValues cv = new ContentValues();
		if (uri != null) {
			cv.put("image_file_uri", uri);
		}
		this.update("timer_blog", cv, "id" + "=?",
				new String[] { String.valueOf(id) });
	}

	public final void deleteTimerBlog(long id) {
		this.delete("timer_blog", "id" + "=?",
				new String[] { String.valueOf(id) });
	}

	/**
	 * Column indexes 0 to 6 in the loop follow this projection; for example, 3 is send_time and 6
	 * is the image blob.
	 */
	public final List<TimerWeiboInfo> listTimerBlogs() {
		List<TimerWeiboInfo> timerblogs = new ArrayList<TimerWeiboInfo>();
		Cursor c = this.queryWithOrder("timer_blog", new String[] { "id",
				"message", "image_file_uri", "send_time", "state", "image_uri",
				"image" },
				null, null, "send_time" + " asc");
		while (c.moveToNext()) {
			TimerWeiboInfo timerblog = new TimerWeiboInfo();
			timerblog.setId(c.getLong(0));
			timerblog.setMessage(c.getString(1));
			timerblog.setImageFileUri(c.getString(2));
			timerblog.setSendtime(c.getLong(3));
			timerblog.setState(c.getInt(4));
			timerblog.setImageUri(c.getString(5));
			timerblog.setImage(c.getBlob(6));
			timerblogs.add(timerblog);
		}
		c.close();
		return timerblogs;
	}

	/**
	 * month is zero-based as in Calendar. The bounds are 00:00:00.000 and 23:59:59.999 of that day
	 * in the default time zone, compared against send_time as epoch milliseconds.
	 */
	public final List<TimerWeiboInfo> listTimerBlogsByDate(int year,
			int month, int day) {
		Calendar date = Calendar.getInstance();
		date.set(year, month, day, 00, 00, 00);
		// Calendar.getInstance starts at the current moment, and set with year, month, day, hour,
		// minute and second leaves MILLISECOND alone. Clearing it here makes the lower bound
		// exact.
		date.set(Calendar.MILLISECOND, 0);
		long minTime = date.getTimeInMillis();
		date.set(year, month, day, 23, 59, 59);
		// Setting 999 makes the upper bound the last millisecond of the day, so a send_time at
		// 23:59:59.500 still matches.
		date.set(Calendar.MILLISECOND, 999);
		long maxTime = date.getTimeInMillis();
		List<TimerWeiboInfo> timerblogs = new ArrayList<TimerWeiboInfo>();
		// The order by clause rides inside the selection string after the two placeholders. Those
		// are bound to the millisecond bounds written as decimal strings.
		Cursor c = this.query("timer_blog", new String[] { "id", "message",
				"image_file_uri", "send_time", "state", "image_uri", "image" },
				"send_time >=? and send_time <= ? order by send_time asc",
				new String[] { String.valueOf(minTime), String.valueOf(maxTime) });
		while (c.moveToNext()) {
			TimerWeiboInfo timerblog = new TimerWeiboInfo();
			timerblog.setId(c.getLong(0));
			timerblog.setMessage(c.getString(1));
			timerblog.setImageFileUri(c.getString(2));
			timerblog.setSendtime(c.getLong(3));
			timerblog.setState(c.getInt(4));
			timerblog.setImageUri(c.getString(5));
			timerblog.setImage(c.getBlob(6));
			timerblogs.add(timerblog);
		}
		c.close();
		return timerblogs;
	}
}
