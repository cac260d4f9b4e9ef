/*
 * Drives PicselectActivity's gallery of four previews, its four spot images, its OK and More
 * buttons and the result it hands back. Selecting preview 0 and pressing OK closes it. Any other
 * preview brings up an offer of the full version, whose yes opens the store page. A result for
 * request code 1 goes back to the caller as the picked Uri string.
 */
package com.syvozo.lwp.globelite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PicselectActivityTest
{
	private PicselectActivity activity;

	@Before
	public void open()
	{
		activity = Robolectric.buildActivity(PicselectActivity.class).setup().get();
		// Lets the selection callbacks posted during setup run before the tests read the spots.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void select(int position)
	{
		// false means no animation; the idle delivers the selection callback that relights the
		// spots.
		activity.previewGallery.setSelection(position, false);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int art(ImageView view)
	{
		// The resource id the drawable was made from, which tells on from off.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void theSelectedSpotIsLitAndOkOnTheFirstCloses()
	{
		assertEquals(4, activity.previewGallery.getAdapter().getCount());
		select(2);
		assertEquals(R.drawable.off, art(activity.spotOne));
		assertEquals(R.drawable.off, art(activity.spotTwo));
		assertEquals(R.drawable.on, art(activity.spotThree));
		assertEquals(R.drawable.off, art(activity.spotFour));

		select(0);
		assertEquals(R.drawable.on, art(activity.spotOne));
		activity.okButton.performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void okOnAnotherPreviewOffersTheFullVersion()
	{
		select(1);
		activity.okButton.performClick();
		assertFalse(activity.isFinishing());

		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Uri.parse("market://details?id=com.syvozo.lwp.globe"), shadowOf(activity).getNextStartedActivity().getData());
	}

	@Test
	public void withoutAStoreYesLeavesThePickerOpen()
	{
		// With checkActivities on, starting an activity that nothing resolves throws
		// ActivityNotFoundException, and yes must still leave the picker open.
		shadowOf(activity.getApplication()).checkActivities(true);
		select(1);
		activity.okButton.performClick();

		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.isFinishing());
	}

	@Test
	public void moreCloses()
	{
		select(3);
		activity.moreButton.performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aResultForRequestOneIsHandedBack()
	{
		// Request code 2 is ignored; only request 1 sets RESULT_OK, puts the Uri string in
		// return_IMG and finishes.
		shadowOf(activity).callOnActivityResult(2, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://picked/2")));
		assertFalse(activity.isFinishing());

		shadowOf(activity).callOnActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://picked/1")));
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("content://picked/1", shadowOf(activity).getResultIntent().getStringExtra("return_IMG"));
		assertTrue(activity.isFinishing());
	}
}
