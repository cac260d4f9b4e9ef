/*
 * Drives ScreenService with screen-on and screen-off broadcasts. It checks when the service
 * fetches or launches by counting its log lines under tag AdFetchTask, and it checks whether the
 * service rewrites the stored "last" time. Each test writes "last" first, then broadcasts and
 * idles the main looper, so the receiver has run before the asserts.
 */
package com.ixrifen.SDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ScreenServiceTest
{
	/**
	 * 10800 seconds, three hours, in milliseconds; the thresholds below are fractions of it.
	 */
	private static final long INTERVAL_MS = 10800 * 1000L;

	private final Application app = RuntimeEnvironment.getApplication();
	private SharedPreferences params;
	private ServiceController<ScreenService> service;

	@Before
	public void startService()
	{
		params = app.getSharedPreferences("com.startapp.param", 0);
		// Runs AsyncTask work inline on the calling thread, so a fetch has logged before the
		// broadcast handling returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		service = Robolectric.buildService(ScreenService.class).create().startCommand(0, 1);
	}

	private void screen(String action, long last)
	{
		// commit writes synchronously, so the service reads this value when the broadcast arrives.
		params.edit().putLong("last", last).commit();
		app.sendBroadcast(new Intent(action));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private long adTasks(String step)
	{
		// Counts the log lines under tag AdFetchTask whose message starts with step, such as
		// "fetch" or "launch".
		return ShadowLog.getLogsForTag("AdFetchTask").stream().filter(log -> log.msg.startsWith(step)).count();
	}

	private boolean adTask(String step)
	{
		return adTasks(step) > 0;
	}

	@Test
	public void screenOnPastTheIntervalStoresTheTimeAndFetches()
	{
		long before = System.currentTimeMillis();
		// One millisecond past the interval is due: the service must store a time no earlier than
		// before and must fetch.
		screen(Intent.ACTION_SCREEN_ON, before - INTERVAL_MS - 1);

		assertTrue(params.getLong("last", 0) >= before);
		assertTrue(adTask("fetch"));
	}

	@Test
	public void screenOnInsideTheIntervalLeavesLast()
	{
		long last = System.currentTimeMillis() - INTERVAL_MS / 2;
		screen(Intent.ACTION_SCREEN_ON, last);

		assertEquals(last, params.getLong("last", 0));
		assertFalse(adTask("fetch"));
	}

	@Test
	public void screenOffLaunchesOnlyPastNineTenthsOfTheInterval()
	{
		// At 0.8 of the interval it is too early to launch, and at 0.95 it is late enough; a
		// launch leaves last unchanged.
		screen(Intent.ACTION_SCREEN_OFF, System.currentTimeMillis() - INTERVAL_MS * 8 / 10);
		assertFalse(adTask("launch"));

		long last = System.currentTimeMillis() - INTERVAL_MS * 95 / 100;
		screen(Intent.ACTION_SCREEN_OFF, last);
		assertTrue(adTask("launch"));
		assertEquals(last, params.getLong("last", 0));
	}

	@Test
	public void aSecondStartStillHandlesEachScreenEventOnce()
	{
		// After a second start, one screen-off must still give exactly one launch log, not one per
		// start.
		service.startCommand(0, 2);
		screen(Intent.ACTION_SCREEN_OFF, System.currentTimeMillis() - INTERVAL_MS);
		assertEquals(1, adTasks("launch"));
	}
}
