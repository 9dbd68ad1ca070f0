/*
 * Keeps favorite blessings in the favorite table, each with an id, content, image bytes, image uri
 * and image file uri, and looks them up by id or by exact content. Inserts never check for an
 * existing row, so one id or content can sit in several rows. Each single-row reader therefore
 * orders by the _id column descending and takes the first row, the one with the highest _id.
 * findAll lists all rows in that same order.
 */
package com.duanqu.aizhufu.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.duanqu.aizhufu.data.FavoriteInfo;

import java.util.ArrayList;
import java.util.List;

public final class FavoriteDao extends BaseDao {

	public FavoriteDao(Context context) {
		super(context);
	}
	
	public final void save(FavoriteInfo favoriteInfo) {

		// Null fields are left out of the values rather than stored.
		ContentValues cv = new ContentValues();
		
		// 增加id
		cv.put("id", Integer.valueOf(favoriteInfo.getId()));
		
		// 增加内容
		if(favoriteInfo.getContent() != null)
			cv.put("content", favoriteInfo.getContent());
		
		// 增加图像
		if(favoriteInfo.getImage() != null)
			cv.put("image", favoriteInfo.getImage());
		
		// 增加图像uri
		if(favoriteInfo.getImageUri() != null)
			cv.put("image_uri", favoriteInfo.getImageUri());

		// 增加图像文件uri
		if(favoriteInfo.getImageFileUri() != null)
			cv.put("image_file_uri", favoriteInfo.getImageFileUri());
		
		// No lookup comes before this insert, and insertOrThrow throws SQLException if the table
		// rejects the row.
		this.insert("favorite", cv);
    }

	public final void updateImageFileUriById(String imageFileUri, int id) {

		ContentValues cv = new ContentValues();

		// 增加图像文件uri
		if(imageFileUri != null)
			cv.put("image_file_uri", imageFileUri);

		// A null imageFileUri leaves the values empty, and SQLiteDatabase.update throws
		// IllegalArgumentException on empty values.
		this.update("favorite", cv, "id=?", new String[] {String.valueOf(id)});
    }
	
	public final void updateImageFileUriByContent(String imageFileUri, String content) {

		ContentValues cv = new ContentValues();

		// 增加图像文件uri
		if(imageFileUri != null)
			cv.put("image_file_uri", imageFileUri);

		// Every row with exactly this content gets the new uri, not only the newest one.
		this.update("favorite", cv, "content=?", new String[] {content});
    }
	
	public final String getImageFileUri(int id) {
		String imageFileUri = null;

		Cursor cursor = this.queryWithOrder("favorite",
				new String[] { "image_file_uri" }, "id=?",
				new String[] { String.valueOf(id) }, "_id desc limit 1");

		if (cursor.moveToFirst()) {
			imageFileUri = cursor.getString(0);
		}

		cursor.close();
		
		return imageFileUri;
	}

	public final String getImageFileUriByContent(String content) {

		String imageFileUri = null;

		Cursor cursor = this.queryWithOrder("favorite",
				new String[] { "image_file_uri" }, "content=?",
				new String[] { content }, "_id desc limit 1");

		if (cursor.moveToFirst()) {
			imageFileUri = cursor.getString(0);
		}

		cursor.close();

		return imageFileUri;
	}

	public final void deleteByContent(String content) {
		// 根据内容删除记录
		this.delete("favorite", "content=?", new String[] { content });
	}
	
	public final void deleteById(int id) {
		// 根据id删除记录
		this.delete("favorite", "id=?", new String[] { String.valueOf(id) });
	}
	
	public final boolean existsById(int id) {
		boolean exists = false;
		
		Cursor cursor = this.queryWithOrder("favorite", new String[] {"id"}, 
				"id=?", new String[] {String.valueOf(id)}, "_id desc");

		// Ordering has no effect on the count; any match gives true.
		exists = (cursor.getCount() > 0) ? true : false;
		
		cursor.close();

		return exists;
	}
	
	public final boolean existsByContent(String content) {
		boolean exists = false;

		Cursor cursor = this.queryWithOrder("favorite", new String[] { "id" },
				"content=?", new String[] { content }, "_id desc");

		exists = (cursor.getCount() > 0) ? true : false;

		cursor.close();

		return exists;
	}
	
	public final FavoriteInfo findById(int id) {
		FavoriteInfo favoriteInfo = null;
		
		Cursor cursor = this.queryWithOrder("favorite", new String[] {"id", "content", "image", "image_uri", "image_file_uri"}, 
				"id=?", new String[] {String.valueOf(id)}, "_id desc");
		
		// The break means the loop body runs at most once, acting as an if. The first row, the one
		// with the highest _id, fills the result, and null is returned when nothing matches.
		while (cursor.moveToFirst()) {
			
			favoriteInfo = new FavoriteInfo();
			
			// 设置id
			favoriteInfo.setId(cursor.getInt(0));
			
			// 设置内容
			favoriteInfo.setContent(cursor.getString(1));
			
			// 设置图像
			favoriteInfo.setImage(cursor.getBlob(2));
			
			// 设置图像uri
			favoriteInfo.setImageUri(cursor.getString(3));
			
			// 设置图像文件uri
			favoriteInfo.setImageFileUri(cursor.getString(4));
			
			break;
			
		}
		
		// 关闭
        cursor.close();

		return favoriteInfo;
	}

	public final FavoriteInfo findByContent(String content) {
		FavoriteInfo favoriteInfo = null;

		Cursor cursor = this.queryWithOrder("favorite", new String[] {"id", "content", "image", "image_uri", "image_file_uri"}, 
				"content=?", new String[] {content}, "_id desc");
		
		// Works like findById, but matches on exact content.
		while (cursor.moveToFirst()) {
			
			favoriteInfo = new FavoriteInfo();
			
			// 设置id
			favoriteInfo.setId(cursor.getInt(0));
			
			// 设置内容
			favoriteInfo.setContent(cursor.getString(1));
			
			// 设置图像
			favoriteInfo.setImage(cursor.getBlob(2));
			
			// 设置图像uri
			favoriteInfo.setImageUri(cursor.getString(3));
			
			// 设置图像文件uri
			favoriteInfo.setImageFileUri(cursor.getString(4));
			
			break;
			
		}
		
		// 关闭
        cursor.close();

		return favoriteInfo;
	}
	
	public final List<FavoriteInfo> findAll() {

		List<FavoriteInfo> favoriteInfos = new ArrayList<FavoriteInfo>();
		
		Cursor cursor = this.queryWithOrder("favorite", new String[] {"id", "content", "image", "image_uri", "image_file_uri"}, 
				null, null, "_id desc");
		
		// Rows arrive highest _id first; an empty table gives an empty list.
		while (cursor.moveToNext()) {
			
			FavoriteInfo favoriteInfo = new FavoriteInfo();
			
			// 设置id
			favoriteInfo.setId(cursor.getInt(0));
			
			// 设置内容
			favoriteInfo.setContent(cursor.getString(1));
			
			// 设置图像
			favoriteInfo.setImage(cursor.getBlob(2));
			
			// 设置图像uri
			favoriteInfo.setImageUri(cursor.getString(3));
			
			// 设置图像文件uri
			favoriteInfo.setImageFileUri(cursor.getString(4));
			
			favoriteInfos.add(favoriteInfo);
		}
		
		// 关闭
		cursor.close();

		// 返回收藏祝福语
		return favoriteInfos;
	}

}
