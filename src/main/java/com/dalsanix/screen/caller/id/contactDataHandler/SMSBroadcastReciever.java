/*
 * Shows the themed message screen for incoming SMS. It decodes every PDU in the broadcast and
 * joins the sender and full body into one string. It resolves the sender's theme the same way as
 * the call receivers, with 100 suppressing the screen. When both the app switch and the
 * text-message setting are on, it saves the string and opens SmsThemePreview with code 14.
 */
package com.dalsanix.screen.caller.id.contactDataHandler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.SmsMessage;

import com.dalsanix.screen.caller.id.state.CallerSettings;
import com.dalsanix.screen.caller.id.themes.SmsThemePreview;
import com.hd.caller.screen.id.full.ContactEntry;
import com.hd.caller.screen.id.full.ContactHelper;
import com.hd.caller.screen.id.full.settings.SettingsPrefs;

public class SMSBroadcastReciever extends BroadcastReceiver
{
	private byte themeId;
	
	private boolean enabled = true;
	
	public void onReceive(Context context, Intent intent) 
	{
		 final Bundle bundle = intent.getExtras();
		 CallerSettings.appEnabled = PreferenceManager.getDefaultSharedPreferences(context).
				 getBoolean("app_status",true);
		 enabled = CallerSettings.appEnabled;
		 if(enabled)
		 {
	                // The "pdus" extra holds one byte array per message part.
	                final Object[] pdusObj = (Object[]) bundle.get("pdus");
	                // every PDU is read, since a long message arrives in several parts
	                SmsMessage[] sms = new SmsMessage[pdusObj.length];
	                for (int i = 0; i < pdusObj.length; i++)
	                	sms[i] = SmsMessage.createFromPdu((byte[])pdusObj[i]);
	                // The sender comes from the first part. For example, parts "Hel" and "lo" from
	                // 555 give "555#MESG_NUM_SEP#Hello".
	                StringBuilder buffer = new StringBuilder(String.valueOf(sms[0].getOriginatingAddress()));
	                buffer.append(CallerSettings.messageSeparator);
	                for (SmsMessage part : sms)
	                	buffer.append(part.getMessageBody());
	                String whole = buffer.toString();
	                String senderNum = sms[0].getOriginatingAddress();
	                ContactEntry contactDetails = ContactHelper.loadContactDetails(context, senderNum);
	                
					if (contactDetails == null) 
					{
						contactDetails = new ContactEntry();
						contactDetails.setLabel(senderNum);
						// Unknown senders get 0, which the later check turns into the default
						// theme.
						themeId = 0;
					} 
					else 
					{
						DatabaseHandler db = new DatabaseHandler();
						themeId = (byte) db.getThemeId(contactDetails.getLabel());
					}

					// Theme 100 suppresses the screen for this sender.
					if (themeId == 100) {
						return;
					}

					boolean enabledForSMS = SettingsPrefs.getSetting(context, SettingsPrefs.SettingKey.forTextMessages);
					if (themeId <= 0) {
						themeId = (byte) SettingsPrefs.getShortSetting(context, SettingsPrefs.SettingKey.defaultTheme);
					}
					// enabled now requires both the app switch and the text-message setting.
					if (!enabledForSMS)
						enabled = false;
					if (enabled) {
						// The same joined string is stored under receivedMessageKey and also
						// passed as an extra under that key.
						ContactHelper.saveSetting(context, CallerSettings.receivedMessageKey, null, null, whole);

						Intent smspreview = new Intent(context, SmsThemePreview.class);
						smspreview.putExtra("MESSAGE_PERMISSION_STRING", (byte) 14);
						smspreview.putExtra("THEME_ID_STRING", themeId);
						smspreview.putExtra(CallerSettings.receivedMessageKey, whole);
						smspreview.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(smspreview);
					}
		 }
	} 
}
