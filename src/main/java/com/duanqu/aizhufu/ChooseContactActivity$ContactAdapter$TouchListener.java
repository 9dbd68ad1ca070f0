package com.duanqu.aizhufu;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;

import com.duanqu.aizhufu.data.ContactInfo;

/**
 * Binds one row's contact, checkbox and position, so the adapter's onItemTouch can handle that
 * row. Its return value decides whether the touch is consumed.
 */
final class ChooseContactActivity$ContactAdapter$TouchListener implements
		android.view.View.OnTouchListener {

	final ChooseContactActivity.ContactAdapter owner;
	final ContactInfo info;
	final CheckBox checkBox;
	final int position;

	ChooseContactActivity$ContactAdapter$TouchListener(
			ChooseContactActivity.ContactAdapter contactadapter,
			ContactInfo contactinfo, CheckBox checkbox, int i) {
		owner = contactadapter;
		info = contactinfo;
		checkBox = checkbox;
		position = i;
	}

	@Override
	public final boolean onTouch(View view, MotionEvent motionevent) {
		Log.e("onTouch", "onTouch");
		return owner.onItemTouch(motionevent, info, checkBox, position);
	}
}
