/*
 * Shows the themed call screen for outgoing calls. For NEW_OUTGOING_CALL it takes the dialed
 * number and skips emergency numbers and a disabled app. It picks the theme the same way as the
 * incoming path: contact lookup, then DatabaseHandler, then the default theme. After delayMillis
 * it opens CallThemePreview with code 12. It sets CallWatchBroadcastReciever.pendingThemePreview,
 * so that receiver's IDLE branch later sends the closing intent. It clears notificationsActive, so
 * that IDLE shows no missed-call screens.
 */
package com.dalsanix.screen.caller.id.contactDataHandler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import com.dalsanix.screen.caller.id.state.CallerSettings;
import com.dalsanix.screen.caller.id.themes.CallThemePreview;
import com.hd.caller.screen.id.full.ContactEntry;
import com.hd.caller.screen.id.full.ContactHelper;
import com.hd.caller.screen.id.full.settings.SettingsPrefs;

public class OutgoingBroadcastReciever extends BroadcastReceiver {
	private byte themeId;
	private String number;
	private boolean enabledForCall;
	private Handler handler = new Handler();
	/**
	 * 500 ms, the same delay the incoming path uses.
	 */
	Long delayMillis = 500L;

	public void onReceive(Context context,
	                      Intent intent) {
		// For any other action, number keeps its field value, which is null on a fresh instance,
		// and nothing is shown.
		if (intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) {
			number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
		}
		ContactEntry contactDetails;
		if (number != null && !number.equals("")) {
			Log.i("Check","Number check : " + String.valueOf(PhoneNumberUtils.isEmergencyNumber(this.number)));
			if (PhoneNumberUtils.isEmergencyNumber(this.number))
				return;
			CallerSettings.appEnabled = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("app_status", true);
			enabledForCall = CallerSettings.appEnabled;
			if (enabledForCall) {
				contactDetails = ContactHelper.loadContactDetails(context, number);
				if (contactDetails == null) {
					contactDetails = new ContactEntry();
					contactDetails.setLabel(number);
					// Unknown numbers get 0, which turns into the default theme below.
					themeId = 0;
				} else {
					DatabaseHandler db = new DatabaseHandler();
					themeId = (byte) db.getThemeId(contactDetails.getLabel());
				}
				// Theme 100 suppresses the screen for this contact.
				if (themeId == 100)
					return;
				if (themeId <= 0) {
					themeId = (byte) SettingsPrefs.getShortSetting(context, SettingsPrefs.SettingKey.defaultTheme);
				}
				boolean outgoingAppEnabled = SettingsPrefs.getSetting(context, SettingsPrefs.SettingKey.forOutgoingCalls);
				if (enabledForCall) {
					if (outgoingAppEnabled) {
						final ContactEntry contactInfo = contactDetails;
						handler.postDelayed(new Runnable() {
							public void run() {
								// The preview screen takes its contact from this shared field
								// rather than from an extra.
								CallerSettings.pendingContact = contactInfo;
								Intent callTheme = new Intent(context, CallThemePreview.class);
								callTheme.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								callTheme.putExtra("CALL_PERMISSION_STRING", (byte) 12);
								callTheme.putExtra("THEME_ID_STRING", themeId);
								CallWatchBroadcastReciever.pendingThemePreview = true;
								CallerSettings.notificationsActive = false;
								context.startActivity(callTheme);
							}
						}, delayMillis);
					}
				}
			}
		}
	}
}
