package com.duanqu.aizhufu;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * 输入内容变化时重新执行搜索
 */
final class ChooseContactActivity$SearchWatcher implements TextWatcher {

	final ChooseContactActivity activity;

	ChooseContactActivity$SearchWatcher(ChooseContactActivity activity) {
		this.activity = activity;
	}

	@Override
	public void afterTextChanged(Editable arg0) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	/**
	 * Every change, deletions included, stores the whole current text on the activity and starts a
	 * new SearchTask for it.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		activity.searchText = s.toString();
		activity.new SearchTask().execute(new ChooseContactActivity[] { activity });
	}
}
