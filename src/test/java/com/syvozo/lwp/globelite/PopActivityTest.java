/*
 * Opens PopActivity, which shows its alert dialog as it is created. It checks that the yes button
 * and the dialog's image both open the promoted app's store page and close the activity, while no
 * just closes it.
 */
package com.syvozo.lwp.globelite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PopActivityTest
{
	private static final Uri STORE = Uri.parse("market://details?id=com.xmedia.chickrun");

	private PopActivity activity;
	private AlertDialog dialog;

	@Before
	public void open()
	{
		activity = Robolectric.buildActivity(PopActivity.class).setup().get();
		// The dialog is shown during setup, so the latest alert dialog is this one.
		dialog = ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void yesOpensTheStoreAndCloses()
	{
		// Yes sits on the negative button, and no, tested below, on the positive one.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(STORE, shadowOf(activity).getNextStartedActivity().getData());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void theImageOpensTheStore()
	{
		shadowOf(dialog).getView().performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(STORE, shadowOf(activity).getNextStartedActivity().getData());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void noClosesTheActivity()
	{
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(activity.isFinishing());
	}
}
