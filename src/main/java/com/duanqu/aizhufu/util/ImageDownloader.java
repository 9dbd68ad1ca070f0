/*
 * Downloads an image over HTTP into app storage, scales image bytes to fit size limits, and shows
 * image bytes in a dialog that closes on tap. downloadImage records the saved path from
 * StorageUtil, and getSavedFileName returns it when called afterwards on the same instance.
 * showImageDialog builds its view with createImageView and keeps the dialog in a field so the tap
 * listener can dismiss it.
 */
package com.duanqu.aizhufu.util;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public final class ImageDownloader {
	/**
	 * Set only after a 200 response; otherwise it keeps its previous value, null for a new
	 * instance.
	 */
	private String savedFileName;
	private Context context = null;
	
	public ImageDownloader(Context context) {
		this.context = context;
	}
	
	/**
	 * Scales both sides by one factor, which keeps the aspect ratio, and re-encodes the result as
	 * JPEG at quality 100; returns null when the bytes don't decode.
	 */
	public static byte[] scaleImage(byte[] data, int destMaxW, int destMaxH) {
        
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length); 
        if (bitmap == null) {
        	return null;
        }
        int srcWidth = bitmap.getWidth();
        int srcHeight = bitmap.getHeight();
        Log.e("srcWidth", ""+srcWidth);
        Log.e("srcHeight", ""+srcHeight);
        Log.e("destMaxW", ""+destMaxW);
        Log.e("destMaxH", ""+destMaxH);
		
        // fit by height only when the width already fits, otherwise fit by width
        float scale;
		// E.g. limits 480x800: a 400x1000 image is scaled by 800/1000 = 0.8 to 320x800, and a
		// 960x600 image by 480/960 = 0.5 to 480x300. Smaller images grow: 240x400 takes 480/240 =
		// 2 and becomes 480x800.
		if (((srcWidth <= destMaxW) && (srcHeight > destMaxH))) {
			scale = (1.0f * destMaxH) / srcHeight;
		} else {
			scale = (1.0f * destMaxW) / srcWidth;
		}
		Log.e("scale", ""+scale);
		
        Matrix matrix = new Matrix(); 
        matrix.postScale(scale, scale);
        
        Bitmap resizeBitmap = null;
		try {
			// The true flag turns on filtering while scaling, which smooths the result.
			resizeBitmap = Bitmap.createBitmap(bitmap, 0, 0, srcWidth, srcHeight, matrix, true);
		} catch (Exception e) {
			Log.e("Exception", ""+e.toString());
			e.printStackTrace();
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		resizeBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        return baos.toByteArray();
	}

	/**
	 * Held so dismissClickListener can close the dialog opened by showImageDialog.
	 */
	private AlertDialog dialog;
	
	private View.OnClickListener dismissClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dialog.dismiss();
			dialog = null;
		}
	};
	
	public final void showImageDialog(byte[] imageData) {
		if (imageData != null) {
			ImageView imageView = createImageView(imageData);
			imageView.setOnClickListener(dismissClickListener);
			try {
				dialog = new AlertDialog.Builder(context)
					.setView(imageView)
					.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public final ImageView createImageView(byte[] imageData) {
		Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length); 
        // Setting the target density to the screen's dpi makes the drawable size follow the
        // display density.
        BitmapDrawable bd = new BitmapDrawable(bitmap);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int densityDpi = dm.densityDpi;
        Log.e("densityDpi", ""+densityDpi);
        bd.setTargetDensity(densityDpi);
        ImageView imageView = new ImageView(context);
        imageView.setImageDrawable(bd);
        return imageView;
	}
	
	public final String getSavedFileName() {
		return savedFileName;
	}
	
	public final boolean downloadImage(final String destPath, final String subDir) {
		boolean resultSuccess = false;
		boolean isOkay = false;
		
		// A new client is made for each call; its connection manager is shut down in finally
		// whatever the outcome.
		HttpClient client = new HttpClientFactory().createHttpClient(context);
		HttpGet httpRequest = new HttpGet(destPath);
		HttpResponse response = null;
		try {
			response = client.execute(httpRequest);
			int resCode = response.getStatusLine().getStatusCode();
			System.out.println("url:" + destPath);
			System.out.println("ResponseCode:" + resCode);
			// Any status other than 200 returns false without an exception.
			if (resCode == HttpStatus.SC_OK) {
				HttpEntity httpEntity = response.getEntity();
				InputStream input = httpEntity.getContent();
				// The file name is the last path segment of the address, e.g. ".../img/a.jpg" is
				// saved as "a.jpg" under subDir.
				resultSuccess = StorageUtil.saveStream(subDir,
						destPath.substring(destPath.lastIndexOf("/")+1), input);
				// The path is taken from StorageUtil right after saveStream, before any other save
				// can change it on this thread.
				savedFileName = StorageUtil.getCurrentFile();
				input.close();
				isOkay = resultSuccess;
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			isOkay = false;
			return isOkay;
		} catch (IOException e) {
			e.printStackTrace();
			isOkay = false;
			return isOkay;
		} catch (Exception e) {
			e.printStackTrace();
			isOkay = false;
			return isOkay;
		} finally {
			client.getConnectionManager().shutdown();
		}
		return isOkay;
	}
	
	

}
