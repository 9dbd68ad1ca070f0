/*
 * Search screen with a free-text keyword box and up to thirteen animated tag labels; both hand the
 * keyword to SearchHelper.openSearchDetail. onCreate wires up the header and the editor, then asks
 * SearchHelper.loadTags to load the tags, passing this screen and loadingLayout. showSearchTags
 * binds the tag strings to fixed TextView ids and starts an animation for each slot. Views, view
 * ids and animation ids are kept in parallel arrays indexed by slot.
 */
package com.duanqu.aizhufu;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.duanqu.aizhufu.util.SearchHelper;
import com.mobclick.android.MobclickAgent;

public class SearchingActivity extends Activity {
	private RelativeLayout loadingLayout;
	TextView titleView,tagView1,tagView2,tagView3,tagView4,tagView5,tagView6,tagView7,tagView8,tagView9,tagView10,tagView11,tagView12,tagView13;
	Animation tagAnimation1,tagAnimation2,tagAnimation3,tagAnimation4,tagAnimation5,tagAnimation6,tagAnimation7,tagAnimation8,tagAnimation9,tagAnimation10,tagAnimation11,tagAnimation12,tagAnimation13;
	Button leftButton,rightButton,searchButton;
	EditText searchEditor;
	String keyword = null;
	/**
	 * The tagViewN fields are still null when this array is built, so every slot starts null and
	 * is filled only by findViewById in showSearchTags; the fields themselves stay null.
	 */
	private TextView[] tagViews = {tagView1,tagView2,tagView3,tagView4,tagView5,tagView6,tagView7,tagView8,tagView9,tagView10,tagView11,tagView12,tagView13};
	/**
	 * Each id here pairs with the animation id at the same index below. Both arrays have 13
	 * entries, which is the cap used in showSearchTags.
	 */
	private int[] tagViewIds = {R.id.textView11,R.id.textView12,R.id.textView13,R.id.textView21,R.id.textView22,R.id.textView23,
								R.id.textView31,R.id.textView32,R.id.textView33,R.id.textView41,R.id.textView42,R.id.textView51,R.id.textView52};

	private Animation[] tagAnimations = {tagAnimation1,tagAnimation2,tagAnimation3,tagAnimation4,tagAnimation5,tagAnimation6,tagAnimation7,tagAnimation8,tagAnimation9,tagAnimation10,tagAnimation11,tagAnimation12,tagAnimation13};
	private int[] tagAnimationIds= {R.anim.ani_run_11,R.anim.ani_run_12,R.anim.ani_run_13,R.anim.ani_show,R.anim.ani_show,R.anim.ani_show,
									R.anim.ani_run_31,R.anim.ani_show,R.anim.ani_run_33,R.anim.ani_run_41,R.anim.ani_run_42,R.anim.ani_run_51,R.anim.ani_run_52};
	/**
	 * Number of slots bound by the most recent showSearchTags call.
	 */
	private int tagCount = 0;
	// back
	private OnClickListener backClickListener = new android.view.View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	// click each tag
	private OnClickListener tagClickListener = new OnClickListener(){

		@Override
		public void onClick(View v) {
			// The view's tag is the string set in showSearchTags, so the clicked label's text
			// becomes the keyword.
			keyword = v.getTag().toString();
			SearchHelper searchHelper = new SearchHelper();
			searchHelper.openSearchDetail(SearchingActivity.this, keyword);
		}
		
	};

	public final void showSearchTags(String[] searchTags) {
		// A null array means the tags could not be loaded, so a toast is shown and no slot
		// changes. Otherwise 20 tags bind slots 0 to 12, and 5 tags bind slots 0 to 4 while the
		// rest keep their layout state.
		if (searchTags == null) {
			Toast.makeText(this, getString(R.string.loading_search_tags_fail), Toast.LENGTH_SHORT).show();
			return;
		}
		if(searchTags.length > 13){
			tagCount = 13;
		}else{
			tagCount = searchTags.length;
		}
		
		// Slots are looked up and made visible first, then given text, listener and tag.
		// Animations are loaded fresh on each call and started last.
		for(int i=0;i < tagCount;i++){
			tagViews[i] = (TextView)findViewById(tagViewIds[i]);
			tagViews[i].setVisibility(View.VISIBLE);
		}
		
		for(int i=0;i < tagCount;i++){
			tagViews[i].setText(searchTags[i]);
			tagViews[i].setOnClickListener(tagClickListener);
			tagViews[i].setTag(searchTags[i]);
		}
		
		for(int i=0;i < tagCount;i++){
			tagAnimations[i] = AnimationUtils.loadAnimation(this, tagAnimationIds[i]);
		}
		
		for(int i=0;i < tagCount;i++){
			tagViews[i].startAnimation(tagAnimations[i]);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.searching);
		loadingLayout = (RelativeLayout) findViewById(R.id.loading_progress);
		titleView = (TextView)findViewById(R.id.title);
		titleView.setText(getString(R.string.search_btn));
		rightButton = (Button)findViewById(R.id.rightBtn);
		rightButton.setVisibility(View.GONE);
		
		leftButton = (Button)findViewById(R.id.leftBtn);
		leftButton.setText(getString(R.string.back));
		leftButton.setOnClickListener(backClickListener);
		
		searchEditor = (EditText)findViewById(R.id.search_editer);
		searchEditor.setHint(getString(R.string.please_enter_the_key_word));
		searchButton = (Button)findViewById(R.id.search_btn);
		searchButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				keyword=searchEditor.getText().toString();
				// Only exactly empty input triggers the prompt; text made only of spaces is passed
				// on as a keyword.
				if(keyword.equals("")){
					Toast.makeText(SearchingActivity.this, getString(R.string.please_enter_the_key_word), Toast.LENGTH_SHORT).show();
				}else{
					SearchHelper searchHelper = new SearchHelper();
					searchHelper.openSearchDetail(SearchingActivity.this, keyword);
				}
			}});
		// 加载标签
		SearchHelper helper = new SearchHelper();
		// Tag loading is delegated, and this screen only supplies itself and the loading view.
		helper.loadTags(this,loadingLayout);
		
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			// The analytics calls follow the activity lifecycle, and their exceptions are printed
			// rather than allowed to stop the screen.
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
