/*
 * Opens GlobeSettingActivity with Robolectric and checks that every key the wallpaper engine reads
 * is listed, with the stored type and default it expects. It also checks that taps on check boxes
 * reach GlobeRenderer's statics while an engine exists, and that the promo banner shows unless the
 * promoted app is installed. Finally it checks that the pro and texture_index entries open the
 * store page and the picture picker.
 */
package com.syvozo.lwp.globelite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GlobeSettingActivityTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	private GlobeSettingActivity open()
	{
		// setup runs create, start, post-create and resume, so the preference list is built when
		// this returns.
		return Robolectric.buildActivity(GlobeSettingActivity.class).setup().get();
	}

	/**
	 * Finds the list row whose item is a Preference with this key and clicks it with a null view,
	 * and with position and id both i. Rows that are not Preferences are skipped, and a missing
	 * key fails the test.
	 */
	private static void tap(GlobeSettingActivity activity, String key)
	{
		ListView list = activity.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) instanceof Preference preference && key.equals(preference.getKey()))
			{
				list.performItemClick(null, i, i);
				return;
			}
		fail("no preference " + key);
	}

	/**
	 * Walks the view tree depth first and reports whether any view is a PromoBanner.
	 */
	private static boolean showsBanner(View view)
	{
		if (view instanceof PromoBanner)
			return true;
		if (view instanceof ViewGroup group)
			for (int i = 0; i < group.getChildCount(); i++)
				if (showsBanner(group.getChildAt(i)))
					return true;
		return false;
	}

	@Test
	public void aChangeOnTheScreenReachesTheEngine()
	{
		// An engine is created and set up before the screen opens, so the taps have an engine to
		// reach.
		WallpaperService.Engine engine = Robolectric.setupService(GlobeWallpaperService.class).onCreateEngine();
		engine.onCreate(engine.getSurfaceHolder());
		GlobeSettingActivity activity = open();

		tap(activity, "gridCheckBox");
		assertTrue(GlobeRenderer.wireframe);
		tap(activity, "moveCheckBox");
		assertTrue(GlobeRenderer.moveEnabled);
		// A second tap unchecks the box, so the setting follows every change, not just the first.
		tap(activity, "moveCheckBox");
		assertFalse(GlobeRenderer.moveEnabled);
	}

	@Test
	public void listsEveryKeyWithTheTypeTheEngineReadsBelowTheBanner()
	{
		GlobeSettingActivity activity = open();

		for (String key : new String[] { "pro", "texture_index", "loadtexture", "showpopulation", "year",
				"atmosphereCheckBox", "gridCheckBox", "moveCheckBox", "earthSpeed", "universeSpeed", "earthDistance" })
			assertNotNull(key, activity.findPreference(key));

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// year is stored as a String and the speeds as ints, the types the engine reads them as.
		assertEquals("2000", prefs.getString("year", null));
		assertEquals(20, prefs.getInt("earthSpeed", -1));
		assertEquals(20, prefs.getInt("universeSpeed", -1));

		assertTrue(showsBanner(activity.getWindow().getDecorView()));
	}

	@Test
	public void noBannerWhenThePromotedAppIsInstalled()
	{
		PackageInfo promoted = new PackageInfo();
		promoted.packageName = "com.xmedia.chickrun";
		shadowOf(app.getPackageManager()).installPackage(promoted);

		GlobeSettingActivity activity = open();

		assertFalse(showsBanner(activity.getWindow().getDecorView()));
		assertNotNull(activity.findPreference("pro"));
	}

	@Test
	public void proOffersTheFullVersionAndTextureIndexOpensThePicker()
	{
		GlobeSettingActivity activity = open();

		tap(activity, "pro");
		// The label for yes sits on the negative button.
		Button yes = ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(app.getString(R.string.alertyes), yes.getText().toString());
		yes.performClick();
		// Lets the click's work on the main looper run before the started activity is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Uri.parse("market://details?id=com.syvozo.lwp.globe"), shadowOf(activity).getNextStartedActivity().getData());

		tap(activity, "texture_index");
		assertEquals(PicselectActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
