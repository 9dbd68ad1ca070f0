/*
 * Reads and writes two integer flags, first_startup_flag and clear_dao_flag, in the pre_load_flag
 * table. The writers pass no selection to update, and the readers take only the first row
 * returned, falling back to 0 when the table is empty. Nothing here inserts a row.
 */
package com.duanqu.aizhufu.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public final class PreLoadFlagDao extends BaseDao {

	public PreLoadFlagDao(Context context) {
		super(context);
	}

	public final void resetFirstStartupFlag() {
		ContentValues cv = new ContentValues();
		cv
				.put("first_startup_flag",
						0);
		update("pre_load_flag", cv, null, null);
	}

	public final void setClearDaoFlag(int flag) {
		ContentValues cv = new ContentValues();
		cv.put("clear_dao_flag", flag);
		update("pre_load_flag", cv, null, null);
	}

	public final int getFirstStartupFlag() {
		Cursor c = this.query("pre_load_flag",
				new String[] { "first_startup_flag" }, null, null);
		int flag = 0;
		if (c.moveToNext()) {
			flag = c.getInt(0);
		}
		c.close();
		return flag;
	}

	public final int getClearDaoFlag() {
		Cursor c = this.query("pre_load_flag", new String[] { "clear_dao_flag" },
				null, null);
		int flag = 0;
		if (c.moveToNext()) {
			flag = c.getInt(0);
		}
		c.close();
		return flag;
	}
}
