package com.duanqu.aizhufu;

import android.os.AsyncTask;

import com.duanqu.aizhufu.dao.BlessDao;
import com.duanqu.aizhufu.dao.SubjectDao;
import com.duanqu.aizhufu.dao.SubjectUpdateTimeDao;
import com.duanqu.aizhufu.data.BlessInfo;
import com.duanqu.aizhufu.util.BlessLoader;

import java.util.List;

/**
 * Fetches one page of a subject from the network. minId is 0 for the first page and the current
 * smallest id for older pages. Mode 0 is the initial load and mode 1 an older page.
 */
final class SubjectContentActivity$4 extends AsyncTask {

	final SubjectContentActivity activity;
	final int subjectId;
	final int minId;
	final int mode;

	SubjectContentActivity$4(SubjectContentActivity subjectcontentactivity,
			int i, int k, int l) {
		activity = subjectcontentactivity;
		subjectId = i;
		minId = k;
		mode = l;
	}

	protected Object doInBackground(Object aobj[]) {
		List list = BlessLoader.fetchBlesses(activity, subjectId, minId);
		SubjectContentActivity subjectcontentactivity = activity;
		// Rows are saved on the background thread before the list reaches the adapter.
		if (list != null && list.size() > 0) {
			BlessDao blessdao = new BlessDao(subjectcontentactivity);
			for (int i = 0; i < list.size(); i++)
				blessdao.save((BlessInfo) list.get(i));
			blessdao.close();
		}
		return list;
	}

	protected void onPostExecute(Object obj) {
		List<BlessInfo> list = (List<BlessInfo>) obj;
		if (list != null) {
			// Only the initial load clears the subject's update flag, records the server time when
			// it is positive, and marks the subject updated in MainActivity. A failure there is
			// only logged.
			if (mode == 0) {
				SubjectDao subjectdao = new SubjectDao(activity);
				subjectdao.resetBlessUpdateFlag(activity.subjectId);
				subjectdao.close();
				SubjectUpdateTimeDao subjectupdatetimedao = new SubjectUpdateTimeDao(
						activity);
				long l = BlessLoader.systemTime;
				if (l > 0L)
					subjectupdatetimedao.saveUpdateTime(activity.subjectId, l);
				subjectupdatetimedao.close();
				try {
					MainActivity.getInstance().markSubjectUpdated(
							activity.subjectId);
				} catch (Exception exception1) {
					exception1.printStackTrace();
				}
			}
			activity.adapter.addItems(list);
			// 0 is View.VISIBLE and 8 is View.GONE.
			if (activity.loadingProgress.getVisibility() == 0)
				activity.loadingProgress.setVisibility(8);
			activity.adapter.notifyDataSetChanged();
			BlessLoader.preloadIcons(list, activity.adController);
		}
		// Runs even when the fetch returned null, so a failed request still hides the footer and
		// re-enables older-page loading.
		activity.footerLayout.setVisibility(8);
		try {
			if (activity.progressDialog != null)
				activity.progressDialog.cancel();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		if (mode == 1)
			activity.canLoadMore = true;
	}
}
