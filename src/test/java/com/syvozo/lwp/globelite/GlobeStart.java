/*
 * Walks the app's start in order and prints what each step started or showed instead of asserting.
 * It goes from the launcher activity through the wallpaper service and its engine, then the
 * renderer's frames, to the settings screen. Each getNextStarted call takes the oldest intent from
 * its queue, so each print shows the first service or activity that step started.
 */
package com.syvozo.lwp.globelite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.service.wallpaper.WallpaperService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: Robolectric stands in for Android and this class does the host's part, printing what
 * each step gave. Run it with `mvn -B -q test -Dtest=GlobeStart` (its name keeps it out of `mvn test`).
 */
@RunWith(RobolectricTestRunner.class)
public class GlobeStart
{
	@Test
	public void start()
	{
		Application app = RuntimeEnvironment.getApplication();

		// 1. The launcher starts HowToActivity; the live wallpaper chooser resolves as on a phone.
		ComponentName chooser = new ComponentName("com.android.wallpaper.livepicker",
				"com.android.wallpaper.livepicker.LiveWallpaperActivity");
		ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
		// Registers the system chooser activity with a filter for the live wallpaper chooser
		// action and the default category, which an implicit startActivity needs in order to
		// resolve.
		packageManager.addActivityIfNotPresent(chooser);
		IntentFilter filter = new IntentFilter(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		packageManager.addIntentFilterForActivity(chooser, filter);

		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(app, HowToActivity.class);
		HowToActivity howTo = Robolectric.buildActivity(HowToActivity.class, launch).setup().get();
		// Prints the service started, the action of the activity opened, the last toast and
		// whether the activity is finishing.
		System.out.println("1. launcher: started service " + shadowOf(app).getNextStartedService().getComponent().getClassName()
				+ ", opened " + shadowOf(howTo).getNextStartedActivity().getAction()
				+ ", toast \"" + ShadowToast.getTextOfLatestToast() + "\", finishing " + howTo.isFinishing());

		// 2. The wallpaper system binds the service, makes an engine, creates it and shows it.
		GlobeWallpaperService service = Robolectric.setupService(GlobeWallpaperService.class);
		WallpaperService.Engine engine = service.onCreateEngine();
		// Calls onCreate by hand with the engine's own holder, as the wallpaper system would after
		// creating the engine.
		engine.onCreate(engine.getSurfaceHolder());
		engine.onVisibilityChanged(true);
		// populationYearSetting shows the stored year that the engine copied into the renderer's
		// statics.
		System.out.println("2. wallpaper: engine " + engine.getClass().getSimpleName()
				+ ", started service " + shadowOf(service).getNextStartedService().getComponent().getClassName()
				+ ", opened " + shadowOf(service).getNextStartedActivity().getComponent().getClassName()
				+ ", population year " + GlobeRenderer.populationYearSetting);

		// 3. GLSurfaceView's GL thread drives the renderer; Robolectric gives no GL surface, so this does.
		GlobeRenderer renderer = new GlobeRenderer(service.getApplicationContext());
		// Null GL arguments, as in GlobeRendererTest.
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 480, 800);
		for (int frame = 0; frame < 30; frame++)
			renderer.onDrawFrame(null);
		System.out.println("3. renderer: surface created, changed to 480x800, 30 frames drawn");

		// 4. The chooser's settings button opens the settings screen.
		GlobeSettingActivity settings = Robolectric.buildActivity(GlobeSettingActivity.class).setup().get();
		// Compares the static engine with the one made in step 2, which settings changes need to
		// reach.
		System.out.println("4. settings: " + settings.getPreferenceScreen().getPreferenceCount()
				+ " preferences, engine listening " + (GlobeWallpaperService.engine == engine));
	}
}
