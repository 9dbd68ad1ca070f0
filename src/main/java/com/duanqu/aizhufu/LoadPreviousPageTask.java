/*
 * Prepends the page just before the list window when the user pages backwards, reading it from the
 * database in the background. firstPageNo is decremented first, and the page's offset comes from
 * pageCounts and localCount. The UI part then drops the last page once the window passes five
 * pages of 200, redraws, and either sets scrollFinished or, when offline, sets ready instead.
 */
package com.duanqu.aizhufu;

import android.view.View;
import android.widget.Toast;

import com.duanqu.aizhufu.application.Configuration;
import com.duanqu.aizhufu.application.UserTask;
import com.duanqu.aizhufu.data.SinaContactInfo;
import com.duanqu.aizhufu.util.NetworkUtil;
import com.duanqu.aizhufu.util.SinaContactRepository;

import java.util.List;

final class LoadPreviousPageTask  extends UserTask<Object, Object, List<SinaContactInfo>>{
	LoadPreviousPageTask(ChooseWeiboFriendsActivity activity) {
		this.activity = activity;
	}

	final ChooseWeiboFriendsActivity activity;
	@Override
	public List<SinaContactInfo> doInBackground(Object[] params) {
		return loadPreviousPage();
	}

	@Override
	public void onPostExecute(List<SinaContactInfo> result) {
		super.onPostExecute(result);
		if (result != null) {
			activity.adapter.getContacts().addAll(0, result);
		}
		if ((activity.lastPageNo - activity.firstPageNo + 1) * 200 > 1000) {
			synchronized (activity.adapterLock) {
				List<SinaContactInfo> currentList = activity.adapter.getContacts();
				if (activity.pageCounts != null) {
					// drop the last page shown
					int lastPageStart = currentList.size() - 
							Integer.parseInt(activity.pageCounts[activity.lastPageNo - 1]);
					for (int i = currentList.size() - 1; i >= lastPageStart; i--) {
						currentList.remove(i);
					}
					activity.lastPageNo--;
				}
			}
		}
		activity.adapter.notifyDataSetChanged();
		activity.loadingFooter.setVisibility(View.GONE);
		// When offline only ready is set; scrollFinished stays false, so scrollToFirst and
		// scrollToLast start nothing afterwards.
		if (!NetworkUtil.isNetworkConnected(activity)) {
			Configuration.isNetworkAvailable = false;
			Toast.makeText(activity,
					activity.getString(R.string.networkNotAvailable), Toast.LENGTH_SHORT)
					.show();
			activity.ready = true;
		} else {
			activity.scrollFinished = true;
		}
	}
	
	private List<SinaContactInfo> loadPreviousPage() {
		// Decremented before the checks below, so the window start moves even when null is
		// returned.
		activity.firstPageNo--;
		List<SinaContactInfo> searchResults = null;
		synchronized (ChooseWeiboFriendsActivity.lock){
			if (activity.pageCounts == null 
					|| activity.pageCounts[activity.firstPageNo - 1] == null 
					|| activity.pageCounts[activity.firstPageNo - 1].equals("")) {
				return null;
			}
			int pageSize = Integer.parseInt(activity.pageCounts[activity.firstPageNo - 1]);
			int prePageCount = 0;
			// The sum runs through the page being loaded: with localCount 1 and pages "200;150",
			// firstPageNo 1 sums 200, so the offset is 200 + 1 + 1 - 1 = 201, passed with mode 0.
			for (int i = 0; i < ((activity.firstPageNo - 1) + 1); i++) {
				if (activity.pageCounts != null) {
					prePageCount = prePageCount + Integer.parseInt(activity.pageCounts[i]);
				}
			}
			int offset = prePageCount + 1 + activity.localCount - 1;
			SinaContactRepository sinaContactRepository = new SinaContactRepository(activity);
			searchResults = sinaContactRepository.loadContactsPage(0, activity.type, offset, pageSize);
		}
		return searchResults;
	}
}
