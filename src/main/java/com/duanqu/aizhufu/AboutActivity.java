/*
 * Shows a static about screen. onCreate sets up the shared header, with a back button, a title and
 * a hidden right button, and fills a ListView with one AboutInfo whose text comes from the
 * about_content string, using the nested AboutInfoAdapter. A second button opens the address held
 * in the duanquurl string with ACTION_VIEW and then closes this screen. The search key opens a
 * search through SearchHelper. Resume and pause are reported to MobclickAgent, and any exception
 * from those calls is printed instead of thrown.
 */
package com.duanqu.aizhufu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.duanqu.aizhufu.data.AboutInfo;
import com.duanqu.aizhufu.util.SearchHelper;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 关于
 */
public class AboutActivity extends Activity {

	private List<AboutInfo> aboutInfos;
	private AboutInfoAdapter adapter;
	private ListView aboutListView;
	private TextView titleView;
	private Button leftButton;
	private Button rightButton;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Android requires window features to be requested before setContentView, so this call
		// comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		leftButton = (Button) this.findViewById(R.id.leftBtn);
		leftButton.setText(getString(R.string.back));

		titleView = (TextView) this.findViewById(R.id.title);
		titleView.setText(getString(R.string.about));

		rightButton = (Button) this.findViewById(R.id.rightBtn);
		rightButton.setVisibility(View.GONE);

		aboutListView = (ListView) findViewById(R.id.AboutListView);
		// The list gets exactly one entry below, so the ListView always shows a single row.
		aboutInfos = new ArrayList<AboutInfo>();

		// 默认添加一段关于文字
		AboutInfo aboutInfo = new AboutInfo();
		String infoStr = getResources().getString(R.string.about_content);

		aboutInfo.setText(infoStr);
		aboutInfos.add(aboutInfo);

		// The adapter only obtains its inflater inside setInfos, so setInfos has to run before
		// setAdapter lets the list ask for rows.
		adapter = new AboutInfoAdapter(this);
		adapter.setInfos(aboutInfos);
		// 设置显示
		aboutListView.setAdapter(adapter);

		leftButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Back only finishes this activity; no result is returned to the caller.
				finish();
			}
		});

		Button about_danqoo_button = (Button) this
				.findViewById(R.id.about_danqoo);
		about_danqoo_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setAction(Intent.ACTION_VIEW);
				// Whatever activity handles ACTION_VIEW for this URI opens it, usually a browser.
				i.setData(Uri.parse(AboutActivity.this
						.getString(R.string.duanquurl)));
				startActivity(i);
				// Finishing after the launch means pressing back from the opened page does not
				// return to this screen.
				finish();
			}
		});
	}

	/**
	 * Binds a list of AboutInfo to rows inflated from about_item, each showing the entry's text in
	 * its Text view.
	 */
	public final class AboutInfoAdapter extends BaseAdapter {

		private List<AboutInfo> infos;
		private LayoutInflater inflater;
		private Context context;

		public AboutInfoAdapter(Context context) {
			this.context = context;
		}

		/**
		 * getCount and getView dereference infos and inflater, so they throw NullPointerException
		 * until this has been called once.
		 */
		public final void setInfos(List<AboutInfo> infos) {
			this.infos = infos;
			notifyDataSetChanged();
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public final int getCount() {
			return infos.size();
		}

		@Override
		public final Object getItem(int position) {
			return infos.get(position);
		}

		@Override
		public final long getItemId(int position) {
			// Row ids are just positions, so they are not stable if the list changes.
			return position;
		}

		@Override
		public final View getView(int position, View convertView,
				ViewGroup parent) {

			AboutItemHolder holder = null;
			AboutInfo info = infos.get(position);
			convertView = inflater.inflate(R.layout.about_item, null);
			holder = new AboutItemHolder();

			holder.text = (TextView) convertView.findViewById(R.id.Text);
			holder.text.setText(info.getText());

			convertView.setTag(holder);

			return convertView;
		}

		private final class AboutItemHolder {
			TextView text;
		}
	}

	@Override
	public boolean onSearchRequested() {
		// Returning true tells Android the search request was handled here.
		SearchHelper sh = new SearchHelper();
		sh.openSearch(this);
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Exceptions from MobclickAgent are caught and printed so they cannot break the lifecycle
		// callback.
		try {
			MobclickAgent.onResume(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		try {
			MobclickAgent.onPause(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
