package com.duanqu.aizhufu;

import com.duanqu.aizhufu.application.UserTask;

import java.util.List;

/**
 * 异步加载联系人
 */
final class ChooseContactActivity$ContactLoader extends UserTask {

	final ChooseContactActivity activity;

	ChooseContactActivity$ContactLoader(ChooseContactActivity activity) {
		this.activity = activity;
	}

	@Override
	public final Object doInBackground(Object aobj[]) {
		return activity.loadContacts();
	}

	@Override
	public final void onPostExecute(Object obj) {
		obj = (List) obj;
		super.onPostExecute(obj);
		// Hands the loaded contacts to the activity through access$400.
		ChooseContactActivity.access$400(activity, ((List) (obj)));
	}
}
