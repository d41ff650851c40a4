/*
 * Hosts the app's main screen, a four-page swipeable pager of fragments with banner ads. onCreate
 * first loads settings through SettingsPrefs, because one of them decides whether the window goes
 * fullscreen, and that must be set before setContentView. It then configures the shared image
 * loader and attaches the pager adapter. The activity and the pager are kept in static fields, so
 * fragments such as GalleryActivity can lock or unlock swiping through FCSILauncher.pager. A back
 * press on an inner page returns to page 0; on page 0 it either exits or shows a rate dialog.
 */
package com.hd.caller.screen.id.full;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Window;
import android.view.WindowManager;

import com.caller.hd.screen.id.full.R;
import com.dalsanix.screen.caller.id.state.CallerSettings;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.hd.caller.screen.id.full.settings.SettingsPrefs;
import com.hd.caller.screen.id.full.themes.ThemeFragment;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

public class FCSILauncher extends FragmentActivity{
	
	/** The pager widget, which handles animation and allows swiping horizontally to access the
	 * other pages. */
	public static CustomViewPager pager;
	/** The pager adapter, which provides the pages to the view pager widget. */
	LauncherPagerAdapter pagerAdapter;
	 
    /**
     * The adapter creates each page fragment on its first request and reuses it after that; null
     * means the page has not been built yet.
     */
    private MainMenuFragment firstFragment = null;
    private ContactCard contactFragment = null;
    private GalleryActivity galleryFragment = null;
    private ThemeFragment themeFragment = null;
    
    private boolean exitConfirmed = false;
    
    /**
     * Built with this activity as its context; the activity forwards onResume, onPause and the
     * exit back press to it below.
     */
    private StartAppAd startAppAd = new StartAppAd(this);
    
    @Override
    public void onBackPressed() {
       // Only the pager position decides what back does: page 0 leads toward exit, and the other
       // pages jump to the first page instead of closing.
       switch(pager.getCurrentItem()) {
			case 0: {
	        	// Unless exitConfirmed is set, exit depends on the rateapp preference: 0 or 1
	        	// shows the rate dialog (0 when the key is absent), and 2 or more exits at once.
	        	// This method never changes the counter.
	        	if (exitConfirmed) {
	        		exitApp();
	        	} else {
	        		// Show a rate dialog when the user leaves the app
	        		if (prefs.getInt("rateapp", 0) < 2) {
	        			
	        			ContactHelper.showRateDialog(this);
					} else {
						exitApp();
					}
	        	}
	        } break;
	        
	        case 1: 
	        case 2: 
	        case 3: 
	        case 4: {
	        	pager.setCurrentItem(0);
	        } break;
        }
    }
    
    /**
     * Lets the ad SDK handle the back press first, then calls the superclass handler, which
     * finishes the activity by default; this goes around this class's own onBackPressed override.
     */
    public void exitApp() {
    	startAppAd.onBackPressed();
    	
    	super.onBackPressed();
    }

	@Override
	public void onResume()
	{
		super.onResume();
		startAppAd.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		startAppAd.onPause();
	}
    
    public static FragmentActivity instance;
    public SharedPreferences prefs;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Must be set before the Runnable below runs, because the Runnable reads instance to get
        // the application context.
        instance = this;
        
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        
        Runnable r = new Runnable() {
        	@Override
        	public void run() {
        		SettingsPrefs.initialize(instance.getApplicationContext());
        	}
        };
        
        // Run this on the current thread, before the settings are read below
        r.run();
        
        // Read only after SettingsPrefs.initialize has run above.
        boolean showSystemBar = SettingsPrefs.getSetting(
        		getApplicationContext(), 
        		SettingsPrefs.SettingKey.showNotificationBar);
        
        // Both window calls must come before setContentView, because requestWindowFeature throws
        // once content has been added.
        if (!showSystemBar) {
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        
        StartAppSDK.init(this, "YOUR_DEVELOPER_ID", "YOUR_APP_ID", true);
            
        setContentView(R.layout.hdlauncherscreen);
        
        // findViewById works only after setContentView has inflated the layout that holds adView
        // and pager.
        AdView adView = (AdView) this.findViewById(R.id.adView);        
        AdRequest adRequest = new AdRequest.Builder().build();
       
        adView.loadAd(adRequest);
    	
    	// Images decode as RGB_565 with an integer sample size to save memory, show the wait
    	// drawable while loading, and are cached in memory. The weak cache lets the garbage
    	// collector reclaim bitmaps that nothing else holds.
    	DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.wait)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.cacheInMemory().build();
    	
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
		.defaultDisplayImageOptions(displayOptions)
		.memoryCache(new WeakMemoryCache()).build();
		
		// Initializes the process-wide ImageLoader singleton, which GalleryActivity's adapter uses
		// to display photo paths.
		ImageLoader.getInstance().init(config);   
		
        // Instantiate a ViewPager and a PagerAdapter.
        pagerAdapter = new LauncherPagerAdapter(getSupportFragmentManager());
        // Stored in the static field that fragments read to lock or unlock swiping.
        pager = (CustomViewPager) findViewById(R.id.pager);	       
		pager.setAdapter(pagerAdapter);
    }
    
    
    
    
    @Override
    public void onDestroy() {
    	
    	CallerSettings.pending = false;
    	
    	super.onDestroy();
    }
    
    
    
    
    
    /**
     * Supplies the four page fragments. FragmentPagerAdapter asks getItem only when the fragment
     * manager has no fragment at that position yet, and this adapter also keeps its own references
     * in the activity's fields.
     */
    public class LauncherPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {
        /**
		 * Number of pages in our Launcher application.
		 */
		private static final int PAGES = 4;

		public LauncherPagerAdapter(android.support.v4.app.FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() { 
            return PAGES; 
        }

		@Override
		public Fragment getItem(int position) {			
			// Positions 0 to 3 map to the main menu, contact card, gallery and theme fragments,
			// each created once and cached in its field; any other position returns null.
			Fragment f = null;
			
			switch (position) {
			case 0:
				if (firstFragment != null) {
					f = firstFragment;
				} else {
					firstFragment = new MainMenuFragment();
					f = firstFragment;
				}
				break;
			case 1:
				if (contactFragment != null) {
					f = contactFragment;
				} else {
					contactFragment = new ContactCard();
					f = contactFragment;
				}				
				break;
			case 2:
				if (galleryFragment != null) {
					f = galleryFragment;
				} else {
					galleryFragment = new GalleryActivity();
					f = galleryFragment;
				}
				break;
			case 3:
				if (themeFragment != null) {
					f = themeFragment;
				} else {
					themeFragment = new ThemeFragment();
					f = themeFragment;
				}
				break;
			}			
			return f;
		}
    }
}
