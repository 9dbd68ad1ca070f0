/*
 * Persists subject records in the subject table, keyed by id, and maps rows back to SubjectInfo
 * objects. saveSubject calls hasSubject to choose between update and insert. updateSubject,
 * resetBlessUpdateFlag and updateIcon only change an existing row. The two list methods split
 * subjects by flag: flag 0 rows are sorted by order_no, and flag 1 rows are cut to the newest two
 * by update_time. Both list methods read columns by position, so each projection array and its
 * getter indexes must stay in step.
 */
package com.duanqu.aizhufu.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.duanqu.aizhufu.data.SubjectInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 主题表数据操作
 * 
 * 
 */
public final class SubjectDao extends BaseDao {

	public SubjectDao(Context context) {
		super(context);
	}

	/**
	 * Returns null when no subject has this id or when its icon_uri is null.
	 */
	public final String getIconUri(int id) {
		Cursor c = this.query("subject", new String[] { "icon_uri" },
				"id" + "=?", new String[] { String.valueOf(id) });
		String uri = null;
		if (c.moveToFirst()) {
			uri = c.getString(0);
		}
		c.close();
		return uri;
	}

	public final void saveSubject(SubjectInfo subject) {
		ContentValues cv = new ContentValues();
		cv.put("id", subject.getId());
		cv.put("is_show", subject.getIsShow());
		cv.put("order_no", subject.getOrderNo());
		cv.put("content_update_time", subject
				.getContentLastUpdateTime());
		cv.put("total_count", subject.getTotalCount());
		// A null name, icon URI or icon is left out of the values. An update then keeps the stored
		// value, and an insert leaves that column at its default.
		if (subject.getName() != null) {
			cv.put("name", subject.getName());
		}
		cv.put("update_time", subject.getLastUpdateTime());
		if (subject.getIconUri() != null) {
			cv.put("icon_uri", subject.getIconUri());
		}
		cv.put("flag", subject.getFlag());
		cv.put("bless_update_flag", subject.getBlessUpdateFlag());
		if (subject.getIcon() != null) {
			cv.put("icon", subject.getIcon());
		}
		// 如果存在，更新；否则，插入
		if (hasSubject(subject.getId())) {
			this.update("subject", cv, "id" + "=?",
					new String[] { String.valueOf(subject.getId()) });
		} else {
			this.insert("subject", cv);
		}

	}

	public final boolean hasSubject(int id) {
		Cursor c = this.query("subject", new String[] { "id" },
				"id" + "=?", new String[] { String.valueOf(id) });
		boolean exists = c.getCount() > 0;
		c.close();
		return exists;
	}

	/**
	 * Builds the same values as saveSubject but only issues an update, so a subject whose id is
	 * not stored is not added.
	 */
	public final void updateSubject(SubjectInfo subject) {
		ContentValues cv = new ContentValues();
		cv.put("id", subject.getId());
		cv.put("is_show", subject.getIsShow());
		cv.put("order_no", subject.getOrderNo());
		cv.put("content_update_time", subject
				.getContentLastUpdateTime());
		cv.put("total_count", subject.getTotalCount());
		if (subject.getName() != null) {
			cv.put("name", subject.getName());
		}
		cv.put("update_time", subject.getLastUpdateTime());
		if (subject.getIconUri() != null) {
			cv.put("icon_uri", subject.getIconUri());
		}
		cv.put("flag", subject.getFlag());
		cv.put("bless_update_flag", subject.getBlessUpdateFlag());
		if (subject.getIcon() != null) {
			cv.put("icon", subject.getIcon());
		}
		this.update("subject", cv, "id" + "=?",
				new String[] { String.valueOf(subject.getId()) });

	}

	/**
	 * Sets bless_update_flag back to 0 for one subject and leaves its other columns as they are.
	 */
	public final void resetBlessUpdateFlag(int id) {
		ContentValues cv = new ContentValues();
		cv.put("bless_update_flag", 0);
		this.update("subject", cv, "id" + "=?",
				new String[] { String.valueOf(id) });
	}

	public final void updateIcon(byte[] icon, int id) {
		ContentValues cv = new ContentValues();
		if (icon != null) {
			cv.put("icon", icon);
		}
		this.update("subject", cv, "id" + "=?",
				new String[] { String.valueOf(id) });
	}

	public final void deleteSubject(int id) {
		this.delete("subject", "id" + "=?",
				new String[] { String.valueOf(id) });
	}

	/**
	 * Passes a null selection, so the delete is not limited to one id.
	 */
	public final void clearSubjects() {
		this.delete("subject", null, null);
	}

	/**
	 * When the cursor is empty, moveToFirst fails and 0 is returned, which equals getCount in that
	 * case anyway. Otherwise the result is the number of stored ids.
	 */
	public final int getSubjectCount() {
		Cursor c = this.query("subject", new String[] { "id" }, null, null);
		int count = 0;
		if (c.moveToFirst()) {
			count = c.getCount();
		}
		c.close();
		return count;
	}

	/**
	 * Returns 0 when the id is absent.
	 */
	public final int getTotalCount(int id) {
		Cursor c = this.query("subject", new String[] { "total_count" },
				"id" + "=?", new String[] { String.valueOf(id) });
		int tc = 0;
		if (c.moveToFirst()) {
			tc = c.getInt(0);
		}
		c.close();
		Log.e("totalCount_dao", tc + "");
		return tc;
	}

	/**
	 * The selection compares flag to the literal 0 built into the string, so no selection args are
	 * passed.
	 */
	public final List<SubjectInfo> listNormalSubjects() {
		List<SubjectInfo> subjects = new ArrayList<SubjectInfo>();
		Cursor c = this.queryWithOrder("subject", new String[] { "id", "name",
				"update_time", "icon_uri", "flag", "bless_update_flag", "icon",
				"total_count", "content_update_time", "order_no", "is_show" },
				"flag" + "="
						+ 0, null,
				"order_no" + " asc");
		// Indexes 0 to 10 follow the projection order above; for example, index 6 is the icon blob
		// and index 9 is order_no.
		while (c.moveToNext()) {
			SubjectInfo subject = new SubjectInfo();
			subject.setId(c.getInt(0));
			subject.setName(c.getString(1));
			subject.setLastUpdateTime(c.getLong(2));
			subject.setIconUri(c.getString(3));
			subject.setFlag(c.getInt(4));
			subject.setBlessUpdateFlag(c.getInt(5));
			subject.setIcon(c.getBlob(6));
			subject.setTotalCount(c.getInt(7));
			subject.setContentLastUpdateTime(c.getLong(8));
			subject.setOrderNo(c.getInt(9));
			subject.setIsShow(c.getInt(10));
			subjects.add(subject);
		}
		c.close();
		return subjects;
	}

	/**
	 * The order string carries limit 2 after the sort, so at most the two flag 1 subjects with the
	 * highest update_time come back, newest first.
	 */
	public final List<SubjectInfo> listFlaggedSubjects() {
		List<SubjectInfo> subjects = new ArrayList<SubjectInfo>();
		Cursor c = this.queryWithOrder("subject", new String[] { "id", "name",
				"update_time", "icon_uri", "flag", "bless_update_flag", "icon",
				"total_count", "content_update_time", "order_no", "is_show" },
				"flag" + "="
						+ 1, null,
				"update_time" + " desc limit 2");
		while (c.moveToNext()) {
			SubjectInfo subject = new SubjectInfo();
			subject.setId(c.getInt(0));
			subject.setName(c.getString(1));
			subject.setLastUpdateTime(c.getLong(2));
			subject.setIconUri(c.getString(3));
			subject.setFlag(c.getInt(4));
			subject.setBlessUpdateFlag(c.getInt(5));
			subject.setIcon(c.getBlob(6));
			subject.setTotalCount(c.getInt(7));
			subject.setContentLastUpdateTime(c.getLong(8));
			subject.setOrderNo(c.getInt(9));
			subject.setIsShow(c.getInt(10));
			subjects.add(subject);
		}
		c.close();
		return subjects;
	}
}
