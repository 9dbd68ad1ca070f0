/*
 * Keeps two integer markers in the prompt table. prompt_operate is set by inserting a new row
 * holding 1, and prompt_update is set by an update with no selection. Both getters read the first
 * row and return 0 when there is none.
 */
package com.duanqu.aizhufu.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public final class PromptDao extends BaseDao {

	public PromptDao(Context context) {
		super(context);
	}

	/**
	 * Each call inserts another row rather than changing an existing one.
	 */
	public final void markPromptOperated() {
		ContentValues cv = new ContentValues();
		cv.put("prompt_operate", 1);
		this.insert("prompt", cv);
	}

	public final void setPromptUpdate(int prompt) {
		ContentValues cv = new ContentValues();
		cv.put("prompt_update", prompt);
		this.update("prompt", cv, null, null);
	}

	public final int getPromptOperate() {
		Cursor c = this.query("prompt", new String[] { "prompt_operate" }, null, null);
		int prompt = 0;
		if (c.moveToFirst()) {
			prompt = c.getInt(0);
		}
		c.close();
		return prompt;
	}

	public final int getPromptUpdate() {
		Cursor c = this.query("prompt", new String[] { "prompt_update" }, null,
				null);
		int prompt = 0;
		if (c.moveToFirst()) {
			prompt = c.getInt(0);
		}
		c.close();
		return prompt;
	}
}
