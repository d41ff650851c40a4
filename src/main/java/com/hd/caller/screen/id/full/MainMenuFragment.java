/*
 * Builds the launcher's main menu screen. It inflates the layout, shows a help activity and a help
 * overlay once each, and sets up an on/off switch. That switch is kept in the "app_status"
 * preference and mirrored in CallerSettings.appEnabled. A grid of menu items either moves
 * FCSILauncher's shared pager to another page or opens the settings screen. When external storage
 * is mounted, it also creates folders for contact pictures and videos and records the outcome in
 * CallerSettings.fileStorageEnabled.
 */
package com.hd.caller.screen.id.full;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caller.hd.screen.id.full.R;
import com.dalsanix.screen.caller.id.state.CallerSettings;
import com.hd.caller.screen.id.full.settings.SettingFragment;
import com.hd.caller.screen.id.full.settings.SettingsPrefs;

import java.io.File;

public class MainMenuFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Application context captured in onCreateView. onClick and the grid adapter use it, so both
     * depend on onCreateView having run first.
     */
    private Context context;
    private ImageView appSwitch;
    private RelativeLayout adsLayout;
    private LayoutInflater inflater;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no parent container there is nothing to attach to, so no view is built.
        if (container == null)
            return null;

        context = getActivity().getApplicationContext();
        this.inflater = inflater;
        View root = inflater.inflate(R.layout.pref, container, false);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing "firsttime" key reads as "icon_created", so a fresh install counts as the
        // first run. Writing "other" right after starting the help activity stops it from opening
        // again.
        if (prefs.getString("firsttime", "icon_created").equals("icon_created")) {

            SharedPreferences.Editor editor = prefs.edit();
            Intent helpscreen = new Intent(getActivity(), HelpScreenActivity.class);
            startActivity(helpscreen);
            editor.putString("firsttime", "other");
            editor.commit();
        }

        // The overlay flag is saved as soon as the overlay is shown, not when it is closed. So it
        // appears only once, even if the user never taps close.
        if (!prefs.getBoolean("firstHelpScreen", false)) {
            final RelativeLayout helpScreen = (RelativeLayout) root.findViewById(R.id.rlHelpScreenOne);
            helpScreen.setVisibility(View.VISIBLE);

            prefs.edit().putBoolean("firstHelpScreen", true).commit();

            final ImageView close = (ImageView) root.findViewById(R.id.ivCloseOneHS);
            close.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    helpScreen.setVisibility(View.GONE);
                }
            });
        }

        adsLayout = (RelativeLayout) root.findViewById(R.id.rel_ads);

        appSwitch = (ImageView) root.findViewById(R.id.appOnOff);
        appSwitch.setOnClickListener(this);
        // A missing "app_status" counts as enabled, matching the default used in onClick.
        if (prefs.getBoolean("app_status", true))
            appSwitch.setBackgroundResource(R.drawable.switch_enabled);
        else
            appSwitch.setBackgroundResource(R.drawable.switch_disabled);

        // The ads setting is read here, but its value is not used
        SettingsPrefs.getSetting(getActivity().getApplicationContext(),
                SettingsPrefs.SettingKey.isAdsEnable).booleanValue();

        GridView grid = (GridView) root.findViewById(R.id.grid);
        grid.setAdapter(new MenuAdapter());
        grid.setOnItemClickListener(this);
        // Both folders sit directly under the external storage root. mkdir creates only that last
        // level, and the static flag lets other code know whether file storage can be used.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            CallerSettings.fileStorageEnabled = true;
            String contactPicsMainPath = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/contactpics/";
            String contactVidsMainPath = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/contactvideos/";

            File pics = new File(contactPicsMainPath);
            File vids = new File(contactVidsMainPath);

            if (!pics.exists())
                pics.mkdir();

            if (!vids.exists())
                vids.mkdir();
        } else
            CallerSettings.fileStorageEnabled = false;
        return root;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.appOnOff:
                final SharedPreferences prefs = PreferenceManager
                        .getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = prefs.edit();
                // Flips the stored state: it reads the current value with the same true default,
                // writes the opposite, and updates both the switch image and
                // CallerSettings.appEnabled.
                if (prefs.getBoolean("app_status", true)) {
                    editor.putBoolean("app_status", false);
                    v.setBackgroundResource(R.drawable.switch_disabled);
                    CallerSettings.appEnabled = false;
                } else {
                    editor.putBoolean("app_status", true);
                    CallerSettings.appEnabled = true;
                    v.setBackgroundResource(R.drawable.switch_enabled);
                }
                editor.commit();
                break;
            default:
                Log.v("HDLAUNCHER", "onclick gets unknown id : " + v.getId());
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Grid positions follow MenuAdapter's arrays. CONTACTS goes to pager page 1, SLIDERS to
        // page 3, WALLPAPERS to page 2, and SETTINGS (3) starts SettingFragment as an activity.
        switch (position) {
            case 0:
                FCSILauncher.pager.setCurrentItem(1);
                break;

            case 1:
                FCSILauncher.pager.setCurrentItem(3);
                break;

            case 2:
                FCSILauncher.pager.setCurrentItem(2);
                break;

            case 3:
                Intent intent = new Intent(getActivity().getApplicationContext(),
                        SettingFragment.class);
                // Started from the application context obtained above, with FLAG_ACTIVITY_NEW_TASK
                // and request code 1.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivityForResult(intent, 1);
                break;
        }
    }

    /**
     * Feeds the menu grid. icons and labels are parallel arrays read at the same index, and
     * getCount uses icons.length, so both arrays must stay the same length and in the order
     * onItemClick expects.
     */
    class MenuAdapter extends BaseAdapter {

        public Integer[] icons = {
                R.drawable.contactsbutton,
                R.drawable.themebutton,
                R.drawable.wallpapersbutton,
                R.drawable.settingbutton,
                R.drawable.invite_friends_icon_normal};

        public String[] labels = {
                "CONTACTS",
                "SLIDERS",
                "WALLPAPERS",
                "SETTINGS",
                "INVITE FRIENDS"};

        @Override
        public int getCount() {
            return icons.length;
        }

        @Override
        public Object getItem(int position) {
            return icons[position];
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0; onItemClick switches on position, not id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // The grid passes back recycled views. A new item is inflated only when none is
            // offered, and both the icon and the label are reset on every call.
            if (convertView == null) {

                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.griditem, parent, false);
            }

            ImageView imageView = (ImageView) convertView.findViewById(R.id.showing_thumb);
            imageView.setImageResource(icons[position]);

            TextView textView = (TextView) convertView.findViewById(R.id.showing_thumbtext);
            textView.setText(labels[position]);

            return convertView;
        }
    }

}
