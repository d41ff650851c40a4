/*
 * Shows a received text message full screen, over the lock screen, in one of five themes. onCreate
 * and onNewIntent both read a permission byte, a theme id and a message string from the launching
 * intent, correct the id through validateThemeId and hand all three to applyTheme. applyTheme
 * inflates the layout group for the theme, splits the message into sender number and text, fills
 * the name, number and text views and binds the compose icon to that number. It then calls
 * applyBackground to pick an image from a per-contact file, the contact photo, a stored image path
 * or a drawable. The inflated group and the static application context are kept between calls.
 */
package com.dalsanix.screen.caller.id.themes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caller.hd.screen.id.full.R;
import com.dalsanix.screen.caller.id.state.CallerSettings;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.hd.caller.screen.id.full.ContactEntry;
import com.hd.caller.screen.id.full.ContactHelper;
import com.hd.caller.screen.id.full.settings.SettingsPrefs;
import com.hd.caller.screen.id.full.settings.SettingsPrefs.SettingKey;

import java.io.File;
import java.io.IOException;

public class SmsThemePreview extends Activity {

	/**
	 * Adds window flags when attached, so the screen turns on and the activity shows above, and
	 * dismisses, the keyguard.
	 */
	public void onAttachedToWindow() {
		this.getWindow().addFlags(
				(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON));
	}

	private byte messagePermission;
	private byte themeId;
	/**
	 * Holds the inflated theme group attached to messageViewGroup; it is null until applyTheme
	 * first runs and is replaced only when the theme layout changes.
	 */
	private RelativeLayout themeInfoGroup = null;
	private Activity activity;

	private RelativeLayout adContainer;
	private RelativeLayout smsLayout;
	/**
	 * Application context shared statically; it is set in onCreate before applyTheme runs, which
	 * uses it for the contact lookup and settings.
	 */
	public static Context appContext;
	public static String[] lastMessageParts;

	private RelativeLayout messageViewGroup;
	private ImageView textMessageIcon;
	private ImageView replyMessageIcon;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Unless the notification bar setting is on, the title is removed and fullscreen is set;
		// requestWindowFeature must come before setContentView or Android throws.
		if (!SettingsPrefs.getSetting(this.getApplicationContext(),
				SettingKey.showNotificationBar)) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			this.getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		activity = this;
		setContentView(R.layout.sms_theme_zero);
		AdView adView = (AdView) this.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);

		adContainer = (RelativeLayout) this.findViewById(R.id.rlSmsAd);

		smsLayout = (RelativeLayout) this.findViewById(R.id.smslayout);

		textMessageIcon = (ImageView) findViewById(R.id.ivTextMessageIcon);

		replyMessageIcon = (ImageView) findViewById(R.id.ivReplyMessageIcon);

		// Opens the default messaging app by its MIME type, not a particular conversation.
		replyMessageIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent sendIntent = new Intent(Intent.ACTION_MAIN);
				sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
				sendIntent.setType("vnd.android-dir/mms-sms");
				startActivity(sendIntent);
			}
		});

		appContext = this.getApplicationContext();
		messageViewGroup = (RelativeLayout) findViewById(R.id.rlmessageviewgroup);

		Intent intent = getIntent();
		if (intent != null) {
			// A missing permission extra reads as 0; a missing theme extra reads as -1, which
			// validateThemeId replaces.
			messagePermission = intent.getExtras().getByte(
					"MESSAGE_PERMISSION_STRING");
			themeId = intent.getByteExtra("THEME_ID_STRING",
					(byte) -1);
		}
		themeId = validateThemeId(themeId);
		// After validation, the pair 13 and 100 is replaced by the default theme, with 0 mapped to
		// 1; onNewIntent does not make this check.
		if (messagePermission == 13
				&& themeId == 100) {
			themeId = (byte) SettingsPrefs.getShortSetting(
					this.getApplicationContext(),
					SettingKey.defaultTheme);
			if (themeId == 0)
				themeId = 1;
		}
		String message = intent
				.getStringExtra(CallerSettings.receivedMessageKey);
		try {
			applyTheme(messagePermission, themeId, message);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Ids of zero or below fall back to the defaultTheme setting cast to byte, and a stored 0
	 * becomes theme 1. Example: no extra gives -1, and a default setting of 3 then gives 3.
	 * Positive ids, including ones above 5, pass unchanged.
	 */
	public byte validateThemeId(byte themeId) {
		boolean isThemeIdValid = true;
		if(themeId < 0 || themeId == 0) {
			isThemeIdValid = false;
		} 
		if(!isThemeIdValid) {
			themeId = (byte) SettingsPrefs.getShortSetting(
					this.getApplicationContext(),
					SettingKey.defaultTheme);
			if (themeId == 0)
				themeId = 1;
		}
		return themeId;
	}

	public void onBackPressed() {
		// Clears the shared static parts before finishing.
		lastMessageParts = null;
		this.finish();
		super.onBackPressed();
	}

	/**
	 * Reuses the running screen for a new message: the fields are overwritten and applyTheme runs
	 * again, keeping themeInfoGroup if its layout matches the new theme.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			messagePermission = intent.getExtras().getByte(
					"MESSAGE_PERMISSION_STRING");
			themeId = intent.getByteExtra("THEME_ID_STRING",
					(byte) -1);
			String message = intent
					.getStringExtra(CallerSettings.receivedMessageKey);
			themeId = validateThemeId(themeId);
			try {
				applyTheme(messagePermission, themeId, message);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		super.onNewIntent(intent);
	}

	/**
	 * Only ids 1 to 5 have cases; any other id reads the settings and returns with the views
	 * unchanged. The message is expected as number, separator, text. Any other part count leaves
	 * the text views as last set but still sets a background.
	 */
	public void applyTheme(final byte permission, final byte themeId,
			final String msg) throws IOException {
		int defaultBackground=SettingsPrefs.getIntSetting(this.getApplicationContext(), SettingKey.defaultBackground);
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(this.getApplicationContext());
		
		// Stored image path, possibly null, used as the fallback background after the contact's
		// own images.
		final String uriPath=pref.getString("uri", null);
		
		switch (themeId) {
		case 1:
			LayoutInflater inflater1 = (LayoutInflater) this
					.getApplicationContext().getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);
			// The group is inflated on the first call. Later calls from onNewIntent reuse it while
			// it is this layout's group, and otherwise swap it for this one.
			if (themeInfoGroup == null || themeInfoGroup.findViewById(R.id.tvMessagerName_1) == null) {
				messageViewGroup.removeView(themeInfoGroup);
				themeInfoGroup = (RelativeLayout) inflater1.inflate(
						R.layout.theme1smsinfogroup, null);
				messageViewGroup.addView(themeInfoGroup);
			}

			ContactEntry contact = new ContactEntry();
			String[] gsmNumberMessage = msg
					.split(CallerSettings.messageSeparator);
			TextView messagerName_1 = (TextView) themeInfoGroup
					.findViewById(R.id.tvMessagerName_1);
			TextView messagerNumber_1 = (TextView) themeInfoGroup
					.findViewById(R.id.tvMessagerNumber_1);
			TextView message_1 = (TextView) themeInfoGroup
					.findViewById(R.id.tvMesgText_1);
			message_1.setMovementMethod(new ScrollingMovementMethod());


			// Only an exact two-part split fills the views; a text that contains the separator
			// itself splits into more parts and is skipped.
			if (gsmNumberMessage.length == 2) {
				String[] results = ContactHelper.findContactByNumber(
						appContext, gsmNumberMessage[0]);
				// A missing value in either array slot counts as not found; slot 1 supplies the
				// display name.
				if (results != null
						&& !(results[0] == null || results[1] == null)) {
					contact.setDisplayName(results[1]);
					messagerName_1.setText(results[1]);
				} else {
					messagerName_1.setText("Unknown Contact");
				}
				contact.setLabel(gsmNumberMessage[0]);
				messagerNumber_1.setText(gsmNumberMessage[0]);

				final String number = gsmNumberMessage[0];
				// The listener is replaced on each call, so the icon opens an sms: conversation
				// with the latest sender.
				textMessageIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent callIntent = new Intent(Intent.ACTION_VIEW);
						callIntent.setData(Uri.parse("sms:" + number));
						startActivity(callIntent);
					}
				});

				String msgString = gsmNumberMessage[1];
					if (SettingsPrefs.getSetting(appContext,
							SettingKey.showTextMessage)) {
						message_1.setText(msgString);
					} else {
						message_1.setVisibility(View.GONE);
					}
					// Runs after the showTextMessage check, so the text is also hidden whenever
					// the contact-number setting is off.
					hideTextIfContactHidden(SettingKey.showTextMessage,
							message_1);
			}
			// With a stored path, the theme drawable is passed as the fallback; without one, a
			// positive defaultBackground setting wins over the theme drawable.
			if (uriPath != null) {
				applyBackground(contact, R.drawable.background_t1,uriPath);	
				}else if (defaultBackground>0){
				applyBackground(contact, defaultBackground,uriPath);
			} else {
				applyBackground(contact, R.drawable.background_t1,null);
			}
			break;
		case 2:
		case 3:
		case 4:
		case 5:
			LayoutInflater inflater2 = (LayoutInflater) this
					.getApplicationContext().getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);
			if (themeInfoGroup == null || themeInfoGroup.findViewById(R.id.tvMessagerName_2) == null) {
				messageViewGroup.removeView(themeInfoGroup);
				themeInfoGroup = (RelativeLayout) inflater2.inflate(
						R.layout.theme2smsinfogroup, null);
				messageViewGroup.addView(themeInfoGroup);
			}

			ContactEntry contact2 = new ContactEntry();
			String[] gsmNumberMessage2 = msg
					.split(CallerSettings.messageSeparator);
			TextView messagerName_2 = (TextView) themeInfoGroup
					.findViewById(R.id.tvMessagerName_2);
			TextView messagerNumber_2 = (TextView) themeInfoGroup
					.findViewById(R.id.tvMessagerNumber_2);
			TextView message_2 = (TextView) themeInfoGroup
					.findViewById(R.id.tvMesgText_2);
			message_2.setMovementMethod(new ScrollingMovementMethod());


			if (gsmNumberMessage2.length == 2) {
				String[] results = ContactHelper.findContactByNumber(
						appContext, gsmNumberMessage2[0]);
				if (results != null
						&& !(results[0] == null || results[1] == null)) {
					contact2.setDisplayName(results[1]);
					messagerName_2.setText(results[1]);
				} else {
					messagerName_2.setText("Unknown Contact");
				}
				contact2.setLabel(gsmNumberMessage2[0]);
				messagerNumber_2.setText(gsmNumberMessage2[0]);

				final String number = gsmNumberMessage2[0];
				textMessageIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent callIntent = new Intent(Intent.ACTION_VIEW);
						callIntent.setData(Uri.parse("sms:" + number));
						startActivity(callIntent);
					}
				});

				String msgString = gsmNumberMessage2[1];
	
					// Drop everything up to and including the first ':'
					int index = msgString.contains(":") ? msgString
							.indexOf(":") : -1;
					// Example: "Re: hi" gives " hi"; without ':' the index -1 becomes 0 and the
					// whole text is kept.
					String rest = msgString.substring(++index,
							msgString.length());
					if (SettingsPrefs.getSetting(appContext,
							SettingKey.showTextMessage)) {
						message_2.setText(rest);
					} else {
						message_2.setVisibility(View.GONE);
					}
					hideTextIfContactHidden(SettingKey.showTextMessage,
							message_2);
			}
			// This nested switch picks only the theme's own drawable; the layout group and text
			// handling above are shared by ids 2 to 5.
			switch (themeId) {

			case 2:
				if (uriPath != null) {
					applyBackground(contact2, R.drawable.background_t2,uriPath);	
					}else if (defaultBackground>0){
					applyBackground(contact2, defaultBackground,uriPath);
				} else {
					applyBackground(contact2, R.drawable.background_t2,null);
					}
				break;
			case 3:
				if (uriPath != null) {
					applyBackground(contact2, R.drawable.background_t3,uriPath);	
					}else if (defaultBackground>0){
					applyBackground(contact2, defaultBackground,uriPath);
				} else {
					applyBackground(contact2, R.drawable.background_t3,null);
					}
				break;
			case 4:
				if (uriPath != null) {
					applyBackground(contact2, R.drawable.background_t4,uriPath);	
					}else if (defaultBackground>0){
					applyBackground(contact2, defaultBackground,uriPath);
				} else {
					applyBackground(contact2, R.drawable.background_t4,null);
					}
				break;
			case 5:
				if (uriPath != null) {
					applyBackground(contact2, R.drawable.background_t5,uriPath);	
					}else if (defaultBackground>0){
					applyBackground(contact2, defaultBackground,uriPath);
				} else {
					applyBackground(contact2, R.drawable.background_t5,null);
					}
				break;
			}
			break;
		}
	}

	/**
	 * Tries images in order: a jpg named after the contact label in the contact directory as the
	 * layout background, then the phone's contact photo in the theme image view, then the file at
	 * uriPath, then a drawable. Negative drawable ids fall back to background_8. It returns true
	 * on every path that ends without an exception and false after any exception; callers ignore
	 * the result.
	 */
	private boolean applyBackground(final ContactEntry contact,
			final int defaultBackground,String uriPath) throws IOException {
		try {
			contact.setMode((byte) 6);
			// The label is the sender number set by applyTheme; when the message did not split
			// into two parts, it was never set.
			String imgPath = CallerSettings.getContactDirectory(contact)
					+ contact.getLabel() + ".jpg";
			boolean done = false;
			File file = new File(imgPath);
			if (file.exists()) {
				Bitmap myBitmap = BitmapFactory.decodeFile(imgPath);
				smsLayout.setBackgroundDrawable(new BitmapDrawable(getResources(), myBitmap));
				done = true;
			} else {
				Bitmap bitmap = ContactHelper.loadContactPhotoByNumber(this
						.getApplicationContext(), contact.getLabel());
				// The contact photo goes into a separate image view and leaves smsLayout's
				// background as it was.
				if (bitmap != null) {
					ImageView img = (ImageView) findViewById(R.id.ivMesgThemeImg);
					img.setVisibility(View.VISIBLE);
					img.setImageBitmap(bitmap);
					done = true;
				}
			}
			if (!done) {
				// An empty path is treated like null and goes straight to the drawable.
				if(uriPath!=null&&!uriPath.equals("")){
					File f= new File(uriPath);
					if(f.exists()){
						Bitmap myBitmap = BitmapFactory.decodeFile(uriPath);
						smsLayout.setBackgroundDrawable(new BitmapDrawable(getResources(), myBitmap));
						done = true;
					}else{
						// Reached when uriPath names a missing file. The callers pass the theme's
						// own drawable here.
						if (defaultBackground < 0)
							smsLayout.setBackgroundResource(R.drawable.background_8);
						else
							smsLayout.setBackgroundResource(defaultBackground);
						done = true;
						return done;
					}
				}else{
				if (defaultBackground < 0)
					smsLayout.setBackgroundResource(R.drawable.background_8);
				else
					smsLayout.setBackgroundResource(defaultBackground);
				done = true;
				return done;
				}
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Acts only for showTextMessage: the view is hidden when showContactNumber is off, whatever
	 * the text setting's value.
	 */
	private void hideTextIfContactHidden(SettingKey key, View view) {
		if (key == SettingKey.showTextMessage) {
			boolean showNumber = SettingsPrefs.getSetting(this
					.getApplicationContext(), SettingKey.showContactNumber);
			if (showNumber == false) {
				view.setVisibility(View.GONE);
			}
		}
	}
}
