/*
 * Hosts the four main tabs (subject list, timer manager, collection, more) in a TabActivity with
 * custom icon-and-text indicators. onCreate shows a one-time operation guide and starts
 * TimerService. It also reads the stored subjects and hands them to MainActivity in the
 * "subjectList" extra before the tabs are added. Tab changes repaint indicator backgrounds through
 * highlightTab, and entering the collection tab reloads favorites into the live CollectActivity.
 */
package com.duanqu.aizhufu;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import com.duanqu.aizhufu.dao.FavoriteDao;
import com.duanqu.aizhufu.dao.PromptDao;
import com.duanqu.aizhufu.data.SubjectInfo;
import com.duanqu.aizhufu.util.SubjectSync;

import java.util.ArrayList;
import java.util.List;

public class MainTabActivity extends TabActivity {
	/**
	 * Public and static, holding the spec of the first (subject list) tab once onCreate has run.
	 */
	public static TabSpec currentTabSpec = null;
	private static MainTabActivity instance=null;
	private TabHost tabHost;
	
	private RelativeLayout operateLayout;
	
	/**
	 * The normal and selected icon arrays hold the same drawables, so a selected tab is marked
	 * only by the background swap in highlightTab.
	 */
	private int[] normalTabIcons = { R.drawable.tab_house,
			R.drawable.tab_time, R.drawable.tab_add, R.drawable.tab_more };
	private int[] selectedTabIcons = { R.drawable.tab_house,
			R.drawable.tab_time,  R.drawable.tab_add, R.drawable.tab_more };
	/**
	 * Element i of each array belongs to tab i. Other code relies on index 2 being the collection
	 * tab and index 3 the more tab.
	 */
	private int[] tabTitles = {R.string.main_tab_tag_1, R.string.main_tab_tag_2
			, R.string.main_tab_tag_3, R.string.main_tab_tag_4};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		instance=null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);
		
		// 主界面单例
		instance=this;

		operateLayout=(RelativeLayout) findViewById(R.id.operate_layout);
		operateLayout.setOnClickListener(hideOperateListener);
		// 未显示过操作提示时，显示操作流程
		try{
			PromptDao pd=new PromptDao(this);
			// The guide overlay appears only while the operate prompt is 0, and it is marked as
			// shown straight away, so it appears once. Any database exception is printed and
			// creation carries on without the guide.
			if(pd.getPromptOperate()==0){
				operateLayout.setVisibility(View.VISIBLE);
				pd.markPromptOperated();
				pd.setPromptUpdate(0);
			}
			pd.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		
		// 启动计时服务
		startService(new Intent(this, TimerService.class));

		tabHost = getTabHost();
		tabHost.setBackgroundResource(R.drawable.main_tab_bg);

		// The icon, text and layout loops are fixed at four, so they must change together with the
		// three arrays above.
		ImageView[] icon = new ImageView[4];
		for (int i = 0; i < 4; i++) {
			icon[i] = new ImageView(this);
			icon[i].setImageResource(normalTabIcons[i]);
		}

		TextView[] tabText = new TextView[4];
		for (int i = 0; i < 4; i++) {
			tabText[i] = new TextView(this);
			tabText[i].setGravity(Gravity.CENTER_HORIZONTAL);
			tabText[i].setText(tabTitles[i]);
			tabText[i].setTextColor(getResources().getColor(R.color.white));
		}

		LinearLayout[] tabIndicator = new LinearLayout[4];
		for (int i = 0; i < 4; i++) {
			LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT); 
			lp.gravity = Gravity.CENTER_HORIZONTAL;
			tabIndicator[i] = new LinearLayout(this);
			tabIndicator[i].setOrientation(LinearLayout.VERTICAL);
			tabIndicator[i].addView(icon[i], lp);
			lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT); 
			lp.gravity = Gravity.CENTER_HORIZONTAL;
			tabIndicator[i].addView(tabText[i], lp);
		}

		LinearLayout[] tabLayout = new LinearLayout[4];
		for (int i = 0; i < 4; i++) {
			ImageView split = new ImageView(this);
			split.setImageResource(R.drawable.main_tab_line);
			LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
			LayoutParams lp2 = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
			lp2.gravity = Gravity.CENTER_HORIZONTAL;
			lp2.weight = 1;
			tabLayout[i] = new LinearLayout(this);
			tabLayout[i].setOrientation(LinearLayout.HORIZONTAL);
			tabLayout[i].addView(tabIndicator[i], lp2);
			// A separator line follows only the first three tabs, so none is drawn after the last
			// one.
			if (i < 3) {
				tabLayout[i].addView(split, lp);
			}
		}
		
		// If the stored subjects are null the extra is omitted, and MainActivity then shows its
		// load-failure dialog. The cast requires the returned list to be an ArrayList.
		List<SubjectInfo> subjects= SubjectSync.loadSavedSubjects(this);
		Intent mainIntent = new Intent().setClass(this, MainActivity.class);
		if(subjects!=null){
			mainIntent.putExtra("subjectList", (ArrayList<SubjectInfo>) subjects);
		}
		
		currentTabSpec = tabHost.newTabSpec(getString(R.string.main_tab_tag_1))
				.setIndicator(tabLayout[0]).setContent(mainIntent);
		tabHost.addTab(currentTabSpec);

		Intent syncIntent = new Intent().setClass(this,TimerManagerTabActivity.class);
		tabHost.addTab(tabHost.newTabSpec(getString(R.string.main_tab_tag_2))
				.setIndicator(tabLayout[1]).setContent(syncIntent));

		Intent pocketIntent = new Intent().setClass(this,	CollectActivity.class);
		tabHost.addTab(tabHost.newTabSpec(getString(R.string.main_tab_tag_3))
				.setIndicator(tabLayout[2]).setContent(pocketIntent));

		Intent otherIntent = new Intent().setClass(this, MoreActivity.class);
		tabHost.addTab(tabHost.newTabSpec(getString(R.string.main_tab_tag_4))
				.setIndicator(tabLayout[3]).setContent(otherIntent));
		int count=tabHost.getTabWidget().getChildCount();

		tabHost.setOnTabChangedListener(new TabChangeHandler());
		
		//设置默认选中的tab
		for(int i=0;i<count;i++){
			LinearLayout layout=(LinearLayout)tabHost.getTabWidget().getChildAt(i);
			LayoutParams lp=(LayoutParams) layout.getLayoutParams();
			layout.setLayoutParams(lp);
			if(i==0){
				layout.setBackgroundResource(R.drawable.main_tab_bg_selected);
			}else{
				layout.setBackgroundResource(R.drawable.main_tab_bg);
			}
		}
		
		//如果intent中more为1，则直接进入更多页面
		int flag=getIntent().getIntExtra("more", 0);
		// The listener is already registered, so switching to tab 3 here also runs onTabChanged
		// and highlights that tab.
		if(flag==1){
			tabHost.setCurrentTab(3);
		}
		
	}
	
	/**
	 * tab切换时的处理
	 *
	 */
	final class TabChangeHandler implements OnTabChangeListener{

		@Override
		public void onTabChanged(String tabId) {
			// Repaints the indicators, then, on the collection tab, refreshes CollectActivity only
			// if it already exists. Its count label is built from a second findAll call, e.g. 5
			// favorites gives "(共5条)".
			highlightTab(tabHost.getCurrentTab());
			
			//如果进了收藏界面
			if(tabHost.getCurrentTab()==2){
				if(CollectActivity.getInstance()!=null){
				//重新加载数据库中的收藏数据
				FavoriteDao fd=new FavoriteDao(MainTabActivity.this);
				CollectActivity.getInstance().getAdapter().setFavorites(fd.findAll());
				CollectActivity.getInstance().getAdapter().notifyDataSetChanged();
				CollectActivity.getInstance().getCountView().setText("(共"+fd.findAll().size()+"条)");
				fd.close();
			}
			}
		}
	}
	
	/**
	 * Gives the selected background only to the indicator at idx and the normal one to all others.
	 * An idx outside the range leaves every tab unselected.
	 */
	public final void highlightTab(int idx) {
		int count=tabHost.getTabWidget().getChildCount();
		for(int i=0;i<count;i++){
			LinearLayout layout=(LinearLayout)tabHost.getTabWidget().getChildAt(i);
			if(idx==i){
				layout.setBackgroundResource(R.drawable.main_tab_bg_selected);
			}else{
				layout.setBackgroundResource(R.drawable.main_tab_bg);
			}
		}
	}
	
		
	/**
	 * Any tap on the guide overlay hides it for the rest of this activity's life.
	 */
	private View.OnClickListener hideOperateListener=new View.OnClickListener(){
		public void onClick(View v){
			operateLayout.setVisibility(View.GONE);
		}
	};

}
