/*
 * Stores one last_update_time per subject id in subject_update_time. Writes are an
 * update-or-insert on id, and reads return 0 when the id is absent.
 */
package com.duanqu.aizhufu.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

/**
 * 主题表数据操作
 * 
 * 
 */
public final class SubjectUpdateTimeDao extends BaseDao {

	public SubjectUpdateTimeDao(Context context) {
		super(context);
	}

	public final void saveUpdateTime(int id, long updateTime) {
		ContentValues cv = new ContentValues();
		cv.put("id", id);
		cv.put("last_update_time", updateTime);
		// 有数据执行更新，否则插入
		Cursor c = this.query("subject_update_time",
				new String[] { "id" }, "id" + "=?",
				new String[] { String.valueOf(id) });
		// A count above zero sends the write to update; otherwise a new row is inserted with the
		// same id and time.
		boolean exists = c.getCount() > 0;
		c.close();
		if (exists) {
			this.update("subject_update_time", cv,
					"id" + "=?", new String[] { String
							.valueOf(id) });
		} else {
			this.insert("subject_update_time", cv);
		}
	}

	public final long getUpdateTime(int id) {
		Cursor c = this.query("subject_update_time",
				new String[] { "last_update_time" },
				"id" + "=?", new String[] { String
						.valueOf(id) });
		long updateTime = 0L;
		if (c.moveToFirst()) {
			updateTime = c.getLong(0);
		}
		c.close();
		return updateTime;
	}

	/**
	 * A null selection removes all stored times.
	 */
	public final void clearUpdateTimes() {
		this.delete("subject_update_time", null, null);
	}
}
