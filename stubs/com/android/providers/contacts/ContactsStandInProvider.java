/*
 * Stand-in for the phone's contacts provider (authority com.android.contacts), which Robolectric
 * does not have. It keeps contacts, raw contacts and their data rows in an in-memory SQLite
 * database under ContactsContract's column names, and answers with real SQL only the calls that
 * the app makes. Tests and the start command register it with Robolectric.setupContentProvider
 * and fill it with addContact.
 */
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;

public class ContactsStandInProvider extends ContentProvider {

    private static final int CONTACTS = 1, CONTACT_PHOTO = 2, PHONE_LOOKUP = 3, PHONES = 4, RAW_CONTACTS = 5, DATA = 6;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/#/photo", CONTACT_PHOTO);
        MATCHER.addURI(ContactsContract.AUTHORITY, "phone_lookup/*", PHONE_LOOKUP);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
        MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // The database lives in memory and is made anew in each onCreate, so data lasts only as
        // long as this provider instance, unlike the real provider's database file.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT,"
                + " has_phone_number INTEGER NOT NULL DEFAULT 0, custom_ringtone TEXT)");
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT,"
                + " is_super_primary INTEGER, data1 TEXT, data2 TEXT, data15 BLOB)");
        db.execSQL("CREATE VIEW phones AS SELECT data._id AS _id, contact_id, data1, data2"
                + " FROM data JOIN raw_contacts ON raw_contact_id = raw_contacts._id WHERE mimetype = '"
                + Phone.CONTENT_ITEM_TYPE + "'");
        db.execSQL("CREATE VIEW phone_lookup AS SELECT contacts._id AS _id, display_name, has_phone_number, data1"
                + " FROM contacts JOIN phones ON phones.contact_id = contacts._id");
        return true;
    }

    /** Adds a contact with one phone number of the given type (Phone.TYPE_HOME, ...) and returns its id. */
    public long addContact(String name, String number, int type) {
        ContentValues contact = new ContentValues();
        contact.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        contact.put(ContactsContract.Contacts.HAS_PHONE_NUMBER, number == null ? 0 : 1);
        long contactId = db.insert("contacts", null, contact);
        ContentValues raw = new ContentValues();
        raw.put(ContactsContract.RawContacts.CONTACT_ID, contactId);
        long rawId = db.insert("raw_contacts", null, raw);
        if (number != null) {
            ContentValues phone = new ContentValues();
            phone.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
            phone.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
            phone.put(Phone.NUMBER, number);
            phone.put(Phone.TYPE, String.valueOf(type));
            db.insert("data", null, phone);
        }
        return contactId;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                return db.query("contacts", projection, selection, selectionArgs, null, null, sortOrder);
            case CONTACT_PHOTO:
                return db.rawQuery("SELECT data15 AS " + Photo.PHOTO + " FROM data JOIN raw_contacts"
                        + " ON raw_contact_id = raw_contacts._id WHERE contact_id = ? AND mimetype = ?",
                        new String[]{uri.getPathSegments().get(1), Photo.CONTENT_ITEM_TYPE});
            case PHONE_LOOKUP:
                // Matches the stored number exactly, while the real PhoneLookup compares numbers
                // loosely, so differently formatted forms of a number can still match there.
                return db.query(true, "phone_lookup", projection, Phone.NUMBER + " = ?",
                        new String[]{uri.getLastPathSegment()}, null, null, sortOrder, null);
            case PHONES:
                return db.query("phones", projection, selection, selectionArgs, null, null, sortOrder);
            case RAW_CONTACTS:
                return db.query("raw_contacts", projection, selection, selectionArgs, null, null, sortOrder);
            case DATA:
                return db.query("data", projection, selection, selectionArgs, null, null, sortOrder);
        }
        throw new IllegalArgumentException("Not answered by the contacts stand-in: " + uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only the data URI accepts inserts here, unlike the real provider, which also inserts raw
        // contacts.
        if (MATCHER.match(uri) != DATA) {
            throw new IllegalArgumentException("Not answered by the contacts stand-in: " + uri);
        }
        return Uri.withAppendedPath(uri, String.valueOf(db.insert("data", null, values)));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                return db.update("contacts", values, selection, selectionArgs);
            case DATA:
                return db.update("data", values, selection, selectionArgs);
        }
        throw new IllegalArgumentException("Not answered by the contacts stand-in: " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Always throws, while the real provider deletes the matching rows.
        throw new IllegalArgumentException("Not answered by the contacts stand-in: " + uri);
    }

    @Override
    public String getType(Uri uri) {
        // Always null, while the real provider answers a MIME type for the URIs it serves.
        return null;
    }
}
