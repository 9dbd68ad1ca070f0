/*
 * Persists scheduled SMS entries in timer_sms, keyed by a long id and mapped to TimerSmsInfo.
 * saveTimerSms does its own existence check and then updates or inserts. listTimerSms returns
 * every entry by ascending send_time, and listTimerSmsByDate narrows that to one calendar day.
 * Columns are read back by position, so the projections and getter indexes must match.
 */
package com.duanqu.aizhufu.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.duanqu.aizhufu.data.TimerSmsInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 短信定时器表 数据操作
 * 
 */
public final class TimerSmsDao extends BaseDao {

	// 保存每月天数
	private int[] daysInMonth = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30,
			31 };
	private int[] daysInLeapYearMonth = { 31, 29, 31, 30, 31, 30, 31, 31, 30,
			31, 30, 31 };

	public TimerSmsDao(Context context) {
		super(context);
	}

	public final void saveTimerSms(TimerSmsInfo timerSms) {
		final long id = timerSms.getId();
		Cursor c = this.query("timer_sms", new String[] { "id" },
				"id" + "=?", new String[] { String.valueOf(id) });
		// A count above zero means the id is already stored and selects the update branch.
		boolean exists = c.getCount() > 0;
		c.close();
		//如果存在，更新；不然，插入
		if (exists) {
			// Both branches build the same values. A null name list, number list or message is
			// omitted, so an update keeps the stored text for that column.
			ContentValues cv = new ContentValues();
			cv.put("id", timerSms.getId());
			if (timerSms.getNameList() != null) {
				cv.put("name_list", timerSms.getNameList());
			}
			if (timerSms.getNumberList() != null) {
				cv.put("number_list", timerSms.getNumberList());
			}
			if (timerSms.getMessage() != null) {
				cv.put("message", timerSms.getMessage());
			}
			cv.put("send_time", timerSms.getSendtime());
			this.update("timer_sms", cv, "id" + "=?",
					new String[] { String.valueOf(timerSms.getId()) });
		} else {
			ContentValues cv = new ContentValues();
			cv.put("id", timerSms.getId());
			if (timerSms.getNameList() != null) {
				cv.put("name_list", timerSms.getNameList());
			}
			if (timerSms.getNumberList() != null) {
				cv.put("number_list", timerSms.getNumberList());
			}
			if (timerSms.getMessage() != null) {
				cv.put("message", timerSms.getMessage());
			}
			cv.put("send_time", timerSms.getSendtime());
			this.insert("timer_sms", cv);
		}
	}

	public final void deleteTimerSms(long id) {
		this.delete("timer_sms", "id" + "=?",
				new String[] { String.valueOf(id) });
	}

	public final List<TimerSmsInfo> listTimerSms() {
		List<TimerSmsInfo> timerSmsList = new ArrayList<TimerSmsInfo>();
		Cursor c = this.queryWithOrder("timer_sms", new String[] { "id",
				"name_list", "number_list", "message", "send_time" },
				null, null, "send_time" + " asc");
		// Indexes 0 to 4 follow the projection: id, name_list, number_list, message, send_time.
		while (c.moveToNext()) {
			TimerSmsInfo timerSms = new TimerSmsInfo();
			timerSms.setId(c.getLong(0));
			timerSms.setNameList(c.getString(1));
			timerSms.setNumberList(c.getString(2));
			timerSms.setMessage(c.getString(3));
			timerSms.setSendtime(c.getLong(4));
			timerSmsList.add(timerSms);
		}
		c.close();
		return timerSmsList;
	}

	/**
	 * month is zero-based as in Calendar, so 0 means January. The window runs from 00:00:00.000 to
	 * 23:59:59.999 of that day in the default time zone, with both ends inclusive. send_time is
	 * compared as epoch milliseconds.
	 */
	public final List<TimerSmsInfo> listTimerSmsByDate(int year, int month,
			int day) {
		Calendar date = Calendar.getInstance();
		date.set(year, month, day, 00, 00, 00);
		// Clearing milliseconds is needed because Calendar.getInstance keeps the current
		// millisecond, and the six-field set does not reset it.
		date.set(Calendar.MILLISECOND, 0);
		long minTime = date.getTimeInMillis();
		// A default Calendar is lenient, so an out-of-range day is rolled forward rather than
		// rejected; day 32 of month 0 becomes the first day of month 1.
		date.set(year, month, day, 23, 59, 59);
		date.set(Calendar.MILLISECOND, 999);
		long maxTime = date.getTimeInMillis();
		List<TimerSmsInfo> timerSmsList = new ArrayList<TimerSmsInfo>();
		// The sort is appended to the selection text, and the two args are the millisecond bounds
		// as strings.
		Cursor c = this.query("timer_sms", new String[] { "id", "name_list",
				"number_list", "message", "send_time" },
				"send_time >=? and send_time <= ? order by send_time asc",
				new String[] { String.valueOf(minTime), String.valueOf(maxTime) });
		while (c.moveToNext()) {
			TimerSmsInfo timerSms = new TimerSmsInfo();
			timerSms.setId(c.getLong(0));
			timerSms.setNameList(c.getString(1));
			timerSms.setNumberList(c.getString(2));
			timerSms.setMessage(c.getString(3));
			timerSms.setSendtime(c.getLong(4));
			timerSmsList.add(timerSms);
		}
		c.close();
		return timerSmsList;
	}
}
