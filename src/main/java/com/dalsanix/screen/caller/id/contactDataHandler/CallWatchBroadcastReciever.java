/*
 * Listens for phone call states and opens themed caller screens. Each broadcast swaps in a new
 * PhoneStateListener. That listener resolves the caller's theme from ContactHelper,
 * DatabaseHandler and SettingsPrefs, and keeps the number in the static lastCallNumber. The
 * ringing path and the idle path then read that number and the theme field. State is shared with
 * OutgoingBroadcastReciever and the theme screens through the static pendingThemePreview and
 * CallerSettings flags: notificationsActive, pendingContact and lastMissedCallKey.
 */
package com.dalsanix.screen.caller.id.contactDataHandler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;

import com.dalsanix.screen.caller.id.state.CallerSettings;
import com.dalsanix.screen.caller.id.themes.CallThemePreview;
import com.dalsanix.screen.caller.id.themes.MissedCallThemePreview;
import com.hd.caller.screen.id.full.ContactEntry;
import com.hd.caller.screen.id.full.ContactHelper;
import com.hd.caller.screen.id.full.settings.SettingsPrefs;

/**
 * Every broadcast replaces the call-state listener with a new one. RINGING shows the call theme
 * after 500 ms, and IDLE shows the missed-call screens and ends a pending preview.
 */
public class CallWatchBroadcastReciever extends BroadcastReceiver {
	/**
	 * Replaced on every broadcast; the listener reads it and context through the receiver instance
	 * that created it.
	 */
	private TelephonyManager tm = null;
	private Context context = null;
	/** Static, so the next broadcast can unregister the listener that this one registered. */
	private static PhoneStateListener phoneStateListener;
	/**
	 * Set whenever a state arrives with a number. It is read by the delayed ringing task and by
	 * the IDLE branch. A state with no number leaves the value from an earlier state on this
	 * listener.
	 */
	private byte themeId;
	private Handler handler = new Handler();
	/**
	 * Static, so it outlives the listener that set it. It is cleared on every IDLE and when theme
	 * 100 suppresses a contact.
	 */
	private static String lastCallNumber;// the last ringing number
	private boolean appEnabled = true;
	/**
	 * OutgoingBroadcastReciever also sets it. The IDLE branch here sends the closing intent and
	 * resets it.
	 */
	public static boolean pendingThemePreview = false;

	public void onReceive(Context context, Intent intentCall) {
		this.context = context;
		tm = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
		// Unregistering the previous listener first keeps only one listener receiving call-state
		// callbacks.
		if (phoneStateListener != null)
			tm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		phoneStateListener = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				ContactEntry contactDetails = null;
				// Both switches are read on each state change, so a settings change takes effect
				// without re-registering.
				boolean enabledForCall = SettingsPrefs.getSetting(CallWatchBroadcastReciever.this.context,SettingsPrefs.SettingKey.forIncomingCalls);
				boolean enabledForMissedCall = SettingsPrefs.getSetting(CallWatchBroadcastReciever.this.context, SettingsPrefs.SettingKey.forMissedCalls);
				// With no number, no lookup runs and contactDetails stays null, so RINGING then
				// shows nothing.
				if (incomingNumber != null && !incomingNumber.equals("")) {
					// An emergency number is not kept in lastCallNumber, so neither ringing nor the
					// IDLE after it shows a screen.
					if (PhoneNumberUtils.isEmergencyNumber(incomingNumber))
						return;
					lastCallNumber = incomingNumber;
					// Refreshes the shared app switch from the "app_status" preference, which
					// defaults to true. A state without a number keeps the field's last value,
					// true on a new receiver.
					CallerSettings.appEnabled = PreferenceManager.getDefaultSharedPreferences(context).
							getBoolean("app_status", true);
					appEnabled = CallerSettings.appEnabled;
					if (!appEnabled)
						return;
					contactDetails = ContactHelper.loadContactDetails(CallWatchBroadcastReciever.this.context, lastCallNumber);
					if (contactDetails == null) {
						contactDetails = new ContactEntry();
						contactDetails.setLabel(lastCallNumber);
						// Unknown callers get 0, which the check below turns into the default
						// theme.
						themeId = 0;
					} else {
						DatabaseHandler db = new DatabaseHandler();
						// The short from getThemeId is narrowed to a byte, so it lands in the same
						// byte range as the default theme.
						themeId = (byte) db.getThemeId(contactDetails.getLabel());
					}
					// Theme 100 suppresses all handling for the contact, the IDLE after it included.
					// Zero or below, including -2 for a contact with no stored theme or an unknown
					// caller, falls back to the default theme.
					if (themeId == 100) {
						lastCallNumber = "";
						return;
					}
					if (themeId <= 0) {
						themeId = (byte) SettingsPrefs.getShortSetting(CallWatchBroadcastReciever.this.context, SettingsPrefs.SettingKey.defaultTheme);
					}
				}
				switch (state) {
					case TelephonyManager.CALL_STATE_OFFHOOK:
						break;

					case TelephonyManager.CALL_STATE_RINGING:
						if (contactDetails != null) {
							if (appEnabled) {
								if (enabledForCall) {
									final ContactEntry contactInfo = contactDetails;
									// The task reads the themeId field when it runs 500 ms later,
									// not when it is posted. A state change that rewrites themeId
									// in between changes the theme shown.
									handler.postDelayed(new Runnable() {
										public void run() {
											// Marks an incoming call. The IDLE branch needs this
											// true before it shows missed-call screens; outgoing
											// calls set it false.
											CallerSettings.notificationsActive = true;
											CallerSettings.pendingContact = contactInfo;
											Intent callTheme = new Intent(CallWatchBroadcastReciever.this.context, CallThemePreview.class);
											callTheme.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											callTheme.putExtra("CALL_PERMISSION_STRING", (byte) 11);
											callTheme.putExtra("THEME_ID_STRING", themeId);
											pendingThemePreview = true;
											CallWatchBroadcastReciever.this.context.startActivity(callTheme);
										}
									}, 500);
								}
							}
						}
						break;

					case TelephonyManager.CALL_STATE_IDLE:
						if (appEnabled) {
							if (enabledForMissedCall) {
								// Because OutgoingBroadcastReciever clears this flag, the IDLE
								// after an outgoing call shows no missed-call screens.
								if (CallerSettings.notificationsActive) {
									long now = System.currentTimeMillis();
									String time = (String) DateUtils.getRelativeDateTimeString(CallWatchBroadcastReciever.this.context, now, DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, DateUtils.FORMAT_SHOW_TIME);
									// The key is the number, the separator and the formatted time.
									// Two IDLEs for the same number that format to the same time
									// string produce equal keys.
									StringBuilder buffer = new StringBuilder(String.valueOf(lastCallNumber));
									buffer.append(CallerSettings.missedCallSeparator);
									buffer.append(time);
									String missedCallString = buffer.toString();
									// A key equal to the last one shown, case ignored, is skipped,
									// so a repeated IDLE does not reopen the screens. An empty
									// lastCallNumber, such as after theme 100, is skipped too.
									if (!CallerSettings.lastMissedCallKey.equalsIgnoreCase(missedCallString) && lastCallNumber != null && !lastCallNumber.equals("")) {
										Intent callTheme = new Intent(CallWatchBroadcastReciever.this.context, CallThemePreview.class);
										callTheme.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										callTheme.putExtra("MISSED_CALL_PERMISSION_STRING", (byte) 17);
										CallWatchBroadcastReciever.this.context.startActivity(callTheme);
										Intent missedCall = new Intent(CallWatchBroadcastReciever.this.context, MissedCallThemePreview.class);
										missedCall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										missedCall.putExtra("MISSED_CALL_PERMISSION_STRING", (byte) 16);
										missedCall.putExtra("THEME_ID_STRING", themeId);
										// Stored before the activity starts, so the next IDLE
										// compares against this call.
										CallerSettings.lastMissedCallKey = missedCallString;
										missedCall.putExtra(CallerSettings.missedCallKey, missedCallString);
										CallWatchBroadcastReciever.this.context.startActivity(missedCall);
									}
								}
							}
							if(pendingThemePreview)
							{
								Intent callTheme = new Intent(CallWatchBroadcastReciever.this.context, CallThemePreview.class);
								callTheme.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								callTheme.putExtra("MISSED_CALL_PERMISSION_STRING", (byte) 17);
								CallWatchBroadcastReciever.this.context.startActivity(callTheme);
								pendingThemePreview = false;
							}
						}
						// Cleared even when the app is disabled, so the next call starts without a
						// number.
						lastCallNumber = "";
						break;
				}
			}
		};
		tm.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

}
