/*
 * Stores the app's user options in the default SharedPreferences, under keys spelled like the
 * SettingKey constants, with getters and setters that switch on the key. initialize writes the
 * full default set once, tracked by an isFirstTime flag kept in a separate INOX_PREFS file.
 * Booleans, a small theme number, timeout code strings and a drawable resource id all share one
 * store, so each key must be read with the accessor that matches the type it was written with.
 * Writes go through Editor.commit, which stores synchronously.
 */
package com.hd.caller.screen.id.full.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import com.caller.hd.screen.id.full.R;

public class SettingsPrefs {

    /**
     * writeTimeOut stores these as the strings "0" to "4" in declaration order, so stayAlways
     * becomes "0" and FiveHour becomes "4". getTimeOut returns that string, not the constant.
     */
    public enum TimeOut {
        stayAlways, oneMinute, fiveMinute, OneHour, FiveHour;
    }

    /**
     * Each constant's name is also its preference key string. Each accessor switches only over the
     * keys of its own type and returns null or -1, or writes nothing, for the rest.
     */
    public enum SettingKey {
        showContactNumber, showTextMessage, missedCallTimeOut, textMesgTimeOut, forIncomingCalls, forOutgoingCalls, forMissedCalls, forTextMessages, showDefaultPhoto, showNotificationBar, isMuteRinger, isDeviceSpeaker, defaultTheme, isAdsEnable, defaultBackground;
    }

    /**
     * The isFirstTime flag reads false until it has been written. So the first call resets every
     * default and then stores true, and later calls do nothing.
     */
    public static void initialize(Context context) {
        if (!isFirstRun(context)) {
            resetDefaults(context);
            Editor editor = context.getSharedPreferences("INOX_PREFS", Context.MODE_APPEND).edit();
            editor.putBoolean("isFirstTime", true);
            editor.commit();
        }
    }

    /**
     * Returns the stored isFirstTime flag, or false when it is absent, so it becomes true only
     * after initialize has written it.
     */
    private static boolean isFirstRun(Context context) {
        return context.getSharedPreferences("INOX_PREFS", Context.MODE_APPEND).getBoolean("isFirstTime", false);
    }

    /**
     * Overwrites the stored options with their defaults, one commit per key. Index 0 makes
     * writeSetting store a boolean. defaultTheme passes index 1, so it is stored as the int 1 and
     * its false value is ignored. app_status has no SettingKey constant.
     */
    public static boolean resetDefaults(Context context) {
        writeSetting(context, "showContactNumber", (short) 0, true);
        writeSetting(context, "showTextMessage", (short) 0, true);
        writeTimeOut(context, "missedCallTimeOut", TimeOut.stayAlways);
        writeTimeOut(context, "textMesgTimeOut", TimeOut.stayAlways);
        writeSetting(context, "forIncomingCalls", (short) 0, true);
        writeSetting(context, "forOutgoingCalls", (short) 0, true);
        writeSetting(context, "forMissedCalls", (short) 0, true);
        writeSetting(context, "forTextMessages", (short) 0, true);
        writeSetting(context, "showDefaultPhoto", (short) 0, true);
        writeSetting(context, "showNotificationBar", (short) 0, true);
        writeSetting(context, "isMuteRinger", (short) 0, false);
        writeSetting(context, "isDeviceSpeaker", (short) 0, false);
        writeSetting(context, "defaultTheme", (short) 1, false);
        writeSetting(context, "isAdsEnable", (short) 0, true);
        writeSetting(context, "app_status", (short) 0, true);
        // Resource ids are positive, so setIntSetting's index > 0 check lets this default through.
        setIntSetting(context, SettingKey.defaultBackground, R.drawable.background_1);
        return true;
    }

    /**
     * Maps the key to its same-named preference and writes through writeSetting. An index above 0
     * is stored as an int; otherwise pref is stored as a boolean. defaultBackground has no case,
     * so it yields null and nothing is written.
     */
    public static Boolean setSetting(Context context, boolean pref, short index, SettingKey key) {
        switch (key) {
            case showContactNumber:
                return writeSetting(context, "showContactNumber", index, pref);
            case showTextMessage:
                return writeSetting(context, "showTextMessage", index, pref);
            case missedCallTimeOut:
                return writeSetting(context, "missedCallTimeOut", index, pref);
            case textMesgTimeOut:
                return writeSetting(context, "textMesgTimeOut", index, pref);
            case forIncomingCalls:
                return writeSetting(context, "forIncomingCalls", index, pref);
            case forOutgoingCalls:
                return writeSetting(context, "forOutgoingCalls", index, pref);
            case forMissedCalls:
                return writeSetting(context, "forMissedCalls", index, pref);
            case forTextMessages:
                return writeSetting(context, "forTextMessages", index, pref);
            case showDefaultPhoto:
                return writeSetting(context, "showDefaultPhoto", index, pref);
            case showNotificationBar:
                return writeSetting(context, "showNotificationBar", index, pref);
            case isMuteRinger:
                return writeSetting(context, "isMuteRinger", index, pref);
            case isDeviceSpeaker:
                return writeSetting(context, "isDeviceSpeaker", index, pref);
            case defaultTheme:
                return writeSetting(context, "defaultTheme", index, pref);
            case isAdsEnable:
                return writeSetting(context, "isAdsEnable", index, pref);
        }
        return null;
    }

    /**
     * Reads boolean options only, and an absent key counts as true. Timeout, theme and background
     * keys return null.
     */
    public static Boolean getSetting(Context context, SettingKey key) {
        switch (key) {
            case showContactNumber:
                return readBoolean(context, "showContactNumber");
            case showTextMessage:
                return readBoolean(context, "showTextMessage");
            case forIncomingCalls:
                return readBoolean(context, "forIncomingCalls");
            case forOutgoingCalls:
                return readBoolean(context, "forOutgoingCalls");
            case forMissedCalls:
                return readBoolean(context, "forMissedCalls");
            case forTextMessages:
                return readBoolean(context, "forTextMessages");
            case showDefaultPhoto:
                return readBoolean(context, "showDefaultPhoto");
            case showNotificationBar:
                return readBoolean(context, "showNotificationBar");
            case isMuteRinger:
                return readBoolean(context, "isMuteRinger");
            case isDeviceSpeaker:
                return readBoolean(context, "isDeviceSpeaker");
            case isAdsEnable:
                return readBoolean(context, "isAdsEnable");
        }
        return null;
    }

    /**
     * Only defaultTheme is read here. An absent value reads as 0, and any other key gives -1.
     */
    public static short getShortSetting(Context context, SettingKey key) {
        switch (key) {
            case defaultTheme:
                return readShort(context, "defaultTheme");
        }
        return (short) -1;
    }

    /**
     * Returns the stored timeout code, "0" to "4" as written by writeTimeOut. It returns null when
     * the value is unset or for any other key.
     */
    public static String getTimeOut(Context context, SettingKey key) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        switch (key) {
            case missedCallTimeOut:
                return pref.getString("missedCallTimeOut", null);
            case textMesgTimeOut:
                return pref.getString("textMesgTimeOut", null);
        }
        return null;
    }

    /**
     * defaultBackground holds a drawable resource id. 0 means nothing is stored, and other keys
     * give -1.
     */
    public static int getIntSetting(Context context, SettingKey key) {
        switch (key) {
            case defaultBackground:
                return readInt(context, "defaultBackground");
        }
        return -1;
    }

    /**
     * Absent keys default to true, which is why an unset showNotificationBar keeps the
     * notification bar visible.
     */
    private static boolean readBoolean(Context context, String string) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(string, true);
    }

    /**
     * The value is stored as an int and narrowed to short. The theme numbers written in this code
     * are 1 to 5.
     */
    private static short readShort(Context context, String string) {
        return (short) PreferenceManager.getDefaultSharedPreferences(context).getInt(string, 0);
    }

    private static int readInt(Context context, String string) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(string, 0);
    }

    /**
     * Stores index only when it is positive, so 0 or a negative value leaves the previous
     * background in place, though the commit still runs. Keys other than defaultBackground write
     * nothing, and the result is true either way.
     */
    public static boolean setIntSetting(Context context, SettingKey key, int index) {
        Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        switch (key) {
            case defaultBackground:
                if (index > 0) {
                    editor.putInt("defaultBackground", index);
                }
                editor.commit();
                break;

        }
        return true;
    }

    /**
     * Translates the enum into its string code before storing it; for example, fiveMinute is saved
     * as "2" under the given key.
     */
    private static boolean writeTimeOut(Context context, String key, TimeOut timeOut) {
        Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        switch (timeOut) {
            case stayAlways:
                editor.putString(key, "0");
                break;
            case oneMinute:
                editor.putString(key, "1");
                break;
            case fiveMinute:
                editor.putString(key, "2");
                break;
            case OneHour:
                editor.putString(key, "3");
                break;
            case FiveHour:
                editor.putString(key, "4");
                break;
        }
        editor.commit();
        return true;
    }

    // A positive index is stored as an int, otherwise the boolean value is stored.
    private static boolean writeSetting(Context context, String key, short index, Boolean value) {
        // Each call opens its own editor and commits, so a batch such as resetDefaults reaches
        // storage once per key.
        Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        if (index > 0) {
            editor.putInt(key, index);
        } else {
            editor.putBoolean(key, value);
        }
        editor.commit();
        // Returns true whatever commit reports.
        return true;
    }
}
