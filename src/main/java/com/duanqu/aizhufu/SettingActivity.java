/*
 * Settings screen for the signedOpen flag and the signed content text. onCreate reads both values
 * from SettingDao and shows them in a check box, a status label and an edit field. Clicking the
 * box flips the signedOpen field and the label, while checkedListener only swaps the box's
 * drawable. Nothing is written until the save button stores both values under "signed_content" and
 * "signed_open" and closes the screen. The back button closes the screen and drops the edits.
 */
package com.duanqu.aizhufu;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.duanqu.aizhufu.dao.SettingDao;
import com.duanqu.aizhufu.util.SearchHelper;
import com.mobclick.android.MobclickAgent;

public class SettingActivity extends Activity{
	
	private Button backButton;
	private TextView titleView;
	private Button rightButton;
	private CheckBox signedCheckBox;
	TextView openStatusView;
	EditText signedContentEdit;
	/**
	 * 1 means open and any other value means closed; box clicks toggle it, and save stores it as
	 * it is.
	 */
	int signedOpen;
	String signedContent;
	/**
	 * Holds the stored content read at start, or null when nothing is stored; the focus listener
	 * uses it to restore or clear the field.
	 */
	String defaultSignedContent;
	private LinearLayout rootLayout;
	
	/**
	 * Keeps the box picture in step with its checked state. It is attached after the initial
	 * setChecked, so onCreate sets the first drawable itself.
	 */
	private OnCheckedChangeListener checkedListener = new OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if(isChecked){
				signedCheckBox.setButtonDrawable(R.drawable.checkbox_down_bg);
			}else{
				signedCheckBox.setButtonDrawable(R.drawable.checkbox_bg);
			}
		}
	};
	
	@Override
	public boolean onSearchRequested() {
		new SearchHelper();
		SearchHelper.openSearch(this);		
		return true;
	}
	
	 @Override
	    public void onCreate(Bundle savedInstanceState) {
	        // Window features must be requested before the content view is set.
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.setting);
	        
	        backButton = (Button)findViewById(R.id.leftBtn);
	        backButton.setText(getString(R.string.back));
	        titleView = (TextView)findViewById(R.id.title);
	        titleView.setText(getString(R.string.set));
	        rightButton = (Button)findViewById(R.id.rightBtn);
	        rightButton.setText(getString(R.string.save));
	        openStatusView = (TextView)findViewById(R.id.open);
	        signedCheckBox = (CheckBox)findViewById(R.id.set_signed_open);
	        signedContentEdit = (EditText)findViewById(R.id.set_signedContent);
	        rootLayout = (LinearLayout)findViewById(R.id.rootLayout);
	        
	        //初始化返回按钮
	        backButton.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {
					 finish();						
				}
			});
	        
	        //初始化保存按钮
	        rightButton.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {
					// Takes whatever the field shows at save time; the focus listener's restore
					// only runs when the field loses focus.
					signedContent = signedContentEdit.getText().toString();
					SettingDao settingDao = new SettingDao(SettingActivity.this);
					settingDao.putStringSetting("signed_content", signedContent);
					settingDao.putIntSetting("signed_open", signedOpen);
					settingDao.close();
					Toast.makeText(SettingActivity.this,getString(R.string.setting_set_success) , Toast.LENGTH_LONG).show();
					finish();
				}
			});
	        
	        //初始化选择状态框
	        SettingDao settingDao = new SettingDao(this);
            signedOpen = settingDao.getSignedOpen();
            settingDao.close();
	        // Only exactly 1 counts as open; any other stored value shows the closed state.
	        if(signedOpen == 1){
	        	signedCheckBox.setChecked(true);
	        	signedCheckBox.setButtonDrawable(R.drawable.checkbox_down_bg);
	        	openStatusView.setText(getString(R.string.signed_open));
	        }else{
	        	signedCheckBox.setChecked(false);
        		signedCheckBox.setButtonDrawable(R.drawable.checkbox_bg);
        		openStatusView.setText(getString(R.string.signed_closed));
	        }
	        
	        //设置checkBox 属性
	        signedCheckBox.setClickable(true);
			signedCheckBox.setEnabled(true);
			signedCheckBox.setFocusable(true);
			signedCheckBox.setOnCheckedChangeListener(checkedListener);
			signedCheckBox.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {
					SettingDao settingDao = new SettingDao(SettingActivity.this);
					// Flips the in-memory flag itself rather than reading the box's checked state;
					// the box and the flag start in step from the setup above.
					if(signedOpen == 1){
						signedOpen = 0;
						openStatusView.setText(getString(R.string.signed_closed));
					}else{
						signedOpen = 1;
						openStatusView.setText(getString(R.string.signed_open));
					}
					settingDao.close();
				}
			});
	        
	        //初始化默认签名
	        SettingDao settingDao2 = new SettingDao(this);
	        defaultSignedContent = settingDao2.getSignedContent();
	        settingDao2.close();
	        // With no stored text, the field starts with the built-in like_weizhufu string.
	        if(defaultSignedContent == null){
	        	signedContentEdit.setText(getString(R.string.like_weizhufu));
	        }else{
	        	signedContentEdit.setText(defaultSignedContent);
	        }
	        signedContentEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (!hasFocus) {
		                // 此处为失去焦点时的处理内容
						if(signedContentEdit.getText().toString().equalsIgnoreCase("")){
							// with no stored signature, the built-in default comes back
							signedContentEdit.setText(defaultSignedContent == null
									? getString(R.string.like_weizhufu) : defaultSignedContent);
						}
		            } else {
		                // 此处为得到焦点时的处理内容
		            	 if(signedContentEdit.getText().toString().equalsIgnoreCase(defaultSignedContent) || 
		            			 signedContentEdit.getText().toString().equalsIgnoreCase(getString(R.string.app_name))){
	            			signedContentEdit.setText("");
		            	 }
		            }					
				}
			});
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
			// Pairs with the MobclickAgent.onResume call in onResume.
			try {
				MobclickAgent.onPause(this);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} 
}
