/*
 * Appends page lastPageNo to the list window from the database, after scrollToLast has advanced
 * lastPageNo and waited for the page to be stored. The background part works out where that page's
 * rows start from pageCounts and localCount; the UI part appends them, drops the first page once
 * the window passes five pages of 200, and sets scrollFinished again.
 */
package com.duanqu.aizhufu;

import android.util.Log;
import android.view.View;

import com.duanqu.aizhufu.application.UserTask;
import com.duanqu.aizhufu.data.SinaContactInfo;
import com.duanqu.aizhufu.util.SinaContactRepository;

import java.util.List;

final class LoadNextPageTask extends UserTask<Object, Object, List<SinaContactInfo>> {
	LoadNextPageTask(ChooseWeiboFriendsActivity activity) {
		this.activity = activity;
	}
	final ChooseWeiboFriendsActivity activity;
	@Override
	public List<SinaContactInfo> doInBackground(Object[] params) {
		Log.e("scrollToLast_doInBackground", "scrollToLast_doInBackground");
		List<SinaContactInfo> searchResults = null;
		// With no usable count for the page, null is returned and nothing is appended, but the UI
		// part still redraws and sets scrollFinished.
		if ((activity.pageCounts == null)
				|| ((activity.lastPageNo - 1 < 0))
				|| ((activity.lastPageNo - 1 > (activity.pageCounts.length - 1))
						|| (activity.pageCounts[(activity.lastPageNo - 1)] == null) 
						|| (activity.pageCounts[(activity.lastPageNo - 1)].equals("")))) {
			return null;
		}
		int pageSize = Integer.parseInt(activity.pageCounts[(activity.lastPageNo - 1)]);
		if (pageSize == 0) {
			return null;
		}
		synchronized (ChooseWeiboFriendsActivity.lock) {
			int prePageCount = 0;
			for (int i = (activity.lastPageNo - 1) - 1; i >= 0; i--) {
				if (activity.pageCounts != null) {
					prePageCount = prePageCount
							+ Integer.parseInt(activity.pageCounts[i]);
				}
			}
			// localCount plus the sizes of the pages before this one, minus 1: with localCount 1
			// and pages "200;200;150", page 3 starts at offset 1 + 400 - 1 = 400.
			int offset = activity.localCount + prePageCount - 1;
			SinaContactRepository sinaContactRepository = new SinaContactRepository(
					activity);
			searchResults = sinaContactRepository.loadContactsPage(1,
					activity.type, offset, pageSize);
		}
		return searchResults;
	}

	@Override
	public void onPostExecute(List<SinaContactInfo> result) {
		super.onPostExecute(result);
		Log.e("-----result", result + "");
		if (result != null) {
			activity.adapter.getContacts().addAll(result);
			Log.e("-----size", result.size() + "");
			Log.e("-----size_1", activity.adapter.getContacts().size() + "");
		}
		// Five pages of 200 is the limit: firstPageNo 1 and lastPageNo 6 gives 6 × 200 = 1200 >
		// 1000, so page 1's rows are removed from the front, last index first.
		if ((activity.lastPageNo - activity.firstPageNo + 1) * 200 > 1000) {
			synchronized (activity.adapterLock) {
				List<SinaContactInfo> currentList = activity.adapter
						.getContacts();
				if (activity.pageCounts != null) {
					// drop the first page shown
					for (int i = Integer.parseInt(activity.pageCounts[(activity.firstPageNo - 1)]) - 1; i >= 0; i--) {
						currentList.remove(i);
					}
					activity.firstPageNo++;
				}
			}
		}
		activity.adapter.notifyDataSetChanged();
		activity.loadingFooter.setVisibility(View.GONE);
		activity.scrollFinished = true;
	}
}
