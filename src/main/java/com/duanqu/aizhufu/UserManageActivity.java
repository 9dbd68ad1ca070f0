/*
 * Shows whether weibo binding is on and lets the user toggle it with a checkbox. The state lives
 * in WeiboDao, not in the CheckBox. onCreate reads getBanding to pick the checkbox drawable and
 * the user-id text, and the change listener flips the stored value and redraws both. When no app
 * key is stored, a toggle instead offers a dialog that leads to LoginWeiboActivity.
 */
package com.duanqu.aizhufu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.duanqu.aizhufu.dao.WeiboDao;
import com.duanqu.aizhufu.util.SearchHelper;
import com.mobclick.android.MobclickAgent;

public class UserManageActivity extends Activity {
	Button backButton;
	Button rightButton;
	TextView titleView;

	TextView userView;
	CheckBox checkBox;
	
	//搜索
	@Override
	public boolean onSearchRequested() {
		// Returning true tells the framework this activity handled the search request through
		// SearchHelper.
		SearchHelper s = new SearchHelper();
		s.openSearch(this);
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must be called before setContentView. The layout supplies its own
		// title bar through leftBtn, rightBtn and title.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.usermanage);

		this.backButton = (Button) this.findViewById(R.id.leftBtn);
		this.backButton.setText(this.getString(R.string.back));
		this.backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				UserManageActivity.this.finish();
			}
		});
		this.rightButton = (Button) this.findViewById(R.id.rightBtn);
		// GONE, unlike INVISIBLE, also frees the button's space in the layout.
		this.rightButton.setVisibility(View.GONE);

		this.titleView = (TextView) this.findViewById(R.id.title);
		this.titleView.setText(this.getString(R.string.user));

		this.userView = (TextView) this.findViewById(R.id.user);
		this.checkBox = (CheckBox) this.findViewById(R.id.checkBox);
		this.checkBox.setClickable(true);
		this.checkBox.setEnabled(true);
		this.checkBox.setFocusable(true);
		this.checkBox.setOnCheckedChangeListener(checkedListener);

		WeiboDao weiboDao = new WeiboDao(UserManageActivity.this);
		// A stored value of 0 means unbound and shows the unchecked drawable with empty user text.
		// Any other value shows the checked drawable and getUserId.
		if (weiboDao.getBanding() == 0) {
			this.checkBox.setButtonDrawable(R.drawable.checkbox_bg);
			this.userView.setText(null);
		} else {
			this.checkBox.setButtonDrawable(R.drawable.checkbox_down_bg);
			this.userView.setText(weiboDao.getUserId());
		}
		weiboDao.close();

	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			// Analytics calls are paired across onResume and onPause. Any exception is printed so
			// it cannot break the lifecycle.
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

	private CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
		// isChecked is ignored. The new state comes from flipping the stored getBanding value, so
		// the drawable and text always follow storage.
		public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			WeiboDao weiboDao = new WeiboDao(UserManageActivity.this);
			// A null app key means TimerService would have no client token. In that case nothing
			// is toggled and the login dialog is offered instead.
			if (weiboDao.getAppKey() != null) {
				if (weiboDao.getBanding() == 0) {
					weiboDao.setBanding(1);
					UserManageActivity.this.userView.setText(weiboDao.getUserId());
					UserManageActivity.this.checkBox.setButtonDrawable(R.drawable.checkbox_down_bg);
				} else {
					weiboDao.setBanding(0);
					UserManageActivity.this.userView.setText("");
					UserManageActivity.this.checkBox.setButtonDrawable(R.drawable.checkbox_bg);
				}
			} else {
				try {
					AlertDialog.Builder alert = new AlertDialog.Builder(UserManageActivity.this);
					alert.setTitle(UserManageActivity.this.getString(R.string.weibo_login_weibo));
					alert.setIcon(R.drawable.danqootip);
					alert.setMessage(UserManageActivity.this.getString(R.string.weibo_enter_login_area));
					alert.setNegativeButton(UserManageActivity.this.getString(R.string.cancel), null);
					alert.setPositiveButton(UserManageActivity.this.getString(R.string.sure), new DialogInterface.OnClickListener() {
						public final void onClick(DialogInterface dialog, int i) {
							Intent intent = new Intent(UserManageActivity.this, LoginWeiboActivity.class);
							// With CLEAR_TOP, if LoginWeiboActivity is already in the task, the
							// activities above it are finished and it is brought forward.
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							UserManageActivity.this.startActivity(intent);
						}
					});
					alert.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// The DAO is closed in both branches. The dialog's buttons do not use it, so closing
			// it before the user answers is fine.
			weiboDao.close();
		}
	};

}
