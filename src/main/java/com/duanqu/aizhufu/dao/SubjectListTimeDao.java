/*
 * Stores a single last-update time for the subject list in a one-row table: save upserts it and
 * getLastUpdateTime reads it back, with 0 when nothing is stored.
 */
package com.duanqu.aizhufu.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

public final class SubjectListTimeDao extends BaseDao {
    public SubjectListTimeDao(Context context) {
        super(context);
    }

    public final void save(long lastUpdateTime) {

        Log.e("----------insert_lastUpdateTime", "" + lastUpdateTime);

        ContentValues cv = new ContentValues();

        cv.put("last_update_time", Long.valueOf(lastUpdateTime));

        Cursor cursor = this.query("last_fetch_subject_list_time", new String[]{"last_update_time"}, null, null);

        // Inserts happen only on an empty table, so the null-WHERE update below rewrites that
        // single row.
        boolean exists = (cursor.getCount() > 0) ? true : false;

        cursor.close();

        if (exists) {
            this.update("last_fetch_subject_list_time", cv, null, null);
        } else {
            this.insert("last_fetch_subject_list_time", cv);
        }
    }

    public final long getLastUpdateTime() {
        long lastUpdateTime = 0;

        Cursor cursor = this.query("last_fetch_subject_list_time", new String[]{"last_update_time"}, null, null);

        // An empty table leaves the value at 0.
        if (cursor.moveToFirst()) {
            lastUpdateTime = cursor.getLong(0);
        }

        cursor.close();

        return lastUpdateTime;
    }

    public final void clear() {
        // After this, getLastUpdateTime returns 0 until the next save.
        this.delete("last_fetch_subject_list_time", null, null);
    }
}
