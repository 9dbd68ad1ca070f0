/*
 * Static helpers behind the bless screens: sharing a bless to Weibo or SMS by starting an activity
 * with a prepared info object, adding and removing favorites through FavoriteDao, downloading and
 * scaling images, and seeding the subject and bless tables from bundled XML assets. Each helper
 * opens the DAOs it needs and closes them before returning. Image downloads run on AsyncTask
 * threads: collectInBackground writes the saved file path back with updateFavorite, and loadImage
 * reports it through a StringCallback after cancelling the shared progressDialog. preloadData sets
 * a clear flag to 1 after seeding, and clearPreloadData empties both tables and resets that flag
 * only when it is 1.
 */
package com.duanqu.aizhufu.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.duanqu.aizhufu.LoginWeiboActivity;
import com.duanqu.aizhufu.R;
import com.duanqu.aizhufu.SendSMSActivity;
import com.duanqu.aizhufu.WeiboSendActivity;
import com.duanqu.aizhufu.application.Configuration;
import com.duanqu.aizhufu.dao.BlessDao;
import com.duanqu.aizhufu.dao.FavoriteDao;
import com.duanqu.aizhufu.dao.PreLoadFlagDao;
import com.duanqu.aizhufu.dao.SubjectDao;
import com.duanqu.aizhufu.dao.WeiboDao;
import com.duanqu.aizhufu.data.BlessInfo;
import com.duanqu.aizhufu.data.FavoriteInfo;
import com.duanqu.aizhufu.data.SubjectInfo;
import com.duanqu.aizhufu.data.TimerSmsInfo;
import com.duanqu.aizhufu.data.TimerWeiboInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public final class BlessActions {
	/**
	 * Set by loadImage and cancelled in its onPostExecute; being static, it holds only the most
	 * recently created dialog.
	 */
	public static ProgressDialog progressDialog = null;
	
	// true unless obj is null, an empty char sequence, collection, map or array
	public static boolean isNotEmpty(final Object obj) {
		if (obj == null) {
			return false;
		} else if (obj instanceof CharSequence) {
			return ((CharSequence) obj).length() != 0;
		} else if (obj instanceof Collection) {
			return !((Collection<?>) obj).isEmpty();
		} else if (obj instanceof Map) {
			return !((Map<?, ?>) obj).isEmpty();
		} else if (obj.getClass().isArray()) {
			return Array.getLength(obj) != 0;
		}
		// Any other non-null object, such as a number, counts as not empty.
		return true;
	}
	
	/**
	 * Builds a TimerWeiboInfo from the bless, then opens the Weibo login screen when no account is
	 * bound, or the send screen otherwise; both screens get the info under the extra
	 * "timerBlogInfo" with type 1.
	 */
	public static void shareToWeibo(Context context, BlessInfo blessInfo, String userFolder) {
		TimerWeiboInfo timerWeiboInfo = new TimerWeiboInfo();
		if (blessInfo.getIcon() != null) {
			timerWeiboInfo.setImage(blessInfo.getIcon());
		}
		if (blessInfo.getContent() != null) {
			timerWeiboInfo.setMessage(blessInfo.getContent());
		}
		
		
		Intent intent = null;
		if (blessInfo.getIconFileUri() != null) {
			String srcUri = blessInfo.getIconFileUri();
			// Maps the local icon path into the weibo folder by replacing userFolder, e.g. with
			// userFolder "bless/" the path ".../bless/a.jpg" becomes ".../weibo/a.jpg"; the copy
			// is skipped when that file already exists.
			String destUri = srcUri.replace(userFolder, "weibo/");
			File destFile = new File(destUri);
			if (!destFile.exists()) {
				FileUtils.copyFileOrDir(srcUri, destUri);
			}
			timerWeiboInfo.setImageFileUri(destUri);
		}
		if (blessInfo.getIconUri() != null) {
			// Drops every "small/" segment from the icon address, e.g. ".../small/a.jpg" becomes
			// ".../a.jpg".
			timerWeiboInfo.setImageUri(blessInfo.getIconUri().replace("small/", ""));
		}
		WeiboDao weiboDao = new WeiboDao(context);
		// A getBanding result of 0 sends the user to log in first; any other value goes straight
		// to the send screen.
		if (weiboDao.getBanding() == 0) {
			intent = new Intent(context, LoginWeiboActivity.class);
			intent.putExtra("timerBlogInfo", timerWeiboInfo);
			intent.putExtra("type", 1);
			context.startActivity(intent);
		} else {
			intent = new Intent(context, WeiboSendActivity.class);
			intent.putExtra("timerBlogInfo", timerWeiboInfo);
			intent.putExtra("type", 1);
			context.startActivity(intent);
		}
		weiboDao.close();
	}
	
	/**
	 * Only the bless text is passed on; the SMS screen receives it under the extra "timerSmsInfo".
	 */
	public static void sendSms(Context context, BlessInfo blessInfo) {
		TimerSmsInfo timerSmsInfo = new TimerSmsInfo();
		timerSmsInfo.setMessage(blessInfo.getContent());
		Intent intent = new Intent(context, SendSMSActivity.class);
		intent.putExtra("timerSmsInfo", timerSmsInfo);
		context.startActivity(intent);
	}

	/**
	 * Records the connection state in Configuration.isNetworkAvailable and, when offline, only
	 * shows a toast. Online, it downloads the image into "aizhufu/collect" on a background thread
	 * and, on success, stores the saved path on the favorite through updateFavorite.
	 */
	private static void collectInBackground(final Context context, final BlessInfo blessInfo) {
		if (!NetworkUtil.isNetworkConnected(context)) {
			Configuration.isNetworkAvailable = false;
		    Toast.makeText(context, context.getString(R.string.networkNotAvailable), 
		    		Toast.LENGTH_SHORT).show();
		} else {
			Configuration.isNetworkAvailable = true;
			new AsyncTask<Object, Integer, Object>() {

				@Override
				protected Object doInBackground(Object... params) {
					// Needs a non-null icon address; the same "small/" removal as in shareToWeibo
					// gives the address that is downloaded.
					String destUri = blessInfo.getIconUri().replace("small/", "");
					ImageDownloader downloader = new ImageDownloader(context);
					boolean downloadSuccess = downloader.downloadImage(destUri, "aizhufu/collect");
					if (downloadSuccess) {
						updateFavorite(context, downloader.getSavedFileName(), 
								blessInfo.getId(), blessInfo.getContent());
					}
					return null;
				}
				
			}.execute();
		}
	}
	
	// returns whether the bless was already collected before this call
	public static boolean collect(Context context, BlessInfo blessInfo, String userFolder) {
		FavoriteInfo favoriteInfo = new FavoriteInfo();
		favoriteInfo.setId(blessInfo.getId());
		favoriteInfo.setContent(blessInfo.getContent());
		favoriteInfo.setImage(blessInfo.getIcon());
		favoriteInfo.setImageUri(blessInfo.getIconUri());
		
		// The check runs before saving, so the returned value reflects the state before this call,
		// and a repeated call on the same bless saves nothing and shows no toast.
		boolean isCollected = isCollected(context, favoriteInfo.getId(), favoriteInfo.getContent());
		FavoriteDao favoriteDao = new FavoriteDao(context);
		if (!isCollected) {
			// An icon with a local file is copied into the collect folder now, e.g.
			// ".../bless/a.jpg" with userFolder "bless/" becomes ".../collect/a.jpg", and that
			// path is saved with the favorite.
			if (blessInfo.getIcon() != null && blessInfo.getIconFileUri() != null) {
				String srcUri = blessInfo.getIconFileUri();
				String destUri = srcUri.replace(userFolder, "collect/");
				

				File destFile = new File(destUri);
				if (!destFile.exists()) {
					FileUtils.copyFileOrDir(srcUri, destUri);
				}
				favoriteInfo.setImageFileUri(destUri);
			}
			// The row is saved before any download starts, so the later updateFavorite call has a
			// row to match by id or content.
			favoriteDao.save(favoriteInfo);
			
			// An icon held only in memory, with no local file, is fetched from the network
			// instead; offline, the favorite keeps no image file.
			if (blessInfo.getIcon() != null && blessInfo.getIconFileUri() == null) {
				if (NetworkUtil.isNetworkConnected(context)) {
					collectInBackground(context, blessInfo);
				}
			}
			Toast.makeText(context, context.getString(R.string.collect_success), 
					Toast.LENGTH_SHORT).show();
		}
		favoriteDao.close();
		return isCollected;
	}
	
	/**
	 * Matches by id only when bid is positive; ids of 0 or below, and positive ids with no row,
	 * fall back to matching by content.
	 */
	public static boolean isCollected(Context context, int bid, String bcontent) {
		boolean result = false;
		FavoriteDao favoriteDao = new FavoriteDao(context);
		if (bid > 0 && favoriteDao.existsById(bid)) {
			result = true;
		} else if (favoriteDao.existsByContent(bcontent)) {
			result = true;
		}
		favoriteDao.close();
		return result;
	}
	
	/**
	 * Deletes the favorite by id, or by content when no row has that id, then deletes its image
	 * file if a path can be found. The toast is shown even when nothing matched.
	 */
	public static void removeCollect(Context context, int id, String bcontent) {
		String imageFileUri = null;
		FavoriteDao favoriteDao = new FavoriteDao(context);
		FavoriteInfo favoriteInfo = favoriteDao.findById(id);
		if (favoriteInfo != null) {
			favoriteDao.deleteById(id);
		} else {
			favoriteInfo = favoriteDao.findByContent(bcontent);
			if (favoriteInfo != null) {
				favoriteDao.deleteByContent(bcontent);
			}
		}
		favoriteDao.close();
		
		// only favorites found and with an image address can have a downloaded file to delete
		if (favoriteInfo != null && favoriteInfo.getImageUri() != null) {
			if (favoriteInfo.getImageFileUri() != null) {
				imageFileUri = favoriteInfo.getImageFileUri();
				File saveFile = new File(imageFileUri);
				if (saveFile.exists()) {
					saveFile.delete();
				}
			} else {
				// With no file path on the found row, the path is asked for again, first by id and
				// then by content.
				favoriteDao = new FavoriteDao(context);
				imageFileUri = favoriteDao.getImageFileUri(favoriteInfo.getId());
				if (imageFileUri == null) {
					imageFileUri = favoriteDao.getImageFileUriByContent(favoriteInfo.getContent());
				}
				favoriteDao.close();
				if (imageFileUri != null) {
					favoriteInfo.setImageFileUri(imageFileUri);
					File saveFile = new File(imageFileUri);
					if (saveFile.exists()) {
						saveFile.delete();
					}
				}
			}
		}
		Toast.makeText(context, context.getString(R.string.delete_from_collect), 
				Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Shows nothing when the file can't be read or its bytes don't decode as an image.
	 */
	public static void showImage(Context context, String destUri) {
		byte[] data = loadScaledImage(context, destUri);
		if (data != null) {
			new ImageDownloader(context).showImageDialog(data);
		}
	}
	
	/**
	 * Reads the file through the content resolver, then scales it to the limits from
	 * Configuration.getDestMaxWAndMaxH, where index 0 is the width and index 1 the height; returns
	 * null when reading or decoding fails.
	 */
	public static byte[] loadScaledImage(Context context, String destUri) {
		// readUriBytes casts the context to Activity, so the caller has to pass an Activity.
		byte[] data = FileUtils.readUriBytes(context, Uri.fromFile(new File(destUri)));
		int[] destMaxWAndMaxH = Configuration.getDestMaxWAndMaxH(context);
		int destMaxW = destMaxWAndMaxH[0];
		int destMaxH = destMaxWAndMaxH[1];
		if (data != null) {
			data = ImageDownloader.scaleImage(data, destMaxW, destMaxH);
		}
		return data;
	}
	
	/**
	 * Path of the last downloaded image, or null; written on the background thread and read in
	 * onPostExecute.
	 */
	private static String lastImagePath = null;
	/**
	 * Set to false when a load starts and to true once onPostExecute runs.
	 */
	private static boolean imageLoaded = false;
	
	/**
	 * Downloads an image into subDir and hands the saved path, or null on failure, to the callback
	 * on the UI thread. An address that HttpClientFactory.isValidUri rejects gets null at once; a
	 * null destUri gets no callback.
	 */
	public static void loadImage(final Context context, final String destUri, final String subDir, 
			final StringCallback callback) {
		// Cleared first so a rejected address reports null instead of the path of an earlier load.
		lastImagePath = null;
		if (destUri != null) {
			Log.e("isCorrectUri("+destUri+")", ""+HttpClientFactory.isValidUri(destUri));
			if (!HttpClientFactory.isValidUri(destUri)) {
				callback.onResult(lastImagePath);
			} else {
				imageLoaded = false;
				// A failure to create or show the dialog is only logged; the download still runs.
				try {
					progressDialog = ProgressDialogFactory
							.createProgressDialog(
									context.getString(R.string.image_loading), 
									context);
					progressDialog.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
				new AsyncTask<Object, Integer, Object>() {

					@Override
					protected Object doInBackground(Object... params) {
						// Same "small/" removal as in shareToWeibo before downloading.
						String realDestUri = destUri.replace("small/", "");
						Log.e("destUri", realDestUri);
						ImageDownloader downloader = new ImageDownloader(context);
						boolean downloadSuccess = downloader.downloadImage(realDestUri, subDir);
						if (downloadSuccess) {
							lastImagePath = downloader.getSavedFileName();
						} else {
							lastImagePath = null;
						}
						return null;
					}
					
					@Override
					protected void onPostExecute(Object result) {
						super.onPostExecute(result);
						// The dialog is cancelled before the callback runs, so the callback can
						// show its own UI.
						try {
							if (progressDialog != null) {
								progressDialog.cancel();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						imageLoaded = true;
						callback.onResult(lastImagePath);
					}
					
				}.execute();
			}
		}
	}
	
	/**
	 * Empties the subject and bless tables only when the clear flag is 1, as preloadData leaves it
	 * after seeding, then sets it to 0 so later calls do nothing until the next seeding.
	 */
	public static void clearPreloadData(Context context) {
		PreLoadFlagDao preLoadFlagDao = new PreLoadFlagDao(context);
		int clearDaoFlag = preLoadFlagDao.getClearDaoFlag();
		preLoadFlagDao.close();
		if (clearDaoFlag == 1) {
			Log.e("******clearPreLoadData", "clearPreLoadData");
			SubjectDao subjectDao = new SubjectDao(context);
			subjectDao.clearSubjects();
			subjectDao.close();
			BlessDao blessDao = new BlessDao(context);
			blessDao.deleteAll();
			blessDao.close();
			// A new DAO is opened because the first one was closed after the flag was read.
			preLoadFlagDao = new PreLoadFlagDao(context);
			preLoadFlagDao.setClearDaoFlag(0);
			preLoadFlagDao.close();
		}
	}
	
	private static byte[] readBytes(InputStream inputStream) {
    	StreamUtil su = new StreamUtil();
    	return su.readAll(inputStream);
	}
	
	/**
	 * Parses subject.xml from the assets into SubjectInfo objects, attaches the bytes of the asset
	 * named by each icon address, and saves each subject. A missing subject.xml loads nothing; a
	 * missing icon asset throws IOException to the caller.
	 */
	private static void loadSubjects(Context context) throws IOException {
		InputStream inputStream = null;
		try {
			inputStream = context.getAssets().open("subject.xml");
		} catch (IOException e) {
		}
		if (inputStream != null) {
			SubjectXmlHandler subjectXmlHandler = new SubjectXmlHandler();
			XmlParserHelper xmlParserHelper = XmlParserHelper.getInstance();
			xmlParserHelper.parse(inputStream, subjectXmlHandler);
			List<SubjectInfo> subjects = subjectXmlHandler.getSubjects();
			SubjectDao subjectDao = new SubjectDao(context);
			for (int i = 0; i < subjects.size(); i++) {
				SubjectInfo subjectInfo = subjects.get(i);
				if (subjectInfo.getIconUri() != null) {
					// The icon address is used as an asset path, and inputStream is reused for
					// each icon.
					inputStream = context.getAssets().open(subjectInfo.getIconUri());
					byte[] smallIcon = readBytes(inputStream);
					subjectInfo.setIcon(smallIcon);
				}
				subjectDao.saveSubject(subjectInfo);
			}
			subjectDao.close();
		}
	}
	
	/**
	 * Same steps as loadSubjects, using bless.xml, BlessInfo objects and BlessDao.
	 */
	private static void loadBlesses(Context context) throws IOException {
		InputStream inputStream = null;
		try {
			inputStream = context.getAssets().open("bless.xml");
		} catch (IOException e) {
		}
		if (inputStream != null) {
			BlessXmlHandler blessXmlHandler = new BlessXmlHandler();
			XmlParserHelper xmlParserHelper = XmlParserHelper.getInstance();
			xmlParserHelper.parse(inputStream, blessXmlHandler);
			List<BlessInfo> blesses = blessXmlHandler.getBlesses();
			BlessDao blessDao = new BlessDao(context);
			for (int i = 0; i < blesses.size(); i++) {
				BlessInfo blessInfo = blesses.get(i);
				if (blessInfo.getIconUri() != null) {
					inputStream = context.getAssets().open(blessInfo.getIconUri());
					byte[] smallIcon = readBytes(inputStream);
					blessInfo.setIcon(smallIcon);
				}
				blessDao.save(blessInfo);
			}
			blessDao.close();
		}
	}
	
	/**
	 * Seeds from the assets only when the subject table is empty. The clear flag is set to 1 only
	 * if both loads finish without an IOException.
	 */
	public static void preloadData(Context context) {
		SubjectDao subjectDao = new SubjectDao(context);
		int countSubjects = subjectDao.getSubjectCount();
		subjectDao.close();
		Log.e("+++++++++++count", countSubjects+"");
		if (countSubjects == 0){
			try {
				loadSubjects(context);
				loadBlesses(context);
				PreLoadFlagDao preLoadFlagDao = new PreLoadFlagDao(context);
				preLoadFlagDao.setClearDaoFlag(1);
				preLoadFlagDao.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Calls PreLoadFlagDao.resetFirstStartupFlag with its own DAO, which it closes before
	 * returning.
	 */
	public static void resetPreloadState(Context context) {
		PreLoadFlagDao preLoadFlagDao = new PreLoadFlagDao(context);
		preLoadFlagDao.resetFirstStartupFlag();
		preLoadFlagDao.close();
	}
	
	/**
	 * Stores fileUri on the favorite, matching by id when it is positive and by content otherwise,
	 * the same rule isCollected uses.
	 */
	public static void updateFavorite(Context context, String fileUri, int id, String content) {
		FavoriteDao favoriteDao = new FavoriteDao(context);
		if (id > 0) {
			favoriteDao.updateImageFileUriById(fileUri, id);
		} else {
			favoriteDao.updateImageFileUriByContent(fileUri, content);
		}
		favoriteDao.close();
	}
	
}
