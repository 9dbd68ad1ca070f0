/*
 * Lets the user pick friend contacts (type 0) or follower contacts (type 1) from a checkable list,
 * and hands the picked ones back as the "checkedSinaContactList" extra with RESULT_OK. Contacts
 * are fetched from the network one page at a time and stored through FriendsDao or FollowerDao.
 * The number of rows each page stored is kept as a ";"-joined string in PageDao, and pageCounts is
 * split from it. The list shows only a window of stored pages, firstPageNo to lastPageNo, which
 * touch and scroll gestures move through LoadNextPageTask and LoadPreviousPageTask, while
 * LoadRemainingTask keeps fetching pages on its own thread. The static lock serialises
 * contact-database work, waitLock lets a scroll wait for a page not yet fetched, and adapterLock
 * keeps getView away from a list that is being trimmed.
 */
package com.duanqu.aizhufu;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.duanqu.aizhufu.application.Configuration;
import com.duanqu.aizhufu.application.UserTask;
import com.duanqu.aizhufu.dao.FollowerDao;
import com.duanqu.aizhufu.dao.FriendsDao;
import com.duanqu.aizhufu.dao.PageDao;
import com.duanqu.aizhufu.data.PageInfo;
import com.duanqu.aizhufu.data.SinaContactInfo;
import com.duanqu.aizhufu.util.ApiUrls;
import com.duanqu.aizhufu.util.HttpClientFactory;
import com.duanqu.aizhufu.util.NetworkUtil;
import com.duanqu.aizhufu.util.ProgressDialogFactory;
import com.duanqu.aizhufu.util.SearchHelper;
import com.duanqu.aizhufu.util.SinaContactRepository;
import com.duanqu.aizhufu.util.SinaContactsHandler;
import com.duanqu.aizhufu.util.XmlParserHelper;
import com.duanqu.aizhufu.view.SinaContactListItemView;
import com.mobclick.android.MobclickAgent;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class ChooseWeiboFriendsActivity extends Activity {
	private static int screenWidth;
	private static int screenHeight;
	/**
	 * Held by this activity and by both page tasks around contact-database reads and writes, so a
	 * page being saved by the background fetch does not interleave with a page being read.
	 */
	static Object lock = new Object();
	/**
	 * Result of firstId() on the current type's DAO; the page tasks add it to the summed sizes of
	 * earlier pages to get the row offset of a page.
	 */
	int localCount;
	/**
	 * Set false when a refresh starts and true once its first page is shown; the spinner thread
	 * started by refresh loops until it turns true.
	 */
	boolean fetchDone;
	RelativeLayout loadingProgress;
	/**
	 * The same view is added as both header and footer of the list, and is shown while a
	 * neighbouring page loads.
	 */
	LinearLayout loadingFooter;
	private View loadingView;
	/**
	 * The current background fetcher; it is replaced when a load or scroll needs a new one, and
	 * told to stop on back or confirm.
	 */
	LoadRemainingTask loadTask;
	public ProgressDialog progressDialog;
	private ListView listView;
	ContactAdapter adapter;
	private EditText searchEdit;
	LinearLayout clearButtonLayout;
	TextView countText;
	private android.widget.Button searchButton;
	/**
	 * Total contact count the server reported; canLoadMore and scrollToLast compare it against
	 * page numbers times 200.
	 */
	int totalCount;
	/**
	 * lastPageNo and firstPageNo bound the window of pages shown (1-based, 0 right after a
	 * refresh); maxPageNo is how many pages have been fetched and stored.
	 */
	int lastPageNo, maxPageNo;
	/**
	 * Stored row counts per page joined with ';', for example "200;200;37;", persisted in PageDao
	 * for the current type.
	 */
	String pageCountText;
	// number of contacts stored for each fetched page
	String[] pageCounts;
	/**
	 * 0 selects friends and 1 selects followers, taken from the launching intent's "type" extra.
	 */
	int type;
	private String token, tokenSecret;
	private android.widget.Button leftButton;
	private android.widget.Button rightButton;
	private TextView titleText;
	ImageView refreshView;
	private int lastScrollPosition;
	boolean stopped = false;
	int firstPageNo = 1;
	private float touchStartY = 0f;
	Object adapterLock = new Object();
	/**
	 * False while a search result for non-empty text is shown, which stops the gestures from
	 * paging.
	 */
	private boolean canLoadMore = true;
	private ViewGroup.LayoutParams wrapParams = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT);
	/**
	 * fetchAndSaveNextPage notifies it after each attempt; scrollToLast waits on it for a page
	 * that is not stored yet.
	 */
	private Object waitLock = new Object();
	/**
	 * False while a page task is running, so a second gesture does not start another one.
	 */
	boolean scrollFinished = true;
	/**
	 * False while the first load, or a refresh and the background fetching after it, is running;
	 * refresh refuses to start until it is true again.
	 */
	boolean ready = true;

	/**
	 * Replaces the list with rows whose name matches the typed text, or with the first stored page
	 * when the text is empty.
	 */
	private View.OnClickListener searchClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			String msg = "";
			if (type == 0) {
				msg = getString(R.string.friends_searching);
			} else {
				msg = getString(R.string.follower_searching);
			}
			// If the dialog cannot be created the search still runs; the exception is only
			// printed.
			try {
				progressDialog = ProgressDialogFactory.createProgressDialog(
						msg, ChooseWeiboFriendsActivity.this);
				progressDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}

			UserTask<Object, Object, List<SinaContactInfo>> task = new UserTask<Object, Object, List<SinaContactInfo>>() {
				@Override
				public List<SinaContactInfo> doInBackground(Object[] params) {
					return loadSearchResults();
				}

				@Override
				public void onPostExecute(List<SinaContactInfo> result) {
					super.onPostExecute(result);
					adapter.getContacts().clear();
					if (result != null) {
						adapter.getContacts().addAll(result);
					}
					// Shows the number of results, not the server total shown after a normal load.
					countText.setText(Integer.toString(result != null ? result.size() : 0));
					try {
						if (progressDialog != null) {
							progressDialog.cancel();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Paging is turned off while a text search is shown, so the gestures cannot
					// append pages to a filtered list.
					if (!searchEdit.getText().toString().equals("")) {
						canLoadMore = false;
					} else {
						canLoadMore = true;
					}
					// The result replaces the whole list, so the window restarts at page 1. The
					// stored pages stay, and so does maxPageNo.
					firstPageNo = 1;
					lastPageNo = 1;
					// Message 1 makes dataHandler redraw the list with the new contents.
					Message message = dataHandler.obtainMessage();
					message.what = 1;
					dataHandler.sendMessage(message);
				}

				private List<SinaContactInfo> loadSearchResults() {
					synchronized (lock) {
						List<SinaContactInfo> searchResults = null;
						if (type == 0) {
							FriendsDao dao = new FriendsDao(
									ChooseWeiboFriendsActivity.this);
							if (searchEdit.getText().toString().equals("")) {
								// pageCounts[0] is how many rows the first fetched page stored, so
								// findFirst loads exactly that page; with no page recorded the
								// result stays null and the list ends up empty.
								if (pageCounts != null) {
									searchResults = dao
											.findFirst(Integer.parseInt(pageCounts[0]));
								}
							} else {
								searchResults = dao.searchByName(searchEdit
										.getText().toString());

							}
							dao.close();
						} else {
							FollowerDao dao = new FollowerDao(
									ChooseWeiboFriendsActivity.this);
							if (searchEdit.getText().toString().equals("")) {
								if (pageCounts != null) {
									searchResults = dao
											.findFirst(Integer.parseInt(pageCounts[0]));
								}
							} else {
								searchResults = dao.searchByName(searchEdit
										.getText().toString());

							}
							dao.close();
						}
						return searchResults;
					}
				}
			};
			task.execute();

		}
	};

	private View.OnClickListener clearClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Deleting the whole text fires the TextWatcher, which hides the clear button.
			searchEdit.getText().delete(0, searchEdit.getText().length());
		}
	};

	private View.OnClickListener backClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Marks the activity stopped so the background loader ends after its current page and
			// fetchAndSaveNextPage discards a page still downloading.
			stopped = true;
			if (loadTask != null) {
				loadTask.setStopRequested(stopped);
			}
			finish();
		}
	};

	private View.OnClickListener confirmClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			stopped = true;
			if (loadTask != null) {
				loadTask.setStopRequested(stopped);
			}
			Intent intent = new Intent();
			// getCheckedContacts returns null when nothing is checked, so the extra is null in
			// that case.
			intent.putExtra("checkedSinaContactList",
					(ArrayList<SinaContactInfo>) adapter.getCheckedContacts());
			ChooseWeiboFriendsActivity.this.setResult(RESULT_OK, intent);
			finish();
		}
	};

	Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Message 0 swaps in the refresh icon and spins it once over one second; the spinner
			// thread posts it every second so the icon keeps turning. Message 1 restores the still
			// icon.
			if (msg.what == 0) {

				refreshView.setImageResource(R.drawable.refresh);

				RotateAnimation anim = new RotateAnimation((float) 0.00,
						(float) 360.00, Animation.RELATIVE_TO_SELF,
						(float) 0.5, Animation.RELATIVE_TO_SELF, (float) 0.5);
				anim.setDuration(1000);
				anim.setInterpolator(new LinearInterpolator());
				refreshView.startAnimation(anim);

			} else if (msg.what == 1) {
				refreshView.setImageResource(R.drawable.refresh_define);
			}
		}

	};

	/**
	 * Drops every stored contact of the current type and its paging record, fetches page 1 again,
	 * then restarts the background loader; refused while offline or while an earlier load is still
	 * running.
	 */
	private View.OnClickListener refreshClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final Activity activity = ChooseWeiboFriendsActivity.this;
			if (!NetworkUtil.isNetworkConnected(activity)) {
				Configuration.isNetworkAvailable = false;
				Toast.makeText(activity,
						getString(R.string.networkNotAvailable),
						Toast.LENGTH_SHORT).show();
				return;
			}
			if (!ready) {
				Toast.makeText(ChooseWeiboFriendsActivity.this,
						R.string.weibo_waiting, Toast.LENGTH_SHORT).show();
				return;
			}
			ready = false;
			fetchDone = false;
			// keeps the refresh icon spinning until the reload is done
			new Thread(new Runnable() {
				@Override
				public void run() {
					while (!fetchDone) {
						Message msg = refreshHandler.obtainMessage();
						msg.what = 0;
						refreshHandler.sendMessage(msg);
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					Message msg = refreshHandler.obtainMessage();
					msg.what = 1;
					refreshHandler.sendMessage(msg);
				}
			}).start();
			// Only the current type's rows are cleared; the other type's paging values are copied
			// unchanged into the new PageInfo below.
			if (type == 0) {
				synchronized (lock) {
					FriendsDao dao = new FriendsDao(
							ChooseWeiboFriendsActivity.this);
					dao.clear();
					dao.close();
				}
			} else {
				synchronized (lock) {
					FollowerDao dao = new FollowerDao(
							ChooseWeiboFriendsActivity.this);
					dao.clear();
					dao.close();
				}
			}
			PageDao pageDao = new PageDao(ChooseWeiboFriendsActivity.this);
			PageInfo info = pageDao.getPageInfo();
			// PageInfo is rebuilt with the current type's count string emptied and its page and
			// total set to 0, and the other type's three values carried over, then saved.
			PageInfo newInfo = new PageInfo();
			if (type == 0) {
				newInfo.setFriendsPageCount("");
				newInfo.setFriendsMaxPageNo(0);
				newInfo.setFriendsTotalCount(0);
				newInfo.setFollowerPageCount(info.getFollowerPageCount());
				newInfo.setFollowerMaxPageNo(info.getFollowerMaxPageNo());
				newInfo.setFollowerTotalCount(info.getFollowerTotalCount());
			} else {
				newInfo.setFollowerPageCount("");
				newInfo.setFollowerMaxPageNo(0);
				newInfo.setFollowerTotalCount(0);
				newInfo.setFriendsPageCount(info.getFriendsPageCount());
				newInfo.setFriendsMaxPageNo(info.getFriendsMaxPageNo());
				newInfo.setFriendsTotalCount(info.getFriendsTotalCount());
			}
			pageDao.save(newInfo);
			pageDao.close();
			// In-memory paging is reset to match: maxPageNo 0 makes fetchPageFromNetwork request
			// page 1, and the window pages stay 0 until something is shown.
			totalCount = 0;
			pageCountText = null;
			pageCounts = null;
			firstPageNo = 0;
			lastPageNo = 0;
			maxPageNo = 0;
			adapter.getContacts().clear();
			loadingProgress.setVisibility(View.VISIBLE);

			new UserTask<Object, Object, List<SinaContactInfo>>() {
				@Override
				public List<SinaContactInfo> doInBackground(Object[] params) {
					return reloadFirstPage();
				}

				@Override
				public void onPostExecute(List<SinaContactInfo> result) {
					super.onPostExecute(result);
					loadingProgress.setVisibility(View.GONE);
					// A failed fetch shows a toast and falls back to whatever first page
					// loadFirstPage can read.
					if (result != null) {
						adapter.getContacts().addAll(result);
					} else {
						Toast.makeText(activity,
								getString(R.string.weibo_update_data_false),
								Toast.LENGTH_SHORT).show();
						List<SinaContactInfo> storedContacts = loadFirstPage();
						if (storedContacts != null) {
							adapter.getContacts().addAll(storedContacts);
						}
					}
					// totalCount here is the server's figure from the fetch, not the number of
					// rows shown.
					countText.setText(Integer.toString(totalCount));
					// Ends the spinner thread's loop; the still icon is also set directly here.
					fetchDone = true;
					refreshView.setImageDrawable(activity.getResources()
							.getDrawable(R.drawable.refresh_define));
					if (adapter.getContacts().size() > 0) {
						firstPageNo = 1;
						lastPageNo = 1;
					}
					// ready is set back to true here in every branch except when the loader
					// starts; then it returns to true only when LoadRemainingTask finishes with no
					// page left and posts message 2.
					if (!NetworkUtil.isNetworkConnected(activity)) {
						Configuration.isNetworkAvailable = false;
						Toast.makeText(activity,
								getString(R.string.networkNotAvailable),
								Toast.LENGTH_SHORT).show();
						ready = true;
					} else {
						if (stopped) {
							ready = true;
						} else if (adapter.canLoadMore()) {
							loadTask = null;
							loadTask = new LoadRemainingTask(type);
							new Thread(loadTask).start();
						} else {
							ready = true;
						}
					}
				}
			}.execute();

		}

	};

	/**
	 * Message 1 redraws the list; message 2, posted by LoadRemainingTask once no page is left to
	 * fetch, lets refresh run again.
	 */
	public Handler dataHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				adapter.notifyDataSetChanged();
				break;

			case 2:
				ready = true;
				break;
			}
		}
	};

	/**
	 * Wires the views, restores the chosen type's paging state from PageDao, then shows the first
	 * page from the database if rows exist or from the network if not, and starts the background
	 * loader when more pages remain.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sina_contact_list_view);
		type = getIntent().getIntExtra("type", 0);
		token = getIntent().getStringExtra("token");
		tokenSecret = getIntent().getStringExtra("tokenSecret");
		loadingView = getLayoutInflater().inflate(R.layout.loadinglayout, null,
				false);
		LinearLayout layout = (LinearLayout) loadingView
				.findViewById(R.id.loadingLayout);
		// The loading row is wrapped in a new LinearLayout so it can be centred.
		loadingFooter = new LinearLayout(this);
		loadingFooter.addView(layout, wrapParams);
		loadingFooter.setGravity(Gravity.CENTER);
		loadingProgress = (RelativeLayout) findViewById(R.id.loading_progress);

		leftButton = (android.widget.Button) findViewById(R.id.leftBtn);
		leftButton.setText(getString(R.string.back));
		leftButton.setOnClickListener(backClickListener);
		rightButton = (android.widget.Button) findViewById(R.id.rightBtn);
		rightButton.setText(getString(R.string.sure));
		rightButton.setOnClickListener(confirmClickListener);
		titleText = (TextView) findViewById(R.id.title);
		if (type == 1) {
			titleText.setText(R.string.follower_title);
		} else {
			titleText.setText(R.string.friends_title);
		}
		refreshView = (ImageView) findViewById(R.id.refreshView);
		countText = (TextView) findViewById(R.id.search_text);
		searchEdit = (EditText) findViewById(R.id.search_edit);
		clearButtonLayout = (LinearLayout) findViewById(R.id.delete_layout);
		searchButton = (android.widget.Button) findViewById(R.id.search_btn);
		listView = (ListView) findViewById(R.id.sina_choose_contact_list);
		// Both are added as not selectable; they still count in the adapter that ListView wraps
		// around ContactAdapter, which the touch listener's last-position check uses.
		listView.addFooterView(loadingFooter, null, false);
		listView.addHeaderView(loadingFooter, null, false);
		loadingFooter.setVisibility(View.GONE);
		adapter = new ContactAdapter();
		listView.setAdapter(adapter);

		PageDao tempDao = new PageDao(ChooseWeiboFriendsActivity.this);
		PageInfo tempInfo = tempDao.getPageInfo();
		tempDao.close();
		// A stored string "200;200;37;" splits into {"200", "200", "37"}, since String.split drops
		// trailing empty strings.
		if (type == 0) {
			maxPageNo = tempInfo.getFriendsMaxPageNo();
			totalCount = tempInfo.getFriendsTotalCount();
			pageCountText = tempInfo.getFriendsPageCount();
			if (pageCountText == null || pageCountText.trim().length() <= 0) {
				pageCounts = null;
			} else {
				pageCounts = pageCountText.trim().split(";");
			}
		} else {
			maxPageNo = tempInfo.getFollowerMaxPageNo();
			totalCount = tempInfo.getFollowerTotalCount();
			pageCountText = tempInfo.getFollowerPageCount();
			if (pageCountText == null || pageCountText.trim().length() <= 0) {
				pageCounts = null;
			} else {
				pageCounts = pageCountText.trim().split(";");
			}
		}
		Log.e("----------------totalCount", totalCount + "");
		// localCount is taken before any page is read; reloadFirstPage reads it again after a
		// fetch.
		if (type == 0) {
			FriendsDao friendsDao = new FriendsDao(
					ChooseWeiboFriendsActivity.this);
			localCount = friendsDao.firstId();
			friendsDao.close();
		} else {
			FollowerDao followerDao = new FollowerDao(
					ChooseWeiboFriendsActivity.this);
			localCount = followerDao.firstId();
			followerDao.close();
		}
		if (adapter.getContacts().size() > 0) {
			firstPageNo = 1;
			lastPageNo = 1;

		}
		screenWidth = getResources().getDisplayMetrics().widthPixels;
		screenHeight = getResources().getDisplayMetrics().heightPixels;

		refreshView.setOnClickListener(refreshClickListener);
		listView.setOnTouchListener(new TouchListener());
		listView.setOnScrollListener(new ScrollListener());
		searchButton.setOnClickListener(searchClickListener);
		clearButtonLayout.setOnClickListener(clearClickListener);
		// count is the number of characters inserted by this change; a deletion inserts none, so
		// it hides the clear button.
		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (count > 0) {
					clearButtonLayout.setVisibility(View.VISIBLE);
				} else {
					clearButtonLayout.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// ready stays false until this first load and any background fetching started after it
		// finish.
		stopped = false;
		ready = false;

		loadingProgress.setVisibility(View.VISIBLE);

		UserTask<Object, Object, List<SinaContactInfo>> task = new UserTask<Object, Object, List<SinaContactInfo>>() {
			List<SinaContactInfo> results = null;

			@Override
			public List<SinaContactInfo> doInBackground(Object[] params) {
				int count = 0;
				if (type == 1) {
					FollowerDao dao = new FollowerDao(
							ChooseWeiboFriendsActivity.this);
					count = dao.count();
					dao.close();
				} else {
					FriendsDao dao = new FriendsDao(
							ChooseWeiboFriendsActivity.this);
					count = dao.count();
					dao.close();
				}
				Log.e("====count", count + "");
				// With rows already stored, the stored first page is shown without the network;
				// with none, page 1 is fetched and saved first.
				if (count > 0) {
					results = loadFirstPage();
				} else {
					results = reloadFirstPage();
				}
				return results;
			}

			@Override
			public void onPostExecute(List<SinaContactInfo> result) {
				super.onPostExecute(result);
				loadingProgress.setVisibility(View.GONE);
				if (result != null) {
					adapter.getContacts().addAll(result);
				}
				if (adapter.getContacts().size() > 0) {
					firstPageNo = 1;
					lastPageNo = 1;
				}
				countText.setText(Integer.toString(totalCount));
				// Same start rule as refresh: the background loader starts only when not stopped,
				// online and more pages remain; otherwise ready is set here.
				if (stopped) {
					ready = true;
				} else {
					if (!NetworkUtil.isNetworkConnected(ChooseWeiboFriendsActivity.this)) {
						ready = true;
					} else {
						if (adapter.canLoadMore()) {
							loadTask = null;
							loadTask = new LoadRemainingTask(type);
							new Thread(loadTask).start();

						} else {
							ready = true;
						}
					}

				}
			}
		};

		task.execute();
	}

	@Override
	public boolean onSearchRequested() {
		SearchHelper searchHelper = new SearchHelper();
		searchHelper.openSearch(this);
		return true;
	}

	/**
	 * Loads the first stored page, sized by pageCounts[0], under lock; returns null when no page
	 * count is recorded.
	 */
	public List<SinaContactInfo> loadFirstPage() {
		List<SinaContactInfo> results = null;
		synchronized (lock) {
			if (pageCounts == null || pageCounts[0] == null
					|| pageCounts[0].equals("")) {
				return null;
			}
			SinaContactRepository sinaContactRepository = new SinaContactRepository(
					ChooseWeiboFriendsActivity.this);
			results = sinaContactRepository.loadContacts(type,
					Integer.parseInt(pageCounts[0]));
			return results;
		}
	}

	/**
	 * Fetches and saves the next network page (page 1 after a reset), then rereads localCount and
	 * loads the first stored page. Returns null when stopped or when no page count was recorded.
	 */
	public List<SinaContactInfo> reloadFirstPage() {
		fetchAndSaveNextPage();
		List<SinaContactInfo> result = null;
		if (stopped) {
			return null;
		}
		synchronized (lock) {
			SinaContactRepository contactRepository = new SinaContactRepository(
					ChooseWeiboFriendsActivity.this);
			if (type == 0) {
				FriendsDao dao = new FriendsDao(contactRepository.context);
				localCount = dao.firstId();
				dao.close();
			} else {
				FollowerDao dao = new FollowerDao(contactRepository.context);
				localCount = dao.firstId();
				dao.close();
			}
			if (pageCounts == null || pageCounts[0] == null
					|| pageCounts[0].equals("")) {
				result = null;
			} else {
				result = new SinaContactRepository(
						ChooseWeiboFriendsActivity.this).loadContacts(type,
						Integer.parseInt(pageCounts[0]));
			}
		}
		return result;
	}

	/**
	 * Always requests page maxPageNo + 1. A non-200 status, an IOException or a parse failure
	 * returns null and leaves totalCount as it was. Each call builds a new client and shuts its
	 * connection manager down in finally.
	 */
	private List<SinaContactInfo> fetchPageFromNetwork() {
		SinaContactsHandler sinaContactsHandler = new SinaContactsHandler();
		List<SinaContactInfo> result = null;
		boolean parsed = false;
		HttpClient httpClient = new HttpClientFactory()
				.createHttpClient(ChooseWeiboFriendsActivity.this);
		String urlString = null;
		if (type == 1) {
			urlString = ApiUrls.getInstance().followerListUrl(token,
					tokenSecret, maxPageNo + 1);
		} else {
			urlString = ApiUrls.getInstance().friendsListUrl(token,
					tokenSecret, maxPageNo + 1);
		}

		try {
			HttpGet httpRequest = new HttpGet(urlString);
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			// Runtime exceptions from the request or the parser are not caught here;
			// fetchAndSaveNextPage catches every exception.
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity httpEntity = httpResponse.getEntity();
				InputStream input = httpEntity.getContent();
				parsed = XmlParserHelper.getInstance().parse(input, sinaContactsHandler);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		if (parsed) {
			result = sinaContactsHandler.getContacts();
			totalCount = sinaContactsHandler.getTotalCount();
		}
		return result;
	}

	/**
	 * Saves one fetched page and records its size as how much the table grew, so null entries
	 * don't count: 200 fetched with 3 nulls appends "197;". The PageDao record then gets the
	 * total, the count string and page index maxPageNo + 1, the page just saved, since the caller
	 * increments maxPageNo only afterwards.
	 */
	private void saveContactPage(List<SinaContactInfo> contactInfos) {
		int startId = 0;
		int endId = 0;
		if (type == 1) {
			FollowerDao dao = new FollowerDao(ChooseWeiboFriendsActivity.this);
			startId = dao.count();
			for (int i = 0; i < contactInfos.size(); i++) {
				SinaContactInfo contactInfo = contactInfos.get(i);
				if (contactInfo != null) {
					dao.save(contactInfo);
				}
			}
			endId = dao.count();
			dao.close();
		} else {
			FriendsDao dao = new FriendsDao(ChooseWeiboFriendsActivity.this);
			startId = dao.count();
			for (int i = 0; i < contactInfos.size(); i++) {
				SinaContactInfo contactInfo = contactInfos.get(i);
				if (contactInfo != null) {
					dao.save(contactInfo);
				}
			}
			endId = dao.count();
			dao.close();
		}
		// Without this the first page would be appended to the text "null".
		if (pageCountText == null) {
			pageCountText = "";
		}
		pageCountText = pageCountText + (endId - startId) + ";";

		if (pageCountText == null || pageCountText.trim().length() <= 0) {
			pageCounts = null;
		} else {
			pageCounts = pageCountText.trim().split(";");
		}

		Log.e("pageCount", "" + pageCountText);

		PageDao pageDao = new PageDao(ChooseWeiboFriendsActivity.this);
		if (type == 1) {
			pageDao.setFollowerTotalCount(totalCount);
			pageDao.setFollowerPageCount(pageCountText);
			pageDao.setFollowerPageIndex(maxPageNo + 1);
		} else {
			pageDao.setFriendsTotalCount(totalCount);
			pageDao.setFriendsPageCount(pageCountText);
			pageDao.setFriendsPageIndex(maxPageNo + 1);
		}
		pageDao.close();
	}

	/**
	 * Fetches page maxPageNo + 1 and, when it arrives and the activity is not stopped, saves it
	 * under lock and advances maxPageNo. stopped is checked before and after the download, so a
	 * back press during it discards the page. A return for stopped, or an exception before the
	 * notify, skips the waitLock notification.
	 */
	private void fetchAndSaveNextPage() {
		try {
			if (stopped) {
				return;
			}
			List<SinaContactInfo> result = fetchPageFromNetwork();
			Log.e("---mStop", stopped + "");
			if (stopped) {
				return;
			}
			if (result != null) {
				Log.e("*******saveToDao", "*******saveToDao");
				synchronized (lock) {
					saveContactPage(result);
				}
				// Incremented only after saving, because both the request URL and saveContactPage
				// use maxPageNo + 1 for the new page.
				maxPageNo++;
				Log.e("===maxPageNo", maxPageNo + "");
			}
			// wakes a scroll that is waiting for a page not yet fetched
			synchronized (waitLock) {
				waitLock.notifyAll();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Pages backwards when no page task is running and the window does not already start at page
	 * 1; LoadPreviousPageTask decrements firstPageNo and prepends that page.
	 */
	private void scrollToFirst() {
		Log.e("scrollToFirst_firstPageNo", firstPageNo + "");
		if (scrollFinished && firstPageNo != 1) {
			scrollFinished = false;
			loadingFooter.setVisibility(View.VISIBLE);
			new LoadPreviousPageTask(this).execute();
		}
	}

	/**
	 * Extends the window by one page when one more exists by count: lastPageNo 3 and totalCount
	 * 700 gives 600 < 700, so page 4 is wanted. A page not stored yet is waited for on waitLock,
	 * and LoadNextPageTask then reads it from the database.
	 */
	private void scrollToLast() {
		Log.e("isLastScrollFinish", scrollFinished + "");
		if (scrollFinished && lastPageNo * 200 < totalCount) {
			lastPageNo++;
			if (!NetworkUtil.isNetworkConnected(this)
					&& lastPageNo > maxPageNo) {
				// nothing was loaded, so the window keeps its last page
				lastPageNo--;
				Configuration.isNetworkAvailable = false;
				Toast.makeText(this, getString(R.string.networkNotAvailable),
						Toast.LENGTH_SHORT).show();
				ready = true;
			} else {
				scrollFinished = false;
				loadingFooter.setVisibility(View.VISIBLE);
				Log.e("scrollToLast_lastPageNo", lastPageNo + "");
				Log.e("scrollToLast_maxPageNo", maxPageNo + "");
				if (lastPageNo > maxPageNo) {
					Log.e("waitSync_start", "waitSync_start");
					// the page is not stored yet, wait for the background loader; after an
					// offline start none runs, so one starts here
					if (loadTask == null || loadTask.finished) {
						ready = false;
						loadTask = new LoadRemainingTask(type);
						new Thread(loadTask).start();
					}
					synchronized (waitLock) {
						try {
							// Blocks the calling thread until fetchAndSaveNextPage notifies,
							// whether or not that attempt stored a page. A page stored before
							// this check is not waited for.
							if (lastPageNo > maxPageNo) {
								waitLock.wait();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				Log.e("waitSync_end", "waitSync_end");
				Log.e("-----mStop", stopped + "");
				// Skipped once the activity is stopped, as after a back press during the wait.
				if (!stopped) {
					new LoadNextPageTask(this).execute();
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			stopped = true;
			if (loadTask != null) {
				loadTask.setStopRequested(stopped);
			}
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onResume() {
		// Reports the session to the MobclickAgent analytics library; a failure there is only
		// printed.
		super.onResume();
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

	/**
	 * Holds the loaded window in contacts and the checks in checkedContacts keyed by contact id,
	 * so a check survives its row being redrawn or dropped from the window and loaded again.
	 */
	public final class ContactAdapter extends BaseAdapter {

		final HashMap<Long, SinaContactInfo> checkedContacts = new HashMap<Long, SinaContactInfo>();
		private List<SinaContactInfo> contacts = null;

		public ContactAdapter() {
			contacts = new ArrayList<SinaContactInfo>();
		}

		@Override
		public int getCount() {

			return contacts.size();
		}

		@Override
		public Object getItem(int position) {
			return contacts.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position is used as the id; contact ids are kept only in checkedContacts.
			return position;
		}

		/**
		 * Builds a new item view on every call, without reusing convertView, under adapterLock so
		 * a page trim cannot change contacts mid-bind. A position past the end returns convertView
		 * unchanged.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			synchronized (adapterLock) {
				if (position > contacts.size() - 1) {
					return convertView;
				}
				SinaContactInfo contact = contacts.get(position);
				final SinaContactListItemView listItem = new SinaContactListItemView(
						ChooseWeiboFriendsActivity.this);
				listItem.bind(contact);

				final CheckBox box = listItem.getCheckBox();
				final SinaContactInfo info = listItem.getSinaContact();
				final long id = info.getId();
				if (checkedContacts.containsKey(id)) {
					box.setChecked(true);
				} else {
					box.setChecked(false);
				}
				// Toggles on ACTION_DOWN and returns true for every event, so the box's own click
				// toggling never runs and checkedContacts decides its state.
				box.setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View view, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							boolean checked;
							if (box.isChecked()) {
								checked = false;
							} else {
								checked = true;
							}
							box.setChecked(checked);
							if (checked) {
								checkedContacts
										.put(Long.valueOf(id), info);
							} else {
								checkedContacts
										.remove(Long.valueOf(id));
							}
						}
						return true;
					}
				});

				return listItem;
			}
		}

		public List<SinaContactInfo> getContacts() {
			return contacts;
		}

		/**
		 * Returns null, not an empty list, when nothing is checked; otherwise the order is the
		 * HashMap's, not the list order.
		 */
		public List<SinaContactInfo> getCheckedContacts() {
			List<SinaContactInfo> checkedContactList = null;
			if (checkedContacts.size() == 0) {
				checkedContactList = null;
			} else {
				checkedContactList = new ArrayList<SinaContactInfo>();
				for (SinaContactInfo Info : checkedContacts.values()) {
					checkedContactList.add(Info);
				}
			}
			return checkedContactList;
		}

		/**
		 * True while the stored pages, taken as 200 rows each, fall short of the server total:
		 * maxPageNo 3 and totalCount 650 gives 600 < 650, so one more page is due. Only the page
		 * count enters, not the rows actually stored.
		 */
		public boolean canLoadMore() {
			Log.e("canLoadMoreFromWeb_type", type + "");
			Log.e("canLoadMoreFromWeb_maxPageNo", maxPageNo + "");
			Log.e("canLoadMoreFromWeb_totalCount", totalCount + "");
			return maxPageNo * 200 < totalCount ? true
					: false;
		}
	}

	/**
	 * Tells the drag direction by comparing the ACTION_UP y with the ACTION_DOWN y: a downward
	 * drag at the top pages backwards, an upward drag with the last row showing pages forwards.
	 * Returns false so the ListView still scrolls.
	 */
	final class TouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(final View v, final MotionEvent event) {
			float touchY = event.getY();
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touchStartY = event.getY();
				break;
			case MotionEvent.ACTION_UP:
				if (touchY > touchStartY) {
					if (listView.getFirstVisiblePosition() == 0
							&& canLoadMore) {
						scrollToFirst();
					}
				} else if (touchY < touchStartY
						&& listView.getLastVisiblePosition() == listView
								.getAdapter().getCount() - 1
						&& canLoadMore) {
					scrollToLast();
				}
				break;
			}
			return false;
		}
	}

	/**
	 * Pages at either end from the selected item position, which moves with keyboard or trackball
	 * selection; in touch mode nothing is selected and the position is -1. lastScrollPosition
	 * keeps it for the next call to tell direction.
	 */
	final class ScrollListener implements AbsListView.OnScrollListener {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			if (visibleItemCount == 0 || totalItemCount == 0) {
				return;
			}
			if ((lastScrollPosition < view.getSelectedItemPosition())
					&& view.getSelectedItemPosition() == totalItemCount - 1) {
				if (canLoadMore) {
					scrollToLast();
				}
			} else if (lastScrollPosition > view.getSelectedItemPosition()
					&& view.getSelectedItemPosition() == 0) {
				Log.e("scrollToFirst_isCanFlipOver", canLoadMore + "");
				if (canLoadMore) {
					scrollToFirst();
				}
			}
			lastScrollPosition = view.getSelectedItemPosition();
		}
	}

	/**
	 * Fetches the remaining pages one by one on its own thread until stopped or canLoadMore turns
	 * false, pausing 500 ms before each page. It first waits for the process-wide
	 * Configuration.isLastLoadWeiboListFinish flag, which it also clears around each of its own
	 * fetches. When no page is left it posts message 2 so ready turns true, and at the end it sets
	 * finished, which scrollToLast checks before starting a new loader.
	 */
	final class LoadRemainingTask implements Runnable {
		/**
		 * Set by the back, confirm and key handlers; checked before each page.
		 */
		private boolean stopRequested;
		private int loadType;
		volatile boolean finished;

		public LoadRemainingTask(int type) {
			this.loadType = type;
		}

		public void setStopRequested(boolean stopRequested) {
			this.stopRequested = stopRequested;
		}

		public void run() {
			while (!Configuration.isLastLoadWeiboListFinish) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			Log.e("===stop_1", stopRequested + "");
			// A failed fetch does not advance maxPageNo, so the same page is requested again after
			// the next pause.
			while (!stopRequested && adapter.canLoadMore()) {
				Log.e("===type", loadType + "");
				Log.e("===stop", stopRequested + "");
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Configuration.isLastLoadWeiboListFinish = false;
				fetchAndSaveNextPage();
				Configuration.isLastLoadWeiboListFinish = true;
			}
			Log.e("******load_finish_type", loadType + "");
			if (!adapter.canLoadMore()) {
				Message msg = dataHandler.obtainMessage();
				msg.what = 2;
				dataHandler.sendMessage(msg);
			}
			finished = true;
		}
	}
}
