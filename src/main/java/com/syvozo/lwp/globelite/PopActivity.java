/*
 * Shows a dialog advertising another app's store page and closes the activity when the dialog goes
 * away. Tapping the image or the popyes button opens the store page. Every way out of the dialog
 * ends in finish, mostly through the dismiss listener.
 */
package com.syvozo.lwp.globelite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

public class PopActivity extends Activity implements DialogInterface.OnDismissListener 
{
	/**
	 * Kept as a field so the image's click listener can dismiss it.
	 */
	private AlertDialog dialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		ImageView view = new ImageView(this);
		view.setImageResource(R.drawable.chick8);
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				Uri uri = Uri.parse("market://details?id=com.xmedia.chickrun");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				try
				{
					startActivity(intent);
				}
				catch (ActivityNotFoundException e)
				{}
				// Closing the dialog finishes the activity through onDismiss.
				dialog.dismiss();
			}
		});
		
		// The popno button does nothing itself; AlertDialog buttons dismiss the dialog after their
		// listener runs, and that dismissal reaches onDismiss.
		dialog = new AlertDialog.Builder(this).setView(view).
				setPositiveButton(R.string.popno, new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{

			}
		})
		.setNegativeButton(R.string.popyes, new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				Uri uri = Uri.parse("market://details?id=com.xmedia.chickrun");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				try
				{
					startActivity(intent);
				}
				catch (ActivityNotFoundException e)
				{}
				// onDismiss also calls finish when the dialog closes after this; a second finish
				// on a finishing activity has no further effect.
				finish();				
			}
		})
		.create();
		
		// The listener is registered before show, so closing the dialog with the back key also
		// ends the activity.
		dialog.setOnDismissListener(this);
		dialog.show();
	}

	@Override
	public void onDismiss(DialogInterface dialog) 
	{
		finish();	
	}
}
