/*
 * Wraps one writable SQLite database, opened from the file duanqu.db3 through DatabaseHelper,
 * behind protected insert, update, delete and query helpers that the table-specific DAO classes
 * extend. Each instance opens its own handle in the constructor and keeps it until close() is
 * called, and every helper goes straight to that handle.
 */
package com.duanqu.aizhufu.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.duanqu.aizhufu.helper.DatabaseHelper;

public class BaseDao {

	private Context context;

	public final Context getContext() {
		return context;
	}

	private SQLiteDatabase database;

	public BaseDao(Context context) {
		this.context = context;
		DatabaseHelper dbHelper = new DatabaseHelper(this.context,
				"duanqu.db3");
		// The handle is opened once here and reused by every helper until close(); each new DAO
		// instance opens another one.
		this.database = dbHelper.getWritableDatabase();
	}

	protected final int delete(String table, String whereClause,
							   String[] whereArgs) {
		return this.database.delete(table, whereClause, whereArgs);
	}

	protected final long insert(String table, ContentValues values)
			throws SQLException {
		// insertOrThrow raises SQLException when the row is rejected, where plain insert would
		// return -1 instead.
		return this.database.insertOrThrow(table, null, values);
	}

	protected final int update(String table, ContentValues values,
							   String whereClause, String[] whereArgs) {
		return this.database.update(table, values, whereClause, whereArgs);
	}

	/**
	 * orderby becomes the ORDER BY text, so callers can also append a LIMIT to it, as the
	 * subclasses do.
	 */
	protected final Cursor queryWithOrder(String table, String[] columns,
			String selection, String[] selectionArgs, String orderby) {
		return this.database.query(table, columns, selection, selectionArgs,
				null, null, orderby);
	}

	protected final Cursor query(String table, String[] columns,
			String selection, String[] selectionArgs) {
		return this.database.query(table, columns, selection, selectionArgs,
				null, null, null);
	}

	public final void close() {
		// The isOpen check makes a second close call do nothing.
		if (this.database != null && this.database.isOpen())
			this.database.close();
	}
	
}
