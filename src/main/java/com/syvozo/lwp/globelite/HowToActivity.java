/*
 * Opens the system live wallpaper chooser if some activity can handle it, and shows a toast that
 * either explains what to do or says the chooser is unsupported. It also starts ScreenService,
 * then closes itself at once without ever setting a layout.
 */
package com.syvozo.lwp.globelite;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.widget.Toast;

import java.util.List;

import com.ixrifen.SDK.ScreenService;

public class HowToActivity extends Activity {
    @Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		boolean intentSupported =
			isIntentSupported(HowToActivity.this,
			WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
		
		Intent intent = new Intent(HowToActivity.this, ScreenService.class);
		startService(intent);
		
		if (intentSupported) 
		{
			startActivity(new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER));
			Toast.makeText(
					HowToActivity.this,
					R.string.howto_ok,
					Toast.LENGTH_LONG).show();
		} 
		else 
		{
			Toast.makeText(
					HowToActivity.this,
					R.string.howto_nosupport,
					Toast.LENGTH_LONG).show();
		}
		
		// The activity has no content of its own and finishes as soon as it has handed off to the
		// chooser.
		finish();
	}
    
	private boolean isIntentSupported(Context context, String action) 
	{
		final PackageManager packageManager = context.getPackageManager();
		final Intent intent = new Intent(action);
		
		List<ResolveInfo> list =
			packageManager.queryIntentActivities(intent,
			PackageManager.MATCH_DEFAULT_ONLY);
		
		// MATCH_DEFAULT_ONLY limits the list to activities that accept an implicit start with
		// CATEGORY_DEFAULT, which is how startActivity will resolve this intent.
		return list.size() > 0;
	}
}
