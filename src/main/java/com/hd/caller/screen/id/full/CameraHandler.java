package com.hd.caller.screen.id.full;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.Toast;

import com.dalsanix.screen.caller.id.state.CallerSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This activity captures a photo or a video for the pending contact,
 * saves it and reports the result to the calling activity.
 * 
 */
public class CameraHandler extends Activity {
	
	/** The result code. */
	private byte resultCode = Activity.RESULT_FIRST_USER;
	
	/** The contact entry corresponding to which we will perform operations. */
	private ContactEntry currentContactEntry;
	
	/*
	 * This activity gets called when user wants to perform some action
	 * on selected contact. (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	

		Intent intent;
		// The ACTION extra must be present and boxed as a Byte. A value of 8 takes the photo
		// branch; every other value falls through to video capture.
		byte action = (Byte) this.getIntent().getExtras().get("ACTION");
		// The entry is read once here, so the caller must set CallerSettings.pendingContact before
		// starting this activity. Later results are saved against this entry.
		currentContactEntry = CallerSettings.pendingContact;

		switch(action){

		case 8:
			currentContactEntry.setMode((byte) 6);
			intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_SCREEN_ORIENTATION, getResources().getConfiguration().orientation);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, CallerSettings.getContactDirectory(currentContactEntry));
			// Request code RESULT_FIRST_USER + 1 (2) is what routes the result to the photo branch
			// of onActivityResult.
			startActivityForResult(intent, Activity.RESULT_FIRST_USER + 1);
			break;

		default:
			currentContactEntry.setMode((byte) 7);
			intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
			// The duration limit is in seconds, so clips stop at one minute. Quality 1 requests
			// high quality.
			intent.putExtra (MediaStore.EXTRA_DURATION_LIMIT, 60); 
			intent.putExtra (MediaStore.EXTRA_VIDEO_QUALITY,1);  
			intent.putExtra (MediaStore.EXTRA_FULL_SCREEN, true);                      
			intent.putExtra (MediaStore.EXTRA_SCREEN_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
			// The chooser wraps the capture intent. Request code RESULT_FIRST_USER + 2 (3) routes
			// the result to the video branch.
			startActivityForResult(Intent.createChooser(intent, "Take Video"), Activity.RESULT_FIRST_USER + 2);  
			break;
		}
	}
	
	/**
	 * get's the image orientation from image url.
	 *
	 * @param context the context
	 * @param imageUrl the image url
	 * @return the image rotation
	 */
	public float getImageRotation(Context context, Uri imageUrl) {
		// Content URIs read the MediaStore orientation column, which already holds degrees. File
		// URIs read EXIF and convert it. Any other scheme, an empty cursor or unreadable EXIF
		// yields 0, meaning no rotation.
		if (imageUrl.getScheme().equals("content")) {
			String[] projection = { MediaStore.Images.ImageColumns.ORIENTATION };
			Cursor c = context.getContentResolver().query(imageUrl, projection, null, null, null);
			if (c.moveToFirst()) {
				int orientation = c.getInt(0);
				c.close();
				return orientation;
			}
			c.close();
		} else if (imageUrl.getScheme().equals("file")) {
			try {
				ExifInterface exif = new ExifInterface(imageUrl.getPath());
				int rotation = (int) orientationToDegrees(
						exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
								ExifInterface.ORIENTATION_NORMAL));
				return rotation;
			} catch (IOException e) {
			}
		}
		return 0f;
	}

	/**
	 * converts the orientation input to values in 90deg rotation.
	 *
	 * @param exifOrientation the exif orientation
	 * @return the float
	 */
	public float orientationToDegrees(int exifOrientation) {
		// Only the three pure rotations map to degrees; mirrored or transposed EXIF values give 0.
		if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
			return 90;
		} else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
			return 180;
		} else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
			return 270;
		}
		return 0;
	}

	/**
	 * rotates bitmap as per input degrees.
	 *
	 * @param source the source
	 * @param angle the angle
	 * @return the bitmap
	 */
	public Bitmap rotateBitmap(Bitmap source, int angle) {
		// A zero angle or a null source returns the input unchanged.
		if (angle != 0 && source != null) {
			Matrix matrix = new Matrix();
			matrix.setRotate(angle, (float) source.getWidth() / 2,
					(float) source.getHeight() / 2);
			try {
				Bitmap converted = Bitmap.createBitmap(source, 0, 0,
						source.getWidth(), source.getHeight(), matrix, true);
				// createBitmap can return the same instance, so the source is recycled only when a
				// new bitmap was made. Callers must use the returned bitmap, not their old
				// reference.
				if (source != converted) {
					source.recycle();
					source = converted;
				}
			} catch (OutOfMemoryError e) {
				throw e;
			}
		}
		return source;
	}

	/*
	 * called when either a photo or a video has been taken by user;
	 * the result is saved for the pending contact.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		super.onActivityResult(requestCode, resultCode, intent);

		switch(requestCode) {

		case Activity.RESULT_FIRST_USER + 1:
			if(resultCode == RESULT_OK){
				if(null == intent){
					Toast.makeText(this, "no photo picked", Toast.LENGTH_SHORT).show();
					finish();
					return;
				}
				try {
					Uri selectedImage = intent.getData();
					Toast.makeText(this, "photo picked...processing", Toast.LENGTH_SHORT).show();

					InputStream imageStream = getContentResolver().openInputStream(selectedImage);
					Display currentDisplay = getWindowManager().getDefaultDisplay();
					DisplayMetrics dm = new DisplayMetrics();
					currentDisplay.getMetrics(dm);

					int dw = dm.widthPixels;
					int dh = dm.heightPixels;

					BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
					// This first pass fills only outWidth and outHeight and returns no bitmap.
					bitmapOptions.inJustDecodeBounds = true;

					Bitmap photo = BitmapFactory.decodeStream(imageStream, null, bitmapOptions);

					int angle =0;
					if(selectedImage != null)
					angle = (int) getImageRotation(getApplicationContext(), selectedImage);

					// For a 3000x4000 image on a 1080x1920 screen, both ratios are ceil(2.78) = 3
					// and ceil(2.08) = 3, so inSampleSize becomes 3.
					int heightRatio = (int)Math.ceil(bitmapOptions.outHeight/(float)dh);
					int widthRatio = (int)Math.ceil(bitmapOptions.outWidth/(float)dw);

					/*
					 *
					 * setting inSampleSize value allows to load a scaled down 
					 * version of the original image 
					 */

					if(heightRatio > 1 && widthRatio > 1){
						// Sampling applies only when both sides exceed the screen. The larger
						// ratio is taken so both dimensions fit.
						if(heightRatio > widthRatio)
							bitmapOptions.inSampleSize = heightRatio;
						else
							bitmapOptions.inSampleSize = widthRatio;
					}

					bitmapOptions.inJustDecodeBounds = false;

					imageStream.close();

					// The bounds pass consumed the first stream, so a fresh one is needed for the
					// real decode.
					imageStream = getContentResolver().openInputStream(selectedImage);
					photo = BitmapFactory.decodeStream(imageStream, null, bitmapOptions);

					// Rotation happens after downsampling, so the matrix works on the smaller
					// bitmap.
					photo = rotateBitmap(photo, angle);

					currentContactEntry.setMode((byte) 6);

					// The file is named after the entry's label, with .jpg appended, inside the
					// contact directory.
					File xFile = new File(CallerSettings.getContactDirectory(currentContactEntry), currentContactEntry.getLabel()+".jpg");

					try {
						FileOutputStream fos = new FileOutputStream(xFile);
						photo.compress(Bitmap.CompressFormat.JPEG, 85, fos);
						fos.flush();
						fos.close();
						currentContactEntry.savePhoto(getApplicationContext(), photo); // save photo object also
					} catch (IOException e) {
						e.printStackTrace();
						Toast.makeText(this, "Please insert memory card", Toast.LENGTH_LONG).show();
						throw e;
					}

					this.resultCode = RESULT_OK;

					imageStream.close();

					// The static adapter must already exist, so ContactCard has to have created
					// its view before this runs.
					ContactCard.adapter.notifyDataSetChanged(); //update contact list UI

				}catch(NullPointerException e){
					this.resultCode = Activity.RESULT_FIRST_USER;
					e.printStackTrace();
				}
				catch(Exception e){
					this.resultCode = Activity.RESULT_FIRST_USER;
					e.printStackTrace();
				}

			}
			break;

		case Activity.RESULT_FIRST_USER + 2:

			try {

				currentContactEntry.setMode((byte) 7);
				Uri videoUri = intent.getData();
				AssetFileDescriptor videoAsset = getContentResolver().openAssetFileDescriptor(videoUri, "r");
				FileInputStream fis = videoAsset.createInputStream();

				File xFile = CallerSettings.getContactFile(currentContactEntry);

				FileOutputStream fos = new FileOutputStream(xFile);

				// The copy runs in 1 KB chunks and stops once read returns -1 or 0.
				byte[] buf = new byte[1024];
				while (true) {

					int bytesRead = fis.read(buf);
					if (bytesRead <= 0) {
						break;
					}
					fos.write(buf, 0, bytesRead);
				}

				fis.close();
				fos.close();

				this.resultCode = RESULT_OK;

			} catch (Exception e) {
				this.resultCode = Activity.RESULT_FIRST_USER;
				e.printStackTrace();
			}

		}

		// Every request code ends here, so the activity closes after a single result.
		this.finish();
	}

	
	/**
	 * This function is overriden to make sure that the calling
	 * activity (or its parent) receives the result code
	 * before this activity finishes.
	 * (non-Javadoc)
	 * @see android.app.Activity#finish()
	 */
	@Override
	public void finish() {
		
		// An embedded activity reports through its parent; otherwise the result would not reach
		// the caller.
		if(getParent() == null)
			setResult(resultCode , null);
		else
			getParent().setResult(resultCode, null);

		super.finish();

	}
}
