/*
 * Caches follower contacts, each a long id and a name, in the follower table and pages through
 * them by the table's _id column. save upserts by id, and searchByName does a case-insensitive
 * substring match. findFirst, findPageAfter and findPageBefore return windows of rows in ascending
 * _id order, using _id values as page bounds rather than row positions. count and firstId describe
 * the cached set, and clear empties it.
 */
package com.duanqu.aizhufu.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.duanqu.aizhufu.data.SinaContactInfo;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public final class FollowerDao extends BaseDao {

	public FollowerDao(Context context) {
		super(context);
	}

	public final int count() {
		int count = 0;

		Cursor cursor = this.query("follower", new String[] { "id" }, null,
				null);

		if (cursor.moveToFirst()) {
			count = cursor.getCount();
		}

		cursor.close();

		return count;
	}
	
	/**
	 * Returns the smallest _id, or 0 when the table is empty.
	 */
	public final int firstId() {
		int firstId = 0;
		
		String limit = " asc";

		Cursor cursor = this.queryWithOrder("follower", new String[] {"_id"}, null,
				null, "_id" + limit);

		if (cursor.moveToFirst()) {
			firstId = cursor.getInt(0);
		}

		cursor.close();

		return firstId;
	}
	
	public final void clear() {
		this.delete("follower", null, null);
	}
	
	public final void save(SinaContactInfo sinaContactInfo) {

		ContentValues cv = new ContentValues();

		// 增加id
		cv.put("id", Long.valueOf(sinaContactInfo.getId()));

		// 增加名称
		if (sinaContactInfo.getName() != null) {
			
			String name = sinaContactInfo.getName();

			try {
				// The default charset on Android is UTF-8, so this round trip decodes back to an
				// equal string.
				name = new String(name.getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			cv.put("name", name);
		}

		long sinaId = sinaContactInfo.getId();

		// 查询数据库中，是否存在该记录
		Cursor cursor = this.query("follower", new String[] { "id" }, "id=?",
				new String[] { String.valueOf(sinaId) });

		// Any existing row with this id turns the save into an update; otherwise a new row is
		// inserted.
		boolean exists = (cursor.getCount() > 0);

		cursor.close();

		// 如果已存在，则更新该记录
		if (exists) {

			this.update("follower", cv, "id=?", new String[] { String
					.valueOf(sinaContactInfo.getId()) });
		}

		// 如果不存在，则插入该记录
		else {
			this.insert("follower", cv);
		}

	}

	public final List<SinaContactInfo> searchByName(String keyword) {
		// A null keyword becomes the text %null%. Example: an becomes %an% and matches Dan and
		// ANNA; a % or _ inside the keyword also acts as a wildcard.
		keyword = "%" + keyword + "%";

		List<SinaContactInfo> sinaContactInfos = new ArrayList<SinaContactInfo>();

		Cursor cursor = this.queryWithOrder("follower", new String[] { "id", "name" },
				"name like ? COLLATE NOCASE", new String[] { keyword }, "_id asc");

		while (cursor.moveToNext()) {

			SinaContactInfo sinaContactInfo = new SinaContactInfo();

			sinaContactInfo.setId(cursor.getLong(0));
			sinaContactInfo.setName(cursor.getString(1));

			// 保存
			sinaContactInfos.add(sinaContactInfo);
		}

		// 关闭
		cursor.close();

		return sinaContactInfos;
	}

	public final List<SinaContactInfo> findPageAfter(int startIndex, int count) {

		List<SinaContactInfo> sinaContactInfos = new ArrayList<SinaContactInfo>();

		// The limit is appended to the order-by text because the query helper has no separate
		// limit parameter.
		String limit = " asc limit " + count;

		// startIndex bounds _id and is not an offset: startIndex 20 with count 10 gives up to ten
		// rows with _id from 21 upward, ascending.
		Cursor cursor = this.queryWithOrder("follower", new String[] { "id", "name" },
				"_id > ?", new String[] { String.valueOf(startIndex) },
				"_id" + limit);

		while (cursor.moveToNext()) {

			SinaContactInfo sinaContactInfo = new SinaContactInfo();

			sinaContactInfo.setId(cursor.getLong(0));
			sinaContactInfo.setName(cursor.getString(1));

			// 保存
			sinaContactInfos.add(sinaContactInfo);
		}

		// 关闭
		cursor.close();

		return sinaContactInfos;
	}

	public final List<SinaContactInfo> findPageBefore(int startIndex, int count) {

		List<SinaContactInfo> sinaContactInfos = new ArrayList<SinaContactInfo>();

		String limit = " desc limit " + count;

		Cursor cursor = this.queryWithOrder("follower", new String[] { "id", "name" },
				"_id < ?", new String[] { String.valueOf(startIndex) },
				"_id" + limit);

		while (cursor.moveToNext()) {

			SinaContactInfo sinaContactInfo = new SinaContactInfo();

			sinaContactInfo.setId(cursor.getLong(0));
			sinaContactInfo.setName(cursor.getString(1));

			// 保存
			sinaContactInfos.add(0, sinaContactInfo);
		}

		// 关闭
		cursor.close();

		// 返回列表
		return sinaContactInfos;
	}
	
	public final List<SinaContactInfo> findFirst(int count) {
		
		List<SinaContactInfo> sinaContactInfos = new ArrayList<SinaContactInfo>();

		// A count of 0 builds limit 0 and returns nothing; SQLite treats a negative limit as no
		// limit.
		String limit = " asc limit " + count;

		Cursor cursor = this.queryWithOrder("follower", new String[] { "id", "name" },
				null, null,
				"_id" + limit);

		while (cursor.moveToNext()) {

			SinaContactInfo sinaContactInfo = new SinaContactInfo();

			sinaContactInfo.setId(cursor.getLong(0));
			sinaContactInfo.setName(cursor.getString(1));

			// 保存
			sinaContactInfos.add(sinaContactInfo);
		}

		// 关闭
		cursor.close();

		// 返回列表
		return sinaContactInfos;
	}

}
