/*
 * Builds ad server requests and turns their replies into configuration or Ad objects. Each action
 * (fetchConfig, fetchAd, reportClick) first sets the shared request fields, then
 * buildRequestParams packs them into a JSON fragment that getJsonResponse or sendReport sends as
 * the json query parameter of a GET. Because these fields live on the instance and are reused,
 * each request carries whatever the last action left, such as bidId. fetchAd also refreshes
 * location at most every 15 minutes by registering an AdLocationListener, which writes latitude
 * and longitude back into this object. Network and parse failures come back as null rather than
 * exceptions.
 */
package com.ixtavia.android.ads;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/*
 * It is responsible for making remote calls to the ad server when ads need to be requested.
 * It discovers the device's location and other properties needed to request ads from the ad server. 
 */
final class AdLoader {
	
	/** The application context for the host application */
	private Context context;
	
	/** The API end point used to serve ads */
	private String endpointUrl = "http://www.adserver.example/engine/android/androidSDKTest.do";
	
	/** The id of the ad space used to serve the ads */
	private String appKey;
	/**
	 * Action code sent with each request: 1 from fetchConfig, 2 from fetchAd, 3 from reportClick.
	 */
	private int actionId;
	private String deviceId;
	private String version;
	private String model;
	private String osVersion;
	private String requestParams;
	/**
	 * Package-private so AdLocationListener can write the fix, its arrival time in milliseconds
	 * and the coordinates; latitude and longitude are 0.0 until the first fix.
	 */
	Location lastLocation;
	long lastLocationTime;
	double latitude;
	double longitude;
	/**
	 * Set only by reportClick, so config and ad requests send the last clicked bid id, or 0 before
	 * any click.
	 */
	private long bidId;
	
	/** Constructs a new AdLoader object to retrieve Advertising content from the ad server */
	AdLoader(Context context) {
		this.context = context;
		this.appKey = AdUtils.getApplicationId(context);
		// The test endpoint stays in use when no application id is found or test mode is on.
		if(this.appKey != null && !AdUtils.isTestMode()){
			this.endpointUrl = "http://www.adserver.example/engine/android/connect.do";
		}
	}
	/**
	 * Returns null when the URL is malformed, when connecting or reading throws an IOException, or
	 * when BitmapFactory cannot decode the stream. The finally block always disconnects the
	 * connection once it is open.
	 */
	private static Bitmap downloadBitmap(String url) {
		URL imageUrl = null;
		try {
		    imageUrl = new URL(url);
		} catch (MalformedURLException e) {
			return null;
		}
		
		HttpURLConnection connection = null;
        Bitmap bitmap = null;
        try {
        	connection = (HttpURLConnection)imageUrl.openConnection();

    		// Both the connect and read timeouts are 10 seconds, given in milliseconds.
    		int timeoutConnection = 10000;
    		int timeoutSocket = 10000;
    		connection.setConnectTimeout(timeoutConnection);
    		connection.setReadTimeout(timeoutSocket);

            connection.connect();
        	InputStream stream = connection.getInputStream();
            BufferedInputStream buf = new BufferedInputStream(stream);
            bitmap = BitmapFactory.decodeStream(buf);
            buf.close();
            stream.close();
        }
        catch (IOException e) {
        }
		finally {
            if (connection != null)
                connection.disconnect();
        }
		return bitmap;
	}
	
	/**
	 * Returns null when no params were built (there is no app key) or on any exception, including
	 * a body that is not JSON.
	 */
	private JSONObject getJsonResponse(){
		if(requestParams == null)
			return null;
		// The fragment is wrapped in braces to make an object and URL-encoded as one query value.
		// With key abc and action 2, the text before encoding starts {"key":"abc","actionId":2,...
		String url = endpointUrl+ "?json=" + URLEncoder.encode("{"+requestParams+"}");
		HttpURLConnection connection = null;
		BufferedReader bin = null;
		try{
			URL requestUrl = new URL(url);
			connection = (HttpURLConnection)requestUrl.openConnection();
			int timeoutConnection = 10000;
			int timeoutSocket = 10000;
			connection.setConnectTimeout(timeoutConnection);
			connection.setReadTimeout(timeoutSocket);
			connection.connect();
			StringBuilder builder = new StringBuilder("");
			String lineIn = "";
			bin = new BufferedReader(new InputStreamReader(connection.getInputStream()));
		    // Lines are joined with no separator; for JSON this is harmless because newlines are
		    // only whitespace between tokens.
		    while ((lineIn = bin.readLine()) != null){
		    	builder.append(lineIn);
		    }
		    return new JSONObject(new JSONTokener(builder.toString())); 
		}catch(Exception e){
			return null;
		}finally{
			try {
				if(bin != null)
					bin.close();
			} catch (Exception e) {
			}
            if (connection != null)
                connection.disconnect();
        }
	}
	/**
	 * Unlike getJsonResponse, the query is not encoded by hand; the multi-argument URI constructor
	 * quotes the characters that are illegal in a query, such as quotes and braces. Returns null
	 * unless the status is 200 and the body parses as JSON.
	 */
	private JSONObject sendReport(){
		if(requestParams == null)
			return null;
		String url = endpointUrl+ "?json={"+requestParams+"}";
		HttpGet get = new HttpGet();
		JSONObject result = null;
		try {
			URL reportUrl = new URL(url);
			HttpClient client=new DefaultHttpClient(new BasicHttpParams());
	        get.setURI(new URI(reportUrl.getProtocol(), null, reportUrl.getHost(), reportUrl.getPort(),
	                reportUrl.getPath(), reportUrl.getQuery(), null)); 
	        HttpResponse response = client.execute(get);
	        int status = response.getStatusLine().getStatusCode();
	        if (HttpStatus.SC_OK == status){
	        	HttpEntity httpEntity = response.getEntity();
	        	if(httpEntity != null){
		        	long strLength = httpEntity.getContentLength();
	        		// getContentLength is -1 when the length is unknown, so only a declared length
	        		// of zero skips parsing.
	        		if(strLength != 0){
	        			String strResult = EntityUtils.toString(httpEntity, "UTF-8");
	        			result = new JSONObject(new JSONTokener(strResult));
	        		}
	        	}
	        }
		} catch (Exception e){
		} finally {
			// Abort releases the request whether execution succeeded or threw.
			get.abort();
		}
		return result;
	}
	
	/**
	 * With a null or empty app key, this clears requestParams and returns false, so both senders
	 * return null without making a request.
	 */
	private boolean buildRequestParams(){
		if(this.appKey == null || this.appKey.equals("")){
			requestParams = null;
			return false;
		}
		// The local variable shadows the field until the end. Strings are quoted and numbers are
		// inserted as Java formats them, so latitude 0.0 appears as "latitude":0.0.
		String requestParams = new StringBuffer().
								append("\"key\":\"" + this.appKey + "\",").
								append("\"actionId\":" + this.actionId + ",").
								append("\"bidId\":" + this.bidId + ",").
								append("\"latitude\":" + this.latitude + ",").
								append("\"longitude\":" + this.longitude + ",").
								append("\"deviceId\":\"" + this.deviceId + "\",").
								append("\"version\":\"" + this.version + "\",").
								append("\"model\":\"" + this.model + "\",").
								append("\"osVersion\":\"" + this.osVersion + "\"").
								toString();
		this.requestParams = requestParams;
		return true;
	}
	
	/**
	 * The result of buildRequestParams is ignored because getJsonResponse itself returns null when
	 * requestParams is null.
	 */
	protected final JSONObject fetchConfig() {
		this.actionId = 1;
		this.deviceId = AdUtils.getDeviceId(this.context);
		this.version = "A1.0.2";
		this.model = Build.MODEL;
		this.osVersion = Build.VERSION.RELEASE;
		this.buildRequestParams();
		return this.getJsonResponse();
	}
	
	protected final JSONObject reportClick(Ad ad) {
		this.actionId = 3;
		// Stored in the shared field, so later config and ad requests also send this bid id.
		this.bidId = ad.getBidId();
		this.deviceId = AdUtils.getDeviceId(this.context);
		this.version = "A1.0.2";
		this.model = Build.MODEL;
		this.osVersion = Build.VERSION.RELEASE;
		this.buildRequestParams();
		return this.sendReport();
	}
	
	/*
	 * Fetches a new Ad from the ad server and builds the Ad object from a JSON string returned
	 */
	protected final Ad fetchAd() {
		Ad ad = null;

		// Request a location update lazily when an ad is requested, at most every 15 minutes
		if(this.context != null && (this.lastLocation == null || System.currentTimeMillis() > this.lastLocationTime+(15*60*1000))){
			// The lock only serializes the permission checks and registration; the age check above
			// runs outside it.
			synchronized (this){
				boolean sufficientPermissions = false;
				String provider = null;
				LocationManager manager = null;
				if(context.checkCallingOrSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
					sufficientPermissions = true;
					manager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
					if (manager != null) {
						Criteria criteria = new Criteria();
						criteria.setAccuracy(Criteria.ACCURACY_COARSE);
						criteria.setCostAllowed(false);
						provider = manager.getBestProvider(criteria, true);
						
					}
				}
						
				// Fine location is tried only when coarse gave no provider, whether from a missing
				// permission or from no enabled provider that matches.
				if (provider == null && context.checkCallingOrSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
					sufficientPermissions = true;
					manager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
					if (manager != null) {
						Criteria criteria = new Criteria();
						criteria.setAccuracy(Criteria.ACCURACY_FINE);
						criteria.setCostAllowed(false);
						provider = manager.getBestProvider(criteria, true);
					}
				}
				// sufficientPermissions is true if either permission was granted, so the two log
				// messages tell a missing permission apart from no enabled provider.
				if (!sufficientPermissions) {
					Log.d("sdk", "Cannot access user's location.  Permissions are not set.");
				} else if (provider == null) {
					Log.d("sdk", "No location providers are available.  Ads will not be geotargeted.");				
				} else {
					// A minimum time and distance of 0 accept the first update at once; callbacks
					// run on the main looper, so the calling thread needs no Looper of its own.
					manager.requestLocationUpdates(provider, 0, 0, new AdLocationListener(this, manager), context.getMainLooper());
				}
			}
		}
		// The update above arrives asynchronously, so this request sends the coordinates stored
		// from an earlier fix, or 0.0.
		this.actionId = 2;
		this.deviceId = AdUtils.getDeviceId(this.context);
		this.version = "A1.0.2";
		this.model = Build.MODEL;
		this.osVersion = Build.VERSION.RELEASE;
		this.buildRequestParams();
		JSONObject result = this.getJsonResponse();
		if (result != null) {
			ad = new Ad();
			try {
				// An image takes precedence over text; a reply with neither returns null rather
				// than an Ad of type None.
				if (!result.isNull("image")) {
					ad.setType(AdType.Banner);
					// The type is still Banner even when downloadBitmap returns null.
					ad.setBanner(downloadBitmap(result.getString("image")));
				} else if(!result.isNull("text")){
					ad.setType(AdType.Text);
					ad.setText(result.getString("text"));
				} else {
					Log.d("sdk", "Ads type is not correct.");
					ad.setType(AdType.None);
					return null;
				}
				// bidId and targetUrl are optional. A JSONException, such as a bidId that is not a
				// number, is swallowed, and the Ad is returned as filled so far.
				if (!result.isNull("bidId"))
					ad.setBidId(result.getLong("bidId"));
				if (!result.isNull("targetUrl"))
					ad.setTargetUrl(result.getString("targetUrl"));
			} catch (JSONException e) {
			}
		}
		// Null when the request failed or no params could be built.
		return ad;
	}
}
