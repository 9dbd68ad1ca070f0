package com.duanqu.aizhufu;

import android.view.View;
import android.widget.AdapterView;

final class SubjectContentActivity$1 implements AdapterView.OnItemLongClickListener {

	final SubjectContentActivity activity; 
	
	SubjectContentActivity$1(SubjectContentActivity subjectcontentactivity) {
		activity = subjectcontentactivity;
	}

	public boolean onItemLongClick(AdapterView adapterview, View view, int position, long id) {
		// The row's tag is the ViewHolder set in getView, which lets the menu update that row's
		// collect icon.
		com.duanqu.aizhufu.SubjectContentActivity.BlessAdapter.ViewHolder holder = (com.duanqu.aizhufu.SubjectContentActivity.BlessAdapter.ViewHolder)view.getTag();
		return activity.showItemMenu(position, holder);
	}
}
