/*
 * Shows a fixed list of recommended apps and starts a download service for the one the user taps.
 * onCreate combines four parallel arrays of title, content, icon and URL into RecommendAppInfo
 * items. RecommendAdapter renders each item as a row whose download button carries its position as
 * a tag. downloadClickListener reads that tag back and consults RecommendDao so that only one
 * recommended app downloads at a time. It then records the choice and passes the URL and title
 * resource to DownloadAppService.
 */
package com.duanqu.aizhufu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.duanqu.aizhufu.dao.RecommendDao;
import com.duanqu.aizhufu.data.RecommendAppInfo;
import com.duanqu.aizhufu.util.NetworkUtil;
import com.duanqu.aizhufu.util.SearchHelper;

import java.util.ArrayList;
import java.util.List;

public class RecommendAppActivity extends Activity {
	private LinearLayout rootLayout;
	private TextView titleView;
	private Button rightButton;
	private Button leftButton;
	private ListView appListView;
	private List<RecommendAppInfo> recommendInfos;
	private RecommendAdapter adapter;

	// app信息
	private int[] titleResIds = new int[] { R.string.recommend_title_duanqu,
			R.string.recommend_title_manmankan, R.string.recommend_title_box,
			R.string.recommend_title_sina };
	/**
	 * These arrays are parallel by index with titleResIds and downloadUrls. onCreate loops up to
	 * titleResIds.length, so every array must have at least that many entries.
	 */
	private int[] contentResIds = new int[] { R.string.recommend_content_duanqu,
			R.string.recommend_content_manmankan,
			R.string.recommend_content_box, R.string.recommend_content_sina };
	private int[] iconResIds = new int[] { R.drawable.recommend_icon_duanqu,
			R.drawable.recommend_icon_manmankan,
			R.drawable.recommend_icon_box, R.drawable.recommend_icon_sina };
	// app下载地址
	private String[] downloadUrls = new String[] {
			"http://m.studio.example/app/client.apk",
			"http://cartoon.vendor.example//cartoon_new//version/cartoon2.0.apk",
			"http://box.vendor.example/android_box/new_android2/AndroidSMSBox2.1.1.apk",
			"http://3g.sina.com.cn/tv/soft/weibo/com.sina.weibo-vn2.4.5-signed-final.apk" };

	@Override
	public boolean onSearchRequested() {
		SearchHelper searchHelper = new SearchHelper();
		searchHelper.openSearch(this);
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.recommend_app);
		leftButton = (Button) findViewById(R.id.leftBtn);
		leftButton.setText(getString(R.string.back));// 左边设置为back
		leftButton.setOnClickListener(backClickListener);

		rightButton = (Button) findViewById(R.id.rightBtn);
		rightButton.setVisibility(View.GONE);

		titleView = (TextView) findViewById(R.id.title);
		titleView.setText(R.string.recommendApp);

		appListView = (ListView) findViewById(R.id.recommend_app_list);
		// A transparent cache colour hint stops the list from painting a solid fill behind its
		// rows while scrolling.
		appListView.setCacheColorHint(0);
		rootLayout = (LinearLayout) findViewById(R.id.root_layout);
		this.recommendInfos = new ArrayList<RecommendAppInfo>();
		RecommendAppInfo info;
		// Item i takes entry i from each array, so list order matches array order.
		for (int i = 0; i < titleResIds.length; i++) {
			info = new RecommendAppInfo();
			info.setIcon(iconResIds[i]);
			info.setTitle(titleResIds[i]);
			info.setContent(contentResIds[i]);
			info.setDownloadUrl(downloadUrls[i]);
			recommendInfos.add(info);
		}
		// setItems must run after construction because it also creates the inflater that getView
		// uses.
		adapter = new RecommendAdapter(this);
		adapter.setItems(recommendInfos);
		appListView.setAdapter(adapter);

	}

	// back
	private OnClickListener backClickListener = new android.view.View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	private OnClickListener downloadClickListener = new android.view.View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!NetworkUtil.isNetworkConnected(RecommendAppActivity.this)) {
				Toast.makeText(RecommendAppActivity.this,
						getString(R.string.net_msg_nonet), Toast.LENGTH_SHORT)
						.show();
			} else {
				// The button tag is the row position set in getView and indexes recommendInfos;
				// the resolved title text is the key used in RecommendDao.
				String title = getText(recommendInfos.get((Integer) v.getTag())
						.getTitle()).toString();
				RecommendDao dao = new RecommendDao(RecommendAppActivity.this);
				int flag = dao.getDownloadFlag(title);
				// A flag of 0 for this title plus no download in progress starts a download, and a
				// flag of 1 means this app is already downloading. Any other case names the app
				// from getDownloadedAppTitle as the busy one. A title with no row is added with
				// addRecommend, while a known title has its flag set to 1.
				if (flag == 0 && dao.isNoneDownloaded()) {

					Toast.makeText(RecommendAppActivity.this,
							title + getString(R.string.recommend_start_to_download),
							Toast.LENGTH_SHORT).show();

					if (!dao.hasRecommend(title)) {
						dao.addRecommend(title);
					} else {
						dao.setDownloadFlag(title, 1);
					}

					Log.e("title", "" + title);
					Log.e("flag", "" + flag);
					Intent intent = new Intent(RecommendAppActivity.this,
							DownloadAppService.class);
					// The service receives the URL and the title resource id, which is an int and
					// not the text.
					intent.putExtra(
							"recommendappurl",
							recommendInfos.get((Integer) v.getTag())
									.getDownloadUrl());
					intent.putExtra("RECOMMEND_TITLE", recommendInfos.get(
							(Integer) v.getTag()).getTitle());
					startService(intent);
				}else if(flag == 1){	
					Toast.makeText(RecommendAppActivity.this,
							title + getString(R.string.recommend_downloading_now),
							Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(
							RecommendAppActivity.this,
							dao.getDownloadedAppTitle()+ getString(R.string.recommend_downloading),
							Toast.LENGTH_SHORT).show();
				}
				// Reached on every branch of the connected path, so the DAO is always closed here.
				dao.close();
			}
		}
	};

	public final class RecommendAdapter extends BaseAdapter {
		private List<RecommendAppInfo> items;
		private Context context;
		private LayoutInflater inflater;

		/**
		 * Replaces the list, notifies observers, and then builds the inflater from the
		 * constructor's context; getView needs this to have run first.
		 */
		public final void setItems(List<RecommendAppInfo> items) {
			this.items = items;
			notifyDataSetChanged();
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public RecommendAdapter(Context context) {
			this.context = context;
		}

		@Override
		public final int getCount() {
			// items is only set by setItems, so this throws if the adapter is queried before
			// setItems has run.
			return items.size();
		}

		@Override
		public final Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public final long getItemId(int position) {
			return position;
		}

		@Override
		public final View getView(int position, View convertView,
				ViewGroup parent) {
			RecommendAppInfo item = items.get(position);
			final class RecommendViewHolder {
				ImageView iconView;
				TextView titleView;
				TextView contentView;
				Button downloadButton;
			}
			RecommendViewHolder holder = new RecommendViewHolder();
			// Every call inflates a new row and ignores convertView; the holder is stored as the
			// row's tag and read straight back.
			convertView = inflater.inflate(R.layout.recommend_app_item, null);
			holder.iconView = (ImageView) convertView
					.findViewById(R.id.recommend_icon);
			holder.titleView = (TextView) convertView
					.findViewById(R.id.recommend_title);
			holder.contentView = (TextView) convertView
					.findViewById(R.id.recommend_content);
			holder.downloadButton = (Button) convertView
					.findViewById(R.id.recommend_download);

			convertView.setTag(holder);

			holder = (RecommendViewHolder) convertView.getTag();
			holder.iconView.setImageDrawable(getResources().getDrawable(
					item.getIcon()));
			holder.titleView.setText(item.getTitle());
			holder.contentView.setText(item.getContent());
			holder.downloadButton.setOnClickListener(downloadClickListener);
			// The position tag is how downloadClickListener finds this row's item.
			holder.downloadButton.setTag(position);

			return convertView;
		}
	}
}
