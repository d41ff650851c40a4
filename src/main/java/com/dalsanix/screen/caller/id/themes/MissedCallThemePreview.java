/*
 * Shows a full-screen missed-call screen over the lock screen, built from an intent extra that
 * joins the caller's number and a time label with a separator. Both onCreate and onNewIntent read
 * the extras, resolve the theme id through resolveThemeId and pass the string to showThemePreview.
 * showThemePreview attaches the theme's info group, fills in the name, number and time, wires the
 * buttons through setupSwipeButtons and picks a background through applyBackground.
 * startTimeAgoUpdates runs a Timer whose ticks post label changes through the handler. The
 * listeners and the timer task read shared fields after setup: phoneNumber, the swipe offsets and
 * the elapsed counters.
 */
package com.dalsanix.screen.caller.id.themes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.caller.hd.screen.id.full.R;
import com.dalsanix.screen.caller.id.state.CallerSettings;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.hd.caller.screen.id.full.ContactEntry;
import com.hd.caller.screen.id.full.ContactHelper;
import com.hd.caller.screen.id.full.settings.SettingsPrefs;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class MissedCallThemePreview extends Activity
{
	/**
	 * Theme-specific group currently attached under missedCallInfoGroup; it stays null until the
	 * first showThemePreview, and its child ids show which theme it belongs to.
	 */
	private RelativeLayout themeInfoGroup = null;
	private RelativeLayout backgroundLayout = null;
	/**
	 * The first separator-delimited field of the call info. The reply, call and swipe listeners
	 * read it when they fire, so a new value set by onNewIntent also redirects listeners that are
	 * already attached.
	 */
	private String phoneNumber = "";
	/**
	 * Read as a byte from the extras. Only the values 15 and 16 change the flow in onCreate.
	 */
	private byte permissionCode;
	private byte themeId;
	private Handler handler  = new Handler();
	/**
	 * Milliseconds that must pass between label changes. The timer task raises it from one minute
	 * to one hour and then to one day as the counters move on.
	 */
	private Long updateInterval = 0L;
	private String callInfo;
	/**
	 * Counters for the elapsed-time label: minutes start at 0, hours and days at 1, and
	 * startTimeAgoUpdates resets all three.
	 */
	private byte minutesElapsed = 0;
	private byte hoursElapsed = 1;
	private byte daysElapsed = 1;
	/**
	 * Milliseconds gathered from timer ticks since the label last changed; each tick adds 60000.
	 */
	private long sinceLastUpdate = 0L;
	/**
	 * Replaced by a fresh Timer on every startTimeAgoUpdates, because a cancelled Timer cannot be
	 * scheduled again.
	 */
	Timer timer = new Timer();
	/**
	 * Kept so the delayed auto-close runnable can finish this screen.
	 */
	private Activity activity;
	
	@Override
	public void onAttachedToWindow() 
	{
		// Lets the window show above the keyguard, wake the display and dismiss a non-secure
		// keyguard, so the screen is visible when the device is locked.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
			WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
			WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
	}
	
	/**
	 * Container that holds whichever theme info group is currently shown.
	 */
	private RelativeLayout missedCallInfoGroup;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// When the notification-bar setting is off, the title is removed and the window goes full
		// screen. requestWindowFeature has to run before setContentView, which is why this check
		// comes first.
		if(SettingsPrefs.getSetting(getApplicationContext(), SettingsPrefs.SettingKey.showNotificationBar))
		{
			//do nothing
		}
		else
		{
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		setContentView(R.layout.missed_theme_zero);
		// Loads a banner ad into the layout's ad view with a default request.
		AdView ad = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		ad.loadAd(adRequest);
		activity = this;
		
		backgroundLayout = (RelativeLayout) findViewById(R.id.Missed_layout);
		missedCallInfoGroup = (RelativeLayout) findViewById(R.id.rlMissedCallInfoGroup);
		Intent intent = getIntent();
		String[] dataArray = null;
		if(intent != null)
		{
			Bundle extras = intent.getExtras();
			// The theme id defaults to -1 when the extra is absent, and resolveThemeId turns that
			// into the saved default theme.
			permissionCode = extras.getByte("MISSED_CALL_PERMISSION_STRING");
			themeId = intent.getByteExtra("THEME_ID_STRING", (byte)-1);
			callInfo = intent.getStringExtra(CallerSettings.missedCallKey);
			// Field 0 of the split is the number and field 1 is the time label that
			// showThemePreview displays.
			dataArray = callInfo.split(CallerSettings.missedCallSeparator);
		}
			
		ImageView ivReply = (ImageView) findViewById(R.id.ivReplyFromMessage);
		phoneNumber = dataArray[0];
		// The reply button opens a messaging app through an sms: URI. The number is read when the
		// button is tapped, not when the listener is attached.
		ivReply.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View view) 
			{
				Toast.makeText(getApplicationContext(), "wait...", Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("sms:" + phoneNumber));
				startActivity(intent);
			}
		});
			
		themeId = resolveThemeId(themeId);
		// This branch swaps theme 100 for the saved default theme, and uses theme 1 when the saved
		// value is 0. For example, a saved default of 3 turns 100 into 3.
		if(permissionCode == 15 && themeId == 100)
		{
			themeId = (byte) SettingsPrefs.getShortSetting(getApplicationContext(), SettingsPrefs.SettingKey.defaultTheme);
			if(themeId == 0)
			{
				themeId = 1;
			}
		}
		
		// Reads the same extra again rather than reusing callInfo; both hold the same string here.
		String missedCallInfo = intent.getStringExtra(CallerSettings.missedCallKey);
		try 
		{
			// An IOException is only printed, and the screen keeps whatever views were set up
			// before it.
			showThemePreview(permissionCode, themeId, missedCallInfo);
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		// For permission code 16 the screen closes itself after a delay taken from settings: "0"
		// means no delay, "1" means 60000 ms, "2" means 300000 ms, "3" means 3600000 ms, and any
		// other value means 18000000 ms (five hours).
		if(permissionCode == 16)
		{
			String missedCallTimeOut = SettingsPrefs.getTimeOut(getApplicationContext(), SettingsPrefs.SettingKey.missedCallTimeOut);
			Long timeOut = 0L;
			if(missedCallTimeOut.equals("0"))
			{
				timeOut = 0L;
			}
			else if(missedCallTimeOut.equals("1"))
			{
				timeOut = 60000L;
			}
			else if(missedCallTimeOut.equals("2"))
			{
				timeOut = 5*60000L;
			}
			else if(missedCallTimeOut.equals("3"))
			{
				timeOut = 60*60000L;
			}
			else
			{
				timeOut = 5*60*60000L;
			}
			// A timeout of zero leaves the screen open until the user acts.
			if(timeOut > 0)
			{
				// Stored in a field so onDestroy can remove the pending close runnable.
				timeoutHandler = new Handler();
				timeoutHandler.postDelayed(new Runnable() 
				{
					@Override
					public void run() 
					{
						activity.finish();
					}
				}, timeOut);
			}
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) 
	{
		// Runs when an already running instance receives a new intent. It reloads the extras,
		// rewires reply and refreshes the theme. Unlike onCreate, it does not apply the 15/100
		// theme swap and does not start an auto-close timeout.
		if(intent != null)
		{
			Bundle extras = intent.getExtras();
			permissionCode = extras.getByte("MISSED_CALL_PERMISSION_STRING");
			themeId = intent.getByteExtra("THEME_ID_STRING", (byte)-1);
			String missedCallInfo = intent.getStringExtra(CallerSettings.missedCallKey);
			// Without new info, the earlier callInfo still supplies the reply number and the
			// screen.
			if(missedCallInfo != null)
				callInfo = missedCallInfo;
			String[] dataArray = callInfo.split(CallerSettings.missedCallSeparator);
			
			ImageView ivReply = (ImageView) findViewById(R.id.ivReplyFromMessage);
			// Changing phoneNumber here also changes the number used by the call listeners
			// attached earlier.
			phoneNumber = dataArray[0];
			ivReply.setOnClickListener(new OnClickListener() 
			{
				@Override
				public void onClick(View view) 
				{
					Toast.makeText(getApplicationContext(), "wait...", Toast.LENGTH_SHORT).show();
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("sms:" + phoneNumber));
					startActivity(intent);
				}
			});
			
			themeId = resolveThemeId(themeId);
			try 
			{
				// Passes callInfo, so the earlier info is shown again when the new intent carried
				// none.
				showThemePreview(permissionCode, themeId, callInfo);
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
		super.onNewIntent(intent);
	}

	/**
	 * Ids of zero or below fall back to the saved default theme, and a saved 0 becomes theme 1;
	 * positive ids pass through unchanged. For example, -1 with a saved 0 gives 1, and 4 gives 4.
	 */
	public  byte  resolveThemeId(byte themeId)
	{
		byte resolvedThemeId;
		if(themeId <= 0)
		{
			resolvedThemeId = (byte) SettingsPrefs.getShortSetting(getApplicationContext(), SettingsPrefs.SettingKey.defaultTheme);
			if(resolvedThemeId == 0)
				resolvedThemeId = 1;
		}
		else
		{
			resolvedThemeId = themeId;
		}
		return  resolvedThemeId;
	}
	
	 
	/**
	 * Themes 1 to 5 follow one sequence and differ only in layout, view ids, default drawable and
	 * button style; any other id leaves the screen untouched. The background is chosen in this
	 * order: the custom "uri" path if one is saved, then the saved default background when it is
	 * positive, then the theme's own drawable.
	 */
	public  void  showThemePreview(byte permissionCode, byte themeId, String inputData) throws  IOException  {	
		  
		// Saved background resource id; it is used only when it is greater than zero.
		int defaultBackground = SettingsPrefs.getIntSetting(getApplicationContext(), SettingsPrefs.SettingKey.defaultBackground);
		String customBackgroundPath = PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext()).getString("uri", null);
		 
		switch (themeId) 
		{
			case 1 : 
			{
				LayoutInflater li = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
				// The info group is inflated and attached on the first call. Later calls, including
				// from onNewIntent, reuse it while it is this theme's group, and otherwise swap it.
				if(themeInfoGroup == null || themeInfoGroup.findViewById(R.id.tvMissed_NameButton_1) == null)
				{
					// The previous group is removed before the new one is added, so the container
					// holds only one theme's views at a time.
					missedCallInfoGroup.removeView(themeInfoGroup);
					themeInfoGroup = (RelativeLayout) li.inflate(R.layout.theme1missedinfogroup, null);
					missedCallInfoGroup.addView(themeInfoGroup);
				}
				
				// The entry carries the number as its label, plus the display name when a contact
				// is found. applyBackground uses the label to look for a per-contact image.
				ContactEntry contactEntry = new ContactEntry();
				TextView tvContactName = (TextView) themeInfoGroup.findViewById(R.id.tvMissed_NameButton_1);
				TextView tvContactNumber = (TextView) themeInfoGroup.findViewById(R.id.tvMissed_NumberText_1);
				TextView tvElapsedTime = (TextView) themeInfoGroup.findViewById(R.id.tvMissed_Time_1);
				String[] processedInfo = inputData.split(CallerSettings.missedCallSeparator);					
				contactEntry.setLabel(processedInfo[0]);
				// Index 1 of the result holds the contact name. A null result leaves the name view
				// as the layout defines it.
				String[] contactInfo = ContactHelper.findContactByNumber(getApplicationContext(), processedInfo[0]);
				if(contactInfo != null)
				{
					if(contactInfo[1] != null && !contactInfo[1].equals(""))
					{
						contactEntry.setDisplayName(contactInfo[1]);
						tvContactName.setText("Missed call from " + contactInfo[1]);
					}
					else
					{
						// A contact that is found but has an empty name is shown as unknown.
						tvContactName.setText("Unknown Contact Number");
					}
				}
				// finish only schedules closing, so the rest of this case still runs with the
				// empty number.
				if(processedInfo[0] == null || processedInfo[0].equals(""))
					finish();
				tvContactNumber.setText(processedInfo[0]);
				// Hides the number when the show-number setting is off.
				applySettingVisibility(SettingsPrefs.SettingKey.showContactNumber, tvContactNumber);
				// The time label from the intent is shown first, and startTimeAgoUpdates then
				// rewrites its part before the first comma.
				tvElapsedTime.setText(processedInfo[1]);
				startTimeAgoUpdates(tvElapsedTime);
				ImageView ivCallButton = (ImageView) themeInfoGroup.findViewById(R.id.ivMissed_CallbackButn_1);
				ImageView ivIgnoreCallButton = (ImageView) themeInfoGroup.findViewById(R.id.ivMissed_IgnoreButn_1);
				// Theme 1 uses tap buttons; themes 2 and 4 use drag gestures instead.
				setupSwipeButtons(ivCallButton, ivIgnoreCallButton, (byte) 1);
				if(customBackgroundPath != null)
					applyBackground(contactEntry, R.drawable.background_t1, customBackgroundPath);
				else if(defaultBackground > 0)
					applyBackground(contactEntry, defaultBackground, customBackgroundPath);
				else
					applyBackground(contactEntry, R.drawable.background_t1, null);
				break;
			}
			case 2 : 
			{
				LayoutInflater li = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
				if(themeInfoGroup == null || themeInfoGroup.findViewById(R.id.tvMissed_NameButton_2) == null)
				{
					missedCallInfoGroup.removeView(themeInfoGroup);
					themeInfoGroup = (RelativeLayout) li.inflate(R.layout.theme2missedinfogroup, null);
					missedCallInfoGroup.addView(themeInfoGroup);
				}
				
				ContactEntry contactEntry = new ContactEntry();
				TextView tvContactName = (TextView) themeInfoGroup.findViewById(R.id.tvMissed_NameButton_2);
				TextView tvContactNumber = (TextView) themeInfoGroup.findViewById(R.id.tvMissed_NumberText_2);
				TextView tvElapsedTime = (TextView) themeInfoGroup.findViewById(R.id.tvMissed_Time_2);
				String[] processedInfo = inputData.split(CallerSettings.missedCallSeparator);					
				// Themes 2 to 5 check for an empty number before the contact lookup, while theme 1
				// checks after it.
				if(processedInfo[0] == null || processedInfo[0].equals(""))
					finish();
				contactEntry.setLabel(processedInfo[0]);
				String[] contactInfo = ContactHelper.findContactByNumber(getApplicationContext(), processedInfo[0]);
				if(contactInfo != null)
				{
					if(contactInfo[1] != null && !contactInfo[1].equals(""))
					{
						contactEntry.setDisplayName(contactInfo[1]);
						tvContactName.setText("Missed call from " + contactInfo[1]);
					}
					else
					{
						tvContactName.setText("Unknown Contact Number");
					}
				}
				tvContactNumber.setText(processedInfo[0]);
				applySettingVisibility(SettingsPrefs.SettingKey.showContactNumber, tvContactNumber);
				tvElapsedTime.setText(processedInfo[1]);
				startTimeAgoUpdates(tvElapsedTime);
				ImageView ivCallButton = (ImageView) themeInfoGroup.findViewById(R.id.ivMissed_CallbackButn_2);
				ImageView ivIgnoreCallButton = (ImageView) themeInfoGroup.findViewById(R.id.ivMissed_IgnoreButn_2);
				// Theme 2 uses draggable buttons with the default left limit.
				setupSwipeButtons(ivCallButton, ivIgnoreCallButton, (byte) 2);
				if(customBackgroundPath != null)
					applyBackground(contactEntry, R.drawable.background_t2, customBackgroundPath);
				else if(defaultBackground > 0)
					applyBackground(contactEntry, defaultBackground, customBackgroundPath);
				else
					applyBackground(contactEntry, R.drawable.background_t2, null);
				break;
			}
			case 3 : 
			{
				LayoutInflater li = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
				if(themeInfoGroup == null || themeInfoGroup.findViewById(R.id.tvMissed_NameButton_3) == null)
				{
					missedCallInfoGroup.removeView(themeInfoGroup);
					themeInfoGroup = (RelativeLayout) li.inflate(R.layout.theme3missedinfogroup, null);
					missedCallInfoGroup.addView(themeInfoGroup);
				}
				
				ContactEntry contactEntry = new ContactEntry();
				TextView tvContactName = (TextView) themeInfoGroup.findViewById(R.id.tvMissed_NameButton_3);
				TextView tvContactNumber = (TextView) themeInfoGroup.findViewById(R.id.tvMissed_NumberText_3);
				TextView tvElapsedTime = (TextView) themeInfoGroup.findViewById(R.id.tvMissed_Time_3);
				String[] processedInfo = inputData.split(CallerSettings.missedCallSeparator);		
				if(processedInfo[0] == null || processedInfo[0].equals(""))
					finish();
				contactEntry.setLabel(processedInfo[0]);
				String[] contactInfo = ContactHelper.findContactByNumber(getApplicationContext(), processedInfo[0]);
				if(contactInfo != null)
				{
					if(contactInfo[1] != null && !contactInfo[1].equals(""))
					{
						contactEntry.setDisplayName(contactInfo[1]);
						tvContactName.setText("Missed call from " + contactInfo[1]);
					}
					else
					{
						tvContactName.setText("Unknown Contact Number");
					}
				}
				tvContactNumber.setText(processedInfo[0]);
				applySettingVisibility(SettingsPrefs.SettingKey.showContactNumber, tvContactNumber);
				tvElapsedTime.setText(processedInfo[1]);
				startTimeAgoUpdates(tvElapsedTime);
				ImageView ivCallButton = (ImageView) themeInfoGroup.findViewById(R.id.ivMissed_CallbackButn_3);
				ImageView ivIgnoreCallButton = (ImageView) themeInfoGroup.findViewById(R.id.ivMissed_IgnoreButn_3);
				// Theme 3 uses tap buttons.
				setupSwipeButtons(ivCallButton, ivIgnoreCallButton, (byte) 3);
				if(customBackgroundPath != null)
					applyBackground(contactEntry, R.drawable.background_t3, customBackgroundPath);
				else if(defaultBackground > 0)
					applyBackground(contactEntry, defaultBackground, customBackgroundPath);
				else
					applyBackground(contactEntry, R.drawable.background_t3, null);
				break;
			}
			case 4 : 
			{
				LayoutInflater li = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
				if(themeInfoGroup == null || themeInfoGroup.findViewById(R.id.tvMissed_NameButton_4) == null)
				{
					missedCallInfoGroup.removeView(themeInfoGroup);
					themeInfoGroup = (RelativeLayout) li.inflate(R.layout.theme4missedinfogroup, null);
					missedCallInfoGroup.addView(themeInfoGroup);
				}
				
				ContactEntry contactEntry = new ContactEntry();
				TextView tvContactName = (TextView) themeInfoGroup.findViewById(R.id.tvMissed_NameButton_4);
				TextView tvContactNumber = (TextView) themeInfoGroup.findViewById(R.id.tvMissed_NumberText_4);
				TextView tvElapsedTime = (TextView) themeInfoGroup.findViewById(R.id.tvMissed_Time_4);
				String[] processedInfo = inputData.split(CallerSettings.missedCallSeparator);					
				if(processedInfo[0] == null || processedInfo[0].equals(""))
					finish();
				contactEntry.setLabel(processedInfo[0]);
				String[] contactInfo = ContactHelper.findContactByNumber(getApplicationContext(), processedInfo[0]);
				if(contactInfo != null)
				{
					if(contactInfo[1] != null && !contactInfo[1].equals(""))
					{
						contactEntry.setDisplayName(contactInfo[1]);
						tvContactName.setText("Missed call from " + contactInfo[1]);
					}
					else
					{
						tvContactName.setText("Unknown Contact Number");
					}
				}
				tvContactNumber.setText(processedInfo[0]);
				applySettingVisibility(SettingsPrefs.SettingKey.showContactNumber, tvContactNumber);
				tvElapsedTime.setText(processedInfo[1]);
				startTimeAgoUpdates(tvElapsedTime);
				ImageView ivCallButton = (ImageView) themeInfoGroup.findViewById(R.id.ivMissed_CallbackButn_4);
				ImageView ivIgnoreCallButton = (ImageView) themeInfoGroup.findViewById(R.id.ivMissed_IgnoreButn_4);
				// Theme 4 uses draggable buttons, and setupSwipeButtons lowers leftLimit to -130
				// for it.
				setupSwipeButtons(ivCallButton, ivIgnoreCallButton, (byte) 4);
				if(customBackgroundPath != null)
					applyBackground(contactEntry, R.drawable.background_t4, customBackgroundPath);
				else if(defaultBackground > 0)
					applyBackground(contactEntry, defaultBackground, customBackgroundPath);
				else
					applyBackground(contactEntry, R.drawable.background_t4, null);
				break;
			}	
			case 5 : 
			{
				LayoutInflater li = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
				if(themeInfoGroup == null || themeInfoGroup.findViewById(R.id.tvMissed_NameButton_5) == null)
				{
					missedCallInfoGroup.removeView(themeInfoGroup);
					themeInfoGroup = (RelativeLayout) li.inflate(R.layout.theme5missedinfogroup, null);
					missedCallInfoGroup.addView(themeInfoGroup);
				}
				
				ContactEntry contactEntry = new ContactEntry();
				TextView tvContactName = (TextView) themeInfoGroup.findViewById(R.id.tvMissed_NameButton_5);
				TextView tvContactNumber = (TextView) themeInfoGroup.findViewById(R.id.tvMissed_NumberText_5);
				TextView tvElapsedTime = (TextView) themeInfoGroup.findViewById(R.id.tvMissed_Time_5);
				String[] processedInfo = inputData.split(CallerSettings.missedCallSeparator);					
				if(processedInfo[0] == null || processedInfo[0].equals(""))
					finish();
				contactEntry.setLabel(processedInfo[0]);
				String[] contactInfo = ContactHelper.findContactByNumber(getApplicationContext(), processedInfo[0]);
				if(contactInfo != null)
				{
					if(contactInfo[1] != null && !contactInfo[1].equals(""))
					{
						contactEntry.setDisplayName(contactInfo[1]);
						tvContactName.setText("Missed call from " + contactInfo[1]);
					}
					else
					{
						tvContactName.setText("Unknown Contact Number");
					}
				}
				tvContactNumber.setText(processedInfo[0]);
				applySettingVisibility(SettingsPrefs.SettingKey.showContactNumber, tvContactNumber);
				tvElapsedTime.setText(processedInfo[1]);
				startTimeAgoUpdates(tvElapsedTime);
				ImageView ivCallButton = (ImageView) themeInfoGroup.findViewById(R.id.ivMissed_CallbackButn_5);
				ImageView ivIgnoreCallButton = (ImageView) themeInfoGroup.findViewById(R.id.ivMissed_IgnoreButn_5);
				// Theme 5 uses tap buttons.
				setupSwipeButtons(ivCallButton, ivIgnoreCallButton, (byte) 5);
				if(customBackgroundPath != null)
					applyBackground(contactEntry, R.drawable.background_t5, customBackgroundPath);
				else if(defaultBackground > 0)
					applyBackground(contactEntry, defaultBackground, customBackgroundPath);
				else
					applyBackground(contactEntry, R.drawable.background_t5, null);
				break;	
			}	
			// An unknown id fills no views and starts no timer.
			default :
			{
				break;
			}
		}	
	}
	
	private Handler timeoutHandler;
	@Override
	public void finish() 
	{
		// Stops the elapsed-time ticks as soon as closing starts. onDestroy cancels again, which
		// has no further effect on a Timer.
		timer.cancel();
		super.finish();
	}
	
	@Override
	protected void onDestroy() 
	{
		timer.cancel();
		// Passing null removes every pending runnable, so the delayed finish cannot fire after
		// destruction.
		if(timeoutHandler != null)
			timeoutHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	/**
	 * Margins in dp. Draggable buttons rest at leftLimit, and an offset beyond rightLimit triggers
	 * their action. Theme 4 changes leftLimit to -130, and the new value stays for the life of
	 * this instance.
	 */
	float leftLimit = -150, rightLimit = -20;
	@Override
	protected void onPause() 
	{
		// Clears half-finished swipes so a touch cut off by a pause cannot carry its offset into
		// the next gesture, which starts from the buttons' resting place.
		touchStartX1 = 0; 
		// Puts both offsets back at the resting margin and marks no drag as started.
		swipeX1 = (int)leftLimit;
		touchStartX2 = 0; 
		swipeX2 = (int)leftLimit;
		super.onPause();
	}
	
	/**
	 * touchStartX is the x where the current drag began, with 0 meaning none has begun; swipeX is
	 * the button's current offset in dp.
	 */
	int touchStartX1 = 0, swipeX1 = 0;
	int touchStartX2 = 0, swipeX2 = 0;
	/**
	 * Themes 1, 3 and 5 get click listeners; themes 2 and 4 get touch listeners that drag the call
	 * button right or the ignore button left. Both styles place the call with ACTION_CALL to the
	 * tel: number, and ignore just closes the screen.
	 */
	private void setupSwipeButtons(final ImageView ivCallButton, final ImageView ivIgnoreCallButton, byte theme)
	{
		switch (theme) 
		{
			case 1:
			case 3:
			case 5:
			{
				ivCallButton.setOnClickListener(new OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						// ACTION_CALL dials straight away and needs the CALL_PHONE permission.
						// NEW_TASK is set so the dialer starts in its own task.
						Intent intent= new Intent(Intent.ACTION_CALL);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.setData(Uri.parse("tel:" + phoneNumber));
						startActivity(intent);
						// Closes this screen once the call has been handed off.
						finish();
					}
				});
				ivIgnoreCallButton.setOnClickListener(new OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						finish();
					}
				});
				return;
			}
			case 2:
			case 4:
			{
				// Both offsets start at the resting margin; for theme 4 leftLimit is first
				// lowered, so the offsets rest at -130.
				swipeX1 = (int)leftLimit;
				if(theme == 4)
				{
					leftLimit = -130;
					swipeX1 = (int)leftLimit;
				}
				ivCallButton.setOnTouchListener(new OnTouchListener() 
				{
					@Override
					public boolean onTouch(View v, MotionEvent event) 
					{
						float eventX = event.getX();
						// The first event of a drag records its start x, and each later event adds
						// the distance from that start point to the offset. Example: start 100,
						// offset -150; an event at 130 gives -120, and an event at 140 then gives
						// -80.
						if(touchStartX1 == 0)
						{
							touchStartX1 = (int) eventX;
						}
						int x = (int) (touchStartX1 - eventX);
						swipeX1 = swipeX1 - x;
						// Passing -20 dp places the call. isFinishing stops further events in the
						// same gesture from calling again.
						if(swipeX1 > rightLimit && !isFinishing())
						{
							Intent intent= new Intent(Intent.ACTION_CALL);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.setData(Uri.parse("tel:" + phoneNumber));
							startActivity(intent);
							finish();
						}
						// The button moves only while its offset is within the limits; the dp
						// margin is converted to pixels first.
						if(swipeX1 >= leftLimit && rightLimit >= swipeX1)
						{
							// Layout params that move the swiped button.
							RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
									RelativeLayout.LayoutParams.WRAP_CONTENT);
							lParams.setMargins(dpToPx(getApplicationContext(), swipeX1), 0, 0, 0);
							ivCallButton.setLayoutParams(lParams);
							
							// On lift the button snaps back to leftLimit, and the drag state
							// resets for the next gesture.
							if(event.getAction() == MotionEvent.ACTION_UP)
							{
								// Layout params for returning swiped layout back to its position.
								RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
										RelativeLayout.LayoutParams.WRAP_CONTENT);
								layoutParams.setMargins(dpToPx(getApplicationContext(), leftLimit), 0, 0, 0);
								ivCallButton.setLayoutParams(layoutParams);
								event.setLocation(touchStartX1, 0);
								touchStartX1 = 0;
								swipeX1 = (int)leftLimit;
							}
						}
						// Returning true consumes every event, so this button receives the whole
						// gesture stream.
						return true;
					}
				});
				
				swipeX2 = (int)leftLimit;
				if(theme == 4)
				{
					leftLimit = -130;
					swipeX2 = (int)leftLimit;
				}
				ivIgnoreCallButton.setOnTouchListener(new OnTouchListener() 
				{
					@Override
					public boolean onTouch(View v, MotionEvent event) 
					{
						// Here the distance is start minus current, so dragging left grows the
						// right margin. Example: start 200 and an event at 170 give an offset of
						// -150 + 30 = -120, which moves the button 30 dp left.
						float eventXR = event.getX();
						if(touchStartX2 == 0)
						{
							touchStartX2 = (int) eventXR;
						}
						int x = (int) (touchStartX2 - eventXR);
						swipeX2 = x + swipeX2;
						// The button is repositioned only while the offset is still negative.
						if(swipeX2 < 0)
						{
							if(swipeX2 >= leftLimit && rightLimit >= swipeX2)
							{
								RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
										RelativeLayout.LayoutParams.WRAP_CONTENT);
								// Keeps the button pinned to the right so rightMargin moves it.
								relParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
								relParams.rightMargin = dpToPx(getApplicationContext(), swipeX2);
								ivIgnoreCallButton.setLayoutParams(relParams);
								
								if(event.getAction() == MotionEvent.ACTION_UP)
								{
									RelativeLayout.LayoutParams relParamsEx = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
											RelativeLayout.LayoutParams.WRAP_CONTENT);
									relParamsEx.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
									relParamsEx.rightMargin = dpToPx(getApplicationContext(), leftLimit);
									ivIgnoreCallButton.setLayoutParams(relParamsEx);
									
									touchStartX2 = 0;
									swipeX2 = (int)leftLimit;
								}
							}
						}
						// An offset past -20 dp dismisses the screen without calling.
						if(swipeX2 > rightLimit)
						{
							finish();
						}
						return true;
					}
				});
				break;
			}
		}
	}

	/**
	 * The per-contact jpg named after the number comes first and becomes the layout background.
	 * Next is the contact's photo, shown in ivMisdThemeImg while the layout background is left
	 * unchanged. Then the file at defaultBackgroundUri is tried if it exists. Last comes the
	 * resource, with background_8 used when the id is negative. It returns true on every path that
	 * completes, and false only when an exception is caught.
	 */
	private boolean applyBackground(ContactEntry contactEntry, int defaultBackground, String defaultBackgroundUri) throws IOException 
	{
		boolean success = false;
		
		try 
		{
			Bitmap bmImg;
			
			// The mode is set to 6 before the directory is computed from the entry. For label
			// 12345 the file tried is that directory plus "12345.jpg".
			contactEntry.setMode((byte) 6);
			String backgroundpath = CallerSettings.getContactDirectory(contactEntry) + contactEntry.getLabel() + ".jpg";
			File imgFile = new  File(backgroundpath);
			boolean backgroundFound = false;
			if(imgFile.exists())
			{
				bmImg = BitmapFactory.decodeFile(backgroundpath);
				backgroundLayout.setBackgroundDrawable(new BitmapDrawable(getResources(), bmImg));
				backgroundFound = true;
			}
			else
			{
				bmImg = ContactHelper.loadContactPhotoByNumber(getApplicationContext(), contactEntry.getLabel());
				if(bmImg != null)
				{
					ImageView ivImg = (ImageView) findViewById(R.id.ivMisdThemeImg);
					ivImg.setVisibility(View.VISIBLE);
					ivImg.setImageBitmap(bmImg);
					backgroundFound = true;
				}
			}
			if(!backgroundFound)
			{
				if(defaultBackgroundUri != null && !defaultBackgroundUri.equals(""))
				{
					File imgFileDefault = new  File(defaultBackgroundUri);
					if(imgFileDefault.exists())
					{  
						bmImg = BitmapFactory.decodeFile(defaultBackgroundUri);  
						backgroundLayout.setBackgroundDrawable(new BitmapDrawable(getResources(), bmImg));
						success = true;
					}
					else
					{
						// When the custom file is missing, this falls back to the same resource
						// choice as when no custom path is given.
						if(defaultBackground < 0)
							backgroundLayout.setBackgroundResource(R.drawable.background_8);
						else
							backgroundLayout.setBackgroundResource(defaultBackground);
					}
				}
				else
				{
					if(defaultBackground < 0)
						backgroundLayout.setBackgroundResource(R.drawable.background_8);
					else
						backgroundLayout.setBackgroundResource(defaultBackground);
				}
				success = true;
			}
			else
			{
				success = true;
			}
		} 
		catch (Exception exp) 
		{
			exp.printStackTrace();
			success = false;
			return success;
		}
		return success;
	}

	/**
	 * Only the showContactNumber key is handled. The view is hidden with GONE when the setting is
	 * off, and this method never makes a view visible again.
	 */
	private void applySettingVisibility(SettingsPrefs.SettingKey settingType, View viewComponent)
	{
		if(settingType == SettingsPrefs.SettingKey.showContactNumber)
		{
			if(!SettingsPrefs.getSetting(getApplicationContext(), SettingsPrefs.SettingKey.showContactNumber))
				viewComponent.setVisibility(View.GONE);
		}
	}
	
	/**
	 * A tick comes after 60 s and then every 60 s, and the label changes once updateInterval has
	 * passed since its last change. The counters run through minutes 0 to 59, then hours 1 to 24,
	 * then days, advancing one unit per change. Each call starts them again on a fresh timer.
	 */
	private void startTimeAgoUpdates(final TextView timeView)
    {
    	updateInterval = 60000L;
    	// The old timer is cancelled first so that two tasks never update the same label.
    	timer.cancel();
    	timer = new Timer();
    	minutesElapsed = 0; hoursElapsed = 1; daysElapsed = 1; sinceLastUpdate = 0L;
    	try
    	{
    		timer.scheduleAtFixedRate(new TimerTask() 
    		{
    			@Override
    			public void run() 
    			{
    				// The task runs on the Timer's background thread, so every label change is
    				// posted through the handler, which was created with the activity.
    				sinceLastUpdate += 60000L;
    				if(sinceLastUpdate < updateInterval)
    					return;
    				sinceLastUpdate = 0L;
    				// Only the part after the first comma is kept as the suffix of the new label.
    				final String[] timeArray = timeView.getText().toString().split(",");
    				if(minutesElapsed < 60)
    				{
    					handler.post(new Runnable()
                        {
						@Override
						public void run() 
						{
							if(timeArray.length == 2)
							 timeView.setText(minutesElapsed + " minutes ago," + timeArray[1]);	
							
						}
                    });
    					// Each counter advances right after its change is posted.
    					minutesElapsed++;
    				}
    				else if(hoursElapsed < 25)
    				{
    					// After the minutes phase, for example on the 61st tick, the interval
    					// becomes one hour, so 59 silent ticks pass before the next hour label.
    					updateInterval = 3600000L;
    					handler.post(new Runnable()
                        {
						@Override
						public void run() 
						{
							timeView.setText(hoursElapsed + " hours ago," + timeArray[1]);	
							
						}
                     });
    					hoursElapsed++;
    				}
    				else
    				{
    					// Once hours 1 to 24 have been shown, the label changes once a day.
    					updateInterval = 86400000L;
    					handler.post(new Runnable()
                         {
						@Override
						public void run() 
						{
							timeView.setText(daysElapsed + " days ago," + timeArray[1]);	
							
						}
                     });
    					daysElapsed++;
    				}
    			}
    		}, updateInterval, updateInterval);
    	}
    	catch(Exception exp)
    	{
    		exp.printStackTrace();
    	}
    }

	/**
	 * Scales dp by the display density and truncates to an int. For example, -150 dp at density
	 * 2.0 gives -300 px, and negative results are used as they are for margins.
	 */
	public static int dpToPx(Context context, float dp) 
	{
		Resources r = context.getResources();
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				r.getDisplayMetrics());
		return  px;
	}
}
