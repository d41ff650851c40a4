/*
 * Tests the wallpaper chooser ShowThumbnailsForContact against a local WallpaperServer. Setup puts
 * a pending contact labelled 5551001 into CallerSettings' static fields. Each test sets the
 * wallpaper_server preference before starting the chooser, then uses waitFor to pump the main
 * looper until background results land.
 */
package com.hd.caller.screen.id.full;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Gallery;

import com.caller.hd.screen.id.full.R;
import com.dalsanix.screen.caller.id.state.CallerSettings;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import wallpapers.WallpaperServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperServerTest {

    @Rule
    public TemporaryFolder pictures = new TemporaryFolder();
    private HttpServer server;
    private File photoFile;

    @Before
    public void contactFromDetail() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the folder that the main menu makes
        new File(Environment.getExternalStorageDirectory(), "contactpics").mkdirs();
        // The saved photo is expected under contactpics, named after the contact's label, which is
        // where the first test's assertion reads it.
        photoFile = new File(Environment.getExternalStorageDirectory(), "contactpics/5551001.jpg");
        ContactEntry ann = new ContactEntry();
        ann.setDisplayName("Ann");
        ann.setLabel("5551001");
        CallerSettings.pendingContact = ann;
        CallerSettings.fileStorageEnabled = true;
    }

    @After
    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Polls up to 500 times at 10 ms, about 5 s in all, idling the main looper each round so
     * posted results run; a condition still false at the end fails the test.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private void serverAt(String address) {
        // commit() writes synchronously, so the chooser sees the address when it starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("wallpaper_server", address).commit();
    }

    @Test
    public void serverWallpaperTappedIsDownloadedAsTheContactsPhoto() throws Exception {
        for (String name : new String[]{"hills.png", "sunset beach.png"}) {
            Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            // Red for the sunset picture and green for the hills, so the saved photo's colour
            // shows which one was tapped.
            picture.eraseColor(name.startsWith("sunset") ? Color.RED : Color.GREEN);
            try (FileOutputStream out = new FileOutputStream(pictures.newFile(name))) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        // Port 0 lets the system choose a free port, which is read back from the server's address.
        server = WallpaperServer.start(pictures.getRoot(), 0);
        serverAt("http://127.0.0.1:" + server.getAddress().getPort());

        ShowThumbnailsForContact chooser = Robolectric.buildActivity(ShowThumbnailsForContact.class).setup().get();
        Gallery strip = (Gallery) chooser.findViewById(R.id.Gallery02);
        // 15 is the 13 built-in backgrounds plus the 2 served pictures.
        waitFor(() -> strip.getAdapter().getCount() == 15);
        // Position 14, the last item, must be the second of the sorted names, sunset beach.png,
        // for the red check below to pass.
        strip.performItemClick(null, 14, 14);
        // The test treats the chooser's "server" preference turning true as the end of the
        // download.
        waitFor(() -> PreferenceManager.getDefaultSharedPreferences(chooser).getBoolean("server", false));
        assertEquals("Image saved as Default background.", ShadowToast.getTextOfLatestToast());
        Bitmap saved = android.graphics.BitmapFactory.decodeFile(photoFile.getPath());
        assertTrue(Color.red(saved.getPixel(10, 10)) > 200 && Color.green(saved.getPixel(10, 10)) < 60);
    }

    @Test
    public void serverDownSaysSoAndKeepsTheBuiltIns() throws Exception {
        // Nothing is expected to listen at this address, so the list request fails.
        serverAt("http://127.0.0.1:9");
        ShowThumbnailsForContact chooser = Robolectric.buildActivity(ShowThumbnailsForContact.class).setup().get();
        waitFor(() -> "Please connect to internet for more backgroungs".equals(ShadowToast.getTextOfLatestToast()));
        // 13 is the built-ins alone, with nothing added from the server.
        assertEquals(13, ((Gallery) chooser.findViewById(R.id.Gallery02)).getAdapter().getCount());
    }
}
