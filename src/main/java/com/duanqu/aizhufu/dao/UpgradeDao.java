/*
 * Keeps a single is_upgrading value in the upgrade table. The setter deletes all rows before
 * inserting the new value. The reader treats any non-zero first value as true and an empty table
 * as false.
 */
package com.duanqu.aizhufu.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

public final class UpgradeDao extends BaseDao {

	public UpgradeDao(Context context) {
		super(context);
	}

	public final void setUpgrading(int isUpgrading) {
		Log.e("insert_isUpgrading", isUpgrading + "");
		this.delete("upgrade", null, null);
		ContentValues cv = new ContentValues();
		cv.put("is_upgrading", isUpgrading);
		this.insert("upgrade", cv);
	}

	public final boolean isUpgrading() {
		Cursor c = this.query("upgrade", new String[] { "is_upgrading" },
				null, null);
		boolean b = false;
		if (c.moveToNext()) {
			if (c.getInt(0) == 0) {
				b = false;
			} else {
				b = true;
			}
		}
		c.close();
		return b;
	}
}
