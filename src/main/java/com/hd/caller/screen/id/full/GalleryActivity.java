/*
 * A pager page with a horizontal Gallery of background thumbnails above a large preview of the
 * chosen background. Thumbnails come from thumbnailResources, and the full images come from
 * backgroundResources at the same index. Touching the strip turns pager swiping off through
 * FCSILauncher.pager, so horizontal drags scroll the gallery; touching or clicking the preview
 * turns swiping back on. Tapping a thumbnail shows that background, keeps its index in the static
 * selectedIndex, and saves it both in the default SharedPreferences and through SettingsPrefs.
 */
package com.hd.caller.screen.id.full;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.caller.hd.screen.id.full.R;
import com.hd.caller.screen.id.full.settings.SettingsPrefs;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressLint("NewApi")
public class GalleryActivity extends Fragment {
	
	/**
	 * Full-size backgrounds. Index i matches thumbnailResources[i], and getBackgroundResource
	 * returns the same IDs for indices 0 to 12.
	 */
	public static final int[] backgroundResources = {
		
		R.drawable.background_1,
		R.drawable.background_2,
		R.drawable.background_3,
		R.drawable.background_4,
		R.drawable.background_5,
		R.drawable.background_6,
		R.drawable.background_7,
		R.drawable.background_8,
		R.drawable.background_9,
		R.drawable.background_10,
		R.drawable.background_11,
		R.drawable.background_12,
		R.drawable.background_13,
	};
	
	/**
	 * Must keep the same length and order as backgroundResources, because getView reads this array
	 * at every position below backgroundResources.length.
	 */
	public static final int[] thumbnailResources = {
		R.drawable.thumbnail_background_1,
		R.drawable.thumbnail_background_2,
		R.drawable.thumbnail_background_3,
		R.drawable.thumbnail_background_4,
		R.drawable.thumbnail_background_5,
		R.drawable.thumbnail_background_6,
		R.drawable.thumbnail_background_7,
		R.drawable.thumbnail_background_8,
		R.drawable.thumbnail_background_9,
		R.drawable.thumbnail_background_10,
		R.drawable.thumbnail_background_11,
		R.drawable.thumbnail_background_12,
		R.drawable.thumbnail_background_13,
	};
	
	/**
	 * Static, so the last chosen background is shown again whenever onCreateView builds a new view
	 * within the same process.
	 */
	public static int selectedIndex = 0;
	private int selectedPosition;
	
	private List<String> photoPaths;
	private ArrayList<String> pickedPaths;
	private Gallery gallery;	   
	private GalleryImageAdapter adapter;	
	/**
	 * Extra gallery slots after the built-in backgrounds. getCount adds it, and each onCreateView
	 * resets it to 0.
	 */
	private int extraCount;	
	private ImageView backgroundView;
	private LayoutInflater inflater;  
	 SharedPreferences.Editor  editor;
	 SharedPreferences preferences ;
	public boolean pagingLocked = false;
	private RelativeLayout adLayout;
	
	@SuppressLint("WorldReadableFiles")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		this.inflater = inflater;
		
		RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.activity_gallery, container, false);
		
		pickedPaths = new ArrayList<String>();
		photoPaths = new ArrayList<String>();
		photoPaths = Collections.synchronizedList(photoPaths);
		gallery = (Gallery) layout.findViewById(R.id.Gallery01);
		adapter = new GalleryImageAdapter(getActivity());
		gallery.setAdapter(adapter);
		
		// Returning false leaves the event to the Gallery, so the strip still scrolls; the
		// listener only locks the pager so the drag does not count as a page swipe.
		gallery.setOnTouchListener(new View.OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {	
				FCSILauncher.pager.setPagingEnabled(false);
				return false;
			}
		});
		
		adLayout = (RelativeLayout) layout.findViewById(R.id.final_adView);
				
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
	
		backgroundView = (ImageView) layout.findViewById(R.id.ImageView01);		
		// Shows the remembered choice right away. selectedIndex is only ever assigned a position
		// below backgroundResources.length, so this lookup stays in range.
		backgroundView.setBackgroundResource(backgroundResources[selectedIndex]);		
		backgroundView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FCSILauncher.pager.setPagingEnabled(true);
			}
		});
		// Unlocks swiping on any touch of the preview, not only on a finished click; returning
		// false lets the click listener still fire.
		backgroundView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {			
				FCSILauncher.pager.setPagingEnabled(true);
				return false;
			}
		});
		
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				FCSILauncher.pager.setPagingEnabled(false);			
				selectedPosition = position - backgroundResources.length;
				
				
				// Only built-in backgrounds are saved. A tap on any later position only locks the
				// pager.
				if (position < backgroundResources.length) {
					backgroundView.setImageResource(backgroundResources[position]);
					selectedIndex = position;	
					// The editor batches the picture, photo, server and uri values; nothing
					// reaches storage until commit.
					editor = preferences.edit();
					editor.putInt("picture", position);
					editor.putString("photo", "0");
					editor.putBoolean("server",false);
					// Turns the index into its drawable ID (position 2 gives
					// R.drawable.background_3) and stores that ID through SettingsPrefs, separate
					// from the index kept under picture.
					int id2 = getBackgroundResource(position);
					SettingsPrefs.setIntSetting(getActivity().getApplicationContext(), 
		            		SettingsPrefs.SettingKey.defaultBackground,
		            		id2);
				editor.putString("uri", null);
				editor.commit();
								
					editor.commit();
					 Toast.makeText(getActivity().getApplicationContext(), "Image saved as default background", Toast.LENGTH_SHORT).show();
				}
			}
		});	
		
		extraCount = 0;
		
		return layout;
	}	
	
	/**
	 * Converts density-independent pixels to whole pixels for this screen, truncating any
	 * fraction; for example, 150dp at density 2.0 gives 300px.
	 */
	int dpToPx(float dp) {
		return (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, dp,
				getResources().getDisplayMetrics());
	}
	
	/**
	 * Builds each gallery cell from the image_item layout at 150 by 120 dp, with 20dp left padding
	 * and 10dp padding on the other sides.
	 */
	public class GalleryImageAdapter extends BaseAdapter{
		private Context context;
		public GalleryImageAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			// The 13 built-in entries plus extraCount; while extraCount is 0, only the built-in
			// thumbnails appear.
			return backgroundResources.length + GalleryActivity.this.extraCount;
		}

		@Override
		public Object getItem(int position) {
			// The item is just its position boxed as an Integer; the click listener works with the
			// position directly.
			return Integer.valueOf(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			LayoutInflater liLayoutInflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			RelativeLayout convertView =(RelativeLayout)liLayoutInflater.inflate(R.layout.image_item, null);
			ImageView ivImage = (ImageView)convertView.findViewById(R.id.category_image);
			ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.progress);
			ivImage.setScaleType(ImageView.ScaleType.FIT_XY);
		
			convertView.setLayoutParams(new Gallery.LayoutParams(dpToPx(150), dpToPx(120)));			
			convertView.setPadding(dpToPx(20), dpToPx(10), dpToPx(10), dpToPx(10));			
			progressBar.setVisibility(View.VISIBLE);
			
			if (position < backgroundResources.length) {
				ivImage.setImageResource(thumbnailResources[position]);	
			} else {
				// Photo cells: position p shows photoPaths.get(p - 13), and the size check skips
				// cells with no matching path. With 2 paths, positions 13 and 14 load and 15 stays
				// empty.
				if ((GalleryActivity.this.photoPaths.size() + thumbnailResources.length) > position) {				
					ImageLoader.getInstance().displayImage(GalleryActivity.this.photoPaths.get(position - thumbnailResources.length), ivImage);	
				}
			}		
			progressBar.setVisibility(View.GONE);
			return convertView;
		}
	}
	
	@Override
	public void onDestroyView() {
		Intent intent = new Intent(getActivity().getApplicationContext(), getClass());
		getActivity().stopService(intent);
		
		super.onDestroyView();
	}
	/**
	 * Maps indices 0 to 12 to background_1 through background_13; any other index returns 0, which
	 * is not a valid resource ID.
	 */
	public int getBackgroundResource(int index){
		int id=0;
		switch (index) {
		case 0:
			id=R.drawable.background_1;
			break;
		case 1:
			id=R.drawable.background_2;
			break;
		case 2:
			id=R.drawable.background_3;
			break;
		case 3:
			id=R.drawable.background_4;
			break;
		case 4:
			id=R.drawable.background_5;
			break;
		case 5:
			id=R.drawable.background_6;
			break;
		case 6:
			id=R.drawable.background_7;
			break;
		case 7:
			id=R.drawable.background_8;
			break;
		case 8:
			id=R.drawable.background_9;
			break;
		case 9:
			id=R.drawable.background_10;
			break;
		case 10:
			id=R.drawable.background_11;
			break;
		case 11:
			id=R.drawable.background_12;
			break;
		case 12:
			id=R.drawable.background_13;
			break;
		default:
			break;
		}
		return id;
	}
}
