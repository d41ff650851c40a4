/*
 * Robolectric tests for the launcher's main menu, settings screen, slider and wallpaper pages,
 * help walkthrough and back-button rating prompt. Each test builds a fresh launcher and keeps its
 * default SharedPreferences, because most behaviour is checked through stored preference values,
 * through SettingsPrefs, or through the static FCSILauncher.pager. Activities built later in a
 * test read the preferences that earlier steps wrote, so the order of steps inside each test
 * matters.
 */
package com.hd.caller.screen.id.full;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ListView;

import com.caller.hd.screen.id.full.R;
import com.crittercism.a.a_2;
import com.dalsanix.screen.caller.id.state.CallerSettings;
import com.hd.caller.screen.id.full.settings.SettingFragment;
import com.hd.caller.screen.id.full.settings.SettingsPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    private FCSILauncher launcher;
    private SharedPreferences prefs;

    @Before
    public void launch() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        launcher = Robolectric.buildActivity(FCSILauncher.class).setup().get();
        prefs = PreferenceManager.getDefaultSharedPreferences(launcher);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MotionEvent touch(int action, float x) {
        // Only the action and the x position vary. y is fixed at 10, and both times are 0.
        return MotionEvent.obtain(0, 0, action, x, 10, 0);
    }

    @Test
    public void switchGridHelpOverlayAndFolders() {
        View help = launcher.findViewById(R.id.rlHelpScreenOne);
        assertEquals(View.VISIBLE, help.getVisibility());
        launcher.findViewById(R.id.ivCloseOneHS).performClick();
        assertEquals(View.GONE, help.getVisibility());
        // Starting the launcher creates both media folders on external storage.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "contactpics").isDirectory());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "contactvideos").isDirectory());

        View appSwitch = launcher.findViewById(R.id.appOnOff);
        // Each toggle writes app_status, mirrors it into the static CallerSettings.appEnabled and
        // swaps the switch background.
        appSwitch.performClick();
        assertFalse(prefs.getBoolean("app_status", true));
        assertFalse(CallerSettings.appEnabled);
        assertEquals(R.drawable.switch_disabled, shadowOf(appSwitch.getBackground()).getCreatedFromResId());
        appSwitch.performClick();
        assertTrue(prefs.getBoolean("app_status", false));
        assertTrue(CallerSettings.appEnabled);
        assertEquals(R.drawable.switch_enabled, shadowOf(appSwitch.getBackground()).getCreatedFromResId());

        GridView grid = (GridView) launcher.findViewById(R.id.grid);
        // Grid entries 0, 1 and 2 open pager pages 1, 3 and 2, which is not in index order. Entry
        // 3 starts the settings activity, and the loop skips the help intent queued at launch.
        int[] pages = {1, 3, 2};
        for (int entry = 0; entry < pages.length; entry++) {
            grid.performItemClick(null, entry, 0);
            assertEquals(pages[entry], FCSILauncher.pager.getCurrentItem());
        }
        grid.performItemClick(null, 3, 0);
        Intent started;
        do {
            started = shadowOf(launcher).getNextStartedActivity();
        } while (!SettingFragment.class.getName().equals(started.getComponent().getClassName()));

        FCSILauncher second = Robolectric.buildActivity(FCSILauncher.class).setup().get();
        assertEquals(View.GONE, second.findViewById(R.id.rlHelpScreenOne).getVisibility());
    }

    @Test
    public void eachSettingChangesWhatSettingsPrefsReturnsAndBarOffOpensFullScreen() {
        SettingFragment settings = Robolectric.buildActivity(SettingFragment.class).setup().get();
        ListView list = settings.getListView();
        // Each key must be both a preference key and a SettingKey constant name, because
        // SettingKey.valueOf(key) is applied to it.
        String[] keys = {"forIncomingCalls", "forOutgoingCalls", "forMissedCalls", "forTextMessages", "showContactNumber",
                "showTextMessage", "showNotificationBar", "isMuteRinger", "isDeviceSpeaker"};
        for (String key : keys) {
            SettingsPrefs.SettingKey settingKey = SettingsPrefs.SettingKey.valueOf(key);
            boolean before = SettingsPrefs.getSetting(settings, settingKey);
            CheckBoxPreference box = (CheckBoxPreference) settings.findPreference(key);
            // The list has no lookup by preference, so the loop finds the checkbox's row by
            // identity and clicks it. The key is the assertion message, which names any setting
            // that did not flip.
            for (int position = 0; position < list.getAdapter().getCount(); position++) {
                if (list.getAdapter().getItem(position) == box) {
                    list.performItemClick(null, position, 0);
                }
            }
            assertEquals(key, !before, SettingsPrefs.getSetting(settings, settingKey));
        }
        ((ListPreference) settings.findPreference("missedCallTimeOut")).setValue("2");
        assertEquals("2", SettingsPrefs.getTimeOut(settings, SettingsPrefs.SettingKey.missedCallTimeOut));

        // showNotificationBar started true and was flipped off in the loop. That is why the
        // settings screen and the launcher built afterwards both request FLAG_FULLSCREEN.
        assertFalse(SettingsPrefs.getSetting(settings, SettingsPrefs.SettingKey.showNotificationBar));
        SettingFragment fullScreen = Robolectric.buildActivity(SettingFragment.class).setup().get();
        assertTrue(shadowOf(fullScreen.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_FULLSCREEN));
        FCSILauncher fullLauncher = Robolectric.buildActivity(FCSILauncher.class).setup().get();
        assertTrue(shadowOf(fullLauncher.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_FULLSCREEN));
    }

    @Test
    public void sliderTileStoresDefaultSliderAndItsBackground() {
        FCSILauncher.pager.setCurrentItem(3);
        idle();
        GridView tiles = (GridView) launcher.findViewById(R.id.gvSelTheme);
        // Tile position 2 stores slider 3 and background_t3, so tiles map as position + 1.
        tiles.performItemClick(null, 2, 0);
        assertEquals(3, SettingsPrefs.getShortSetting(launcher, SettingsPrefs.SettingKey.defaultTheme));
        assertEquals(R.drawable.background_t3, SettingsPrefs.getIntSetting(launcher, SettingsPrefs.SettingKey.defaultBackground));
        assertEquals("Default theme selected", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wallpaperTapStoresDefaultBackgroundAndGalleryTouchHoldsThePager() {
        FCSILauncher.pager.setCurrentItem(2);
        idle();
        Gallery wallpapers = (Gallery) launcher.findViewById(R.id.Gallery01);
        View picture = launcher.findViewById(R.id.ImageView01);
        // Item 4 stores picture = 4 and background_5, which is again position + 1, and shows that
        // drawable in the large ImageView.
        wallpapers.performItemClick(null, 4, 4);
        assertEquals(4, prefs.getInt("picture", -1));
        assertEquals(R.drawable.background_5, SettingsPrefs.getIntSetting(launcher, SettingsPrefs.SettingKey.defaultBackground));
        assertEquals(R.drawable.background_5, shadowOf(((android.widget.ImageView) picture).getDrawable()).getCreatedFromResId());

        // A down event on the gallery makes the pager's onTouchEvent return false, so the strip
        // scrolls without paging. A down event on the large picture lets the pager take touches
        // again.
        wallpapers.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100));
        assertFalse(FCSILauncher.pager.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100)));
        picture.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100));
        assertTrue(FCSILauncher.pager.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100)));
    }

    @Test
    public void helpWalkthroughFollowsLongSwipesAndClosesOnLastPage() {
        HelpScreenActivity help = Robolectric.buildActivity(HelpScreenActivity.class).setup().get();
        View pages = ((ViewGroup) help.findViewById(R.id.layer)).getChildAt(0);
        int width = help.getWindowManager().getDefaultDisplay().getWidth();
        float step = width / 10f + 2;
        // Two long swipes reach the last page. The DOWN/UP pair at one x is a tap with no travel
        // and turns no page.
        for (int swipe = 0; swipe < 2; swipe++) {
            pages.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 300));
            pages.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 300 - step));
        }
        pages.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 300 - step));
        pages.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 300 - step));
        pages.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 300));
        pages.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 300 - step + 4));
        assertFalse(help.isFinishing());
        pages.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 300));
        // Only a long swipe on the last page finishes the walkthrough.
        pages.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 300 - step));
        assertTrue(help.isFinishing());
    }

    @Test
    public void backShowsRateDialogUntilRatedOrAskedTwiceAndReturnsToMainPage() {
        FCSILauncher.pager.setCurrentItem(2);
        // Back from any page other than 0 returns to page 0 instead of finishing.
        launcher.onBackPressed();
        assertEquals(0, FCSILauncher.pager.getCurrentItem());
        assertFalse(launcher.isFinishing());

        launcher.onBackPressed();
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        // Declining stores rateapp = 1 and finishes the activity. Accepting on the second ask
        // stores 3 and opens the store listing for the package.
        rate.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(1, prefs.getInt("rateapp", 0));
        assertTrue(launcher.isFinishing());

        FCSILauncher again = Robolectric.buildActivity(FCSILauncher.class).setup().get();
        again.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(3, prefs.getInt("rateapp", 0));
        Intent market;
        do {
            market = shadowOf(again).getNextStartedActivity();
        } while (!Intent.ACTION_VIEW.equals(market.getAction()));
        assertEquals("market://details?id=" + again.getPackageName(), market.getDataString());

        FCSILauncher rated = Robolectric.buildActivity(FCSILauncher.class).setup().get();
        // The reset comes after the build, so the null check only sees dialogs shown by the back
        // press. With rateapp at 3, back finishes without asking.
        ShadowDialog.reset();
        rated.onBackPressed();
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(rated.isFinishing());
    }

    @Test
    public void crashReporterIsOneInstanceWithItsNotificationTitle() {
        assertSame(a_2.a(), a_2.a());
        assertEquals("Developer Reply", a_2.b());
        // mdpi and xhdpi differ in density by a factor of two, matching the expected 10 and 20.
        RuntimeEnvironment.setQualifiers("mdpi");
        assertEquals(10, a_2.a().c());
        RuntimeEnvironment.setQualifiers("xhdpi");
        assertEquals(20, a_2.a().c());
    }
}
