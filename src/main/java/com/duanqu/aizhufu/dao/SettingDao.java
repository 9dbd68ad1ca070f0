/*
 * Stores user settings in one row of the setting table. initSettings must run first: when is_first
 * reads 1 it inserts the row from the Setting defaults. After that the put methods update the row
 * and the getters read its first row.
 */
package com.duanqu.aizhufu.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.duanqu.aizhufu.R;
import com.duanqu.aizhufu.application.Setting;

/**
 * 数据库Setting表的DAO类
 * 
 * 
 */
public final class SettingDao extends BaseDao {

	public SettingDao(Context context) {
		super(context);
	}

	/**
	 * column must be a column of the setting table. Every row is updated, and nothing is stored
	 * until initSettings has inserted the row.
	 */
	public final void putIntSetting(String column, int value) {
		ContentValues cv = new ContentValues();
		cv.put(column, value);
		this.update("setting", cv, null, null);
	}

	public final void putStringSetting(String column, String value) {
		ContentValues cv = new ContentValues();
		cv.put(column, value);
		this.update("setting", cv, null, null);
	}

	/**
	 * Falls back to 1 when the table has no row.
	 */
	public final int getSignedOpen() {
		Cursor c = this.query("setting",
				new String[] { "signed_open" }, null, null);
		int b = 1;
		if (c.moveToFirst()) {
			b = c.getInt(0);
		}
		c.close();
		return b;
	}

	/**
	 * When there is no row, the app_name string resource is returned instead of a stored value.
	 */
	public final String getSignedContent() {
		String app_name = getContext().getString(R.string.app_name);
		Cursor c = this.query("setting", new String[] { "signed_content" },
				null, null);
		String content = app_name;
		if (c.moveToFirst()) {
			content = c.getString(0);
		}
		c.close();
		return content;
	}

	public final void initSettings() {
		Cursor c = this
				.query("setting", new String[] { "is_first" }, null, null);
		// A missing row counts as a first start, so an empty table leads to the insert below. That
		// insert sets is_first to 0, so later calls insert nothing.
		int is_first = 1;
		if (c.moveToFirst()) {
			is_first = c.getInt(0);

		}
		c.close();
		// 第一次开启
		if (is_first == 1) {
			ContentValues cv = new ContentValues();
			cv.put("is_first", 0);
			cv.put("signed_open", Setting.signedOpen);
			cv.put("signed_content", Setting.signedContent);
			cv.put("brower_model", Setting.browerModel);
			cv.put("binding_open", Setting.bindingOpen);
			this.insert("setting", cv);
		}
	}
}
