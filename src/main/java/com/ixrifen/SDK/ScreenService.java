/*
 * Runs a background service that watches screen-off and screen-on broadcasts and uses them to
 * start an AdFetchTask no more often than a stored interval. Both branches read the interval (in
 * seconds) and the last fetch time (in milliseconds) from one private preferences file. On
 * screen-on the service starts a fresh task and records the time; on screen-off it calls launch on
 * the task it already holds. The receiver is created in onStartCommand and removed in onDestroy.
 */
package com.ixrifen.SDK;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

public class ScreenService extends Service
{
	/**
	 * Null until the first start; afterwards it holds the receiver currently registered, which is
	 * unregistered before being replaced or when the service is destroyed.
	 */
	BroadcastReceiver screenReceiver = null;
	/**
	 * Created in onCreate so a screen-off event has a task to launch even before the first
	 * screen-on fetch; replaced whenever screen-on starts a new fetch.
	 */
	private AdFetchTask launcher;
	
	@Override
	public IBinder onBind(Intent intent)
	{
		// Returning null means the service cannot be bound, so it runs only through startService.
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		launcher = new AdFetchTask(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// The receiver is registered at runtime because screen on/off broadcasts are only
		// delivered to receivers registered in code. A later start replaces the earlier receiver.
		if (screenReceiver != null)
			unregisterReceiver(screenReceiver);
		screenReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context ctx, Intent intent)
			{
				try
				{
					String action = intent.getAction();
					if(Intent.ACTION_SCREEN_OFF.equals(action))
					{
						Log.d("startapp", "Screen OFF");
						
						if (launcher != null)
						{
							SharedPreferences settings = 
									ctx.getSharedPreferences("com.startapp.param", Context.MODE_PRIVATE);
							int interval = settings.getInt("interval", 10800); // in seconds, default (3 hours) 
							long lastTime = settings.getLong("last", 0); // last fetch time
							long now = System.currentTimeMillis();
							// With the default 10800 s, screen-off triggers once 9,720,000 ms (2.7
							// h) have passed since the last recorded fetch. The long multiplier
							// keeps large intervals from overflowing int.
							if (now - lastTime > interval * 900L) // there will be a 10% offset to interval
							{
								launcher.launch();
							}
						}
						
					}
					else if(Intent.ACTION_SCREEN_ON.equals(action))
					{
						Log.d("startapp", "Screen ON");
						
						SharedPreferences settings = 
								ctx.getSharedPreferences("com.startapp.param", Context.MODE_PRIVATE);
						
						int interval = settings.getInt("interval", 10800); 
						Log.d("startapp", "interval = " + interval);
						
						long lastTime = settings.getLong("last", 0);
						
						long now = System.currentTimeMillis();
						
						// Screen-on uses the full interval: 10800 s gives 10,800,000 ms. With no
						// stored time, lastTime is 0, so the first screen-on always fetches.
						if (now - lastTime > interval * 1000L)
						{
							// The time is saved before the task starts, so screen events within
							// the interval skip the fetch whatever the task's outcome.
							SharedPreferences.Editor editor = settings.edit();
							editor.putLong("last", now);
							editor.commit();
							
							launcher = new AdFetchTask(ScreenService.this);
							launcher.execute((Void)null);
						}
					}
				}
				catch(Exception e)
				{
					// A failure while handling a broadcast is only logged, and the receiver stays
					// registered for later events.
					Log.i("startapp", e.toString());
				}

			}
		};
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		registerReceiver(screenReceiver,filter);
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		try
		{
			// The check and the catch cover a destroy that arrives before any start, and an
			// unregister call that throws.
			if (screenReceiver != null)
				unregisterReceiver(screenReceiver);
		}
		catch(Exception e)
		{}
	}

}
