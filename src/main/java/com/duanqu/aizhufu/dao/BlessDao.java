/*
 * Stores bless rows (id, content, icon uri, icon bytes, icon file uri and parent id) in the bless
 * table and reads them back. save upserts by id with a lookup followed by an update or an insert.
 * The counting methods report how many rows of one parent lie above or below a given id.
 * getIconFileUrisBelow and deleteBelow share one filter, so the file uris of rows can be read
 * before those rows are removed. Every cursor is closed before its method returns.
 */
package com.duanqu.aizhufu.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.duanqu.aizhufu.data.BlessInfo;

import java.util.ArrayList;
import java.util.List;

public final class BlessDao extends BaseDao {

	public BlessDao(Context context) {
		super(context);
	}

	public final void save(BlessInfo blessInfo) {

		// Null string or byte fields are left out of the values, so an update keeps whatever those
		// columns already hold.
		ContentValues cv = new ContentValues();

		// 增加id
		cv.put("id", Integer.valueOf(blessInfo.getId()));

		// 增加内容
		if (blessInfo.getContent() != null) {
			cv.put("content", blessInfo.getContent());
		}

		// 增加图标uri
		if (blessInfo.getIconUri() != null) {
			cv.put("icon_uri", blessInfo.getIconUri());
		}
		
		// 增加图标文件uri
		if (blessInfo.getIconFileUri() != null) {
			cv.put("icon_file_uri", blessInfo.getIconFileUri());
		}

		// 增加图标
		if (blessInfo.getIcon() != null) {
			cv.put("icon", blessInfo.getIcon());
		}

		// 增加parentId
		cv.put("parent_id", Integer.valueOf(blessInfo.getParentId()));

		int blessId = blessInfo.getId();

		// 查询数据库中，是否存在该记录
		Cursor cursor = this.query("bless", new String[] { "id" }, "id=?",
				new String[] { String.valueOf(blessId) });

		// Any matching row makes this an update of every row with that id; no match makes it an
		// insert.
		boolean exists = (cursor.getCount() > 0);

		cursor.close();

		// 如果已存在，则更新该记录
		if (exists) {

			this.update("bless", cv, "id=?", new String[] { String
					.valueOf(blessInfo.getId()) });
		}

		// 如果不存在，则插入该记录
		else {
			this.insert("bless", cv);
		}

	}

	public final void updateIcon(byte[] icon, int id) {
		ContentValues cv = new ContentValues();

		// A null icon leaves the values empty, and SQLiteDatabase.update throws
		// IllegalArgumentException on empty values, so this call needs a non-null array.
		if (icon != null) {
			cv.put("icon", icon);
		}

		this.update("bless", cv, "id=?", new String[] { String.valueOf(id) });
	}
	
	public final void updateIconFileUri(String iconFileUri, int id) {
		ContentValues cv = new ContentValues();

		// As in updateIcon, a null uri leaves the values empty and the update throws.
		if (iconFileUri != null) {
			cv.put("icon_file_uri", iconFileUri);
		}

		this.update("bless", cv, "id=?", new String[] { String.valueOf(id) });
	}
	
	public final void deleteByParentId(int parentId) {
		
		this.delete("bless", "parent_id=?",
				new String[] { String.valueOf(parentId) });
	}

	public final void deleteAll() {
		this.delete("bless", null, null);
	}

	public final int countAfter(int parentId, int maxId) {

		String whereClause;
		String[] whereArgs;

		// A maxId of zero or less drops the id bound and counts every row of the parent. Example:
		// parent 3 with ids 8, 11 and 12 and maxId 10 counts 2; maxId 0 counts 3.
		if (maxId <= 0) {
			// The order by text ends up after the WHERE condition in the built statement and has
			// no effect on the count.
			whereClause = "parent_id=? order by id asc ";
			whereArgs = new String[] {String.valueOf(parentId)};
		} else {
			whereClause = "parent_id=? and id>? order by id asc";
			whereArgs = new String[] { String.valueOf(parentId),
					String.valueOf(maxId) };
		}

		Cursor cursor = this.query("bless", new String[] { "id" }, whereClause,
				whereArgs);

		int count = 0;

		// On an empty cursor moveToFirst fails and count stays 0.
		if (cursor.moveToFirst()) {

			count = cursor.getCount();
		}

		cursor.close();

		Log.e("count_dao", "" + count);

		return count;

	}
	
	public final int countBefore(int parentId, int minId) {

		String whereClause;
		String[] whereArgs;

		// Mirror of countAfter: minId of zero or less counts the whole parent, otherwise only ids
		// strictly below it. Example: ids 8, 11 and 12 with minId 11 count 1.
		if (minId <= 0) {
			whereClause = "parent_id=? order by id desc";
			whereArgs = new String[] {String.valueOf(parentId)};
		} else {
			whereClause = "parent_id=? and id<? order by id desc";
			whereArgs = new String[] { String.valueOf(parentId),
					String.valueOf(minId)};
		}

		Cursor cursor = this.query("bless", new String[] { "id" }, whereClause,
				whereArgs);

		int count = 0;

		if (cursor.moveToFirst()) {

			count = cursor.getCount();
		}

		cursor.close();
		
		Log.e("count_dao", "" + count);

		return count;

	}

	public final List<String> getIconFileUris(int parentId) {
		List<String> iconFileUris = new ArrayList<String>();

		Cursor cursor = this.query("bless", new String[] { "icon_file_uri" } , 
				"parent_id=?", new String[] {String.valueOf(parentId) });
		
		// Rows whose icon_file_uri is null are skipped, so the list can be shorter than the number
		// of rows for the parent.
		while(cursor.moveToNext()) {
			String iconUri = cursor.getString(0);
			
			if(iconUri != null)
				iconFileUris.add(iconUri);
		}

        cursor.close();
		
		return iconFileUris;
	}
	
	public final List<BlessInfo> findBlesses(String selection,
			String[] selectionArgs) {

		List<BlessInfo> blessInfos = new ArrayList<BlessInfo>();
		
		// selection and selectionArgs go to the query as given; a null selection returns every row
		// of the table, in no set order.
		Cursor cursor = this.query("bless",
				new String[] { "id", "content", "icon_uri", "icon", "parent_id", "icon_file_uri" },
				selection, selectionArgs);

        int count = 0;
		
		while (cursor.moveToNext()) {
            // Logs the zero-based index of the row being read.
            Log.e("count", "" + count);

            BlessInfo blessInfo = new BlessInfo();

			// Indexes 0 to 5 follow the projection above; reordering one means reordering the
			// other.
			blessInfo.setId(cursor.getInt(0));
			blessInfo.setContent(cursor.getString(1));
			blessInfo.setIconUri(cursor.getString(2));
			blessInfo.setIcon(cursor.getBlob(3));
			blessInfo.setParentId(cursor.getInt(4));
			blessInfo.setIconFileUri(cursor.getString(5));
			
			blessInfos.add(blessInfo);

            count++;
		}
		
		// 关闭
		cursor.close();

		return blessInfos;
	}

	public final int countByParent(int parentId) {
		int count = 0;

		Cursor cursor = this.query("bless", new String[] { "id" }, 
				"parent_id=?", new String[] { String.valueOf(parentId) });

		if (cursor.moveToFirst()) {
			count = cursor.getCount();
		}

		cursor.close();

		return count;
	}
	
	public final int countByParentDesc(int parentId) {
		int count = 0;

		// Gives the same number as countByParent; the descending order does not change a count.
		Cursor cursor = this.queryWithOrder("bless", new String[] { "id" },
				"parent_id=?", new String[] { String.valueOf(parentId) },
				"id desc");

		if (cursor.moveToFirst()) {
			count = cursor.getCount();
		}

		cursor.close();

		return count;
	}

	public final List<Integer> getIdsByParent(int parentId) {
		List<Integer> ids = new ArrayList<Integer>();

		Cursor cursor = this.queryWithOrder("bless", new String[] { "id" },
				"parent_id=?", new String[] { String.valueOf(parentId) },
				"id desc");

		// Ids come back highest first because of the id desc ordering.
		while (cursor.moveToNext()) {
			ids.add(Integer.valueOf(cursor.getInt(0)));
		}

		cursor.close();

		return ids;
	}

	public final void deleteBelow(int maxId, int parentId) {
		// Only ids strictly below maxId go, so the row whose id equals maxId stays.
		this.delete("bless", "id<? and parent_id=?", new String[] {String.valueOf(maxId), String.valueOf(parentId)});
	}
	
	public final List<String> getIconFileUrisBelow(int maxId, int parentId) {
		List<String> iconFileUris = new ArrayList<String>();

		// Same filter as deleteBelow, so calling this first yields the file uris of exactly the
		// rows deleteBelow removes.
		Cursor cursor = this.query("bless", new String[] { "icon_file_uri" } , 
				"id<? and parent_id=?", new String[] {String.valueOf(maxId), String.valueOf(parentId) });
		
		while(cursor.moveToNext()) {
			String iconUri = cursor.getString(0);
			
			if(iconUri != null)
				iconFileUris.add(iconUri);
		}

        cursor.close();
		
		return iconFileUris;
	}
}
