/*
 * Checks HowToActivity on launch: it always starts ScreenService and finishes. When the live
 * wallpaper chooser resolves, it opens the chooser and toasts howto_ok; when it does not, it opens
 * nothing and toasts howto_nosupport.
 */
package com.syvozo.lwp.globelite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.ixrifen.SDK.ScreenService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HowToActivityTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void opensTheChooserWhereItResolves()
	{
		ComponentName chooser = new ComponentName("com.android.wallpaper.livepicker", "LiveWallpaperActivity");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(chooser);
		IntentFilter filter = new IntentFilter(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// The action alone is not enough, because an implicit startActivity only matches filters
		// that carry the default category.
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(chooser, filter);

		HowToActivity activity = Robolectric.buildActivity(HowToActivity.class).setup().get();

		assertEquals(ScreenService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
		assertEquals(app.getString(R.string.howto_ok), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void toastsNoSupportWithoutAChooser()
	{
		// No chooser is registered here, so the chooser intent resolves to nothing.
		HowToActivity activity = Robolectric.buildActivity(HowToActivity.class).setup().get();

		assertEquals(ScreenService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(app.getString(R.string.howto_nosupport), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}
}
