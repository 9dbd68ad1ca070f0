/*
 * Holds one bound Weibo account in the weibo table: key, secret, user id, access token, binding
 * flag and username. saveWeiboAccount inserts the row, while updateWeiboAccount and setBanding
 * change it with no selection. count reports 0 when no row has been inserted yet. Every getter
 * reads the first row and returns null, or 0 for banding, when the table is empty.
 */
package com.duanqu.aizhufu.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

/**
 * 数据库WeiboAccount设置表的DAO类
 * 
 * 
 */
public final class WeiboDao extends BaseDao {

	public WeiboDao(Context context) {
		super(context);
	}

	public final String getAppKey() {
		Cursor c = this.query("weibo", new String[] { "key" }, null, null);
		String result = null;
		if (c.moveToFirst()) {
			result = c.getString(0);
		}
		c.close();
		return result;
	}

	public final String getAppSecret() {
		Cursor c = this.query("weibo", new String[] { "secret" }, null, null);
		String result = null;
		if (c.moveToFirst()) {
			result = c.getString(0);
		}
		c.close();
		return result;
	}

	public final int getBanding() {
		Cursor c = this.query("weibo", new String[] { "banding" }, null, null);
		int b = 0;
		if (c.moveToFirst()) {
			b = c.getInt(0);
		}
		c.close();
		return b;
	}

	public final String getUserId() {
		Cursor c = this.query("weibo", new String[] { "userid" }, null, null);
		String uid = null;
		if (c.moveToFirst()) {
			uid = c.getString(0);
		}
		c.close();
		Log.e("userId", uid + "");
		return uid;
	}

	public final String getUsername() {
		Cursor c = this
				.query("weibo", new String[] { "username" }, null, null);
		String username = null;
		if (c.moveToFirst()) {
			username = c.getString(0);
		}
		c.close();
		Log.e("username", username + "");
		return username;
	}

	public final void saveWeiboAccount(String key, String secret, String userId,
			String accessToken, int isBanding, String username) {
		ContentValues cv = new ContentValues();
		cv.put("key", key);
		cv.put("secret", secret);
		cv.put("userid", userId);
		// The access token is stored in the password column, so readers of that column get the
		// token.
		cv.put("password", accessToken);
		cv.put("banding", isBanding);
		cv.put("username", username);
		this.insert("weibo", cv);
	}

	/**
	 * Writes the same values as saveWeiboAccount, but through update with no selection instead of
	 * an insert.
	 */
	public final void updateWeiboAccount(String key, String secret,
			String userId, String accessToken, int isBanding, String username) {
		ContentValues cv = new ContentValues();
		cv.put("key", key);
		cv.put("secret", secret);
		cv.put("userid", userId);
		cv.put("password", accessToken);
		cv.put("banding", isBanding);
		cv.put("username", username);
		this.update("weibo", cv, null, null);
	}

	/**
	 * Returns the number of rows, and 0 for an empty table.
	 */
	public final int count() {
		int count = 0;

		Cursor cursor = this.query("weibo", new String[] {"key"}, null, null);

		if (cursor.moveToFirst()) {
			count = cursor.getCount();
		}

		cursor.close();

		return count;
	}

	public final void setBanding(int isBanding) {
		ContentValues cv = new ContentValues();
		cv.put("banding", isBanding);
		this.update("weibo", cv, null, null);
	}
}
