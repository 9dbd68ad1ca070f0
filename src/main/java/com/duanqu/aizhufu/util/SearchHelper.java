/*
 * Drives the search screens by opening them after a connectivity check and by loading tag and
 * result data from the server over HTTP. Each opener records the connectivity result in
 * Configuration.isNetworkAvailable before it starts an activity or shows a toast. loadTags and
 * loadBlessings run their fetch inside a UserTask and hand the result back by casting the given
 * Context to SearchingActivity or SearchingDetailActivity, so that context must be of that type.
 */
package com.duanqu.aizhufu.util;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.duanqu.aizhufu.R;
import com.duanqu.aizhufu.SearchingActivity;
import com.duanqu.aizhufu.SearchingDetailActivity;
import com.duanqu.aizhufu.application.Configuration;
import com.duanqu.aizhufu.application.UserTask;
import com.duanqu.aizhufu.data.BlessInfo;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public final class SearchHelper {
	// 点击搜索图标触发的相关操作
	public static void openSearch(Context context) {
		// 如果网络连接的话（有wifi或4/3gwap接入点）
		if (NetworkUtil.isNetworkConnected(context)) {
			// Stored on both branches, so the flag always holds the outcome of the most recent
			// check.
			Configuration.isNetworkAvailable = true;
			Intent intent = new Intent(context, SearchingActivity.class);
			context.startActivity(intent);
		} else {
			Configuration.isNetworkAvailable = false;
			Toast.makeText(context,
					context.getString(R.string.search_icon_on_net),
					Toast.LENGTH_SHORT).show();
		}

	}

	// 显示搜索详细界面操作
	public static void openSearchDetail(Context context, String searchMsg) {

		if (NetworkUtil.isNetworkConnected(context)) {
			Configuration.isNetworkAvailable = true;
			Intent intent = new Intent(context, SearchingDetailActivity.class);
			// The query travels under the key searchMsg, which the receiving activity must read
			// under the same name.
			intent.putExtra("searchMsg", searchMsg);
			context.startActivity(intent);
		} else {
			Configuration.isNetworkAvailable = false;
			Toast.makeText(context,
					context.getString(R.string.networkNotAvailable),
					Toast.LENGTH_SHORT).show();
		}

	}

	public final void loadTags(final Context context,final RelativeLayout layout) {
		// When offline, nothing runs and the layout keeps its visibility.
		if (NetworkUtil.isNetworkConnected(context)) {
			layout.setVisibility(View.VISIBLE);
			UserTask<Object, Integer, String[]> task = new UserTask<Object, Integer, String[]>() {
				@Override
				public final String[] doInBackground(Object[] params) {
					return fetchTags(context);
				}

				@Override
				public final void onPostExecute(String[] tags) {
					super.onPostExecute(tags);
					// Hidden whether tags is null or not, since fetchTags returns null on any
					// failure.
					layout.setVisibility(View.GONE);
					((SearchingActivity)context).showSearchTags(tags);
				}
			};
			task.execute();
		}

	}

	public static String[] fetchTags(Context context) {
		String[] tags = null;
		HttpClientFactory factory = new HttpClientFactory();
		HttpClient client = factory.createHttpClient(context);
		// Each call builds its own client and shuts its connection manager down in finally, so no
		// client is reused across calls.
		String url = ApiUrls.getInstance().searchTagsUrl();
		HttpGet get = new HttpGet(url);

		try {
			HttpResponse response = client.execute(get);
			int responseCode = response.getStatusLine().getStatusCode();
			System.out.println("url:" + ApiUrls.getInstance().searchTagsUrl());
			System.out.println("ResponseCode:" + responseCode);
			if (responseCode == HttpStatus.SC_OK) {
				InputStream is = response.getEntity().getContent();
				byte[] arr = new StreamUtil().readAll(is);

				// Decoded with the platform default charset.
				String tagStr = new String(arr);
				// Empty pieces are dropped: a body of a;;b; gives the two tags a and b.
				String[] tempArr = tagStr.split(";");

				List<String> tagList = new ArrayList<String>();
				for(int i=0;i<tempArr.length;i++){
					if(!tempArr[i].equals("")){
						Log.e("tags["+i+"]",tempArr[i]);
						tagList.add(tempArr[i]);
					}
				}

				tags = new String[tagList.size()];
				for (int i = 0; i < tagList.size(); i++) {
					tags[i] = tagList.get(i);
				}
				is.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			client.getConnectionManager().shutdown();
		}

		// Null when the status is not 200 or any exception occurs, including a failed read that
		// makes readAll return null.
		return tags;
	}

	// 开启搜索计算详细
	public final void loadBlessings(final Context context,
			final String keyword, final int num, final int offset) {
		UserTask<Object, Integer, List<BlessInfo>> task = new UserTask<Object, Integer, List<BlessInfo>>() {

			@Override
			public final List<BlessInfo> doInBackground(Object[] params) {
				return fetchBlessings();
			}

			private List<BlessInfo> fetchBlessings() {
				// Created outside the try so getTotalCount can still be read when the request
				// fails.
				BlessXmlHandler handler = new BlessXmlHandler();
				HttpClientFactory factory = new HttpClientFactory();
				HttpClient client = factory.createHttpClient(context);
				String url = ApiUrls.getInstance().searchListUrl(keyword, num,
						offset);

				HttpGet get = new HttpGet(url);
				List<BlessInfo> blesses = null;
				try {
					HttpResponse response = client.execute(get);

					int responseCode = response.getStatusLine().getStatusCode();


					if (responseCode == HttpStatus.SC_OK) {

						InputStream is = response.getEntity().getContent();
						XmlParserHelper.getInstance().parse(is, handler);
						blesses = handler.getBlesses();

					}

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					client.getConnectionManager().shutdown();
				}

				// Runs on every path, passing whatever count the handler holds even when the
				// request failed or returned non-200.
				int totalCount = handler.getTotalCount();
				((SearchingDetailActivity) context)
						.setTotalCount(totalCount);

				return blesses;
			}

			@Override
			public final void onPostExecute(List<BlessInfo> blessings) {
				super.onPostExecute(blessings);

				// A null list from a failed request becomes onLoadComplete with the same offset
				// instead of a result callback.
				if (blessings != null) {
					((SearchingDetailActivity) context).onBlessingsLoaded(
							offset, blessings);

				} else {
					((SearchingDetailActivity) context).onLoadComplete(offset);
				}

			}
		};

		task.execute();
	}
}
