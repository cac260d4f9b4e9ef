/*
 * Creates GlobeWallpaperService engines by hand and checks how an engine handles stored
 * preferences, the GL surface and thread, touches, wallpaper offsets and the promo popup.
 * Preferences are written before startEngine, because the engine has copied them into
 * GlobeRenderer's statics by the time it is created. Later changes are fed in through
 * onSharedPreferenceChanged. Those statics survive between tests, so a test resets the ones it
 * compares before acting.
 */
package com.syvozo.lwp.globelite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.android.internal.view.BaseSurfaceHolder;
import com.ixrifen.SDK.ScreenService;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlobeWallpaperServiceTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The default SharedPreferences file name for this package, the same file that
	 * PreferenceManager.getDefaultSharedPreferences opens.
	 */
	private final SharedPreferences prefs = app.getSharedPreferences("com.syvozo.lwp.globelite_preferences", 0);
	private GlobeWallpaperService service;

	/**
	 * Binds the service and creates the engine as the wallpaper system would, then calls onCreate
	 * with the engine's own holder. By the time it returns, the settings have been copied and the
	 * GL view is set up.
	 */
	private GlobeWallpaperService.GlobeEngine startEngine()
	{
		service = Robolectric.setupService(GlobeWallpaperService.class);
		GlobeWallpaperService.GlobeEngine engine = (GlobeWallpaperService.GlobeEngine) service.onCreateEngine();
		engine.onCreate(engine.getSurfaceHolder());
		return engine;
	}

	/**
	 * GLSurfaceView names its render threads starting with GLThread.
	 */
	private static Set<Thread> glThreads()
	{
		Set<Thread> threads = new HashSet<>();
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getName().startsWith("GLThread"))
				threads.add(thread);
		return threads;
	}

	/**
	 * Builds an event with the given number of fingers, 50 px apart starting at x and all at y
	 * 100; the action is used as given, with no pointer index.
	 */
	private static MotionEvent touch(int action, int fingers, float x)
	{
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
		for (int i = 0; i < fingers; i++)
		{
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = x + 50 * i;
			coords[i].y = 100;
		}
		return MotionEvent.obtain(0, 0, action, fingers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void startCopiesTheSettingsAndRendersOnTheEngineSurface() throws Exception
	{
		prefs.edit().putString("year", "1995").putBoolean("gridCheckBox", true).putInt("earthSpeed", 40).commit();
		// This snapshot lets the test leave out GL threads that other tests left running.
		Set<Thread> before = glThreads();

		GlobeWallpaperService.GlobeEngine engine = startEngine();

		assertEquals(ScreenService.class.getName(), shadowOf(service).getNextStartedService().getComponent().getClassName());
		assertSame(engine, GlobeWallpaperService.engine);
		assertEquals(1995, GlobeRenderer.populationYearSetting);
		assertTrue(GlobeRenderer.wireframe);
		assertEquals(40f, GlobeRenderer.earthSpinScale, 0f);

		GLSurfaceView view = null;
		// The view that GLWallpaperBase wraps registers on the engine's holder, so finding it
		// among the callbacks shows it draws on the engine surface.
		for (SurfaceHolder.Callback callback : ((BaseSurfaceHolder) engine.getSurfaceHolder()).getCallbacks())
			if (callback instanceof GLSurfaceView)
				view = (GLSurfaceView) callback;
		assertEquals(GLSurfaceView.RENDERMODE_CONTINUOUSLY, view.getRenderMode());

		Set<Thread> started = glThreads();
		started.removeAll(before);
		// Starting one engine adds exactly one GL thread.
		assertEquals(1, started.size());

		engine.onVisibilityChanged(true);
		engine.onVisibilityChanged(false);
		engine.onVisibilityChanged(true);
		// Hide and show again, then destroy: the GL thread must end, with the test waiting up to
		// two seconds for it.
		engine.onDestroy();

		Thread glThread = started.iterator().next();
		glThread.join(2000);
		assertFalse(glThread.isAlive());
	}

	@Test
	public void populationFollowsShowpopulationAndYear()
	{
		prefs.edit().putBoolean("showpopulation", false).putString("year", "1990").commit();
		GlobeWallpaperService.GlobeEngine engine = startEngine();
		// With showpopulation off the year setting is 0 whatever year is stored; turning it back
		// on restores 1990 from the stored year.
		assertEquals(0, GlobeRenderer.populationYearSetting);

		prefs.edit().putBoolean("showpopulation", true).commit();
		engine.onSharedPreferenceChanged(prefs, "showpopulation");
		assertEquals(1990, GlobeRenderer.populationYearSetting);

		prefs.edit().putString("year", "1995").commit();
		engine.onSharedPreferenceChanged(prefs, "year");
		assertEquals(1995, GlobeRenderer.populationYearSetting);
	}

	@Test
	public void withMoveOnADragTurnsThreeFingersResetAndTheOffsetTurns()
	{
		prefs.edit().putBoolean("moveCheckBox", true).commit();
		GlobeWallpaperService.GlobeEngine engine = startEngine();
		GlobeRenderer.resetPending = false;
		float yaw = GlobeRenderer.yawDegrees;

		// A one-finger drag of 200 px turns the yaw by 2, so 100 px per unit.
		engine.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, 100));
		engine.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 1, 300));
		assertEquals(yaw + 2f, GlobeRenderer.yawDegrees, 0.001f);

		// Three fingers on a move request a reset.
		engine.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 3, 100));
		assertTrue(GlobeRenderer.resetPending);

		// An x offset of 0.25 becomes a turnFraction of 0.25.
		engine.onOffsetsChanged(0.25f, 0, 0.25f, 0, 0, 0);
		assertEquals(0.25f, GlobeRenderer.turnFraction, 0f);
	}

	@Test
	public void withMoveOffTouchAndOffsetsAreIgnored()
	{
		// moveCheckBox is not stored here, so movement is off, and the drag, the reset gesture and
		// the offset must all change nothing.
		GlobeWallpaperService.GlobeEngine engine = startEngine();
		GlobeRenderer.resetPending = false;
		GlobeRenderer.turnFraction = 0;
		float yaw = GlobeRenderer.yawDegrees;

		engine.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, 100));
		engine.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 1, 300));
		engine.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 3, 100));
		engine.onOffsetsChanged(0.5f, 0, 0.25f, 0, 0, 0);

		assertEquals(yaw, GlobeRenderer.yawDegrees, 0f);
		assertFalse(GlobeRenderer.resetPending);
		assertEquals(0f, GlobeRenderer.turnFraction, 0f);
	}

	@Test
	public void theFirstShowOpensThePromoOnce()
	{
		// The first show starts PopActivity with FLAG_ACTIVITY_NEW_TASK, which starting an
		// activity from a service context requires; later shows start nothing.
		GlobeWallpaperService.GlobeEngine engine = startEngine();

		engine.onVisibilityChanged(true);
		Intent promo = shadowOf(service).getNextStartedActivity();
		assertEquals(PopActivity.class.getName(), promo.getComponent().getClassName());
		assertTrue((promo.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		engine.onVisibilityChanged(false);
		engine.onVisibilityChanged(true);
		assertNull(shadowOf(service).getNextStartedActivity());
	}

	@Test
	public void noPromoWhenThePromotedAppIsInstalled()
	{
		PackageInfo promoted = new PackageInfo();
		promoted.packageName = "com.xmedia.chickrun";
		// With the promoted package installed, even the first show starts no activity.
		shadowOf(app.getPackageManager()).installPackage(promoted);
		GlobeWallpaperService.GlobeEngine engine = startEngine();

		engine.onVisibilityChanged(true);
		assertNull(shadowOf(service).getNextStartedActivity());
	}
}
