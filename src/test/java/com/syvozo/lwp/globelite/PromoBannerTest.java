/*
 * Measures a PromoBanner in a plain activity and taps it. It checks that the banner spans the
 * screen width with its art scaled to match, and that a tap opens the promoted app's store page.
 */
package com.syvozo.lwp.globelite;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PromoBannerTest
{
	@Test
	public void fillsTheScreenWidthAndATapOpensTheStore()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		PromoBanner banner = new PromoBanner(activity, R.drawable.chicken_banner, R.drawable.download_114);

		// Both specs of 0 are UNSPECIFIED, so the banner chooses its own size.
		banner.measure(0, 0);
		int width = activity.getResources().getDisplayMetrics().widthPixels;
		int artHeight = activity.getResources().getDrawable(R.drawable.chicken_banner).getIntrinsicHeight();
		assertEquals(width, banner.getMeasuredWidth());
		// The art height scales by width/480: a 480 px wide screen keeps it as is, while on a 720
		// px screen 100 px art becomes 150.
		assertEquals((int) (artHeight * (width / 480f)), banner.getMeasuredHeight());

		banner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		banner.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10, 10, 0));
		assertEquals(Uri.parse("market://details?id=com.xmedia.chickrun"), shadowOf(activity).getNextStartedActivity().getData());
	}
}
