/*
 * Robolectric tests for changing a contact's picture or video from ContactDetail. Each test opens
 * Ann from the launcher's list, picks an entry in the camera dialog and follows the handler
 * activity that is started. It answers the handler's request to the camera or gallery with a file
 * it created, and passes the handler's result back to ContactDetail. It then checks the saved file
 * under contactpics or contactvideos, the shown photo, the address-book photo and the theme
 * database. The Facebook entry is exercised against a local HTTP server, covering the online,
 * offline and failed-download cases.
 */
package com.hd.caller.screen.id.full;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.providers.contacts.ContactsStandInProvider;
import com.caller.hd.screen.id.full.R;
import com.dalsanix.screen.caller.id.contactDataHandler.DatabaseHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import facebook.FacebookPhotoPicker;
import wallpapers.WallpaperServer;

/**
 * Native graphics mode makes JPEG and PNG encoding and decoding real, so saved sizes, rotation and
 * pixel colours can be asserted.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraGalleryTest {

    private ContactDetail detail;
    private File storage;

    @Before
    public void openAnnFromTheContactList() {
        // Mounted storage is needed because every saved picture and video is checked under the
        // external storage directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(ContactsStandInProvider.class, ContactsContract.AUTHORITY)
                .addContact("Ann", "5551001", Phone.TYPE_HOME);
        FCSILauncher launcher = Robolectric.buildActivity(FCSILauncher.class).setup().get();
        ((ListView) launcher.findViewById(R.id.contactList)).performItemClick(null, 0, 0);
        Intent started;
        // The launcher may start other screens before ContactDetail, so entries are skipped until
        // the one for ContactDetail.
        do {
            started = shadowOf(launcher).getNextStartedActivity();
        } while (!ContactDetail.class.getName().equals(started.getComponent().getClassName()));
        detail = Robolectric.buildActivity(ContactDetail.class, started).setup().get();
        storage = Environment.getExternalStorageDirectory();
    }

    /** Picks a camera action in ContactDetail and returns the handler that it starts, already asking the phone. */
    private ShadowActivity.IntentForResult cameraAction(int which) {
        // The camera view opens a list dialog. Indexes 0 to 4 are camera photo, gallery photo,
        // camera video, gallery video and Facebook, as the tests use them.
        detail.findViewById(R.id.ivCamera).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(which);
        // Returns null when the chosen action starts nothing, which the offline Facebook check
        // relies on.
        return shadowOf(detail).getNextStartedActivityForResult();
    }

    /** Starts the handler, answers its request to the phone's camera or gallery with data, hands its result back. */
    private int answer(ShadowActivity.IntentForResult handlerStart, Class<? extends Activity> handler, Uri picked) {
        // Building the handler makes it start its own request to the camera or gallery. That
        // request is then answered with OK and the URI, or with CANCELED when picked is null.
        Activity screen = Robolectric.buildActivity(handler, handlerStart.intent).setup().get();
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(request.intent, picked == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                picked == null ? null : new Intent().setData(picked));
        int result = shadowOf(screen).getResultCode();
        // Only the result code is passed back, with no data, so ContactDetail must refresh from
        // what the handler saved.
        shadowOf(detail).receiveResult(handlerStart.intent, result, null);
        // Runs work that ContactDetail posted in response to the result before the caller asserts
        // on its views.
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    /** Types the address into the Facebook picker, presses OK and hands its result to ContactDetail. */
    private void pickFacebookPhoto(ShadowActivity.IntentForResult start, String address) {
        Activity picker = Robolectric.buildActivity(FacebookPhotoPicker.class, start.intent).setup().get();
        // The picker's page is built in code: child 0 is the address field and child 1 is the OK
        // button.
        ViewGroup page = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) page.getChildAt(0)).setText(address);
        page.getChildAt(1).performClick();
        // The picker's own result code and intent are passed back, so ContactDetail receives the
        // address as the picker returns it.
        shadowOf(detail).receiveResult(start.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    private Uri picture(int width, int height, int orientation) throws Exception {
        // The file is named by width, so the 60-pixel and 40-pixel pictures never overwrite each
        // other.
        File file = new File(storage, "DCIM-" + width + ".jpg");
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // The orientation tag is written after compression, so the pixels stay upright and only
        // the EXIF value says how to turn them.
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return Uri.fromFile(file);
    }

    private Uri video() throws Exception {
        File file = new File(storage, "clip.mp4");
        // The only property checked later is the length of the copy, 15 bytes.
        Files.write(file.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2', 7, 7, 7});
        return Uri.fromFile(file);
    }

    @Test
    public void cameraPhotoIsTurnedSavedShownAndGetsTheDefaultSlider() throws Exception {
        ShadowActivity.IntentForResult start = cameraAction(0);
        assertEquals(8, start.intent.getByteExtra("ACTION", (byte) 0));
        // A 60×30 photo tagged ROTATE_90 must be saved turned, so it reads as 30 wide and 60 high.
        assertEquals(Activity.RESULT_OK, answer(start, CameraHandler.class, picture(60, 30, ExifInterface.ORIENTATION_ROTATE_90)));

        BitmapFactory.Options saved = new BitmapFactory.Options();
        saved.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(new File(storage, "contactpics/5551001.jpg").getPath(), saved);
        assertEquals(30, saved.outWidth);
        assertEquals(60, saved.outHeight);
        // The photo is also written to the address book for contact id 1, not only to the file.
        assertTrue(ContactHelper.loadContactPhoto(detail, "1") != null);
        ImageView shown = (ImageView) detail.findViewById(R.id.profileimage);
        assertEquals(30, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
        // Saving a photo stores the default slider 1 for the number.
        assertEquals(1, new DatabaseHandler().getThemeId("5551001"));
    }

    @Test
    public void cameraRequestsTheImageCaptureApp() {
        Activity camera = Robolectric.buildActivity(CameraHandler.class, cameraAction(0).intent).setup().get();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(camera).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void recordedVideoIsCopiedAndMarksTheNumberAsHavingVideo() throws Exception {
        // The recorded clip is copied byte for byte and the number is marked as having a video.
        assertEquals(Activity.RESULT_OK, answer(cameraAction(2), CameraHandler.class, video()));
        assertTrue(Files.readAllBytes(new File(storage, "contactvideos/5551001_video.mp4").toPath()).length == 15);
        assertTrue(new DatabaseHandler().hasVideoAvailable("5551001"));
    }

    @Test
    public void galleryPictureIsSavedUnderTheNumberAndShownAndGalleryVideoIsCopied() throws Exception {
        // A square, unrotated gallery picture keeps its 40-pixel width when shown.
        assertEquals(Activity.RESULT_OK, answer(cameraAction(1), GalleryHandler.class, picture(40, 40, ExifInterface.ORIENTATION_NORMAL)));
        assertTrue(new File(storage, "contactpics/5551001.jpg").length() > 0);
        assertTrue(ContactHelper.loadContactPhoto(detail, "1") != null);
        ImageView shown = (ImageView) detail.findViewById(R.id.profileimage);
        assertEquals(40, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());

        // Index 3 picks a gallery video, which is copied under the same name as a recorded one.
        assertEquals(Activity.RESULT_OK, answer(cameraAction(3), GalleryHandler.class, video()));
        assertEquals(15, new File(storage, "contactvideos/5551001_video.mp4").length());
    }

    @Test
    public void facebookPhotoAddressIsDownloadedSavedAndShownOnlyWhenOnline() throws Exception {
        ConnectivityManager network = (ConnectivityManager) detail.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // With no active network, the Facebook entry starts nothing and shows a toast instead.
        shadowOf(network).setActiveNetworkInfo(null);
        // Drains activities started during setup, so a null from cameraAction means that the
        // Facebook entry itself started nothing.
        while (shadowOf(detail).getNextStartedActivityForResult() != null) { }
        assertNull(cameraAction(4));
        assertEquals("Please connect to Internet for further Action....", ShadowToast.getTextOfLatestToast());

        shadowOf(network).setActiveNetworkInfo(online);
        ShadowActivity.IntentForResult start = cameraAction(4);
        // Once online, the picker is started for a result with request code 201.
        assertEquals(201, start.requestCode);
        File folder = new File(storage, "served");
        folder.mkdirs();
        Bitmap face = Bitmap.createBitmap(36, 24, Bitmap.Config.ARGB_8888);
        face.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(new File(folder, "face.png"))) {
            face.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Port 0 lets the system pick a free port, which getAddress().getPort() then reads back
        // for the address.
        HttpServer server = WallpaperServer.start(folder, 0);
        try {
            pickFacebookPhoto(start, "http://127.0.0.1:" + server.getAddress().getPort() + "/iphone/images/face.png");
            File saved = new File(storage, "contactpics/5551001.jpg");
            // The test waits for the completion toast before checking the file and the view,
            // because the download result arrives later than the picker's result.
            WallpaperServerTest.waitFor(() -> "Fb operation completed.".equals(ShadowToast.getTextOfLatestToast()));
            // JPEG is lossy, so the test checks for a high red value rather than exactly 255.
            assertTrue(Color.red(BitmapFactory.decodeFile(saved.getPath()).getPixel(5, 5)) > 200);
            ImageView shown = (ImageView) detail.findViewById(R.id.profileimage);
            assertEquals(36, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void facebookPhotoThatCannotBeDownloadedSaysSoAndKeepsThePhoto() throws Exception {
        File saved = new File(storage, "contactpics/5551001.jpg");
        saved.getParentFile().mkdirs();
        // A file already exists for the number, so the test can show that a failed download leaves
        // its bytes untouched.
        Files.write(saved.toPath(), new byte[]{1, 2, 3});
        Drawable shown = ((ImageView) detail.findViewById(R.id.profileimage)).getDrawable();
        HttpServer server = WallpaperServer.start(storage, 0);
        try {
            pickFacebookPhoto(cameraAction(4), "http://127.0.0.1:" + server.getAddress().getPort() + "/iphone/images/nope.png");
            WallpaperServerTest.waitFor(() -> "Could not connect to FaceBook".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            server.stop(0);
        }
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(saved.toPath()));
        // The shown drawable must be the same instance, not merely an equal image.
        assertSame(shown, ((ImageView) detail.findViewById(R.id.profileimage)).getDrawable());
    }

    @Test
    public void cancelledCaptureOrPickChangesNothing() throws Exception {
        for (int which = 0; which < 4; which++) {
            // Even indexes go to CameraHandler and odd ones to GalleryHandler. A cancelled request
            // is returned as RESULT_FIRST_USER.
            Class<? extends Activity> handler = which % 2 == 0 ? CameraHandler.class : GalleryHandler.class;
            assertEquals(Activity.RESULT_FIRST_USER, answer(cameraAction(which), handler, null));
        }
        assertFalse(new File(storage, "contactpics/5551001.jpg").exists());
        assertFalse(new File(storage, "contactvideos/5551001_video.mp4").exists());
        // After only cancellations, the theme id stays at -2 instead of the default slider 1 that
        // a saved photo stores.
        assertEquals(-2, new DatabaseHandler().getThemeId("5551001"));
    }
}
