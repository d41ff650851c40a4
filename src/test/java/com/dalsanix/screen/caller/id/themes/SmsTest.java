/*
 * Robolectric tests for the incoming-SMS screen. Each test builds a GSM SMS-DELIVER PDU by hand,
 * packs the message into two parts, broadcasts SMS_RECEIVED in the 3gpp format and inspects the
 * screen intent that the receiver starts. They check that the parts are joined and stored, which
 * slider and fields the screen shows, that its buttons are placed inside the window and open
 * messaging, and when no screen opens at all. Which slider is used comes from the theme database
 * and the default-slider setting, both changed per test.
 */
package com.dalsanix.screen.caller.id.themes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.TextView;

import com.android.providers.contacts.ContactsStandInProvider;
import com.caller.hd.screen.id.full.R;
import com.dalsanix.screen.caller.id.contactDataHandler.DatabaseHandler;
import com.dalsanix.screen.caller.id.state.CallerSettings;
import com.hd.caller.screen.id.full.settings.SettingsPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SmsTest {

    /**
     * The message is split at index 10, into "Re: lunch " and "at noon". Its colon is what the
     * later-slider test trims after.
     */
    private static final String TEXT = "Re: lunch at noon";
    private Application app;

    @Before
    public void installedAndOpenedOnce() {
        app = RuntimeEnvironment.getApplication();
        // Registers contacts under the real authority with only Ann at 5551001, so 5559999 is an
        // unknown sender.
        Robolectric.setupContentProvider(ContactsStandInProvider.class, ContactsContract.AUTHORITY)
                .addContact("Ann", "5551001", Phone.TYPE_HOME);
        // Writes the first-start settings that the receiver and the screens read.
        SettingsPrefs.initialize(app);
    }

    /** A GSM SMS-DELIVER PDU without SMSC, from a national number, in the 7-bit default alphabet. */
    private static byte[] deliverPdu(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // The first byte is 0, meaning no SMSC address, as the method's comment says. The next
        // byte is the first octet of the DELIVER message.
        pdu.write(0x00);
        pdu.write(0x04);
        // The address length counts digits, not bytes. 5551001 gives 7, although it takes four
        // bytes.
        pdu.write(from.length());
        pdu.write(0x81);
        // Digits are written in swapped pairs, and an odd count is padded with F. For example,
        // "5551001F" becomes the bytes 0x55, 0x15, 0x00 and 0xF1.
        String digits = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            pdu.write(Character.digit(digits.charAt(i + 1), 16) << 4 | Character.digit(digits.charAt(i), 16));
        }
        pdu.write(0x00);
        pdu.write(0x00);
        pdu.write(new byte[]{0x62, 0x21, 0x51, 0x21, 0x43, 0x00, 0x00}, 0, 7);
        // The length field counts characters (septets), not the packed bytes that follow.
        pdu.write(text.length());
        int bits = 0, carry = 0;
        for (char c : text.toCharArray()) {
            // Packs each 7-bit character after the bits still pending. For example, 'R' (0x52)
            // leaves 7 bits; 'e' (0x65) shifted by 7 gives 0x32D2, so 0xD2 is written and 0x32
            // remains with 6 bits.
            carry |= c << bits;
            bits += 7;
            while (bits >= 8) {
                pdu.write(carry & 0xFF);
                carry >>= 8;
                bits -= 8;
            }
        }
        // Writes the bits left after the last character, so a text whose bit count is not a
        // multiple of 8 still loses nothing.
        if (bits > 0) {
            pdu.write(carry & 0xFF);
        }
        return pdu.toByteArray();
    }

    /** The text arrives in two parts, as a long message does. */
    private Intent receive(String from) {
        // Both PDUs go in one broadcast, as the parts of a long message do. The receiver is
        // expected to join them back into TEXT.
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("format", "3gpp")
                .putExtra("pdus", new Object[]{deliverPdu(from, TEXT.substring(0, 10)), deliverPdu(from, TEXT.substring(10))}));
        // idle() runs only work that is already due and does not advance the clock, which is
        // enough for the SMS screen to be started.
        shadowOf(Looper.getMainLooper()).idle();
        // Returns null when no screen was started; the tests that expect nothing use that.
        return shadowOf(app).getNextStartedActivity();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Each view has a size and lies inside the window. */
    private static void onScreen(Activity screen, int... ids) {
        // Views are checked against the decor view's size, so a button laid out off screen or with
        // zero size fails with its rectangle as the message.
        View window = screen.getWindow().getDecorView();
        Rect bounds = new Rect(0, 0, window.getWidth(), window.getHeight());
        for (int id : ids) {
            View view = screen.findViewById(id);
            int[] at = new int[2];
            view.getLocationInWindow(at);
            Rect shown = new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
            assertTrue(shown.toShortString(), !shown.isEmpty() && bounds.contains(shown));
        }
    }

    private void setting(String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, value).commit();
    }

    @Test
    public void incomingSmsShowsSenderNumberAndTextAndOpensThreadAndMessaging() {
        Intent shown = receive("5551001");
        assertEquals(SmsThemePreview.class.getName(), shown.getComponent().getClassName());
        // The joined text is stored under the number and a separator in the INOX_PREFS
        // preferences, in addition to being shown.
        assertEquals("5551001" + CallerSettings.messageSeparator + TEXT,
                app.getSharedPreferences("INOX_PREFS", Context.MODE_PRIVATE).getString(CallerSettings.receivedMessageKey, null));

        Activity screen = Robolectric.buildActivity(SmsThemePreview.class, shown).setup().get();
        assertEquals("Ann", text(screen, R.id.tvMessagerName_1));
        assertEquals("5551001", text(screen, R.id.tvMessagerNumber_1));
        assertEquals(TEXT, text(screen, R.id.tvMesgText_1));
        onScreen(screen, R.id.tvMessagerName_1, R.id.tvMesgText_1, R.id.ivTextMessageIcon, R.id.ivReplyMessageIcon);
        // The text icon opens the sender's sms: thread, and the reply icon opens the generic
        // messaging type.
        screen.findViewById(R.id.ivTextMessageIcon).performClick();
        assertEquals("sms:5551001", shadowOf(screen).getNextStartedActivity().getDataString());
        screen.findViewById(R.id.ivReplyMessageIcon).performClick();
        assertEquals("vnd.android-dir/mms-sms", shadowOf(screen).getNextStartedActivity().getType());
    }

    @Test
    public void laterSlidersShowTextAfterFirstColonAndSliderOneHidesItWhenSetSo() {
        // Default slider 3 lays out the views with the _2 ids and shows only the text after the
        // first colon, leading space included.
        SettingsPrefs.setSetting(app, false, (short) 3, SettingsPrefs.SettingKey.defaultTheme);
        Activity screen = Robolectric.buildActivity(SmsThemePreview.class, receive("5559999")).setup().get();
        assertEquals("Unknown Contact", text(screen, R.id.tvMessagerName_2));
        assertEquals(" lunch at noon", text(screen, R.id.tvMesgText_2));
        onScreen(screen, R.id.tvMessagerName_2, R.id.tvMesgText_2, R.id.ivTextMessageIcon, R.id.ivReplyMessageIcon);

        SettingsPrefs.setSetting(app, false, (short) 1, SettingsPrefs.SettingKey.defaultTheme);
        // With showTextMessage off, the text view is gone on both slider 1 and slider 3.
        setting("showTextMessage", false);
        screen = Robolectric.buildActivity(SmsThemePreview.class, receive("5551001")).setup().get();
        assertEquals(View.GONE, screen.findViewById(R.id.tvMesgText_1).getVisibility());
        SettingsPrefs.setSetting(app, false, (short) 3, SettingsPrefs.SettingKey.defaultTheme);
        screen = Robolectric.buildActivity(SmsThemePreview.class, receive("5551001")).setup().get();
        assertEquals(View.GONE, screen.findViewById(R.id.tvMesgText_2).getVisibility());
    }

    @Test
    public void aSecondMessageOnAnotherSliderRedrawsTheOpenScreen() {
        Intent first = receive("5551001");
        ActivityController<SmsThemePreview> screen = Robolectric.buildActivity(SmsThemePreview.class, first).setup();
        // A new intent that differs only in slider makes the open screen switch layouts, so the
        // slider-1 ids are gone. Sending the first intent again restores them.
        screen.newIntent(new Intent(first).putExtra("THEME_ID_STRING", (byte) 3));
        assertEquals("Ann", text(screen.get(), R.id.tvMessagerName_2));
        assertNull(screen.get().findViewById(R.id.tvMessagerName_1));
        screen.newIntent(first);
        assertEquals(TEXT, text(screen.get(), R.id.tvMesgText_1));
    }

    @Test
    public void unknownSenderGetsTheDefaultSliderAfterAKnownSenderOrOneStoredAsAndroidDefault() {
        DatabaseHandler themes = new DatabaseHandler();
        themes.insertTheme(1, "5551001", (byte) 2, false);
        // A known sender gets the stored slider 2, and an unknown sender afterwards still gets the
        // default 1.
        assertEquals(2, receive("5551001").getByteExtra("THEME_ID_STRING", (byte) 0));
        assertEquals(1, receive("5559999").getByteExtra("THEME_ID_STRING", (byte) 0));
        themes.updateTheme("5551001", (byte) 100, false);
        // A stored slider of 100 opens nothing for that sender, and unknown senders keep the
        // default.
        assertNull(receive("5551001"));
        assertEquals(1, receive("5559999").getByteExtra("THEME_ID_STRING", (byte) 0));
    }

    @Test
    public void nothingOpensWithTextMessagesOffAppOffOrAndroidDefault() {
        // Each switch is set back before the next check, so every null is caused by exactly one
        // setting.
        setting("forTextMessages", false);
        assertNull(receive("5559999"));
        setting("forTextMessages", true);
        setting("app_status", false);
        assertNull(receive("5559999"));
        setting("app_status", true);
        new DatabaseHandler().insertTheme(1, "5551001", (byte) 100, false);
        assertNull(receive("5551001"));
    }
}
