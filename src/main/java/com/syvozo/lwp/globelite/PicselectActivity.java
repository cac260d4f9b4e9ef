/*
 * Lets the user scroll through four background previews in a gallery, with four indicator images
 * tracking the current position. The adapter supplies one inflated view per drawable. The
 * selection listener resets every indicator, lights the one at the new position and stores that
 * position in selectedIndex. OK closes the screen when the first preview is selected and otherwise
 * shows the same upgrade dialog as the settings screen; the other button just closes. For request
 * code 1, a picked image URI is returned to the caller.
 */
package com.syvozo.lwp.globelite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;

import java.util.ArrayList;

public class PicselectActivity  extends Activity {

	ImageView spotOne = null;
	ImageView spotTwo = null;
	ImageView spotThree = null;
	ImageView spotFour = null;
	Gallery previewGallery = null;
	Button okButton = null;
	Button moreButton = null;
	
	/**
	 * The gallery position of the current preview; 0 is the first preview and the only one OK
	 * accepts directly.
	 */
	int selectedIndex = 0;
	
	/**
	 * Obtained before setContentView; the adapter uses it to build each preview view.
	 */
	private LayoutInflater inflater = null;
	
	@Override
	protected void onCreate(Bundle bundle) 
	{
		super.onCreate(bundle);
		// Window features must be requested before setContentView, otherwise the window throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		
		inflater = 
				(LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		
		setContentView(R.layout.picselect);
		
		spotOne = (ImageView)findViewById(R.id.spot_one);
		spotTwo = (ImageView)findViewById(R.id.spot_two);
		spotThree = (ImageView)findViewById(R.id.spot_three);
		spotFour = (ImageView)findViewById(R.id.spot_four);
		
		previewGallery = (Gallery)findViewById(R.id.preview_gallery);
		
		okButton = (Button)findViewById(R.id.ok);
		okButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				// Any preview after the first leads to the upgrade offer instead of closing the
				// screen.
				if (selectedIndex > 0)
				{
					new AlertDialog.Builder(PicselectActivity.this)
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
							try
							{
								startActivity(intent);
							}
							catch (ActivityNotFoundException e)
							{}
						}
					}).create().show();
				}
				else
					finish();
			}
		});
		
		moreButton = (Button)findViewById(R.id.more);
		moreButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				finish();
			}
		});
		
		PreviewAdapter adapter = new PreviewAdapter();
		ArrayList<Integer> items = new ArrayList<Integer>();
		// The order here fixes gallery positions 0 to 3, which must line up with the four
		// indicators in highlightSpot.
		items.add(new Integer(R.drawable.bg1));
		items.add(new Integer(R.drawable.bg2));
		items.add(new Integer(R.drawable.bg3));
		items.add(new Integer(R.drawable.bg4));
		
		adapter.setItems(items);
		previewGallery.setAdapter(adapter);
		previewGallery.setOnItemSelectedListener(new SpotSelectionListener());
	}
	
	public void resetSpots()
	{
		// Clears all four indicators so that, after highlightSpot, exactly one is lit.
		spotOne.setImageDrawable(getResources().getDrawable(R.drawable.off));
		spotTwo.setImageDrawable(getResources().getDrawable(R.drawable.off));
		spotThree.setImageDrawable(getResources().getDrawable(R.drawable.off));
		spotFour.setImageDrawable(getResources().getDrawable(R.drawable.off));
	}
	
	public void highlightSpot(int index)
	{
		// A position outside 0 to 3 lights nothing, leaving every indicator off after the reset.
		if (index == 0)
		{
			spotOne.setImageDrawable(getResources().getDrawable(R.drawable.on));
		}
		else if (index == 1)
		{
			spotTwo.setImageDrawable(getResources().getDrawable(R.drawable.on));
		}
		else if (index == 2)
		{
			spotThree.setImageDrawable(getResources().getDrawable(R.drawable.on));
		}
		else if (index == 3)
		{
			spotFour.setImageDrawable(getResources().getDrawable(R.drawable.on));
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		if (requestCode == 1 && resultCode == RESULT_OK)
		{
			// The picked URI is passed back as a string under return_IMG, and the screen then
			// closes with RESULT_OK.
			Uri imgUri = data.getData();
			
			Intent intent = new Intent();
			intent.putExtra("return_IMG", imgUri.toString());
			
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	private class SpotSelectionListener implements AdapterView.OnItemSelectedListener
	{

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) 
		{
			resetSpots();
			highlightSpot(position);
			selectedIndex = position;
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) 
		{
			// With no selection, the index falls back to 0, so OK then simply closes the screen.
			selectedIndex = 0;
		}
	}
	
	private class PreviewAdapter extends BaseAdapter 
	{

		ArrayList<Integer> items = new ArrayList<Integer>();
		public void setItems(ArrayList<Integer> items)
		{
			// The list passed in is stored as is, so the adapter and the caller share the same
			// list.
			this.items = items;
		}
		
		@Override
		public int getCount() 
		{
			return items.size();
		}

		@Override
		public Object getItem(int position) 
		{
			return items.get(position);
		}

		@Override
		public long getItemId(int position) 
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			// A new view is inflated on every call rather than reusing convertView; with a null
			// root, the item XML's own root layout params are not applied.
			View view = inflater.inflate(R.layout.preview_item, null);
			ImageView imageView = (ImageView)view.findViewById(R.id.preview_item);
			
			// items holds drawable resource ids boxed as Integer, which are unboxed here for
			// getDrawable.
			imageView.setImageDrawable(getResources().getDrawable(items.get(position)));
			
			return view;
		}
		
	}
}
