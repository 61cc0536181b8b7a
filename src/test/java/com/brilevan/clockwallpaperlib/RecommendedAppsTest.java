/*
 * Runs the settings' recommended apps against a local HTTP server that the test holds back with a
 * latch, so each test decides when the sync is answered and with what status and body. The default
 * body is the same raw resource that the settings show at once. Each test edits the body before
 * opening the settings to get a changed, an equal or a failing answer. Because the outcome is
 * posted to the main looper, the tests idle that looper by hand.
 */
package com.brilevan.clockwallpaperlib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceCategory;

import com.brilevan.recommendedappslib.RecommendedAppsProvider;
import com.brilevan.recommendedappslib.RecommendedAppsProvider.SyncResult;
import com.brilevan.snowvillagewallpaper.SnowVillagePreferencesActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class RecommendedAppsTest {
	/**
	 * This app has no description attribute, so its summary comes out null.
	 */
	static final String EXTRA_APP = "<app name=\"Rock Clock\" icon=\"rockclock_icon\" link=\"market://details?id=rock\"/>";

	Application app = RuntimeEnvironment.getApplication();
	HttpServer server;
	/**
	 * volatile because the test thread sets it and the server's handler thread reads it.
	 */
	volatile int status = 200;
	volatile byte[] body;
	/**
	 * answer lets the server reply. answered is counted down after the reply has been written.
	 */
	final CountDownLatch answer = new CountDownLatch(1);
	final CountDownLatch answered = new CountDownLatch(1);

	SnowVillagePreferencesActivity settings;
	SyncResult result;

	/** The test's own server stands for the recommended apps server; it answers once let. */
	@Before
	public void startServer() throws Exception {
		// ThemeManager is a process-wide singleton. Passing null lists empties both lists so that
		// no earlier test's themes show, and the null context is never used when the list is null.
		ThemeManager.getInstance().populateWallpaperThemeList(null, null);
		ThemeManager.getInstance().populateClockThemeList(null, null);
		// Port 0 lets the system pick a free port, which is read back from getAddress() below.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The provider asks for SERVER_URL plus its descriptor, so this path answers the
		// descriptor snowvillage.
		server.createContext("/snowvillage", exchange -> {
			try {
				answer.await();
			} catch (InterruptedException e) {
				return;
			}
			// The content length is the body size, so status 500 still sends the list, and only
			// the status makes that sync fail.
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
			answered.countDown();
		});
		server.start();
		// Points the provider at the local server through the app's meta-data. The URL ends in a
		// slash so that the descriptor becomes the path.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
				.putString(RecommendedAppsProvider.SERVER_URL_META_DATA,
						"http://127.0.0.1:" + server.getAddress().getPort() + "/");
		try (InputStream in = app.getResources().openRawResource(R.raw.sv_rec_apps)) {
			body = in.readAllBytes();
		}
	}

	@After
	public void stopServer() {
		// Releases a handler that is still waiting so that its thread returns.
		answer.countDown();
		server.stop(0);
	}

	/** Opens the settings, recording the outcome of the sync that they start. */
	PreferenceCategory openSettings() {
		// Only create() is run. The sync's outcome cannot arrive before the listener below is set,
		// because it waits both for the server and for the main looper to be idled.
		settings = Robolectric.buildActivity(SnowVillagePreferencesActivity.class).create().get();
		settings.getRecommendedAppsProvider().setOnlineSyncFinishedListener(r -> {
			result = r;
			settings.onOnlineSyncFinished(r);
		});
		return (PreferenceCategory) settings.getPreferenceScreen().getPreference(0);
	}

	/**
	 * Lets the server answer, then idles the main looper every 10 ms until the listener has a
	 * result, giving up after 500 turns, about 5 s. A second countDown has no effect.
	 */
	void awaitSync() throws Exception {
		answer.countDown();
		for (int i = 0; i < 500 && result == null; ++i) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	@Test
	public void theAppsListIsShownAtOnceAndAnAppOpensItsMarketPage() {
		PreferenceCategory apps = openSettings();
		// These three apps come from the raw resource while the server is still held back, so
		// nothing here comes from the sync.
		assertEquals(3, apps.getPreferenceCount());
		assertEquals("Flower Parade", apps.getPreference(0).getTitle());
		assertEquals("A mystic clock for your home screen", apps.getPreference(2).getSummary());

		apps.getPreference(1).performClick(settings.getPreferenceScreen());
		Intent market = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals(Uri.parse("market://details?id=com.brilevan.jungle"), market.getData());
	}

	@Test
	public void aChangedListFromTheServerRefreshesTheApps() throws Exception {
		// Puts EXTRA_APP inside the root element, so the server's list is the resource's three
		// apps plus one.
		body = new String(body, "UTF-8").replace("</apps>", EXTRA_APP + "</apps>").getBytes("UTF-8");
		PreferenceCategory apps = openSettings();
		awaitSync();
		assertEquals(SyncResult.SYNC_OK_NEW_APPS_AVAILABLE, result);
		assertEquals(4, apps.getPreferenceCount());
		assertEquals("Rock Clock", apps.getPreference(3).getTitle());
		assertNull(apps.getPreference(3).getSummary());
	}

	@Test
	public void anUnchangedListOrAFailingServerKeepsTheApps() throws Exception {
		// Removing the XML declaration changes the bytes but not the parsed apps. This shows that
		// the comparison is of apps, not of raw text.
		body = new String(body, "UTF-8").replace("<?xml version=\"1.0\" encoding=\"utf-8\"?>", "").getBytes("UTF-8");
		PreferenceCategory apps = openSettings();
		awaitSync();
		assertEquals(SyncResult.SYNC_OK_NO_NEW_APPS, result);
		assertEquals(3, apps.getPreferenceCount());

		// Same body with status 500: fetch throws on the status and the shown list stays. The
		// latch is already open, so the server answers at once.
		status = 500;
		result = null;
		settings.getRecommendedAppsProvider().startOnlineSync();
		awaitSync();
		assertEquals(SyncResult.SYNC_FAILED, result);
		assertEquals(3, apps.getPreferenceCount());
	}

	@Test
	public void aStoppedSyncDeliversNothing() throws Exception {
		body = new String(body, "UTF-8").replace("</apps>", EXTRA_APP + "</apps>").getBytes("UTF-8");
		PreferenceCategory apps = openSettings();
		// Stopped before the server may answer, so the later delivery finds its token no longer
		// current.
		settings.getRecommendedAppsProvider().stopOnlineSync();
		answer.countDown();
		// Waits until the reply is written. The idles below give the fetch thread time to post its
		// delivery and run it, and that delivery must be dropped.
		answered.await();
		for (int i = 0; i < 20; ++i) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNull(result);
		assertEquals(3, apps.getPreferenceCount());
	}
}
