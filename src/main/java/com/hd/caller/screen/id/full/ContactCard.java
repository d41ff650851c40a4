/*
 * Shows the device's contacts that have a phone number in a searchable list and opens actions for
 * a chosen contact. A contacts-provider query feeds a cursor adapter, and each edit in the search
 * box runs the adapter's filter, which calls queryContacts for a name-prefix match. A click or
 * long click reads the row's id and name and queries that contact's phone rows. It builds a
 * ContactEntry from the first phone row and stores it in CallerSettings.pendingContact, then
 * starts ContactDetail or shows an action menu. The adapter sits in a static field so
 * CameraHandler can refresh the list after saving a photo.
 */
package com.hd.caller.screen.id.full;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.widget.CursorAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caller.hd.screen.id.full.R;
import com.dalsanix.screen.caller.id.state.CallerSettings;

import java.io.IOException;

public class ContactCard extends Fragment {

	/** The contact list. */
	private ListView contactList;

	/** The search text. */
	private EditText searchText;

	/** The app context. */
	private Context appContext;

	/** The contact cursor. */
	private Cursor contactCursor = null;

	/** The adapter. */
	public static ContactCursorAdapter adapter;

	/** The placeholder res id. */
	private int placeholderResId = R.drawable.ic_launcher;

	/** The click enabled. */
	private Boolean clickEnabled = true;

	/** The text buffer. */
	private StringBuilder textBuffer = new StringBuilder();
	
	private RelativeLayout adContainer;
	/** The inflater. */
	private LayoutInflater inflater ;
	
	/*
	 * This function will inflate the contact list, initialise the fragment
	 * components and declare events
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */

	@Override
	public View onCreateView(LayoutInflater inflater1, ViewGroup container, Bundle savedInstanceState){
		
			// rlParentView stays null when there is no container, so the fragment then returns no
			// view and none of the setup below runs.
			RelativeLayout rlParentView = null;
			if(container != null)
			{
		appContext = getActivity().getApplicationContext();
		inflater = inflater1;
		rlParentView = (RelativeLayout)inflater1.inflate(R.layout.listxml, container, false);
		
		searchText = (EditText)rlParentView.findViewById(R.id.etSearchText);
		
		adContainer = (RelativeLayout) rlParentView.findViewById(R.id.rlContactProfileAd);
		
		final SharedPreferences spHelpScreen = PreferenceManager.getDefaultSharedPreferences(appContext);
		
		// The flag defaults to false, so the help overlay appears on the first launch. The flag is
		// committed straight away, so the overlay shows only once even if the user never taps
		// close.
		boolean isFirstLaunch = spHelpScreen.getBoolean("SecondHelpScreen", false);
		
		if(!isFirstLaunch){
			final RelativeLayout helpScreen = (RelativeLayout)rlParentView.findViewById(R.id.rlHelpScreentwo);
			helpScreen.setVisibility(View.VISIBLE);
			spHelpScreen.edit().putBoolean("SecondHelpScreen", true).commit();
			ImageView ivClosetwoHS = (ImageView)rlParentView.findViewById(R.id.ivClosdTwoHS);
			ivClosetwoHS.setOnClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View arg0)
				{
					helpScreen.setVisibility(View.GONE);
					
				}
			});
			
		}
		
		// The selection keeps contacts with a phone number and a non-empty display name, sorted
		// case-insensitively by name.
		ContentResolver cr = appContext.getContentResolver();
		try {
			contactCursor = cr.query(
					ContactsContract.Contacts.CONTENT_URI, null, 
					"has_phone_number>0 AND (display_name != '' )",null, 
					"display_name COLLATE NOCASE ASC"
					);

			contactList = (ListView)rlParentView.findViewById(R.id.contactList);

			// Assigning the static field here is what lets CameraHandler call notifyDataSetChanged
			// after it stores a new photo.
			adapter = new ContactCursorAdapter(appContext, contactCursor, cr);

			contactList.setAdapter(adapter);


			contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(
						AdapterView<?> parent,
						View view, 
						int position, 
						long id){

						Cursor cursorc = null;

						// When clickEnabled is false, this click is ignored and the flag is turned
						// back on, so at most one click is skipped.
						if(clickEnabled){

							ContactEntry ce = null;
							// CursorAdapter.getItem moves the shared cursor to the given position
							// and returns it, so the column reads below give that row's id and
							// name.
							Cursor curlistSpecificElement= (Cursor) adapter.getItem(position);
							String id1 = null;
							String name = null;
							try {
								id1 = curlistSpecificElement.getString(curlistSpecificElement.getColumnIndex(ContactsContract.Contacts._ID));
								name = curlistSpecificElement.getString(curlistSpecificElement.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
							} catch (Exception e) {
								e.printStackTrace();
							}

							try {
								cursorc = appContext.getContentResolver().query(
										ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
										ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
										new String[]{id1}, null);
								ce = new ContactEntry();

								// Only the first phone row is used because of the break. A contact
								// with no phone rows keeps an entry with no type or label set.
								while (cursorc.moveToNext()) {

									String type = cursorc.getString(cursorc.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
									String number = cursorc.getString(cursorc.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
									// The phone TYPE string is parsed and narrowed to a byte. A
									// non-numeric value throws NumberFormatException, which is
									// caught below, and the entry is still published without a
									// type or label.
									ce.setType((byte)Integer.valueOf(type).intValue());
									ce.setLabel(number);									
									break;
								}

							} catch (NumberFormatException e) {
								e.printStackTrace();
							} finally {
								cursorc.close();
							}

							ce.setContactId(id1);
							ce.setDisplayName(name);									

							// This static field is the handoff to the next screen. CameraHandler
							// reads it in onCreate instead of taking the contact from intent
							// extras.
							CallerSettings.pendingContact = ce;
							Intent xIntent = new Intent(getActivity().getApplicationContext(),ContactDetail.class);
							xIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							getActivity().startActivityForResult(xIntent, -1);
						} else {
							clickEnabled = true;
						}

				}

			});

		}catch(Exception e){
			e.printStackTrace();
			// Without contacts the page stays an empty list.
			return rlParentView;
		}

		// A long click builds the same entry as a click, then shows the action menu. Returning
		// true consumes the event, so no click follows it.
		contactList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(
					AdapterView<?> parent,
					View view,
					int pos,
					long id) {

				try{

					ContactEntry ce2;
					Cursor cursorc2;
					// The entry is built the same way as on a click. Any failure here is caught,
					// which skips the menu, but the method still returns true.
					Cursor contactRow = (Cursor) adapter.getItem(pos);
					String id1 = contactRow.getString(contactRow.getColumnIndex(ContactsContract.Contacts._ID));
					String name = contactRow.getString(contactRow.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

					cursorc2 = appContext.getContentResolver().query(
							ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
							ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
							new String[]{id1}, null);

					ce2 = new ContactEntry();

					try{
						while (cursorc2.moveToNext()) {
							String type = cursorc2.getString(cursorc2.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
							String number = cursorc2.getString(cursorc2.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
							// A parse failure here is caught by the inner catch, so the menu still
							// opens, with the entry missing its type and label.
							ce2.setType((byte) Integer.valueOf(type).intValue());
							ce2.setLabel(number);
							break;
						}
					}catch(Exception e){
						e.printStackTrace();
					} finally {
						cursorc2.close();
					}

					ce2.setContactId(id1);
					ce2.setDisplayName(name);

					showContactMenu(ce2);

				}catch(NumberFormatException e1){
					e1.printStackTrace();
				}	
				catch(Exception e2){
					e2.printStackTrace();
				}
				
				return true;
			}
		});

		// The adapter's filter calls runQuery with the typed text and shows the returned cursor in
		// place of the current one.
		adapter.setFilterQueryProvider(new FilterQueryProvider() {
			@Override
			public Cursor runQuery(CharSequence constraint) {
				Log.i("ContactCard", "Running query for constraint : " + constraint);
				Cursor viewCursor = queryContacts(constraint.toString());
				return viewCursor;
			}
		});

		searchText.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
				Log.i("ContactCard", "text changed : "+s.toString());
				// Each edit re-filters the list. For example, typing "An" calls
				// queryContacts("An"), which lists only names that start with "An".
				adapter.getFilter().filter(s.toString());
			}
		});
		
		} return rlParentView;
	}

	/*
	 * This function will perform filtration of contact list 
	 * as per the search string provided by user
	 */

	// filter contacts as per users input
	public Cursor queryContacts(String searchString){

		ContentResolver cr = appContext.getContentResolver();
		Log.i("ContactCard", "Getting cursor for String : "+searchString);

		String curSearchTerm = searchString.toString();

		StringBuilder myFilter = new StringBuilder();

		// For the term "An", the selection built here is "((display_name NOTNULL) AND
		// (has_phone_number=1) AND (display_name != '' ) AND (display_name LIKE ?) )" with the
		// argument "An%". An empty term becomes "%", which matches every name. A % or _ typed by
		// the user also acts as a wildcard.
		myFilter.append("((");
		myFilter.append(ContactsContract.Contacts.DISPLAY_NAME);
		myFilter.append(" NOTNULL) AND (");
		myFilter.append(ContactsContract.Contacts.HAS_PHONE_NUMBER);
		myFilter.append("=1) AND (");
		myFilter.append(ContactsContract.Contacts.DISPLAY_NAME);
		myFilter.append(" != '' ) AND (");

		myFilter.append(ContactsContract.Contacts.DISPLAY_NAME);
		// the search term is passed as a selection argument (prefix match)
		myFilter.append(" LIKE ?) )");

		// This sort uses COLLATE LOCALIZED, not the NOCASE order of the first query, so the row
		// order can change once filtering starts.
		Cursor contactCursor = cr.query(ContactsContract.Contacts.CONTENT_URI, null, 
				myFilter.toString(), new String[]{curSearchTerm + "%"}, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");

		return contactCursor;
	}

	/*
	 * Simple implementation of CursorAdapter, used for populating contact list 
	 * and filtering supported by same adapter.
	 */

	// Adapter Classes 
	public class ContactCursorAdapter extends CursorAdapter {

		/** The context. */
		private Context context;

		/** The cursor. */
		private Cursor cursor;

		/** The content resolver. */
		private ContentResolver contentResolver;

		/**
		 * Instantiates a new contact cursor adapter.
		 *
		 * @param context the context
		 * @param cursor the cursor
		 * @param resolver the resolver
		 */
		public ContactCursorAdapter(Context context, Cursor cursor,
				ContentResolver resolver) {			
			// FLAG_REGISTER_CONTENT_OBSERVER registers a content observer on the cursor, so
			// onContentChanged is called when the contact data changes.
			super(context, cursor, FLAG_REGISTER_CONTENT_OBSERVER);
			this.context = context;
			this.cursor = cursor;
			this.contentResolver = resolver;
		}

		/* (non-Javadoc)
		 * @see android.widget.BaseAdapter#registerDataSetObserver(android.database.DataSetObserver)
		 */
		@Override
		public void registerDataSetObserver (DataSetObserver observer){
			super.registerDataSetObserver(observer);
		}

		/* (non-Javadoc)
		 * @see android.support.v4.widget.CursorAdapter#getItem(int)
		 */
		@Override
		public Object getItem(int position){
			return super.getItem(position);
		}

		/* (non-Javadoc)
		 * @see android.support.v4.widget.CursorAdapter#bindView(android.view.View, android.content.Context, android.database.Cursor)
		 */
		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			// bindView runs for each visible row. It reads the id and name from the row the
			// adapter has positioned the cursor on.
			String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
			String contactLabel = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
			TextView textView = (TextView)view.findViewById(R.id.contactEntryText);
			textView.setText(contactLabel);
			cursor.getPosition();
			try {

				// The photo is loaded on every bind and scaled to a fixed 50x50, with the launcher
				// icon used when there is none. On an IOException, a recycled row view keeps
				// whatever image it showed before.
				Bitmap xBitmap = ContactHelper.loadContactPhoto(context, contactId);

				ImageView imageView = (ImageView)view.findViewById(R.id.contactimg);
				if(xBitmap != null){
					imageView.setImageBitmap(Bitmap.createScaledBitmap(xBitmap, 50, 50, false));
				}else imageView.setImageResource(placeholderResId);
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		/* (non-Javadoc)
		 * @see android.support.v4.widget.CursorAdapter#newView(android.content.Context, android.database.Cursor, android.view.ViewGroup)
		 */
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parentView) {
			// newView uses the inflater field that onCreateView sets, so the adapter works only
			// after onCreateView has run with a non-null container.
			final View view = inflater.inflate(R.layout.contact_entry, parentView, false);
			return view;
		}

		/* (non-Javadoc)
		 * @see android.support.v4.widget.CursorAdapter#onContentChanged()
		 */
		@Override
		protected void onContentChanged() {
			super.onContentChanged();
		}	
}

	/**
	 * This function will display Dialog Box when any particular contact
	 * is long pressed in contact list showing different options like preview, change image , etc..
	 *
	 * @param entry the entry
	 */
	// This View will show up all options when long click on contact happen
	void showContactMenu(final ContactEntry entry){

		// The four labels here are also the values that onClick tests against the tapped item.
		final CharSequence[] items = {"Camera", "Gallery", "Preview", "Delete"};
		// The dialog is built on the static launcher activity and not on appContext, because an
		// AlertDialog needs an activity window to show.
		AlertDialog.Builder builder = new AlertDialog.Builder(FCSILauncher.instance);
		builder.setTitle(entry.getDisplayName());
		builder.setItems(items, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The entry is stored before branching, so CameraHandler and the other handlers
				// read this contact from pendingContact.
				CallerSettings.pendingContact = entry;
				// The == test works because the item and the compared literal are the same
				// interned string constant.
				if(items[which] == "Camera"){

					Intent xIntent = new Intent(appContext, CameraHandler.class);
					// ACTION 8 selects CameraHandler's photo branch, which sets mode 6 and starts
					// image capture. Request code RESULT_FIRST_USER + 1 equals 2.
					xIntent.putExtra("ACTION", (byte) 8);
					startActivityForResult(xIntent, Activity.RESULT_FIRST_USER + 1);
				}
				else if(items[which] == "Gallery"){

					Intent xIntent = new Intent(appContext, GalleryHandler.class);
					xIntent.putExtra("ACTION", (byte) 18);
					startActivityForResult(xIntent, Activity.RESULT_FIRST_USER + 3);
				}

				else if(items[which] == "Preview"){

					// Preview and Delete create ContactDetail with new rather than through an
					// intent, and pass the launcher activity as the context.
					new ContactDetail().showThemePicker(entry, FCSILauncher.instance);
				}
				else if(items[which] == "Delete"){

					new ContactDetail().confirmDeletePhoto(entry, FCSILauncher.instance);
				}
			}
		});

		AlertDialog xAlertDialog = builder.create();

		xAlertDialog.show();
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onDestroy()
	 */
	@Override
	public void onDestroy() { 
		super.onDestroy();
		// Only the cursor from onCreateView is closed here. The field is still null if the view
		// was never built or the query failed.
		if(contactCursor != null)
		contactCursor.close(); // close the cursor to release memory used by it.
	}
}
