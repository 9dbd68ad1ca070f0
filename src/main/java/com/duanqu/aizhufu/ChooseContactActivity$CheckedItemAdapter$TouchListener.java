package com.duanqu.aizhufu;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;

/**
 * checkbox item touch listener
 */
final class ChooseContactActivity$CheckedItemAdapter$TouchListener implements
		android.view.View.OnTouchListener {

	final ChooseContactActivity.CheckedItemAdapter owner;
	final CheckBox checkBox;
	final String text;

	ChooseContactActivity$CheckedItemAdapter$TouchListener(
			ChooseContactActivity.CheckedItemAdapter adapter, CheckBox checkbox,
			String s) {
		owner = adapter;
		checkBox = checkbox;
		text = s;
	}

	@Override
	public final boolean onTouch(View view, MotionEvent motionevent) {
		Log.e("onTouch", "onTouch");
		boolean flag1 = false;
		// Only ACTION_DOWN (0) toggles the box, so a tap flips it once and not again on release.
		// The text is both key and value, so duplicates collapse.
		if (motionevent.getAction() == 0) {
			boolean flag;
			if (!checkBox.isChecked()) {
				flag = true;
			} else {
				flag = false;
			}
			checkBox.setChecked(flag);
			if (flag) {
				owner.checkedItems.put(text, text);
			} else {
				owner.checkedItems.remove(text);
			}
		}
		// Always consumes the event, so the checkbox never handles the touch itself.
		flag1 = true;
		return flag1;
	}
}
