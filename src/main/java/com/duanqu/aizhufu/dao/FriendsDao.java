/*
 * Caches friend contacts, each a long id and a name, in the friends table and pages through them
 * by the table's _id column. save upserts by id, and searchByName matches a keyword anywhere in
 * the name, ignoring case. findFirst, findPageAfter and findPageBefore return ascending windows
 * bounded by _id values, not by row positions. count and firstId describe the cached set, and
 * clear empties it.
 */
package com.duanqu.aizhufu.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.duanqu.aizhufu.data.SinaContactInfo;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public final class FriendsDao extends BaseDao {

	public FriendsDao(Context context) {
		super(context);
	}

	/**
	 * Returns the smallest _id, or 0 when the table is empty; callers can use it as a lower bound
	 * for paging.
	 */
	public final int firstId() {
		int firstId = 0;
		
		String limit = " asc";

		Cursor cursor = this.queryWithOrder("friends", new String[] {"_id"}, null,
				null, "_id" + limit);

		if (cursor.moveToFirst()) {
			firstId = cursor.getInt(0);
		}

		cursor.close();

		return firstId;
	}
	
	public final void clear() {
		this.delete("friends", null, null);
	}
	
	public final int count() {
		int count = 0;

		// Counts rows by reading every id; an empty table gives 0.
		Cursor cursor = this.query("friends", new String[] {"id"}, null, null);

		if (cursor.moveToFirst()) {
			count = cursor.getCount();
		}

		cursor.close();

		return count;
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
		Cursor cursor = this.query("friends", new String[] { "id" }, "id=?",
				new String[] { String.valueOf(sinaId) });

		// Any existing row with this id turns the save into an update; otherwise a new row is
		// inserted.
		boolean exists = (cursor.getCount() > 0);

		cursor.close();

		// 如果已存在，则更新该记录
		if (exists) {

			this.update("friends", cv, "id=?", new String[] { String
					.valueOf(sinaContactInfo.getId()) });
		}

		// 如果不存在，则插入该记录
		else {
			this.insert("friends", cv);
		}

	}

	public final List<SinaContactInfo> searchByName(String keyword) {
		
		// 转化为utf-8编码
		String utf8Keyword = keyword;
		
		try {
			// The keyword gets the same round trip as names in save, so both sides of the LIKE
			// comparison have gone through the same conversion.
			utf8Keyword = new String(keyword.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			
			e.printStackTrace();
		}
		
		Log.e("get_utf8Name", "" + utf8Keyword);
		
		// Example: an becomes %an% and matches Dan and ANNA; a % or _ typed by the user also acts
		// as a wildcard.
		String utf8FormatKeyword = "%" + utf8Keyword + "%";

		List<SinaContactInfo> sinaContactInfos = new ArrayList<SinaContactInfo>();

		Cursor cursor = this.queryWithOrder("friends", new String[] { "id", "name" },
				"name like ? COLLATE NOCASE", new String[] { utf8FormatKeyword },
				"_id asc");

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
		// rows with _id from 21 upward.
		Cursor cursor = this.queryWithOrder("friends", new String[] { "id", "name" },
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

		// 取紧邻startIndex之前的记录，再按升序放入列表
		String limit = " desc limit " + count;

		Cursor cursor = this.queryWithOrder("friends", new String[] { "id", "name" },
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

		// A count of 0 returns nothing; SQLite treats a negative limit as no limit.
		String limit = " asc limit " + count;

		Cursor cursor = this.queryWithOrder("friends", new String[] { "id", "name" },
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
