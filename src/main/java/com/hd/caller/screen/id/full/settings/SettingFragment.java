package com.hd.caller.screen.id.full.settings;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.caller.hd.screen.id.full.R;

public class SettingFragment extends PreferenceActivity {

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Window flag 0x400 is set only when showNotificationBar is stored as false.
        if (!SettingsPrefs.getSetting(getApplicationContext(), SettingsPrefs.SettingKey.showNotificationBar)) {
            getWindow().setFlags(0x400, 0x400);
        }
        try {
            addPreferencesFromResource(R.xml.settings);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
