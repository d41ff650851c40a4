/*
 * Checks that the launcher's static pager holds four pages in a fixed order, and that a first
 * launch queues the help screen.
 */
package com.hd.caller.screen.id.full;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import com.hd.caller.screen.id.full.themes.ThemeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherShowsFourPagesAndStartsHelpOnFirstRun() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        FCSILauncher launcher = Robolectric.buildActivity(FCSILauncher.class).setup().get();

        // The pager is a static field, so it belongs to the launcher built most recently, which
        // here is the one just created.
        FCSILauncher.LauncherPagerAdapter pages = (FCSILauncher.LauncherPagerAdapter) FCSILauncher.pager.getAdapter();
        assertEquals(4, pages.getCount());
        assertTrue(pages.getItem(0) instanceof MainMenuFragment);
        assertTrue(pages.getItem(1) instanceof ContactCard);
        assertTrue(pages.getItem(2) instanceof GalleryActivity);
        assertTrue(pages.getItem(3) instanceof ThemeFragment);

        // Preferences start empty in each test, so the first activity the launcher starts is the
        // help screen.
        Intent help = shadowOf(launcher).getNextStartedActivity();
        assertEquals(HelpScreenActivity.class.getName(), help.getComponent().getClassName());
    }
}
