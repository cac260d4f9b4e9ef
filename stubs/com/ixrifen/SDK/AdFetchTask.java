/*
 * Stand-in for the ad SDK's fetch task, which is not part of this project and is not rebuilt:
 * it reaches no ad server and shows no ad. It keeps only the members that ScreenService calls.
 */
package com.ixrifen.SDK;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

public class AdFetchTask extends AsyncTask<Void, Void, Void>
{
	private static final String TAG = "AdFetchTask";

	public AdFetchTask(Context context)
	{
	}

	@Override
	protected Void doInBackground(Void... params)
	{
		Log.d(TAG, "fetch: no ad service in this build");
		return null;
	}

	public void launch()
	{
		Log.d(TAG, "launch: no ad to show");
	}
}
