/*
 * Shows a walkthrough of full-screen images in a PagedScrollView set up for 4 pages of screen
 * width, and closes itself when that view reports reaching its end. Opening it stores icon_created
 * as true in the private camera preferences. The pages form a horizontal LinearLayout of four
 * ImageViews, each exactly one screen wide; the first three show walkthrough_1 to walkthrough_3,
 * and the fourth has no image.
 */
package com.hd.caller.screen.id.full;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.caller.hd.screen.id.full.R;

public class HelpScreenActivity extends Activity {

	private RelativeLayout container;
	private PagedScrollView pager;
	private ImageView placeholder;
	
	@Override
	protected void onDestroy() {
		
		super.onDestroy();
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		
		placeholder = new ImageView(this);
		
		SharedPreferences cameraPrefs = getSharedPreferences("camera", 
				Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = cameraPrefs.edit(); 
		editor.putBoolean("icon_created", true);
		editor.commit();
		
		// The display width in pixels sets each page's width and is also passed to
		// PagedScrollView, so its paging lines up with the image views.
		int width = getWindowManager().getDefaultDisplay().getWidth();
		
		pager = new PagedScrollView(this, 4, width);
		
		// setOverScrollMode exists only from Gingerbread on, which is why the version check and
		// the NewApi suppression are there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {			
			pager.setOverScrollMode(View.OVER_SCROLL_NEVER);
		} 
		
		pager.setHorizontalScrollBarEnabled(false);
		pager.setVerticalScrollBarEnabled(false);
		// The listener closes the walkthrough once the pager reports reaching its end.
		pager.setEndAction(new PagedScrollView.PageEndListener() {			
			@Override
			public void onEndReached() {
				finish();
			}
		});
		
		container = (RelativeLayout) findViewById(R.id.layer);
		container.addView(pager);
		
		LinearLayout layout = new LinearLayout(this);
		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				
		ImageView image = new ImageView(this);
		image.setLayoutParams(new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
		image.setImageResource(R.drawable.walkthrough_1);
		image.setScaleType(ImageView.ScaleType.FIT_XY);
		layout.addView(image);
				
		ImageView image2 = new ImageView(this);
		image2.setLayoutParams(new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
		image2.setImageResource(R.drawable.walkthrough_2);
		image2.setScaleType(ImageView.ScaleType.FIT_XY);
		layout.addView(image2);
		
		ImageView image3 = new ImageView(this);
		image3.setLayoutParams(new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
		image3.setImageResource(R.drawable.walkthrough_3);
		image3.setScaleType(ImageView.ScaleType.FIT_XY);
		layout.addView(image3);
		
		ImageView image4 = new ImageView(this);
		image4.setLayoutParams(new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
		layout.addView(image4);
		
		// The pager gets a single child, the row of page images, after it has already been placed
		// in the container.
		pager.addView(layout);
	}
}
