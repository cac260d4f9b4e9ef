/*
 * Shows the wallpaper's settings from a preference XML, with a promotional banner above the list
 * when a particular other package is not installed. In the banner case, a custom vertical layout
 * replaces the default one. That layout must contain a ListView with id android.R.id.list so
 * PreferenceActivity can put the preferences in it. The wallpaper engine is registered as the
 * preference listener so changes reach the renderer, and taps on two keys open an upgrade dialog
 * or the texture picker.
 */
package com.syvozo.lwp.globelite;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

public class GlobeSettingActivity extends PreferenceActivity
{
	private LinearLayout layout = null;
	private PromoBanner banner = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        // Stays null when the lookup throws NameNotFoundException, meaning the package is not
        // installed; that is the case that builds the banner layout.
        ApplicationInfo info = null;
        try 
		{
			info = this.getPackageManager().getApplicationInfo("com.xmedia.chickrun", 0);
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
			e.printStackTrace();
		}
		
        if (info == null)
        {
        	layout = new LinearLayout(this);
            
            layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
            layout.setOrientation(LinearLayout.VERTICAL);
                              
            banner = new PromoBanner(this, R.drawable.chicken_banner, R.drawable.download_114);
            banner.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            layout.addView(banner);
            
            ListView view = new ListView(this);
            // PreferenceActivity binds its preferences to the list with this id; a custom content
            // view without it would have nowhere to put them.
            view.setId(android.R.id.list);
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
            view.setDrawSelectorOnTop(false);        
            layout.addView(view);
        }        
        
        // keep the default preference layout when no banner layout was built
        if (layout != null)
        	this.setContentView(layout);
        
        // Runs after setContentView, so the preferences fill the list of whichever layout is in
        // use.
        addPreferencesFromResource(R.xml.setting);
        
        // GlobeWallpaperService.engine is the most recently created engine, so only that engine
        // gets the change callbacks. A new registration is made every time this activity is
        // created.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(GlobeWallpaperService.engine);
    }
    
    @Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) 
	{
		String key = preference.getKey();
		
		if ("pro".equals(key))
		{
			// The positive button carries the alertno label and only closes the dialog; the
			// negative button carries alertyes and opens the store listing.
			new AlertDialog.Builder(GlobeSettingActivity.this)
			.setIcon(R.drawable.push_icon)
			.setTitle(R.string.alerttitle)
			.setMessage(R.string.altersumary)
			.setPositiveButton(R.string.alertno, new DialogInterface.OnClickListener() {				
				@Override
				public void onClick(DialogInterface dialog, int which) {					
				}
			})
			.setNegativeButton(R.string.alertyes, new DialogInterface.OnClickListener() {				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Uri uri = Uri.parse("market://details?id=com.syvozo.lwp.globe");
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					// Catching ActivityNotFoundException means the tap does nothing instead of
					// crashing when no app handles market: links.
					try
					{
						startActivity(intent);
					}
					catch (ActivityNotFoundException e)
					{}
				}
			}).create().show();
		}
		else if ("texture_index".equals(key))
		{
			startActivity(new Intent(this, PicselectActivity.class));
		}

		// These two keys, and all other keys, still go through the default handling, which for
		// example opens nested preference screens.
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}
}
