/*
 * Tracks recommended apps by title in the recommend table, with one download_flag per title where
 * 1 marks a download. addRecommend inserts a title already flagged 1, and setDownloadFlag changes
 * the flag of one title. The getters look up a single title or scan the flags.
 */
package com.duanqu.aizhufu.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

/**
 * 推荐类 数据操作
 * 
 */
public final class RecommendDao extends BaseDao {

	public RecommendDao(Context context) {
		super(context);
	}

	public final void addRecommend(String appTitle) {
		ContentValues cv = new ContentValues();
		cv.put("app_title", appTitle);
		cv.put("download_flag", 1);
		this.insert("recommend", cv);
	}

	public final void setDownloadFlag(String appTitle, int flag) {
		ContentValues cv = new ContentValues();
		cv.put("download_flag", flag);
		this.update("recommend", cv, "app_title"
				+ "=?", new String[] { appTitle });
	}

	public final int getDownloadFlag(String appTitle) {
		Cursor c = this.query("recommend",
				new String[] { "download_flag" }, "app_title"
						+ "=?", new String[] { appTitle });
		int flag = 0;
		if (c.moveToFirst()) {
			flag = c.getInt(0);
		}
		c.close();
		return flag;
	}

	/**
	 * Returns the title of the first row whose flag is 1, or null when no row is flagged.
	 */
	public final String getDownloadedAppTitle() {
		Cursor c = this.query("recommend",
				new String[] { "app_title" },
				"download_flag" + "=?", new String[] { Integer
						.toString(1) });
		String title = null;
		if (c.moveToFirst()) {
			title = c.getString(0);
		}
		c.close();
		return title;
	}

	/**
	 * True when a row with this title exists and its stored title is non-null.
	 */
	public final boolean hasRecommend(String appTitle) {
		Cursor c = this.query("recommend",
				new String[] { "app_title" }, "app_title"
						+ "=?", new String[] { appTitle });
		String title = null;
		if (c.moveToFirst()) {
			title = c.getString(0);
		}
		c.close();
		return title == null ? false : true;
	}
	
	/**
	 * Counts the rows with flag 1 across the whole table. For flags 1, 0, 1 the count is 2 and the
	 * result is false, and an empty table gives true.
	 */
	public final boolean isNoneDownloaded() {
		Cursor c = this.query("recommend",
				new String[] { "download_flag" },null, null);
		int count = 0;
		while(c.moveToNext()){
			if(c.getInt(0) == 1)
				count++;
		}
		c.close();
		Log.e("count", count + "");
		return count == 0;
	}
}
