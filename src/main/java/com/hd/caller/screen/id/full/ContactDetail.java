/*
 * Shows the contact held in CallerSettings.pendingContact and lets the user give it a photo or
 * video, a slider theme, a ringtone, a wallpaper or system edits. onCreate reads that shared
 * contact, wires the buttons and fills the header. onClick writes the contact back to
 * pendingContact, then opens dialogs or child activities under fixed request codes.
 * onActivityResult maps those codes back, refreshes the image and inserts or updates the contact's
 * theme row through DatabaseHandler. The resultCode field becomes RESULT_OK once a change lands,
 * and finish hands it to the caller or to the parent activity.
 */
package com.hd.caller.screen.id.full;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.caller.hd.screen.id.full.R;
import com.dalsanix.screen.caller.id.contactDataHandler.DatabaseHandler;
import com.dalsanix.screen.caller.id.state.CallerSettings;
import com.dalsanix.screen.caller.id.themes.CallThemePreview;
import com.dalsanix.screen.caller.id.themes.MissedCallThemePreview;
import com.dalsanix.screen.caller.id.themes.SmsThemePreview;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.hd.caller.screen.id.full.settings.SettingsPrefs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import facebook.FacebookPhotoPicker;

public class ContactDetail extends Activity implements OnClickListener{


	private TextView mobileNoView, displayNameView;
	private ImageView profileImageView,previewButton,cameraButton,galleryButton,defaultButton,ringtoneButton,wallpaperButton,editButton;
	private ContactEntry contact;
	private Context appContext;
	/**
	 * Starts as RESULT_FIRST_USER and changes to RESULT_OK after a saved photo, a saved video or a
	 * confirmed delete; finish reports whatever value it holds then.
	 */
	private byte resultCode=Activity.RESULT_FIRST_USER;
	/**
	 * Slider number picked in the gallery dialog; it is first loaded from the stored type so the
	 * dialog can highlight the current choice.
	 */
	private byte themeIndex;
	/**
	 * Request codes for the ringtone picker and the photo picker that are checked in
	 * onActivityResult; the camera and gallery flows use the literals 2 to 5 instead.
	 */
	public final int  RINGTONE_REQUEST = 200,IMAGE_REQUEST = 201;
	protected Intent ringtoneIntent = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The full-screen setup below has to run before setContentView, because Android rejects
		// requestWindowFeature once content has been set.
		super.onCreate(savedInstanceState);		
		boolean isTitleVisible=SettingsPrefs.getSetting(getApplicationContext(), SettingsPrefs.SettingKey.showNotificationBar);
		if(!isTitleVisible)
		{
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}		
		setContentView(R.layout.contactprofile);



		AdView adView = (AdView) this.findViewById(R.id.adView);
		// Initiate a generic request to load it with an ad
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);

		// The contact comes from a static field rather than from intent extras, so whoever starts
		// this activity must set CallerSettings.pendingContact first.
		appContext=getApplicationContext();
		contact=CallerSettings.pendingContact;
		setupClickListeners();
		loadContactInfo();		

	}
	private void loadContactInfo()
	{
		// isAdEnable is read here, but nothing below it uses the value.
		boolean isAdEnable=SettingsPrefs.getSetting(getApplicationContext(),SettingsPrefs.SettingKey.isAdsEnable);

		// With no pending contact the screen keeps the layout's defaults and fills in no fields.
		if (contact != null) {

			Intent intent=getIntent();

			mobileNoView = (TextView) findViewById(R.id.mobileno);
			mobileNoView.setText(contact.getLabel());

			profileImageView=(ImageView)findViewById(R.id.profileimage);

			profileImageView.setClickable(true);
			profileImageView.setOnClickListener(this);

			try {		

				// Mode 6 is set before each path lookup for the contact's .jpg file in this class.
				contact.setMode((byte) 6);

				File fileInAppDir = new File(CallerSettings.getContactDirectory(contact)+contact.getLabel() + ".jpg");
				
				Bitmap contactPhoto=null;
				
				// A photo saved in the app's contact directory wins over the address-book photo.
				if(fileInAppDir.exists())
				{
					contactPhoto=BitmapFactory.decodeFile(fileInAppDir.getPath());
				}
				else
				{		
					// A contact id that is not numeric throws here; the catch below skips the
					// photo, but the display name is still filled in after it.
					int contactId=Integer.parseInt(contact.getContactId());
					
					// A positive id loads the photo by contact id; 0 or a negative id falls back
					// to a lookup by the number shown as the label.
					if(contactId>0)
						contactPhoto = ContactHelper.loadContactPhoto(getApplicationContext(), contact.getContactId());
					else					
						contactPhoto = ContactHelper.loadContactPhotoByNumber(getApplicationContext(), contact.getLabel());
					
				}

				if(contactPhoto!=null)
				{
					// Scales to exactly 100 by 100 pixels without filtering, whatever the source
					// size or aspect ratio.
					Bitmap resized = Bitmap.createScaledBitmap(contactPhoto, 100, 100, false);					
					profileImageView.setImageBitmap(resized);
				}		
			}

			catch (Exception e) {e.printStackTrace();}		

			displayNameView 	= (TextView) findViewById(R.id.displayname);			
			displayNameView.setText(contact.getDisplayName());
		}

	}

	/**
	 * Every button is an ImageView made clickable, and all of them route to this activity's
	 * onClick, which switches on the view id.
	 */
	private void setupClickListeners()
	{
		cameraButton=(ImageView)findViewById(R.id.ivCamera);
		cameraButton.setClickable(true);
		cameraButton.setOnClickListener(this);

		galleryButton=(ImageView)findViewById(R.id.ivGallary);
		galleryButton.setClickable(true);
		galleryButton.setOnClickListener(this);

		defaultButton=(ImageView)findViewById(R.id.ivDefault);
		defaultButton.setClickable(true);
		defaultButton.setOnClickListener(this);

		previewButton=(ImageView)findViewById(R.id.previewbutton);			
		previewButton.setClickable(true);
		previewButton.setOnClickListener(this);

		ringtoneButton=(ImageView)findViewById(R.id.ivSetRingtone);
		ringtoneButton.setClickable(true);
		ringtoneButton.setOnClickListener(this);

		wallpaperButton=(ImageView)findViewById(R.id.ivchooseWallpaper);			
		wallpaperButton.setClickable(true);
		wallpaperButton.setOnClickListener(this);

		editButton=(ImageView)findViewById(R.id.ivEditContact);			
		editButton.setClickable(true);
		editButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

		// Storing the contact back in the shared field means any activity started below reads this
		// same contact.
		CallerSettings.pendingContact=contact;				



		switch(v.getId()){

		case R.id.previewbutton:	

			showThemePicker(contact, this);				

			break;
		case R.id.ivGallary:

			//Setting theme from gallery for specific contact.

			final Dialog dialog = new Dialog(this);
 
			View view=getLayoutInflater().inflate(R.layout.selthemelistview, null,
					false);

			dialog.setContentView(view);

			// Set dialog title
			dialog.setTitle("Choose Slider");

			RelativeLayout thm1 = (RelativeLayout) view.findViewById(R.id.llopttheme1);
			RelativeLayout thm2 = (RelativeLayout) view.findViewById(R.id.llopttheme2);
			RelativeLayout thm3 = (RelativeLayout) view.findViewById(R.id.llopttheme3);
			RelativeLayout thm4 = (RelativeLayout) view.findViewById(R.id.llopttheme4);
			RelativeLayout thm5 = (RelativeLayout) view.findViewById(R.id.llopttheme5);
			RelativeLayout thm6= (RelativeLayout) view.findViewById(R.id.llopttheme6);
			
			TextView t1=(TextView)view.findViewById(R.id.tvTheme1);
			TextView t2=(TextView)view.findViewById(R.id.tvTheme2);
			TextView t3=(TextView)view.findViewById(R.id.tvTheme3);
			TextView t4=(TextView)view.findViewById(R.id.tvTheme4);
			TextView t5=(TextView)view.findViewById(R.id.tvTheme5);
			TextView t6=(TextView)view.findViewById(R.id.tvTheme6);
			
			// The stored type chooses which row is highlighted: 1 to 5 highlight rows one to five,
			// and 100 highlights the sixth row. Any other value matches no case, so every label
			// keeps the colour set in the layout.
			themeIndex = ContactHelper.getStoredType(getApplicationContext(), contact.getLabel());			
			
			switch(themeIndex)
			{
			case 1:
				t1.setTextColor(Color.parseColor("#277075"));
				t2.setTextColor(Color.parseColor("#FFFFFF"));
				t3.setTextColor(Color.parseColor("#FFFFFF"));
				t4.setTextColor(Color.parseColor("#FFFFFF"));
				t5.setTextColor(Color.parseColor("#FFFFFF"));
				t6.setTextColor(Color.parseColor("#FFFFFF"));
				break;
				
			case 2:
				t1.setTextColor(Color.parseColor("#FFFFFF"));
				t2.setTextColor(Color.parseColor("#277075"));
				t3.setTextColor(Color.parseColor("#FFFFFF"));
				t4.setTextColor(Color.parseColor("#FFFFFF"));
				t5.setTextColor(Color.parseColor("#FFFFFF"));
				t6.setTextColor(Color.parseColor("#FFFFFF"));
				break;
			case 3:
				t1.setTextColor(Color.parseColor("#FFFFFF"));
				t2.setTextColor(Color.parseColor("#FFFFFF"));
				t3.setTextColor(Color.parseColor("#277075"));
				t4.setTextColor(Color.parseColor("#FFFFFF"));
				t5.setTextColor(Color.parseColor("#FFFFFF"));
				t6.setTextColor(Color.parseColor("#FFFFFF"));
				break;
			case 4:
				t1.setTextColor(Color.parseColor("#FFFFFF"));
				t2.setTextColor(Color.parseColor("#FFFFFF"));
				t3.setTextColor(Color.parseColor("#FFFFFF"));
				t4.setTextColor(Color.parseColor("#277075"));
				t5.setTextColor(Color.parseColor("#FFFFFF"));
				t6.setTextColor(Color.parseColor("#FFFFFF"));
				break;
			case 5:
				t1.setTextColor(Color.parseColor("#FFFFFF"));
				t2.setTextColor(Color.parseColor("#FFFFFF"));
				t3.setTextColor(Color.parseColor("#FFFFFF"));
				t4.setTextColor(Color.parseColor("#FFFFFF"));
				t5.setTextColor(Color.parseColor("#277075"));
				t6.setTextColor(Color.parseColor("#FFFFFF"));
				break;
				
			case 100:
				t1.setTextColor(Color.parseColor("#FFFFFF"));
				t2.setTextColor(Color.parseColor("#FFFFFF"));
				t3.setTextColor(Color.parseColor("#FFFFFF"));
				t4.setTextColor(Color.parseColor("#FFFFFF"));
				t5.setTextColor(Color.parseColor("#FFFFFF"));
				t6.setTextColor(Color.parseColor("#277075"));
				
				break;
			}

			// Each of the first five rows stores its own number through applyTheme and then closes
			// the dialog.
			thm1.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					themeIndex = 1;
					applyTheme(themeIndex);
					dialog.dismiss(); 
				}
			});
			thm2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					themeIndex = 2;
					applyTheme(themeIndex);
					dialog.dismiss(); 
				}
			});
			thm3.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					themeIndex = 3;
					applyTheme(themeIndex);
					dialog.dismiss(); 
				}
			});
			thm4.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					themeIndex = 4;
					applyTheme(themeIndex);
					dialog.dismiss(); 
				}
			});
			thm5.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					themeIndex = 5;
					applyTheme(themeIndex);
					dialog.dismiss(); 
				}
			});
			thm6.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The sixth row stores theme 100, the same value the default button uses,
					// while themeIndex is set to 0.
					themeIndex = 0;
					applyTheme((byte) 100);
					dialog.dismiss(); 
				}
			});

			dialog.show();

			break;

		case R.id.ivCamera:
			// Photo and video files and theme rows are all keyed by the label, so nothing is
			// offered without one.
			if(contact.getLabel()==null) 
			{
				Toast.makeText(getApplicationContext(), "Contact has no contact number.", Toast.LENGTH_SHORT).show();
				Toast.makeText(getApplicationContext(), "Please add contact number for this contact.", Toast.LENGTH_LONG).show();
			} 
			else
			{
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);

				alertBuilder.setCancelable(true);
				alertBuilder.setTitle("Camera actions");

				// Item order in R.array.camera_actions must match the cases below. The request
				// codes split photo sources (2 camera, 4 gallery) from video sources (3 camera, 5
				// gallery), and onActivityResult relies on that split.
				alertBuilder.setItems(R.array.camera_actions, new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
						case 0:{
							// starts camera for click photo.						
							Intent  intent = new Intent(ContactDetail.this, CameraHandler.class); 
							intent.putExtra("ACTION", (byte) 8);
							startActivityForResult(intent, 2); 		
							dialog.dismiss();
							break;
						}

						case 1: {
							// starts gallery for select image.
							Intent  intent = new Intent(appContext, GalleryHandler.class); 
							intent.putExtra("ACTION", (byte) 18);  
							startActivityForResult(intent, 4); 
							break;
						}

						case 2: {
							// starts camera for record video.							
							Intent  intent = new Intent(ContactDetail.this , CameraHandler.class); 
							intent.putExtra("ACTION", (byte) 9);
							startActivityForResult(intent, 3); 
							dialog.dismiss();
							break;
						}

						case 3: {
							// starts gallery for select video.
							Intent  intent = new Intent(appContext, GalleryHandler.class); 
							intent.putExtra("ACTION", (byte) 19); 
							startActivityForResult(intent, 5); 
							break;
						}

						case 4: {	

							// The Facebook picker opens only when a network is connected;
							// otherwise a toast is shown and nothing starts.
							boolean isInternetAvailable = isInternetAvailable(ContactDetail.this);
							if(!isInternetAvailable)
							{
								Toast.makeText(ContactDetail.this, "Please connect to Internet for further Action....", Toast.LENGTH_LONG).show();
							}
							else
								startActivityForResult(new Intent(ContactDetail.this, FacebookPhotoPicker.class), IMAGE_REQUEST);
							break;
						}

						default:
							break;
						}

					}});		
				alertBuilder.show();
			}
			break;

		case R.id.ivDefault:
			// Applying theme 100 is the same as picking the sixth slider row.
			applyTheme((byte) 100);
			Toast.makeText(getApplicationContext(), "Applying android default.", Toast.LENGTH_LONG).show();


			break;

		case R.id.ivSetRingtone:
			ringtoneIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
			ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
			ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Ringtone for " + contact.getDisplayName());
			ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_INCLUDE_DRM, true);
			// The picker opens with the device's current default ringtone as the preselected
			// entry, or with none if the system returns null.
			Uri uri = RingtoneManager.getActualDefaultRingtoneUri(getApplicationContext(),
					RingtoneManager.TYPE_RINGTONE);

			if (uri != null) {
				ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri);
			} else {
				ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
			}
			startActivityForResult(ringtoneIntent, RINGTONE_REQUEST);

			break;

		case R.id.ivchooseWallpaper:
			CallerSettings.pendingContact = contact;
			startActivity(new Intent(ContactDetail.this, ShowThumbnailsForContact.class));
			break;



		case R.id.ivEditContact:

			Intent intent = new Intent(Intent.ACTION_EDIT);
			// The edit URI appends the stored contact id to the contacts lookup URI; it uses
			// request code 0, which onActivityResult does not handle.
			intent.setData(Uri.parse(ContactsContract.Contacts.CONTENT_LOOKUP_URI + "/" + contact.getContactId()));
			startActivityForResult(intent, 0);
			break;

		default:
			break;		

		}


	}

	/**
	 * Offers three previews: call, missed call and SMS. Each needs a non-empty label and passes
	 * the contact's stored theme number as THEME_ID_STRING. Otherwise it shows a toast and starts
	 * nothing.
	 */
	public void showThemePicker(final ContactEntry contactEntry , final Activity activity){

		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);

		alertBuilder.setCancelable(true);
		alertBuilder.setTitle("Select action");

		alertBuilder.setItems(R.array.action_array, new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which)
				{
				case 0: {
					


					if(contactEntry.getLabel()!=null && !contactEntry.getLabel().equals(""))

					{
						Intent intent =new Intent(activity.getApplicationContext(), CallThemePreview.class);
						intent.putExtra("CALL_PERMISSION_STRING", (byte) 10);

						byte themeToShow = ContactHelper.getStoredType(activity.getApplicationContext(), contactEntry.getLabel());
						intent.putExtra("THEME_ID_STRING", themeToShow);
						activity.startActivityForResult(intent, 2);

					}
					else
					{						
						Toast.makeText(activity.getApplicationContext(), "Contact number not found.", Toast.LENGTH_LONG).show();				
					}
					dialog.dismiss();
					break;
				}
				case 1: {
						
					

					if(contactEntry.getLabel()!=null && !contactEntry.getLabel().equals(""))

					{

						Intent intent =new Intent(activity.getApplicationContext(), MissedCallThemePreview.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("MISSED_CALL_PERMISSION_STRING", (byte) 15);
						byte missedThemeToShow = ContactHelper.getStoredType(activity.getApplicationContext(), contactEntry.getLabel());
						intent.putExtra("THEME_ID_STRING", missedThemeToShow);
						// The preview gets a made-up missed-call record: the number,
						// CallerSettings.missedCallSeparator, then a fixed sample time text.
						String misscallRecord = contactEntry.getLabel() + CallerSettings.missedCallSeparator +
								"5 minutes ago, 12:00 am";

						intent.putExtra(CallerSettings.missedCallKey, misscallRecord);

						activity.startActivityForResult(intent, 2);
					}
					else
					{						
						Toast.makeText(activity.getApplicationContext(), "Contact number not found.", Toast.LENGTH_LONG).show();				
					}
					dialog.dismiss();
					break;
				}
				case 2:{
					
					

					if(contactEntry.getLabel()!=null && !contactEntry.getLabel().equals(""))

					{	
						Intent intent = new Intent(activity.getApplicationContext(), SmsThemePreview.class);							
						intent.putExtra("MESSAGE_PERMISSION_STRING", (byte) 13);
						byte smsThemeToShow = ContactHelper.getStoredType(activity.getApplicationContext(), contactEntry.getLabel());
						intent.putExtra("THEME_ID_STRING", smsThemeToShow);
						// Likewise, the SMS preview gets the number,
						// CallerSettings.messageSeparator and a fixed sample message as its
						// record.
						String messageRecord = contactEntry.getLabel() + CallerSettings.messageSeparator +
								"Hi this is Flinstone.";
						intent.putExtra(CallerSettings.receivedMessageKey, messageRecord);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						activity.startActivityForResult(intent, 2);
					}
					else
					{						
						Toast.makeText(activity.getApplicationContext(), "Contact number not found.", Toast.LENGTH_LONG).show();				
					}
					dialog.dismiss();
					break;
				}

				default:
					break;
				}

			}});

		alertBuilder.show();


	}


	/**
	 * On Yes it drops the theme row, resets the shown image and clears the stored photo. It then
	 * deletes both the mode 6 and the mode 7 contact files and finishes with RESULT_OK. Any
	 * exception on the way leaves the activity open with its result code unchanged.
	 */
	public void confirmDeletePhoto(final ContactEntry contactEntry , final Activity activity){

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage("do you sure want to Delete Photo?")
		.setCancelable(false)
		.setPositiveButton("Yes",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				try
				{
					Toast.makeText(activity.getApplicationContext(), "Apply android default screen.", Toast.LENGTH_LONG).show();

					contactEntry.setSelected(false);
					DatabaseHandler db=new DatabaseHandler();
					db.deleteTheme(contactEntry.getLabel());

					if(profileImageView!=null)
						profileImageView.setImageResource(R.drawable.placeholder);

					contactEntry.savePhoto(activity.getApplicationContext(), null);

					contactEntry.setMode((byte) 6);

					// The same getContactFile call returns a different file for each mode, so the
					// mode is switched between the two deletes.
					File deletePhoto = CallerSettings.getContactFile(contactEntry);
					deletePhoto.delete();
					contactEntry.setMode((byte) 7);
					File deleteVideo = CallerSettings.getContactFile(contactEntry);
					deleteVideo.delete();

				}
				catch(Exception ex){ex.printStackTrace();return;}		

				resultCode=RESULT_OK;
				finish();
			}
		})
		.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});		
		builder.create().show(); 


	}	

	/**
	 * Inserts a theme row when the database has none for this number, and updates the row when one
	 * exists. Example: getThemeId returns -2, the contact id is empty, so it becomes "0" and
	 * insertTheme(0, label, theme, false) runs.
	 */
	public void applyTheme(byte themeToSet)
	{	
		DatabaseHandler db=new DatabaseHandler();		

		int themeId= db.getThemeId(contact.getLabel());
		final int emptyThemeId=-2;

		if (themeId==emptyThemeId)
		{
			if(contact.getContactId()==null || contact.getContactId().equals("")  )
				contact.setContactId("0");

			// An empty contact id is replaced with "0" just above, because Long.parseLong would
			// throw on an empty string.
			db.insertTheme(Long.parseLong(contact.getContactId()),contact.getLabel(), themeToSet,false);				
		}
		else
		{
			// The update keeps the row's current video flag so that changing the slider does not
			// lose a saved video.
			boolean isVideo=db.hasVideoAvailable(contact.getLabel());								
			db.updateTheme(contact.getLabel(), themeToSet, isVideo);	

		}
		Toast.makeText(getApplicationContext(), "Slider "+ themeToSet + " selected.", Toast.LENGTH_LONG).show();

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Codes 3 and 5 are the video sources and codes 2 and 4 are the photo sources started from
		// the camera dialog; showThemePicker also uses code 2 for its previews.
		switch (requestCode) {
		case 3:
		case 5:
			if(resultCode==RESULT_OK)
			{
				this.resultCode=RESULT_OK;
				try
				{
					contact.setMode((byte) 7);
					File fileInAppDir = CallerSettings.getContactFile(contact);
					Bitmap videoThumbnail;
					String path=fileInAppDir.getPath();					
					if(fileInAppDir.exists()) 
					{
						// A video saved under mode 7 is shown as a MINI_KIND frame thumbnail in
						// place of the photo.
						videoThumbnail = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
						profileImageView.setImageBitmap(videoThumbnail);
					}

					DatabaseHandler db=new DatabaseHandler();

					// The cast keeps small ids unchanged. -2, the value applyTheme treats as no
					// row, stays -2 and so takes the insert path below.
					byte themeId= (byte) db.getThemeId(contact.getLabel());

					Long contactId=0L;

					// A missing or non-numeric contact id leaves contactId at 0 rather than
					// stopping the save.
					try{contactId=Long.parseLong(contact.getContactId());}catch(Exception ex){}

					// no usable theme stored yet: store the default one
					if (themeId<=0)
					{
						byte defaultTheme = (byte) SettingsPrefs.getShortSetting(getApplicationContext(), SettingsPrefs.SettingKey.defaultTheme);

						// The new row uses the user's default theme from settings and is flagged
						// as video.
						db.insertTheme(contactId,contact.getLabel(), defaultTheme,true);								
					}
					else
					{							
						db.updateTheme(contact.getLabel(), themeId, true);	
					}

				}catch (Exception ex) {ex.printStackTrace();}

			}

			break;

		case 2:
		case 4:
			if(resultCode==RESULT_OK)
			{
				this.resultCode=RESULT_OK;
				try
				{
					contact.setMode((byte) 6);

					String fileInAppDir = CallerSettings.getContactDirectory(contact)+ contact.getLabel() + ".jpg";

					if(new File(fileInAppDir).exists()) 
					{
						Bitmap contactImage=BitmapFactory.decodeFile(fileInAppDir);
						profileImageView.setImageBitmap(contactImage);									
					}

					DatabaseHandler db=new DatabaseHandler();


					byte themeId= (byte) db.getThemeId(contact.getLabel());

					Long contactId=0L;

					try{contactId=Long.parseLong(contact.getContactId());}catch(Exception ex){}

					// no usable theme stored yet: store the default one
					if (themeId<=0)
					{
						byte defaultTheme = (byte) SettingsPrefs.getShortSetting(getApplicationContext(), SettingsPrefs.SettingKey.defaultTheme);

						// Same flow as the video case, except that the row is flagged as not
						// video.
						db.insertTheme(contactId,contact.getLabel(), defaultTheme,false);								
					}
					else
					{							
						db.updateTheme(contact.getLabel(), themeId, false);	
					}


				}catch (Exception ex) {ex.printStackTrace();}

			}	
			break;

		case RINGTONE_REQUEST://result from ringtone picker.
			if (resultCode == RESULT_OK) {
				// A null picked URI leaves tone as null, and writing null clears the contact's
				// custom ringtone.
				Uri uri1 = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
				String tone = null;
				if (uri1 != null) {
					tone = uri1.toString();

				}

				Uri tempUri = data.getData() ;

				String contactID = contact.getContactId();

				ContentValues values = new ContentValues();
				values.put(ContactsContract.Contacts.CUSTOM_RINGTONE,tone );
				ContentResolver resolver = getContentResolver();
				// Updates the row whose _ID equals the stored contact id by putting that id
				// straight into the selection string.
				resolver.update(ContactsContract.Contacts.CONTENT_URI, values, ContactsContract.Contacts._ID + "=" + contactID, null);		
				Toast.makeText(this, "Ringtone assigned to: " + contact.getDisplayName(), Toast.LENGTH_SHORT).show();	 	   
			}
			break;
		case IMAGE_REQUEST:
			if(resultCode==RESULT_OK) {
				
				// The extra is a name or address string that is handed to
				// ContactHelper.downloadBitmap; the download runs in an AsyncTask so it stays off
				// the main thread.
				String nameImage=(String) data.getExtras().get("bitmap");
				
				if(nameImage!=null) {
					
					new AsyncTask<Void, Void, Void>()
					{

						@Override
						protected Void doInBackground(Void... arg0)
						{
						
							final Bitmap bitmap1=ContactHelper.downloadBitmap(getApplicationContext(),(String) data.getExtras().get("bitmap"));
							// View updates and the file write must run on the main thread, so they
							// are posted to uiHandler, which is created with the activity on that
							// thread. A failed download leaves the shown photo and its file as they
							// were.
							if(bitmap1!=null)
							uiHandler.post(new Runnable(){

				
								@Override
								public void run() {

									profileImageView.setImageBitmap(bitmap1);
									
									Toast.makeText(getApplicationContext(), "Setting image for contact...", Toast.LENGTH_LONG).show();

									try {		
										// Writing the file makes the downloaded photo the one
										// loadContactInfo finds next time, since the app-directory
										// file is checked first.
										saveContactPhoto(bitmap1, contact);									 
										Toast.makeText(getApplicationContext(), "Fb operation completed.", Toast.LENGTH_LONG).show();

									}
									catch (Exception e) {e.printStackTrace();}		
									
								}
								
							});
							
							return null;
						}
					
					}.execute();
				}
			}
		}
	}

	@Override
	public void finish() {


		// When this activity is embedded in a parent, the result goes to the parent, because only
		// the parent's result reaches the launcher.
		if(getParent()==null) {

			setResult(resultCode,null);
		}
		else {
			getParent().setResult(resultCode,null);
		}
		super.finish();
	}

	@Override
	public void onBackPressed() {
		// finish runs first so the stored result code is set before the back handling closes the
		// activity.
		finish();
		super.onBackPressed();

	}

	private Handler uiHandler = new Handler();

	/**
	 * Writes the bitmap as JPEG at quality 85 to <contact directory>/<label>.jpg, overwriting any
	 * earlier file. A failed create throws to the caller, while a failed write shows a memory-card
	 * toast.
	 */
	public void saveContactPhoto(Bitmap bitmap,ContactEntry contact) throws IOException {


		contact.setMode((byte) 6);


		String path=CallerSettings.getContactDirectory(contact);

		File file = new File(path, contact.getLabel() + ".jpg");
		if (!file.exists()) {
			file.createNewFile();
		} 

		try {
			FileOutputStream osw = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 85, osw);					
			osw.flush();
			osw.close();
		}catch (IOException io) {
			io.printStackTrace();
			Toast.makeText(this, "Please insert memory card", Toast.LENGTH_LONG).show();
		}
	}	

	public boolean isInternetAvailable(Context context) {
		try
		{
			ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE); 
			// True only when there is an active network that is both available and connected; any
			// exception, such as a missing service, counts as offline.
			if (conMgr.getActiveNetworkInfo() != null
					&& conMgr.getActiveNetworkInfo().isAvailable()
					&& conMgr.getActiveNetworkInfo().isConnected()) {
				return true;
			} else {
				return false;
			}
		}
		catch(Exception ex)
		{
			return false;
		}

	}
}
