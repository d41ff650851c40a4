/*
 * Shows five theme previews in a grid. On a tap it stores the chosen theme number and its matching
 * background drawable through SettingsPrefs, then confirms with a toast. The adapter and the click
 * handler both use the application context captured in onCreateView, so they depend on that view
 * having been created with a container.
 */
package com.hd.caller.screen.id.full.themes;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.caller.hd.screen.id.full.R;
import com.hd.caller.screen.id.full.settings.SettingsPrefs;

public class ThemeFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Application context, assigned in onCreateView. The adapter uses it for inflating grid items
     * and the click handler uses it for writing preferences.
     */
    private Context context;
    private RelativeLayout adsLayout;

    /**
     * images and labels are parallel arrays: position n shows labels[n] over images[n].
     * onItemClick maps positions in that same order.
     */
    class ThemeAdapter extends BaseAdapter {
        public Integer[] images = {R.drawable.slider_1, R.drawable.slider_2, R.drawable.slider_3, R.drawable.slider_4, R.drawable.slider_5};
        public String[] labels = {"SLIDER 1", "SLIDER 2", "SLIDER 3", "SLIDER 4", "SLIDER 5"};

        public int getCount() {
            return images.length;
        }

        public Object getItem(int position) {
            return images[position];
        }

        /**
         * Every item reports id 0, so onItemClick goes by position, not by id.
         */
        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates only when no recycled row is given. Text and image are set on every call,
            // so a recycled row shows the current item.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.selthemeitem, parent, false);
            }
            TextView textView = (TextView) convertView.findViewById(R.id.tvThemeName);
            textView.setText(labels[position]);
            ImageView imageView = (ImageView) convertView.findViewById(R.id.ivThemeItem);
            imageView.setImageResource(images[position]);
            return convertView;
        }
    }

    public void onResume() {
        super.onResume();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        RelativeLayout relativeLayout;
        ViewGroup viewGroup = null;
        // With no container nothing is inflated, null is returned and context stays unset.
        if (container != null) {
            context = getActivity().getApplicationContext();
            relativeLayout = (RelativeLayout) inflater.inflate(R.layout.themes, container, false);
            this.adsLayout = (RelativeLayout) relativeLayout.findViewById(R.id.rel_ads);
            GridView gridView = (GridView) relativeLayout.findViewById(R.id.gvSelTheme);
            gridView.setAdapter(new ThemeAdapter());
            gridView.setOnItemClickListener(this);
            viewGroup = relativeLayout;
        }
        return viewGroup;
    }

    /**
     * Position n selects theme number n + 1 and background_t(n+1). For example, tapping position 2
     * stores defaultTheme as the int 3 and defaultBackground as background_t3. The short index is
     * positive, so writeSetting stores it as an int and the false argument is ignored.
     */
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        switch (position) {
            case 0:
                SettingsPrefs.setSetting(this.context, false, (short) 1, SettingsPrefs.SettingKey.defaultTheme);
                SettingsPrefs.setIntSetting(this.context, SettingsPrefs.SettingKey.defaultBackground, R.drawable.background_t1);
                break;
            case 1:
                SettingsPrefs.setSetting(this.context, false, (short) 2, SettingsPrefs.SettingKey.defaultTheme);
                SettingsPrefs.setIntSetting(this.context, SettingsPrefs.SettingKey.defaultBackground, R.drawable.background_t2);
                break;
            case 2:
                SettingsPrefs.setSetting(this.context, false, (short) 3, SettingsPrefs.SettingKey.defaultTheme);
                SettingsPrefs.setIntSetting(this.context, SettingsPrefs.SettingKey.defaultBackground, R.drawable.background_t3);
                break;
            case 3:
                SettingsPrefs.setSetting(this.context, false, (short) 4, SettingsPrefs.SettingKey.defaultTheme);
                SettingsPrefs.setIntSetting(this.context, SettingsPrefs.SettingKey.defaultBackground, R.drawable.background_t4);
                break;
            case 4:
                SettingsPrefs.setSetting(this.context, false, (short) 5, SettingsPrefs.SettingKey.defaultTheme);
                SettingsPrefs.setIntSetting(this.context, SettingsPrefs.SettingKey.defaultBackground, R.drawable.background_t5);
                break;
        }

        // Shown after every click, including any position that has no case.
        Toast.makeText(this.context, "Default theme selected", Toast.LENGTH_LONG).show();
    }
}
