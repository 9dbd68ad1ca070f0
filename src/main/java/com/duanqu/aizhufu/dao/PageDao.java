/*
 * Keeps paging state for the friends and follower lists in the page table: the highest page
 * number, the total count and the page count for each. Every writer first calls hasRow, then
 * either updates with no WHERE clause or inserts when the table is empty. getPageInfo reads the
 * first row back into a PageInfo. Page counts are stored and read as strings, the other values as
 * ints.
 */
package com.duanqu.aizhufu.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.duanqu.aizhufu.data.PageInfo;

public final class PageDao extends BaseDao {

	public PageDao(Context context) {
		super(context);
	}
	
	/**
	 * Fetches all columns only to count rows; any row at all makes the writers update instead of
	 * insert.
	 */
	private boolean hasRow() {
		boolean exists = false;

		Cursor cursor = this.query("page", null, null, null);

		int count = cursor.getCount();

		exists = count > 0 ? true : false;

		cursor.close();

		return exists;
	}
	
	public final void save(PageInfo pageInfo) {
		ContentValues cv = new ContentValues();

		// friends_page_index is filled from the max page number, and getPageInfo reads it back
		// into the same field.
		cv.put("friends_page_index", pageInfo.getFriendsMaxPageNo());
		cv.put("follower_page_index", pageInfo.getFollowerMaxPageNo());
		
		cv.put("friends_total_count", pageInfo.getFriendsTotalCount());
		cv.put("follower_total_count", pageInfo.getFollowerTotalCount());
		
		cv.put("friends_page_count", pageInfo.getFriendsPageCount());
		cv.put("follower_page_count", pageInfo.getFollowerPageCount());

		boolean exists = this.hasRow();

		// 如果存在，则进行更新操作
		if (exists) {
			// Inserts only happen on an empty table, so these methods never add a second row, and
			// the null WHERE clause updates that one row.
			this.update("page", cv, null, null);
		}

		// 否则，插入记录
		else {

			this.insert("page", cv);
		}
	}

	public final PageInfo getPageInfo() {
		PageInfo pageInfo = new PageInfo();

		Cursor cursor = this.query("page", new String[] { "friends_page_index",
				"follower_page_index", "friends_total_count", "follower_total_count", "friends_page_count", "follower_page_count" }, null, null);

		// On an empty table the PageInfo comes back with none of its setters called.
		if (cursor.moveToFirst()) {
			pageInfo.setFriendsMaxPageNo(cursor.getInt(0));
			pageInfo.setFollowerMaxPageNo(cursor.getInt(1));

			pageInfo.setFriendsTotalCount(cursor.getInt(2));
			pageInfo.setFollowerTotalCount(cursor.getInt(3));
			
			// Read as strings, matching the String parameters of the page count setters below.
			pageInfo.setFriendsPageCount(cursor.getString(4));
			pageInfo.setFollowerPageCount(cursor.getString(5));
		}

		cursor.close();

		return pageInfo;
	}

	public final void setFriendsPageIndex(int index) {
		ContentValues cv = new ContentValues();

		cv.put("friends_page_index", index);

		boolean exists = this.hasRow();

		// 如果存在，则进行更新操作
		if (exists) {
			this.update("page", cv, null, null);
		}

		// 否则，插入记录
		else {
			// On insert only this column is set; the other columns are left to the table.
			this.insert("page", cv);
		}

	}

	public final void setFollowerPageIndex(int index) {
		ContentValues cv = new ContentValues();

		cv.put("follower_page_index", index);

		boolean exists = this.hasRow();

		// 如果存在，则进行更新操作
		if (exists) {
			this.update("page", cv, null, null);
		}

		// 否则，插入记录
		else {
			this.insert("page", cv);
		}
	}
	
	public final void setFriendsTotalCount(int count) {
		ContentValues cv = new ContentValues();

		cv.put("friends_total_count", count);

		boolean exists = this.hasRow();

		// 如果存在，则进行更新操作
		if (exists) {
			this.update("page", cv, null, null);
		}

		// 否则，插入记录
		else {
			this.insert("page", cv);
		}
	}

	public final void setFollowerTotalCount(int count) {
		ContentValues cv = new ContentValues();

		cv.put("follower_total_count", count);

		boolean exists = this.hasRow();

		// 如果存在，则进行更新操作
		if (exists) {
			this.update("page", cv, null, null);
		}

		// 否则，插入记录
		else {
			this.insert("page", cv);
		}
	}

	public final void setFollowerPageCount(String count) {
		
		Log.e("followerPageCount", count + "");
		
		ContentValues cv = new ContentValues();

		cv.put("follower_page_count", count);

		boolean exists = this.hasRow();

		// 如果存在，则进行更新操作
		if (exists) {
			this.update("page", cv, null, null);
		}

		// 否则，插入记录
		else {
			this.insert("page", cv);
		}
	}
	
	public final void setFriendsPageCount(String count) {
		
		Log.e("friendsPageCount", count + "");
		
		ContentValues cv = new ContentValues();

		cv.put("friends_page_count", count);

		boolean exists = this.hasRow();

		// 如果存在，则进行更新操作
		if (exists) {
			this.update("page", cv, null, null);
		}

		// 否则，插入记录
		else {
			this.insert("page", cv);
		}
	}

	public final void clear() {
		// After clear, the next write inserts a fresh row holding only the columns it sets.
		this.delete("page", null, null);
	}
}
