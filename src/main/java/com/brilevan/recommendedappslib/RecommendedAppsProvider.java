/*
 * A provider starts with an empty list. loadApps fills it from a raw resource. startOnlineSync
 * runs fetch and parse on a new thread and posts the result to the main thread, where deliver
 * replaces the list only if it differs. The background thread never touches mApps; it only builds
 * a new list. Each sync gets a fresh token object, and a delivery whose token is no longer current
 * is dropped. This is how both stopOnlineSync and a newer startOnlineSync cancel an earlier sync.
 */
package com.brilevan.recommendedappslib;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the list of recommended apps of one descriptor: first read from a raw resource, then
 * replaced by the list that the online sync fetches from the server, when that differs.
 * <p>
 * A list, in a raw resource or from the server, is XML with one element per app:
 * {@code <apps><app name="..." description="..." link="market://details?id=..." icon="drawable_name"/></apps>}.
 * The server gives the list of a descriptor at the address SERVER_URL + descriptor, SERVER_URL
 * being the application's meta-data of that name.
 * </p>
 */
public class RecommendedAppsProvider {
	
	private static final String TAG = "RecommendedApps";
	
	public static final String SERVER_URL_META_DATA = "com.brilevan.recommendedappslib.SERVER_URL";
	
	private static final int TIMEOUT_MS = 10000;
	
	public enum SyncResult {
		SYNC_OK_NEW_APPS_AVAILABLE,
		SYNC_OK_NO_NEW_APPS,
		SYNC_FAILED
	}
	
	public interface OnlineSyncFinishedListener {
		/**
		 * Called on the main thread when an online sync has finished.
		 */
		public void onOnlineSyncFinished(SyncResult result);
	}
	
	private final Context mContext;
	private final String mDescriptor;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	
	/**
	 * The list starts empty, so the count is 0 before any load. It is only ever replaced whole,
	 * never changed in place.
	 */
	private List<RecommendedApp> mApps = new ArrayList<RecommendedApp>();
	private OnlineSyncFinishedListener mListener;
	
	/**
	 * Identifies the sync under way; null when there is none. Only the main thread changes it.
	 */
	private Object mSyncToken;
	
	public RecommendedAppsProvider(Context context, String descriptor) {
		mContext = context;
		mDescriptor = descriptor;
	}
	
	public void setOnlineSyncFinishedListener(OnlineSyncFinishedListener listener) {
		mListener = listener;
	}
	
	/**
	 * Reads the list from a raw resource.
	 */
	public void loadApps(int rawResId) {
		try {
			InputStream in = mContext.getResources().openRawResource(rawResId);
			try {
				// The list is assigned only after parse returns, so a failed parse keeps the
				// previous list.
				mApps = parse(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Log.d(TAG, "failed to load the apps of resource " + rawResId, e);
		}
	}
	
	public int getAppsCount() {
		return mApps.size();
	}
	
	public RecommendedApp getApp(int index) {
		return mApps.get(index);
	}
	
	/**
	 * Fetches the descriptor's list in the background. The listener is told the outcome on the main
	 * thread, unless {@link #stopOnlineSync()} comes first. Call it on the main thread.
	 */
	public void startOnlineSync() {
		// A new object is made for each call, and deliver compares tokens by identity, so only the
		// newest sync can deliver.
		final Object token = new Object();
		mSyncToken = token;
		new Thread(TAG) {
			@Override
			public void run() {
				// null stands for failure, and deliver turns it into SYNC_FAILED.
				List<RecommendedApp> apps = null;
				try {
					apps = fetch();
				} catch (Exception e) {
					Log.d(TAG, "online sync failed: " + e);
				}
				final List<RecommendedApp> fetched = apps;
				// Posting to the main looper makes deliver run on the same thread as
				// stopOnlineSync, so the token check and the list swap need no lock.
				mMainHandler.post(new Runnable() {
					public void run() {
						deliver(token, fetched);
					}
				});
			}
		}.start();
	}
	
	/**
	 * Cancels the sync under way: no outcome is delivered after this. Call it on the main thread.
	 */
	public void stopOnlineSync() {
		mSyncToken = null;
	}
	
	/**
	 * Example: the resource gave 3 apps and the server returns the same 3 plus one. equals is
	 * false, the 4-app list replaces mApps, and the listener gets SYNC_OK_NEW_APPS_AVAILABLE. The
	 * same 3 apps in the same order give SYNC_OK_NO_NEW_APPS.
	 */
	private void deliver(Object token, List<RecommendedApp> fetched) {
		if (token != mSyncToken)
			return;
		mSyncToken = null;
		
		SyncResult result;
		if (fetched == null) {
			result = SyncResult.SYNC_FAILED;
		} else if (fetched.equals(mApps)) {
			result = SyncResult.SYNC_OK_NO_NEW_APPS;
		} else {
			mApps = fetched;
			result = SyncResult.SYNC_OK_NEW_APPS_AVAILABLE;
		}
		if (mListener != null)
			mListener.onOnlineSyncFinished(result);
	}
	
	private List<RecommendedApp> fetch() throws Exception {
		Bundle metaData = mContext.getPackageManager().getApplicationInfo(
				mContext.getPackageName(), PackageManager.GET_META_DATA).metaData;
		// The meta-data value is used as a plain prefix, so it must end with the separator the
		// descriptor needs, such as a trailing slash. A missing value or a missing meta-data
		// bundle makes this line throw, and the sync ends as SYNC_FAILED.
		URL url = new URL(metaData.getString(SERVER_URL_META_DATA) + mDescriptor);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			// Both timeouts are set before getResponseCode, which opens the connection. A server
			// that never answers ends the sync after about 10 s per phase.
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			// Any final status other than 200 counts as a failure, and the body is not read.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new Exception("server answered " + connection.getResponseCode());
			InputStream in = connection.getInputStream();
			try {
				return parse(in);
			} finally {
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}
	
	/**
	 * Pull-parses the stream with a null encoding, so the parser takes the encoding from the XML
	 * declaration or its default. It builds one RecommendedApp for each app start tag at any depth
	 * and passes over other elements. An attribute that is absent comes out as null.
	 */
	private List<RecommendedApp> parse(InputStream in) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(in, null);
		Resources res = mContext.getResources();
		List<RecommendedApp> apps = new ArrayList<RecommendedApp>();
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG && parser.getName().equals("app")) {
				RecommendedApp app = new RecommendedApp();
				app.name = parser.getAttributeValue(null, "name");
				app.description = parser.getAttributeValue(null, "description");
				app.link = parser.getAttributeValue(null, "link");
				app.icon = parser.getAttributeValue(null, "icon");
				// getIdentifier returns 0 when this package has no drawable of that name. The app
				// is then still added, with a null iconBitmap.
				int iconId = res.getIdentifier(app.icon, "drawable", mContext.getPackageName());
				if (iconId != 0)
					app.iconBitmap = BitmapFactory.decodeResource(res, iconId);
				apps.add(app);
			}
		}
		return apps;
	}
}
