/*
 * Helpers that look up contacts by phone number and load their details and photos, fetch a bitmap
 * from a URL, send SMS, save a setting, read a stored per-number type, and show a rate-the-app
 * dialog. All are static and hold no state of their own. findContactByNumber feeds
 * loadContactPhotoByNumber, which passes the found contact id on to loadContactPhoto.
 * showRateDialog records the user's choice under the "rateapp" preference key and may finish the
 * launcher activity.
 */
package com.hd.caller.screen.id.full;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.SmsManager;
import android.widget.Toast;

import com.caller.hd.screen.id.full.R;
import com.dalsanix.screen.caller.id.contactDataHandler.DatabaseHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

@SuppressWarnings("ALL")
public class ContactHelper {

    /**
     * attachmentId is used as a full URL. Any failure shows a toast and returns null, and
     * undecodable data also yields null. On the main thread Android refuses network access, so
     * such a call ends in the catch. The toast is posted to the main thread, so a failure on a
     * background thread shows it too.
     */
    public static Bitmap downloadBitmap(final Context context, String attachmentId) {

        Bitmap m = null;
        try {
            URL url = new URL(attachmentId);
            HttpURLConnection imageConn = (HttpURLConnection) url.openConnection();
            imageConn.setDoInput(true);
            imageConn.connect();
            InputStream imageInStream = imageConn.getInputStream();

            m = BitmapFactory.decodeStream(imageInStream);
            imageInStream.close();
            imageConn.disconnect();
        } catch (Exception e) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    Toast.makeText(context, "Could not connect to FaceBook", Toast.LENGTH_LONG).show();
                }
            });
            e.printStackTrace();
        }
        return m;
    }

    /**
     * Starts at 1, so 1 is the fallback type. Whatever getThemeId returns is turned into text and
     * parsed as a byte. A result such as 300, or text that is not a number, fails the parse; the
     * exception is swallowed and 1 is returned.
     */
    public static byte getStoredType(Context _context, String incomingPhoneNumber) {
        DatabaseHandler db = new DatabaseHandler();
        byte type = 1;
        try {
            String st = String.valueOf(db.getThemeId(incomingPhoneNumber));
            type = Byte.valueOf(st);
        } catch (Exception e) {
        }
        return type;
    }

    /**
     * Passes null sent and delivery intents. So true only means sendTextMessage returned without
     * throwing, not that the message was sent or delivered. Any exception gives false.
     */
    public static boolean sendSms(Context context, String toPhoneNumber, String smsMessage) {
        try {
            SmsManager smsManager = SmsManager.getDefault();
            smsManager.sendTextMessage(toPhoneNumber, null, smsMessage, null, null);
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Writes at most one value: the first non-null of s, b and str, checked in that order. For
     * example, s=null, b=false and str="x" stores only the boolean false under key. A Short is
     * widened and stored as an int. If all three are null, an empty edit is committed, and the
     * result is true in every case.
     */
    public static boolean saveSetting(Context context, String key, Short s, Boolean b, String str) {
        SharedPreferences pref;
        pref = context.getSharedPreferences("INOX_PREFS", Context.MODE_APPEND);

        SharedPreferences.Editor editor = pref.edit();
        if (s != null)
            editor.putInt(key, s.shortValue());
        else if (b != null)
            editor.putBoolean(key, b);
        else if (str != null)
            editor.putString(key, str);

        editor.commit();
        return true;
    }

    /**
     * Returns {contact id, display name} from the first row of a phone lookup. It returns null
     * when the resolver gives no cursor, no row matches, or the query throws.
     */
    public static String[] findContactByNumber(Context context, String phoneNumber) {

        String id, name;

        final String[] PROJECTION = new String[]{
                PhoneLookup._ID,
                PhoneLookup.DISPLAY_NAME
        };

        // The number is URI-encoded because it is appended as a path segment; characters such as
        // '+' or '#' would otherwise break the lookup URI.
        Uri phoneLookupUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phoneNumber));

        try {
            Cursor cursor = context.getContentResolver().query(phoneLookupUri,
                    PROJECTION, null, null, null);
            if (cursor == null)
                return null;

            if (cursor.moveToFirst()) {
                String[] strings = new String[2];
                id = cursor.getString(0);
                name = cursor.getString(1);
                strings[0] = id;
                strings[1] = name;
                cursor.close();
                return strings;
            }
            cursor.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * id must be a numeric contact id: Long.valueOf throws NumberFormatException for other text. A
     * null or empty id, or a contact with no photo stream, returns null.
     */
    public static Bitmap loadContactPhoto(Context context, String id) throws IOException {
        Bitmap bitmap = null;

        if (id != null && !id.equals("")) {
            final Uri contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI,
                    Long.valueOf(id));
            InputStream input = Contacts.openContactPhotoInputStream(context.getContentResolver(),
                    contactUri);
            if (input != null) {
                bitmap = BitmapFactory.decodeStream(input);
                input.close();
            }
        }

        return bitmap;
    }

    /**
     * synchronized on the class, so concurrent callers run the lookup and photo load one at a
     * time. The contact id from findContactByNumber (data[0]) is what selects the photo.
     */
    synchronized public static Bitmap loadContactPhotoByNumber
            (Context context, String phoneNumber) throws IOException {
        Bitmap bitmap = null;
        String[] data = findContactByNumber(context, phoneNumber);
        if (data != null && data.length != 0)
            bitmap = loadContactPhoto(context, data[0]);
        return bitmap;

    }

    /**
     * Returns null for a null number, a null cursor, no matching contact or any exception.
     * Otherwise it returns an entry whose label is the number that was passed in.
     */
    public static ContactEntry loadContactDetails(Context context, String _phoneNumber) {

        if (_phoneNumber == null)
            return null;

        final String[] PROJECTION = new String[]{
                PhoneLookup._ID,
                PhoneLookup.DISPLAY_NAME,
                PhoneLookup.HAS_PHONE_NUMBER
        };
        Uri phoneLookupUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(_phoneNumber));

        try {
            Cursor cursor = context.getContentResolver().query(phoneLookupUri,
                    PROJECTION, null, null, null);

            if (cursor == null)
                return null;

            ContactEntry e = new ContactEntry();
            e.setLabel(_phoneNumber);
            if (cursor.moveToFirst()) {
                e.setContactId(cursor.getString(0));
                e.setDisplayName(cursor.getString(1));
                // HAS_PHONE_NUMBER is read as text and parsed. Only when it is above zero are the
                // contact's phone rows queried to derive the type.
                if (Integer.parseInt(cursor.getString(2)) > 0) {
                    Cursor phones = context.getContentResolver().query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID
                                    + " = ?", new String[]{e.getContactId()}, null);
                    // Each phone row overwrites the type, so the last row decides: home→1, work→2,
                    // any other kind→3. A contact with a home number followed by a mobile number
                    // ends with type 3. If there are no rows, setType is never called.
                    while (phones.moveToNext()) {
                        int type = Integer
                                .valueOf(phones
                                        .getString(phones
                                                .getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)));
                        if (type == ContactsContract.CommonDataKinds.Phone.TYPE_HOME)
                            e.setType((byte) 1);
                        else if (type == ContactsContract.CommonDataKinds.Phone.TYPE_WORK)
                            e.setType((byte) 2);
                        else
                            e.setType((byte) 3);
                    }
                    phones.close();
                }

                cursor.close();
                return e;
            }
            cursor.close();
            return null;
        } catch (Exception e) {
            return null;
        }

    }

    /**
     * Builds a three-button rating dialog on the launcher, using the Holo light panel style from
     * Honeycomb on. Exceptions raised while building or showing it are swallowed, so a failure
     * shows nothing.
     */
    @SuppressLint("NewApi")
    public static void showRateDialog(final FCSILauncher launcher) {

        try {
            AlertDialog.Builder adb;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                adb = new AlertDialog.Builder(launcher,
                        android.R.style.Theme_Holo_Light_Panel);
            } else {
                adb = new AlertDialog.Builder(launcher);
            }
            final SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(launcher.getApplicationContext());
            adb.setIcon(R.drawable.icon);
            adb.setTitle(R.string.app_name);
            String alertForRate = "We are constantly working to " +
                    "improve this app for you. Please help us by giving " +
                    "your valuable feedback.\n\nHow about sharing your experience?";

            // setCancelable(false) means back or outside taps do not close it; only one of the
            // three buttons does.
            adb.setMessage(alertForRate)
                    .setCancelable(false)
                    .setNegativeButton("Later", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Counts postponements. A missing or negative stored count is reset to
                            // 0 before the increment, so a stored -2 becomes 1. This button writes
                            // to the default preferences fetched above, while the other two write
                            // through launcher.prefs.
                            int rateCount = prefs.getInt("rateapp", 0);
                            if (rateCount <= 0)
                                rateCount = 0;
                            rateCount++;
                            prefs.edit().putInt("rateapp", rateCount).commit();
                            dialog.cancel();
                            launcher.finish();
                        }
                    })
                    .setNeutralButton("Needs Work", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Marks rate_app true, opens an email chooser with a fixed recipient
                            // and subject, then sets rateapp to 3 and finishes the launcher.
                            SharedPreferences.Editor editor = launcher.prefs.edit();
                            editor.putBoolean("rate_app", true);
                            editor.commit();
                            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                            emailIntent.setType("message/rfc822");
                            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
                            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback for FullScreen Dialer");
                            emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                            launcher.startActivity(Intent.createChooser(emailIntent, "Choose"));
                            SharedPreferences.Editor editor1 = launcher.prefs.edit();
                            editor1.putInt("rateapp", 3);
                            editor1.commit();
                            dialog.cancel();
                            launcher.finish();
                        }

                    })
                    .setPositiveButton("Love it!", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            SharedPreferences.Editor editor = launcher.prefs.edit();
                            editor.putInt("rateapp", 3);
                            editor.commit();
                            launcher.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id="
                                            + launcher.getPackageName())));
                            dialog.cancel();
                        }
                    });

            AlertDialog alert = adb.create();
            alert.show();
        } catch (Exception e) {
        }

    }

}
