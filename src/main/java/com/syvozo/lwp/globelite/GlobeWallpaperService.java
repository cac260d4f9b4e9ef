/*
 * Runs an OpenGL live wallpaper whose rendering settings live in static fields on GlobeRenderer.
 * An engine loads those fields from the preferences when its surface is created, and its
 * preference listener then updates them one key at a time. Creating an engine also starts
 * ScreenService and stores the engine in a static field, which the settings screen registers as
 * its listener. In move mode, touch drags and home-screen offset changes turn the globe, and a
 * three-finger touch requests a reset. The first time an engine becomes visible, it may open a
 * promotional activity.
 */
package com.syvozo.lwp.globelite;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.ixrifen.SDK.ScreenService;

import unnamed.GLWallpaperBase;

public class GlobeWallpaperService extends GLWallpaperBase 
{
	private static int engineCount = 0;
	/**
	 * Each onCreateEngine call overwrites this field, so it refers to the most recent engine only.
	 */
	public static GlobeEngine engine = null;
	
	/**
	 * These fields belong to the outer service, so every engine shares one set; all four go back
	 * to 0 when a finger lifts.
	 */
	float touchStartX = 0, touchStartY = 0, touchX = 0, touchY = 0;

    public class GlobeEngine extends GLWallpaperBase.RenderEngine implements SharedPreferences.OnSharedPreferenceChangeListener
    {
    	private GlobeRenderer renderer;
    	private Context appContext;
    	private boolean popupShown = false;
    	
    	public GlobeEngine() 
    	{
    		super();
    	}
    	
    	@Override
    	public void onCreate(SurfaceHolder holder) 
    	{
    		super.onCreate(holder);
    		
    		// The name follows Android's default preferences naming for this package, so this is
    		// the store the settings screen writes to.
    		SharedPreferences prefs = getSharedPreferences("com.syvozo.lwp.globelite_preferences", Context.MODE_PRIVATE);
    		GlobeRenderer.useEarthTexture = prefs.getBoolean("loadtexture", true);
    		
    		// A populationYearSetting of 0 means the population display is off; otherwise the
    		// stored year string is parsed, so the default "2000" gives 2000.
    		if (prefs.getBoolean("showpopulation", true))
    			GlobeRenderer.populationYearSetting = Integer.parseInt(prefs.getString("year", "2000"));    		
    		else
    			GlobeRenderer.populationYearSetting = 0;
    		
    		GlobeRenderer.atmosphereEnabled = prefs.getBoolean("atmosphereCheckBox", true);
    		GlobeRenderer.wireframe = prefs.getBoolean("gridCheckBox", false);
    		GlobeRenderer.moveEnabled = prefs.getBoolean("moveCheckBox", false);
    		GlobeRenderer.earthSpinScale = prefs.getInt("earthSpeed", 20);
    		GlobeRenderer.universeSpinScale = prefs.getInt("universeSpeed", 20);
    		GlobeRenderer.zoomLimit = prefs.getInt("earthDistance", 0);

    		// Touch events are delivered only in move mode, which matches the check at the top of
    		// onTouchEvent.
    		setTouchEventsEnabled(GlobeRenderer.moveEnabled);
    		
    		appContext = getApplicationContext();
    		renderer = new GlobeRenderer(appContext); 
    		setRenderer(renderer);
    		
    		setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
    		engineCount ++;
    	}
    	
    	@Override
    	public void onTouchEvent(MotionEvent event)
    	{
    		if (GlobeRenderer.moveEnabled)
    		{
    			// Any event with three pointers sets the reset flag, whatever its action, and
    			// skips the drag handling.
    			if (event.getPointerCount() == 3)
        		{
        			GlobeRenderer.resetPending = true;
        		}
        		else
        		{
        			switch(event.getAction())
        			{
        			case MotionEvent.ACTION_DOWN:
        				touchStartX = event.getX();
        				touchStartY = event.getY();
        				break;
        			case MotionEvent.ACTION_UP:
        				touchStartX = touchStartY = 0;
        				touchX = touchY = 0;
        				break;
        			case MotionEvent.ACTION_MOVE:
        				touchX = event.getX();
        				touchY = event.getY();
        				// The angles change by the distance from the press point, not from the
        				// previous move, so a finger held 200 px right of where it went down adds
        				// 2 to yawDegrees on each move event.
        				GlobeRenderer.yawDegrees += (touchX - touchStartX) / 100;
        				GlobeRenderer.pitchDegrees += (touchY - touchStartY) / 100;
        				break;
        			}	
        		}
    		}

    		super.onTouchEvent(event);
    	}
    	
		@Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep,
        		float yOffsetStep, int xPixelOffset, int yPixelOffset) 
		{
			if (GlobeRenderer.moveEnabled)
			{
				// The launcher reports xOffset from 0 to 1 across home pages, so the globe's turn
				// follows the page being viewed.
				GlobeRenderer.turnFraction = xOffset;
			}
			
			super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
		}

		@Override
		public void onDestroy()
		{
			super.onDestroy();
		}
		
		@Override
		public void onVisibilityChanged(boolean visible)
		{
			super.onVisibilityChanged(visible);
			
			// popupShown is per engine, so each newly created engine can open the popup once, on
			// its first visibility.
			if(visible && !popupShown)
			{	
				ApplicationInfo info = null;
				try 
				{
					info = GlobeWallpaperService.this.getPackageManager().getApplicationInfo("com.xmedia.chickrun", 0);
				} 
				catch (PackageManager.NameNotFoundException e) 
				{
					e.printStackTrace();
				}
				
				if (info == null)
				{
					Intent intent = new Intent(GlobeWallpaperService.this, PopActivity.class);
					// FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service
					// context.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
				
				popupShown = true;
			}
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) 
		{
			// Each key updates only its own renderer field; keys not listed here are ignored.
			if (key.equals("loadtexture"))
	    	{
				GlobeRenderer.useEarthTexture = prefs.getBoolean(key, true);
	    	}
	    	else if (key.equals("showpopulation"))
	    	{
	    		if (prefs.getBoolean(key, true))
	    			GlobeRenderer.populationYearSetting = Integer.parseInt(prefs.getString("year", "2000"));    
	    		else
	    			GlobeRenderer.populationYearSetting = 0;
	    	}
	    	else if (key.equals("year"))
	    	{
	    		// While population is hidden, a year change leaves the setting at 0; the year is
	    		// read again when showpopulation is turned back on.
	    		if (prefs.getBoolean("showpopulation", true))
	    			GlobeRenderer.populationYearSetting = Integer.parseInt(prefs.getString(key, "2000"));
	    	}
	    	else if (key.equals("atmosphereCheckBox"))
	    	{
	    		GlobeRenderer.atmosphereEnabled = prefs.getBoolean(key, true);
	    	}
	    	else if (key.equals("gridCheckBox"))
	    	{
	    		GlobeRenderer.wireframe = prefs.getBoolean(key,  false);
	    	}
	    	else if (key.equals("moveCheckBox"))
	    	{
	    		GlobeRenderer.moveEnabled = prefs.getBoolean(key, false);
	    		// Touch delivery is switched to match the new move setting without recreating the
	    		// engine.
	    		setTouchEventsEnabled(GlobeRenderer.moveEnabled);
	    	}
	    	else if (key.equals("earthSpeed"))
	    	{
	    		GlobeRenderer.earthSpinScale = prefs.getInt(key, 20);
	    	}
	    	else if (key.equals("universeSpeed"))
	    	{
	    		GlobeRenderer.universeSpinScale = prefs.getInt(key, 20);
	    	}
	    	else if (key.equals("earthDistance"))
	    	{
	    		GlobeRenderer.zoomLimit = prefs.getInt(key, 0);
	    	}
		}
    }

	@Override
	public WallpaperService.Engine onCreateEngine()
	{
		// Each new engine starts ScreenService again, which re-runs its onStartCommand and
		// replaces its receiver.
		Intent intent = new Intent(GlobeWallpaperService.this, ScreenService.class);
		startService(intent);
		
		engine = new GlobeEngine();
		return engine;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
}
