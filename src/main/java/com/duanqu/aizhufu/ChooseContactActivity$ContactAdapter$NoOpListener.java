package com.duanqu.aizhufu;

import android.content.DialogInterface;

/**
 * A dialog button listener that does nothing. Clicking the button only closes the dialog.
 */
final class ChooseContactActivity$ContactAdapter$NoOpListener implements
		android.content.DialogInterface.OnClickListener {

	final ChooseContactActivity.ContactAdapter owner;

	ChooseContactActivity$ContactAdapter$NoOpListener(
			ChooseContactActivity.ContactAdapter adapter) {
		owner = adapter;
	}

	@Override
	public final void onClick(DialogInterface dialoginterface, int i) {
	}
}
