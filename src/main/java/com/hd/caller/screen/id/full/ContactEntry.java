/*
 * Holds one contact's id, display name, label, selection flag and two byte codes, and writes a
 * bitmap into that contact's photo in the Android contacts provider. savePhoto asks
 * findRawContactUri for the contact's first raw contact, then looks up that raw contact's existing
 * photo data row, and either updates that row or inserts a new one. The contact id must be set
 * before savePhoto is called, because both lookups are built from it.
 */
package com.hd.caller.screen.id.full;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDiskIOException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;

import com.dalsanix.screen.caller.id.state.CallerSettings;

public class ContactEntry {
	private String contactId, displayName, label;
	private boolean selected;
	public final byte kindOne=1,kindTwo=2,kindThree=3;
	/**
	 * A new entry starts with mode -2 and unselected; type stays 0 until setType is called.
	 */
	public ContactEntry() {
		mode=-2;
		selected=false;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	public String getContactId() {
		return contactId;
	}

	public void setContactId(String contactId) {
		this.contactId = contactId;
	}
	/**
	 * Returns the content URI of the first raw contact whose CONTACT_ID equals contactId, or null
	 * when the query finds no rows; the id goes into the selection text as given, so it must be a
	 * bare number.
	 */
	public Uri findRawContactUri(Context context, String contactId) {

		ContentResolver resolver = context.getContentResolver();

		/* Look for the RawContacts entry for the current contact */
		Cursor rawContactCursor = resolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[] { ContactsContract.RawContacts._ID }, ContactsContract.RawContacts.CONTACT_ID + " = " + contactId, null, null);
		Uri rawContactUri = null;
		/* A rawcontact may not exist for this contact */
		if (!rawContactCursor.isAfterLast()) {
			// A new cursor sits before the first row, so it must be moved; isAfterLast is false
			// here only when the query returned at least one row.
			rawContactCursor.moveToFirst();

			/* Get the Uri for the raw contact */
			rawContactUri = ContactsContract.RawContacts.CONTENT_URI.buildUpon().appendPath("" + rawContactCursor.getLong(0)).build();
		}
		// The cursor is closed on both paths before the possibly null URI is returned.
		rawContactCursor.close();
		return rawContactUri;
	}
	/**
	 * Does nothing when the contact has no raw contact.
	 */
	public void savePhoto(Context context, Bitmap photo) {
		String contactId = getContactId();
		ContentResolver contentResolver = context.getContentResolver();
		Uri rawContactUri = findRawContactUri(context, contactId);

		if (rawContactUri != null) {
			ContentValues values = new ContentValues();
			int photoRow = -1;
			// Limits the lookup to Photo rows of this one raw contact, so the contact's other data
			// rows, such as names or numbers, never match.
			String where = ContactsContract.Data.RAW_CONTACT_ID + " == " + ContentUris.parseId(rawContactUri) + " AND " + ContactsContract.Data.MIMETYPE + "=='" + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'";

			/* Get photo data for raw contact */
			Cursor cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, null, where, null, null);
			try {
				int idIdx = cursor.getColumnIndexOrThrow(ContactsContract.Data._ID);
				// Only the first matching row is used; photoRow stays -1 when there is none or
				// when the column lookup throws, and -1 sends control to the insert below.
				if (cursor.moveToFirst()) {
					photoRow = cursor.getInt(idIdx);
				} else {
					photoRow = -1;
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				cursor.close();
			}
			values.put(ContactsContract.Data.RAW_CONTACT_ID, ContentUris.parseId(rawContactUri));
			// IS_SUPER_PRIMARY 1 makes this photo the default one for the aggregated contact.
			values.put(ContactsContract.Data.IS_SUPER_PRIMARY, 1);
			values.put(ContactsContract.CommonDataKinds.Photo.PHOTO, CallerSettings.toPngBytes(photo));
			values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
			try {
				// An existing photo row is overwritten in place by its _ID, so repeated saves
				// don't add extra photo rows; only a contact without one gets a new row.
				if (photoRow >= 0) {
					contentResolver.update(ContactsContract.Data.CONTENT_URI, values, ContactsContract.Data._ID + " = " + photoRow, null);
				} else {
					contentResolver.insert(ContactsContract.Data.CONTENT_URI, values);
				}
			}catch (SQLiteDiskIOException e) {
				e.printStackTrace();
			}
		}
	}
	private byte type;

	public void setType(byte type) {
		this.type = type;
	}
	/**
	 * Starts at -2 in the constructor; ShowThumbnailsForContact sets it to 6 before writing a
	 * background file.
	 */
	private byte mode;

	public byte getMode() {
		return mode;
	}
	public void setMode(byte mode) {
		this.mode = mode;
	}
}
