/*
 * Creates and migrates the app's SQLite database at schema version 3 from SQL scripts in the
 * assets "schema" folder. A new database runs schema.sql. An upgrade first prunes rows depending
 * on the versions, then runs one updateN_M.sql script per version step, in order.
 */
package com.duanqu.aizhufu.helper;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.duanqu.aizhufu.application.Configuration;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public final class DatabaseHelper extends SQLiteOpenHelper {
	private Context context;

	public DatabaseHelper(Context context, String name) {
		super(context, name, null, 3);
		this.context = context;
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {

		executeSqlFile(db, "schema.sql");
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.e("oldVersion", oldVersion + "");
		Log.e("newVersion", newVersion + "");
		// 迭代执行的更新
		if (newVersion > oldVersion) {
			Configuration.oldVersion = oldVersion;
			// Coming from version 1: for each subject with flag=1, it deletes the bless rows with
			// flag=0 under that id and any subject row with that id and flag=0.
			if (oldVersion == 1) {
				List<Integer> idList = querySubjectIds(db);
				for (int i = 0; i < idList.size(); i++) {
					Log.e("+++++++id", "" + idList.get(i));
					db.delete("bless", "flag=0 and parent_id=?",
							new String[] { String.valueOf(idList.get(i)) });
					db.delete("subject", "id=? and flag=0", new String[] { String.valueOf(idList.get(i)) });
				}
			}
			if (newVersion == 3) {
				db.delete("friends", null, null);
				db.delete("follower", null, null);
				db.delete("page", null, null);
			}

			// Steps run in sequence; for example, going from 1 to 3 runs update1_2.sql and then
			// update2_3.sql.
			int differ = newVersion - oldVersion;
			for (int i = 0; i < differ; i++) {
				String sqlFileName = "update" + (oldVersion + i) + "_" + (oldVersion + i + 1) + ".sql";
				executeSqlFile(db, sqlFileName);
			}
		}
	}

	private void executeSqlFile(SQLiteDatabase db, String sqlFileName) {
		BufferedReader reader = null;
		try {
			// A missing or unreadable script ends in the swallowed IOException, so the rest of
			// that script is skipped and no error reaches the caller.
			reader = new BufferedReader(new InputStreamReader(context.getAssets().open("schema/" + sqlFileName)));
			String sqlLine = "";
			String tempString = null;
			while ((tempString = reader.readLine()) != null) {
				// Lines are joined with no separator until one ends in ';'. Every ';' is then
				// stripped and the text executed, and any text after the last ';' is never run.
				sqlLine += tempString;
				if (tempString.trim().endsWith(";")) {
					db.execSQL(sqlLine.replace(";", ""));
					sqlLine = "";
				}
			}
		} catch (IOException e) {
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e1) {
				}
			}
		}
	}

	private static List<Integer> querySubjectIds(SQLiteDatabase db) {
		List<Integer> result = new ArrayList<Integer>();
		Cursor cursor = db.query("subject", new String[] { "id" }, "flag=1", null, null, null, null);
		while (cursor.moveToNext()) {
			result.add(cursor.getInt(0));
		}
		cursor.close();
		return result;
	}
}
