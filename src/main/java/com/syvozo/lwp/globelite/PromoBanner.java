/*
 * Draws a banner image scaled to the screen width, with a smaller overlay near its right edge that
 * pulses in size, and opens a store page when a touch ends on it. Both bitmaps are scaled in the
 * constructor by screen width divided by 480, and onMeasure reports the scaled background's size.
 * Each draw renders one frame, advances the pulse and schedules the next redraw through a Handler,
 * aiming for about 40 ms per frame.
 */
package com.syvozo.lwp.globelite;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

public class PromoBanner extends View implements View.OnTouchListener{
	
	private Bitmap background;
	private Bitmap overlay;
	private Matrix matrix;
	private Paint paint;
	
	private int screenWidth;
	/**
	 * This starts as the screen height but is replaced by the scaled background height, which then
	 * sets the view's height.
	 */
	private int viewHeight;
	
	private float overlayScale = 1.0f;
	/**
	 * The per-frame change in scale; its sign flips at the bounds, so the scale bounces between
	 * about 0.8 and 1.0.
	 */
	private float overlayScaleStep = -0.005f;
	private float imageScale;
	
	/** The desired time per frame. */
	private static final long DESIRED_FRAME_TIME = 1000L/25;
	
	/** Handler used for the redraw timer. */
	private final Handler handler = new Handler();
	/** {@link Runnable} that redraws this view. */
	private final Runnable redrawTask = new Runnable() {
		@Override
		public void run() 
		{
			// Tell Android this View needs to be redrawn.
			postInvalidate();
		}
	};
	

	public PromoBanner(Context context, 
			int backgroundResId, int overlayResId) {
		super(context);
		
		matrix = new Matrix();
		paint = new Paint();
		paint.setAntiAlias(true);
		
		DisplayMetrics display = getContext().
				getResources().getDisplayMetrics();
		
		screenWidth = display.widthPixels;
		viewHeight = display.heightPixels;
		// For example, a 720 px wide screen gives 1.5, so a 100 px tall background becomes 150 px.
		imageScale = screenWidth / 480f;
		
		background = BitmapFactory.decodeResource(getContext().
				getResources(), backgroundResId);
		
		overlay = BitmapFactory.decodeResource(getContext().
				getResources(), overlayResId);
		
		viewHeight = (int)(background.getHeight() * imageScale);
		
		background = Bitmap.createScaledBitmap(background, 
				screenWidth, viewHeight, true);
		overlay = Bitmap.createScaledBitmap(overlay, 
				(int)(overlay.getWidth() * imageScale), 
				(int)(overlay.getHeight() * imageScale), true);
		
		setOnTouchListener(this);	
	}
	
	@Override
    protected void onMeasure(int widthMeasureSpec, 
    		int heightMeasureSpec) 
    {
    	// The measure specs are ignored, so the parent's constraints never change the banner's
    	// size.
    	setMeasuredDimension(background.getWidth(),
    			background.getHeight());
    }

	@Override
	public boolean onTouch(View v, MotionEvent event) 
	{
		if(event.getAction() == MotionEvent.ACTION_UP)
		{
			Uri uri = Uri.parse("market://details?id=com.xmedia.chickrun");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			try
			{
				getContext().startActivity(intent);
			}
			catch (ActivityNotFoundException e)
			{}
		}
		// The DOWN event is consumed too, which is what lets the view receive the later UP.
		return true;
	}
	
	@Override 
	public void draw(Canvas canvas) 
	{
		long t = System.currentTimeMillis();
		
		canvas.drawBitmap(background, 0, 0, paint);
		matrix.reset();
		matrix.postScale(overlayScale, overlayScale);
		// For an overlay 100 px wide at scale 0.8, x is screenWidth - 50 - 40, so the overlay's
		// center stays at screenWidth - 50 as it shrinks and grows; y centers it vertically.
		matrix.postTranslate(
				screenWidth - (float)overlay.getWidth()/2 - ((float)overlay.getWidth() * overlayScale)/2, 
				(viewHeight - (float)overlay.getHeight() * overlayScale) / 2);
		canvas.drawBitmap(overlay, 
				matrix, paint);
		
		overlayScale += overlayScaleStep;
		// The check runs after the step, so the scale can pass a bound by one step, for example
		// reaching about 0.795, before it turns back.
		if (overlayScale < 0.8f || overlayScale > 1.0f)
			overlayScaleStep = -overlayScaleStep;
		
		// time spent drawing this frame
		long elapsed = System.currentTimeMillis() - t;
		if (elapsed < DESIRED_FRAME_TIME)
		{
			// A frame that took 15 ms waits another 25 ms, for about 40 ms per frame. Each draw
			// posts exactly one redraw, which keeps the loop running.
			handler.postDelayed(redrawTask, DESIRED_FRAME_TIME - elapsed);
		}
		else
		{
			handler.post(redrawTask);
		}
	}
}
