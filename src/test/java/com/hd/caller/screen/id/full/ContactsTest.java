/*
 * Robolectric tests for the launcher's contacts page and the ContactDetail screen, run against a
 * ContactsStandInProvider registered under the contacts authority. Every test starts from
 * startOnContactsPage, which seeds four contacts, builds the launcher and moves the shared static
 * pager to page 1. open() taps a list row and builds the ContactDetail from the intent that the
 * tap started, and pick() clicks a dialog item and then drains the main looper so posted work
 * finishes. Theme ids are read back through DatabaseHandler. FCSILauncher.pager and
 * CallerSettings.pendingContact are static, so the activity built most recently decides what they
 * refer to.
 */
package com.hd.caller.screen.id.full;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.providers.contacts.ContactsStandInProvider;
import com.caller.hd.screen.id.full.R;
import com.dalsanix.screen.caller.id.contactDataHandler.DatabaseHandler;
import com.dalsanix.screen.caller.id.state.CallerSettings;
import com.dalsanix.screen.caller.id.themes.CallThemePreview;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * NATIVE graphics mode makes bitmaps keep real pixel data, which the getPixel colour checks in
 * these tests depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactsTest {

    private ContactsStandInProvider contacts;
    private FCSILauncher launcher;
    private ListView list;

    @Before
    public void startOnContactsPage() {
        // The app's photo and video folders live on external storage, and several tests write
        // files there, so storage must report itself as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registering the provider under ContactsContract.AUTHORITY sends the app's contact
        // queries and updates to it.
        contacts = Robolectric.setupContentProvider(ContactsStandInProvider.class, ContactsContract.AUTHORITY);
        // Insertion order is deliberately unsorted and "bob" is lowercase, so the list has to sort
        // case-insensitively to give Ann, bob, Carl. The tests rely on ids following insertion
        // order: bob 1, Carl 2, Ann 3.
        contacts.addContact("bob", "5551002", Phone.TYPE_WORK);
        contacts.addContact("Carl", "5551003", Phone.TYPE_MOBILE);
        contacts.addContact("Ann", "5551001", Phone.TYPE_HOME);
        // Dan has no number, so he must be left out of the list, which makes the expected count 3,
        // not 4.
        contacts.addContact("Dan", null, 0);
        launcher = Robolectric.buildActivity(FCSILauncher.class).setup().get();
        // Page 1 holds the contacts list, and the idle call lets that page finish loading before
        // its ListView is looked up.
        FCSILauncher.pager.setCurrentItem(1);
        idle();
        list = (ListView) launcher.findViewById(R.id.contactList);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String nameAt(int position) {
        // Passing a null convertView builds a fresh row from the adapter's data, so no recycled
        // view can leak an earlier name.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.contactEntryText)).getText().toString();
    }

    private static Bitmap solid(int color) {
        // A 20×20 single-colour bitmap lets the photo checks compare exact pixels without caring
        // about scaling.
        Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** Taps the contact at the position and opens the ContactDetail that the tap asked for. */
    private ContactDetail open(int position) {
        list.performItemClick(null, position, 0);
        Intent started;
        // Launching may queue other activities, such as the first-run help screen, so intents are
        // consumed until one targets ContactDetail. Later calls to open therefore only see new
        // intents.
        do {
            started = shadowOf(launcher).getNextStartedActivity();
        } while (!ContactDetail.class.getName().equals(started.getComponent().getClassName()));
        // Building the activity with the started intent hands it the extras that the list put
        // there.
        return Robolectric.buildActivity(ContactDetail.class, started).setup().get();
    }

    private static int themeOf(String number) {
        // Reads the stored theme id for a number. The delete test expects -2 once no row exists.
        return new DatabaseHandler().getThemeId(number);
    }

    private static AlertDialog latestAlert() {
        // Callers must have just shown an AlertDialog, or the cast fails.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void pick(AlertDialog dialog, int item) {
        // The idle call after the click runs any work the item handler posted, such as opening a
        // follow-up dialog.
        shadowOf(dialog).clickOnItem(item);
        idle();
    }

    @Test
    public void listShowsContactsWithNumbersByNameWithPhotoOrPlaceholderAndFiltersByPrefix() throws Exception {
        ContactEntry ann = new ContactEntry();
        // Id "3" is Ann's id, so this photo belongs to the first row.
        ann.setContactId("3");
        ann.savePhoto(RuntimeEnvironment.getApplication(), solid(Color.BLUE));

        ListAdapter adapter = list.getAdapter();
        assertEquals(3, adapter.getCount());
        assertEquals("Ann", nameAt(0));
        assertEquals("bob", nameAt(1));
        assertEquals("Carl", nameAt(2));
        ImageView annPhoto = (ImageView) adapter.getView(0, null, list).findViewById(R.id.contactimg);
        assertEquals(Color.BLUE, ((BitmapDrawable) annPhoto.getDrawable()).getBitmap().getPixel(5, 5));
        ImageView bobPhoto = (ImageView) adapter.getView(1, null, list).findViewById(R.id.contactimg);
        // bob has no saved photo, so his row falls back to the ic_launcher drawable.
        assertEquals(R.drawable.ic_launcher, shadowOf(bobPhoto.getDrawable()).getCreatedFromResId());

        ((EditText) launcher.findViewById(R.id.etSearchText)).setText("c");
        // Filtering completes asynchronously, so this polls up to 200 times at 10 ms, about 2 s,
        // and drains the looper each time so the filtered results reach the adapter.
        for (int i = 0; i < 200 && list.getAdapter().getCount() != 1; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Carl", nameAt(0));
    }

    @Test
    public void tapOpensDetailWithNameNumberAndPhotoFromAppFolderBeforeAddressBook() throws Exception {
        ContactEntry ann = new ContactEntry();
        ann.setContactId("3");
        ann.savePhoto(RuntimeEnvironment.getApplication(), solid(Color.BLUE));

        ContactDetail detail = open(0);
        assertEquals("Ann", ((TextView) detail.findViewById(R.id.displayname)).getText().toString());
        assertEquals("5551001", ((TextView) detail.findViewById(R.id.mobileno)).getText().toString());
        ImageView photo = (ImageView) detail.findViewById(R.id.profileimage);
        // The 20×20 source is read at (50,50), so the detail screen must display an enlarged copy
        // of the photo.
        assertEquals(Color.BLUE, ((BitmapDrawable) photo.getDrawable()).getBitmap().getPixel(50, 50));

        // A JPEG named after the phone number in contactpics must win over the photo saved against
        // the contact id.
        File own = new File(Environment.getExternalStorageDirectory(), "contactpics/5551001.jpg");
        try (FileOutputStream out = new FileOutputStream(own)) {
            // JPEG is lossy, so the later check accepts a colour range instead of pure red.
            solid(Color.RED).compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // The detail is reopened because the photo is only read when the screen is built.
        detail = open(0);
        photo = (ImageView) detail.findViewById(R.id.profileimage);
        int pixel = ((BitmapDrawable) photo.getDrawable()).getBitmap().getPixel(50, 50);
        assertTrue(Color.red(pixel) > 200 && Color.blue(pixel) < 50);
    }

    @Test
    public void sliderDialogInsertsThenUpdatesAndHighlightsTheStoredSlider() {
        ContactDetail detail = open(0);
        detail.findViewById(R.id.ivGallary).performClick();
        Dialog sliders = ShadowDialog.getLatestDialog();
        sliders.findViewById(R.id.llopttheme3).performClick();
        assertEquals(3, themeOf("5551001"));

        detail.findViewById(R.id.ivGallary).performClick();
        sliders = ShadowDialog.getLatestDialog();
        // The dialog marks the stored slider's label in #277075 and leaves the others white.
        assertEquals(Color.parseColor("#277075"), ((TextView) sliders.findViewById(R.id.tvTheme3)).getCurrentTextColor());
        assertEquals(Color.WHITE, ((TextView) sliders.findViewById(R.id.tvTheme1)).getCurrentTextColor());
        sliders.findViewById(R.id.llopttheme5).performClick();
        assertEquals(5, themeOf("5551001"));

        ContactEntry withoutId = new ContactEntry();
        withoutId.setLabel("5559999");
        // Built without an intent, ContactDetail takes its contact from
        // CallerSettings.pendingContact. With no id set, the label is used as the number, and the
        // pick inserts a row for it.
        CallerSettings.pendingContact = withoutId;
        ContactDetail other = Robolectric.buildActivity(ContactDetail.class).setup().get();
        other.findViewById(R.id.ivGallary).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.llopttheme3).performClick();
        assertEquals(3, themeOf("5559999"));

        detail.findViewById(R.id.ivGallary).performClick();
        // The sixth option stores 100, and the dialog maps 100 back to tvTheme6 when it highlights
        // the stored choice.
        ShadowDialog.getLatestDialog().findViewById(R.id.llopttheme6).performClick();
        assertEquals(100, themeOf("5551001"));
        detail.findViewById(R.id.ivGallary).performClick();
        assertEquals(Color.parseColor("#277075"),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvTheme6)).getCurrentTextColor());
    }

    @Test
    public void defaultRingtoneEditAndPreviewButtons() {
        // Position 2 is Carl, whose contact id is 2. The default button stores the same 100 as the
        // sixth slider.
        ContactDetail detail = open(2);
        detail.findViewById(R.id.ivDefault).performClick();
        assertEquals(100, themeOf("5551003"));

        detail.findViewById(R.id.ivSetRingtone).performClick();
        Intent picker = shadowOf(detail).getNextStartedActivity();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Intent picked = new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse("content://media/ring/7"));
        // A RESULT_OK reply from the picker writes the chosen URI into Carl's CUSTOM_RINGTONE
        // column in the provider.
        shadowOf(detail).receiveResult(picker, ContactDetail.RESULT_OK, picked);
        try (Cursor c = detail.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts.CUSTOM_RINGTONE}, "display_name = ?", new String[]{"Carl"}, null)) {
            c.moveToFirst();
            assertEquals("content://media/ring/7", c.getString(0));
        }

        detail.findViewById(R.id.ivEditContact).performClick();
        Intent edit = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        // The edit intent targets the lookup URI with Carl's id appended.
        assertEquals(ContactsContract.Contacts.CONTENT_LOOKUP_URI + "/2", edit.getDataString());

        detail.findViewById(R.id.previewbutton).performClick();
        // Item 0 of the preview dialog starts CallThemePreview, carrying the stored theme id as a
        // byte extra.
        pick(latestAlert(), 0);
        Intent preview = shadowOf(detail).getNextStartedActivity();
        assertEquals(CallThemePreview.class.getName(), preview.getComponent().getClassName());
        assertEquals(100, preview.getByteExtra("THEME_ID_STRING", (byte) 0));
    }

    @Test
    public void contactsPageWithoutReadableContactsStaysAnEmptyList() {
        // Every query on this replacement provider throws SecurityException. The page must survive
        // that and leave the list with no adapter.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new ContactsStandInProvider() {
            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
                throw new SecurityException("no contacts permission");
            }
        });
        FCSILauncher denied = Robolectric.buildActivity(FCSILauncher.class).setup().get();
        FCSILauncher.pager.setCurrentItem(1);
        idle();
        assertNull(((ListView) denied.findViewById(R.id.contactList)).getAdapter());
    }

    @Test
    public void previewOfContactWithoutNumberSaysSo() {
        ContactEntry noNumber = new ContactEntry();
        noNumber.setDisplayName("Dan");
        // The picker is called directly on a ContactDetail that was never started, with the
        // launcher as context. Item 2 on a contact without a number only shows a toast.
        new ContactDetail().showThemePicker(noNumber, launcher);
        pick(latestAlert(), 2);
        assertEquals("Contact number not found.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressDeleteRemovesThemeRowFilesAndAddressBookPhoto() throws Exception {
        ContactEntry ann = new ContactEntry();
        ann.setContactId("3");
        ann.savePhoto(RuntimeEnvironment.getApplication(), solid(Color.BLUE));
        // Seeds a theme row and empty photo and video files, so each thing the delete removes can
        // be checked.
        new DatabaseHandler().insertTheme(3, "5551001", (byte) 2, false);
        File photo = new File(Environment.getExternalStorageDirectory(), "contactpics/5551001.jpg");
        File video = new File(Environment.getExternalStorageDirectory(), "contactvideos/5551001_video.mp4");
        assertTrue(photo.createNewFile());
        assertTrue(video.createNewFile());

        // The long-press handler has to return true to claim the event. Item 3 then asks for
        // deletion, and the positive button confirms it.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0));
        pick(latestAlert(), 3);
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // With the row gone, the lookup gives -2. Both files and the photo saved against id 3 are
        // also removed.
        assertEquals(-2, themeOf("5551001"));
        assertFalse(photo.exists());
        assertFalse(video.exists());
        assertNull(ContactHelper.loadContactPhoto(launcher, "3"));
    }

    @Test
    public void builtInWallpaperIsSavedAsTheContactsPhotoFile() {
        // The preference is written before the chooser activity is built, so the chooser reads
        // this server setting.
        PreferenceManager.getDefaultSharedPreferences(launcher).edit().putString("wallpaper_server", "http://127.0.0.1:9").commit();
        ContactDetail detail = open(1);
        detail.findViewById(R.id.ivchooseWallpaper).performClick();
        Intent started = shadowOf(detail).getNextStartedActivity();
        ShowThumbnailsForContact chooser = Robolectric.buildActivity(ShowThumbnailsForContact.class, started).setup().get();
        Gallery strip = (Gallery) chooser.findViewById(R.id.Gallery02);
        // A tap on strip item 4 writes that image as bob's photo file, which is named after his
        // number.
        strip.performItemClick(null, 4, 4);
        assertTrue(new File(Environment.getExternalStorageDirectory(), "contactpics/5551002.jpg").length() > 0);
        assertEquals("Image saved as default background", ShadowToast.getTextOfLatestToast());
    }
}
