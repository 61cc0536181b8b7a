/*
 * Robolectric tests of the settings screen and the activities it leads to. Each test builds
 * SnowVillagePreferencesActivity (or the launcher, Info or the clock chooser) through Robolectric
 * and clicks preferences by key. It then checks three things: the screen's layout, the intents
 * read back from the activity's shadow, and the values written to default shared preferences. The
 * theme lists live in the ThemeManager singleton, so clearThemes empties them before every test,
 * and a test that needs themes fills them before it opens the screen. The package manager's shadow
 * decides which page intents resolve.
 */
package com.brilevan.clockwallpaperlib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.TextView;

import com.brilevan.sevenartlib.Theme;
import com.brilevan.sevenartlib.inscene.InteractiveSceneTheme;
import com.brilevan.snowvillagewallpaper.AnimatedSceneWallpaper;
import com.brilevan.snowvillagewallpaper.SnowVillagePreferencesActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/** A wallpaper's theme with an id and a title. */
	static Theme theme(final String id) {
		// Overrides only the id and title, enough for the settings lists: theme("a") is titled
		// "Theme a", which the list entries below are compared against.
		return new InteractiveSceneTheme() {
			@Override public String getThemeId() { return id; }
			@Override public String getThemeTitle() { return "Theme " + id; }
		};
	}

	/**
	 * The Robolectric application whose package manager shadow and default shared preferences the
	 * tests inspect.
	 */
	Application app = RuntimeEnvironment.getApplication();

	@Before
	public void clearThemes() {
		// ThemeManager is shared across tests, so both lists are reset with null here and each
		// test starts from the themes it sets up itself.
		ThemeManager.getInstance().populateWallpaperThemeList(null, null);
		ThemeManager.getInstance().populateClockThemeList(null, null);
	}

	SnowVillagePreferencesActivity openSettings() {
		// setup() runs create, start and resume and makes the activity visible, so the preference
		// screen is built when this returns.
		return Robolectric.buildActivity(SnowVillagePreferencesActivity.class).setup().get();
	}

	static Preference clicked(Activity activity, String key) {
		// The activity must be a ClockWallpaperPreferencesActivity or the cast throws, and an
		// unknown key gives a null preference and a NullPointerException on the click.
		Preference pref = ((ClockWallpaperPreferencesActivity) activity).findPreference(key);
		// performClick takes the screen that holds the preference, as a tap in its list would; the
		// preference is returned so callers can inspect a ListPreference afterwards.
		pref.performClick(((ClockWallpaperPreferencesActivity) activity).getPreferenceScreen());
		return pref;
	}

	@Test
	public void screenHasRecommendedAppsAndAboutButNoThemeChoice() {
		// Starts the wallpaper service and an engine, as happens before the settings are opened;
		// the screen is then expected to hold no theme category, only the two entries checked
		// below.
		Robolectric.setupService(AnimatedSceneWallpaper.class).onCreateEngine();
		PreferenceScreen screen = openSettings().getPreferenceScreen();

		assertEquals(2, screen.getPreferenceCount());
		assertEquals("Recommended apps", screen.getPreference(0).getTitle());
		PreferenceCategory about = (PreferenceCategory) screen.getPreference(1);
		assertEquals(3, about.getPreferenceCount());
		assertEquals("pref_key_facebook_link", about.getPreference(0).getKey());
		assertEquals("pref_key_googleplus_link", about.getPreference(1).getKey());
		assertEquals("About", about.getPreference(2).getTitle());
	}

	@Test
	public void socialLinksOpenTheirPages() {
		// With checkActivities on, the shadow throws ActivityNotFoundException for an intent
		// nothing resolves, so the first click must start nothing and must not crash.
		shadowOf(app).checkActivities(true);
		SnowVillagePreferencesActivity settings = openSettings();
		// true asks for the page in its own app and false for the browser page; both intents serve
		// here only as keys for registering resolvers.
		Intent nativePage = settings.createFacebookPageIntent(true);
		Intent browserPage = settings.createFacebookPageIntent(false);

		// no app for either page: nothing opens, the screen stays
		clicked(settings, "pref_key_facebook_link");
		assertNull(shadowOf(settings).getNextStartedActivity());

		// Only the browser intent resolves now, so the click falls back to it.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(browserPage, new ResolveInfo());
		clicked(settings, "pref_key_facebook_link");
		assertEquals(browserPage.getData(), shadowOf(settings).getNextStartedActivity().getData());

		// Once the native intent resolves too, the click prefers it over the browser page.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(nativePage, new ResolveInfo());
		clicked(settings, "pref_key_facebook_link");
		assertEquals(Uri.parse("fb://page/000000000000"), shadowOf(settings).getNextStartedActivity().getData());

		// Checks off again, so the second link starts its intent without any resolver registered.
		shadowOf(app).checkActivities(false);
		clicked(settings, "pref_key_googleplus_link");
		assertEquals(settings.createGooglePlusPageIntent().getData(),
				shadowOf(settings).getNextStartedActivity().getData());
	}

	@Test
	public void aboutOpensTheShortInfoAndInfoShowsItsTexts() {
		SnowVillagePreferencesActivity settings = openSettings();
		// Info built from the started intent shows the short text, while Info built with no intent
		// shows the full one, so what the about entry puts in its intent selects the text.
		clicked(settings, "pref_key_about");
		Intent started = shadowOf(settings).getNextStartedActivity();
		assertEquals(Info.class.getName(), started.getComponent().getClassName());

		Info shortInfo = Robolectric.buildActivity(Info.class, started).setup().get();
		assertEquals(app.getString(R.string.info_text_short),
				((TextView) shortInfo.findViewById(R.id.text_hint)).getText().toString());
		Info fullInfo = Robolectric.buildActivity(Info.class).setup().get();
		assertEquals(app.getString(R.string.info_text_full),
				((TextView) fullInfo.findViewById(R.id.text_hint)).getText().toString());
	}

	@Test
	public void launcherOpensTheChooserElseInfoAndClosesOnTheResult() {
		// Creating the launcher shows a toast and starts the live wallpaper chooser for a result;
		// getting any result back, OK here, finishes it.
		Activity launcher = Robolectric.buildActivity(OpenWallpaperListActivity.class).setup().get();
		assertEquals(app.getString(R.string.open_wallpaper_list_toast), ShadowToast.getTextOfLatestToast());
		Intent chooser = shadowOf(launcher).getNextStartedActivity();
		assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, chooser.getAction());
		shadowOf(launcher).receiveResult(chooser, Activity.RESULT_OK, null);
		assertTrue(launcher.isFinishing());

		// With checks on, the chooser intent resolves to nothing, so the launcher falls back to
		// starting Info and stays open until that returns, even when it returns cancelled.
		shadowOf(app).checkActivities(true);
		launcher = Robolectric.buildActivity(OpenWallpaperListActivity.class).setup().get();
		Intent info = shadowOf(launcher).getNextStartedActivity();
		assertEquals(Info.class.getName(), info.getComponent().getClassName());
		assertFalse(launcher.isFinishing());
		shadowOf(launcher).receiveResult(info, Activity.RESULT_CANCELED, null);
		assertTrue(launcher.isFinishing());
	}

	@Test
	public void chosenThemesAreStoredUnderTheEnginesKeys() {
		// Two wallpaper themes and three clock themes make the screen open with a Themes category
		// at the top.
		ThemeManager.getInstance().populateWallpaperThemeList(app, new Theme[] {theme("a"), theme("b")});
		ThemeManager.getInstance().populateClockThemeList(app, new Theme[] {theme("c1"), theme("c2"), theme("c3")});
		SnowVillagePreferencesActivity settings = openSettings();
		assertEquals("Themes", settings.getPreferenceScreen().getPreference(0).getTitle());

		// The click opens the list's dialog; the entries are the theme titles in list order, and
		// position 1 below is "Theme b", whose stored value is its id.
		ListPreference list = (ListPreference) clicked(settings, ClockWallpaperPreferencesActivity.SELECTED_WP_THEME_KEY);
		assertArrayEquals(new CharSequence[] {"Theme a", "Theme b"}, list.getEntries());
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getListView().performItemClick(null, 1, 1);
		// the list posts its dismiss to the dialog's window, which Robolectric leaves unattached
		dialog.dismiss();
		// Runs what the dismiss posted on the main looper, which closes the dialog so the list
		// stores the chosen value before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("b", PreferenceManager.getDefaultSharedPreferences(app)
				.getString(ClockWallpaperPreferencesActivity.SELECTED_WP_THEME_KEY, null));

		// The clock theme entry opens no dialog: it starts SelectClockThemeActivity, which is
		// built here from that intent.
		clicked(settings, ClockWallpaperPreferencesActivity.SELECTED_CLOCK_THEME_KEY);
		Intent select = shadowOf(settings).getNextStartedActivity();
		Activity selectClock = Robolectric.buildActivity(SelectClockThemeActivity.class, select).setup().get();
		// With nothing stored the chooser starts on c1, so one step back lands on c3 only because
		// the list wraps; select then stores that id and finishes the activity.
		selectClock.findViewById(R.id.prev_button).performClick();
		selectClock.findViewById(R.id.select_button).performClick();
		assertEquals("c3", PreferenceManager.getDefaultSharedPreferences(app)
				.getString(ClockWallpaperPreferencesActivity.SELECTED_CLOCK_THEME_KEY, null));
		assertTrue(selectClock.isFinishing());
	}
}
