/*
 * Tabbed manager for scheduled items: tab 0 lists timed weibo entries (TimerWeiboInfo) and tab 1
 * lists timed SMS entries (TimerSmsInfo). onCreate loads both lists from their DAOs into blogInfos
 * and smsInfos. Both tabs share one inflated view, one ListView and one TimerAdapter, and the
 * adapter's data is swapped to the matching list on each tab change. Broadcasts handled by
 * refreshReceiver (remove by id or reload) and messages to messageHandler (remove an object) keep
 * the lists current. The right button and list clicks open send or login screens, and the back key
 * offers to exit the app.
 */
package com.duanqu.aizhufu;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabContentFactory;
import android.widget.TextView;

import com.duanqu.aizhufu.application.Configuration;
import com.duanqu.aizhufu.dao.TimerBlogDao;
import com.duanqu.aizhufu.dao.TimerSmsDao;
import com.duanqu.aizhufu.dao.WeiboDao;
import com.duanqu.aizhufu.data.TimerSmsInfo;
import com.duanqu.aizhufu.data.TimerWeiboInfo;
import com.duanqu.aizhufu.util.SearchHelper;
import com.duanqu.aizhufu.util.SinaContactRepository;
import com.duanqu.aizhufu.view.TimerManagerItemView;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 定时管理主页面
 */
public class TimerManagerTabActivity extends TabActivity implements
		TabContentFactory {

	/**
	 * Set in onCreate and cleared in onDestroy, so it refers to the most recently created screen
	 * until that screen is destroyed.
	 */
	private static TimerManagerTabActivity instance;
	private TabHost tabHost;
	private Button rightButton;
	private ListView listView;
	private List<TimerSmsInfo> smsInfos;
	private List<TimerWeiboInfo> blogInfos;
	private TimerAdapter adapter;
	/**
	 * Inflated once by createTabContent and returned for both tabs.
	 */
	private View tabContentView = null;
	/**
	 * Registered in onCreate for four actions and unregistered in onDestroy.
	 */
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("refresh_timer_sms_list")){
				TimerSmsInfo timerSmsInfo = (TimerSmsInfo)intent.getSerializableExtra("timerSmsInfo");
				Log.e("TimerManagerTabActivity", "onReceive");
				boolean contains = false;
				int index = -1;
				// Linear search for the entry whose getId() matches the broadcast entry; only the
				// first match is removed.
				for(int i = 0;i<smsInfos.size();i++){
					if(smsInfos.get(i).getId() == timerSmsInfo.getId()){
						contains = true;
						index = i;
						break;
					}
				}
				if(contains){
					Log.e("TimerManagerTabActivity", "onReceive_contains");
					smsInfos.remove(index);
					// The adapter is rebound only while the SMS tab is showing; otherwise
					// TabChangeListener picks up the shortened list on the next switch to tab 1.
					if(tabHost.getCurrentTab() == 1){
						adapter.setData(smsInfos);
						adapter.notifyDataSetChanged();
					}
				}
			}else if(intent.getAction().equals("refresh_timer_blog_list")){
				TimerWeiboInfo timerBlogInfo = (TimerWeiboInfo)intent.getSerializableExtra("timerBlogInfo");
				boolean contains = false;
				int index = -1;
				for(int i = 0;i<blogInfos.size();i++){
					if(blogInfos.get(i).getId() == timerBlogInfo.getId()){
						contains = true;
						index = i;
						break;
					}
				}
				if(contains){
					blogInfos.remove(index);
					if(tabHost.getCurrentTab() == 0){
						adapter.setData(blogInfos);
						adapter.notifyDataSetChanged();
					}
				}
			}else if(intent.getAction().equals("refetch_timer_sms_list")){
				// clear() empties the old list object, which the adapter may still reference,
				// before the field points at the freshly loaded list.
				smsInfos.clear();
				TimerSmsDao timerSmsDao = new TimerSmsDao(TimerManagerTabActivity.this);
				smsInfos = timerSmsDao.listTimerSms();
				timerSmsDao.close();
				if(tabHost.getCurrentTab() == 1){
					adapter.setData(smsInfos);
					adapter.notifyDataSetChanged();
				}
			}else if(intent.getAction().equals("refetch_timer_blog_list")){
				blogInfos.clear();
				TimerBlogDao timerBlogDao = new TimerBlogDao(TimerManagerTabActivity.this);
				blogInfos = timerBlogDao.listTimerBlogs();
				timerBlogDao.close();
				if(tabHost.getCurrentTab() == 0){
					adapter.setData(blogInfos);
					adapter.notifyDataSetChanged();
				}
			}
		}
	};
	
	/**
	 * Removes the element equal to msg.obj from the matching list, using the info class's equals
	 * (identity unless overridden). Messages carrying other objects are ignored.
	 */
	public Handler messageHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.obj instanceof TimerSmsInfo){
				smsInfos.remove(msg.obj);
				if(tabHost.getCurrentTab() == 1){
					adapter.setData(smsInfos);
					adapter.notifyDataSetChanged();
				}
			}else if(msg.obj instanceof TimerWeiboInfo){
				blogInfos.remove(msg.obj);
				if(tabHost.getCurrentTab() == 0){
					adapter.setData(blogInfos);
					adapter.notifyDataSetChanged();
				}
			}
		};
	};

	@Override
	public boolean onSearchRequested() {
		new SearchHelper();
		SearchHelper.openSearch(this);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		instance = null;
		// Undoes the registerReceiver call made in onCreate.
		unregisterReceiver(refreshReceiver);
		Log.e("instance_onDestroy", instance+"");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		IntentFilter filter = new IntentFilter();
		filter.addAction("refresh_timer_sms_list");
		filter.addAction("refresh_timer_blog_list");
		filter.addAction("refetch_timer_sms_list");
		filter.addAction("refetch_timer_blog_list");
		// Registered before the lists are built. onReceive runs on the main thread, so it cannot
		// run until onCreate has finished filling them.
		registerReceiver(refreshReceiver, filter);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.timer_manager_tab_view);
		instance = this;
		Log.e("instance_onCreate", instance+"");
		// These empty lists are replaced right away by the DAO results below.
		smsInfos = new ArrayList<TimerSmsInfo>();
		blogInfos = new ArrayList<TimerWeiboInfo>();
		TimerSmsDao timerSmsDao = new TimerSmsDao(this);
		smsInfos = timerSmsDao.listTimerSms();
		timerSmsDao.close();
		TimerBlogDao timerBlogDao = new TimerBlogDao(this);
		blogInfos = timerBlogDao.listTimerBlogs();
		timerBlogDao.close();
		Button backButton = (Button) findViewById(R.id.leftBtn);
		backButton.setVisibility(View.GONE);
		rightButton = (Button) findViewById(R.id.rightBtn);
		rightButton.setText("");
		rightButton.setBackgroundResource(R.drawable.sina_top);
		rightButton.setOnClickListener(addClickListener);
		TextView titleView = (TextView) findViewById(R.id.title);
		titleView.setText(R.string.timer_manager_title);
		tabHost = getTabHost();
		// Plain centered TextViews serve as tab indicators, which is why the loops below can cast
		// each tab widget child to TextView.
		TextView[] tabItem = new TextView[2];
		for (int i = 0; i < tabItem.length; i++) {
			tabItem[i] = new TextView(this);
			TextView tView = tabItem[i];
			tView.setGravity(Gravity.CENTER);
		}
		tabItem[0].setText(R.string.timer_tab_tag_1); // tab标题
		tabItem[1].setText(R.string.timer_tab_tag_2);
		// Both tabs use this activity as their TabContentFactory, so createTabContent is called
		// for each tab.
		tabHost.addTab(tabHost.newTabSpec(getString(R.string.timer_tab_tag_1))
				.setIndicator(tabItem[0]).setContent(this));
		tabHost.addTab(tabHost.newTabSpec(getString(R.string.timer_tab_tag_2))
				.setIndicator(tabItem[1]).setContent(this));
		tabHost.setCurrentTab(0);
		int tabWidgetNum = tabHost.getTabWidget().getChildCount();
		// Attached after setCurrentTab(0), so the loop below styles the initial selection, not
		// TabChangeListener.
		tabHost.setOnTabChangedListener(new TabChangeListener());

		TextView textView = null;
		for (int i = 0; i < tabWidgetNum; i++) {
			textView = (TextView) tabHost.getTabWidget().getChildAt(i);
			LinearLayout.LayoutParams tabparams = (LinearLayout.LayoutParams) textView.getLayoutParams();
			textView.setLayoutParams(tabparams);
			// Tab 0 starts selected and gets the solid 0xffEDEDED color; the other tab gets
			// blog_tab_bg.
			if (i == 0) {
				textView.setBackgroundColor(0xffEDEDED);
			} else {
				textView.setBackgroundResource(R.drawable.blog_tab_bg);
			}
		}
	}

	@Override
	public View createTabContent(String tag) {
		if (tabContentView == null) {
			// attachToRoot is false because the TabHost adds the returned view itself.
			tabContentView = getLayoutInflater().inflate(
					R.layout.time_send_manager, tabHost.getTabContentView(),
					false);
			listView = (ListView) tabContentView
					.findViewById(R.id.time_send_list);
			listView.setOnItemClickListener(itemClickListener);
		}
		if (adapter == null) {
			adapter = new TimerAdapter();
			adapter.setData(blogInfos);
			listView.setAdapter(adapter);
		}
		return tabContentView;
	}

	/**
	 * On the SMS tab, opens SendSMSActivity for a new message. Otherwise it opens
	 * LoginWeiboActivity when getBanding() is 0 and WeiboSendActivity for any other value, started
	 * through the context of a SinaContactRepository built on this activity.
	 */
	private OnClickListener addClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (tabHost.getCurrentTab() == 1) {
				Intent intent = new Intent(TimerManagerTabActivity.this,
						SendSMSActivity.class);
				startActivity(intent);
			} else {
				SinaContactRepository sinaContactRepository = new SinaContactRepository(TimerManagerTabActivity.this);
				Intent intent;
				WeiboDao weiboDao = new WeiboDao(sinaContactRepository.context);
				if(weiboDao.getBanding() == 0){
					intent = new Intent(sinaContactRepository.context,LoginWeiboActivity.class);
					sinaContactRepository.context.startActivity(intent);
				}else{
					intent = new Intent(sinaContactRepository.context,WeiboSendActivity.class);
					sinaContactRepository.context.startActivity(intent);
				}
				weiboDao.close();
			}
		}
	};

	private OnItemClickListener itemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view,
				int position, long id) {
			// The type of the row's bound data decides the target screen, and the entry goes along
			// as the "timerSmsInfo" or "timerBlogInfo" extra.
			if (view instanceof TimerManagerItemView) {
				Object obj = ((TimerManagerItemView) view).getData();
				if (obj instanceof TimerSmsInfo) {
					TimerSmsInfo smsInfo = (TimerSmsInfo) obj;
					Intent intent = new Intent(TimerManagerTabActivity.this,
							SendSMSActivity.class);
					intent.putExtra("timerSmsInfo", smsInfo);
					startActivity(intent);
				} else if (obj instanceof TimerWeiboInfo) {
					TimerWeiboInfo weiboInfo = (TimerWeiboInfo) obj;
					WeiboDao weiboDao = new WeiboDao(TimerManagerTabActivity.this);
					Intent intent;
					if(weiboDao.getBanding() == 0){
						intent = new Intent(TimerManagerTabActivity.this,LoginWeiboActivity.class);
						intent.putExtra("timerBlogInfo", weiboInfo);
						startActivity(intent);
					}else{
						intent = new Intent(TimerManagerTabActivity.this,WeiboSendActivity.class);
						intent.putExtra("timerBlogInfo", weiboInfo);
						startActivity(intent);
					}
					weiboDao.close();
				}
			}
		}
	};

	/**
	 * Serves whichever list setData was given last; the List is raw because it holds either
	 * TimerSmsInfo or TimerWeiboInfo entries. setData must run before the ListView asks for a
	 * count, since getCount reads data directly; createTabContent calls it before setAdapter.
	 */
	public final class TimerAdapter extends BaseAdapter {

		private List data;

		public void setData(List data) {
			this.data = null;
			this.data = data;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Positions double as ids, so an entry's id changes when an earlier entry is removed.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Object obj = data.get(position);
			// Builds a new item view for every row instead of reusing convertView, then binds the
			// row's entry to it.
			convertView = new TimerManagerItemView(TimerManagerTabActivity.this);
			((TimerManagerItemView)convertView).bind(obj);
			return convertView;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is always consumed. The dialog's confirm button calls Configuration.exit,
		// and cancel only closes the dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			try {
				new AlertDialog.Builder(this).setTitle(getString(R.string.exit_title))
						.setIcon(R.drawable.danqootip)
						.setMessage(getString(R.string.exit_message))
						.setPositiveButton(getString(R.string.sure), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Configuration.exit(TimerManagerTabActivity.this);
							}
						})
						.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).show();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	final class TabChangeListener implements OnTabChangeListener {
		@Override
		public void onTabChanged(String tabId) {
			// Restyles every indicator and swaps the adapter to the selected tab's list: index 0
			// gets blogInfos and the sina_top button, index 1 gets smsInfos and phone_top.
			int tabWidgetNum = tabHost.getTabWidget().getChildCount();
			TextView textView = null;
			for (int i = 0; i < tabWidgetNum; i++) {
				textView = (TextView) tabHost.getTabWidget().getChildAt(i);
				if (tabHost.getCurrentTab() == i) {
					if(i == 0){
						rightButton.setBackgroundResource(R.drawable.sina_top);
						adapter.setData(blogInfos);
						adapter.notifyDataSetChanged();
					}else{
						rightButton.setBackgroundResource(R.drawable.phone_top);
						adapter.setData(smsInfos);
						adapter.notifyDataSetChanged();
					}
					textView.setBackgroundResource(R.drawable.blog_tab_bg);
					// setBackgroundColor replaces the drawable set just above, so the selected tab
					// ends up the solid 0xffEDEDED color.
					textView.setBackgroundColor(0xffEDEDED);
				} else {
					textView.setBackgroundResource(R.drawable.blog_tab_bg);
				}
			}

		}
	}

	@Override
	public void onResume(){
		super.onResume();
		// Analytics errors are printed and swallowed so the lifecycle call still completes.
		try {
			MobclickAgent.onResume(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPause(){
		super.onPause();
		try {
			MobclickAgent.onPause(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	} 

}
