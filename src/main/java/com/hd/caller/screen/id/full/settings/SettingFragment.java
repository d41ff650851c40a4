/*
 * Shows the preference screen built from the settings XML resource, first going full screen when
 * the stored showNotificationBar flag is false; an unset flag reads as true, so the bar stays
 * visible.
 */
package com.hd.caller.screen.id.full.settings;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.WindowManager;

import com.caller.hd.screen.id.full.R;

public class SettingFragment extends PreferenceActivity {

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // The full-screen flag is set only when showNotificationBar is stored as false.
        if (!SettingsPrefs.getSetting(getApplicationContext(), SettingsPrefs.SettingKey.showNotificationBar)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // Load failures are printed and swallowed so that the activity still opens.
        try {
            addPreferencesFromResource(R.xml.settings);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
