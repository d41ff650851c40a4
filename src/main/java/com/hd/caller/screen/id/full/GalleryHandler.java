/*
 * A short-lived Activity that lets the user pick an image or a video for the contact in
 * CallerSettings.pendingContact and stores it for that contact. onCreate reads a Byte ACTION
 * extra: 18 sets mode 6 and opens an image picker with request 4, and 19 opens a video picker with
 * request 5. onActivityResult downsamples and rotates a picked image, writes it as a JPEG and
 * hands it to savePhoto, or copies a picked video byte for byte into the contact's file. Each
 * result path ends in finish, which reports resultCode to the caller or to the parent activity.
 */
package com.hd.caller.screen.id.full;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

public class GalleryHandler extends Activity {
	/**
	 * Taken from CallerSettings.pendingContact in onCreate; every save below writes to this entry.
	 */
	private ContactEntry currentContactEntry;
	/**
	 * Stays RESULT_FIRST_USER unless a pick is saved, when it becomes RESULT_OK. finish() always
	 * reports it.
	 */
	private byte resultCode = Activity.RESULT_FIRST_USER;
	protected int defaultWidth = 320;
	protected int defaultHeight = 480;
	protected int minColumns = 2;
	protected int maxColumns = 3;
	protected boolean cropEnabled = true;
	protected boolean scaleEnabled = true;
	protected boolean rotateEnabled = true;
	protected boolean recycleEnabled = true;
	private String tag = "GetImageFromGalleryActivity";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try{
			Intent intent = this.getIntent();
			if (intent == null) {
				finish();
			}
			Bundle extras = intent.getExtras();
			if (extras == null) {
				finish();
			}
			// The extra must be a Byte. A missing key or another type throws during unboxing or
			// the cast, and the catch below reports it with a toast.
			byte action = (Byte) extras.get("ACTION");
			currentContactEntry = CallerSettings.pendingContact;
			// Any other action value starts no picker.
			switch (action) {
			case 18: {
				currentContactEntry.setMode((byte) 6);
				Intent in = new Intent(Intent.ACTION_GET_CONTENT);
				in.setType("image/*");
				// Request codes 4 and 5 tie each picker to its branch in onActivityResult.
				startActivityForResult(in, 4);
			}	break;
			case 19: {	
				Intent in = new Intent(Intent.ACTION_GET_CONTENT);
				in.setType("video/*");
				startActivityForResult(in, 5);
			}	break;
			}
		} catch (Exception e) {
			Toast.makeText(this, "photo not found", Toast.LENGTH_LONG).show();
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		InputStream inputStream = null;
		switch (requestCode) {
		case 4: {
			// A cancelled image pick goes straight to finish with the default result.
			if (resultCode == RESULT_OK) {
				try {						
					if (data == null) {
						Toast.makeText(this, "no photo picked", Toast.LENGTH_SHORT).show();
						finish();
						return;
					}
					
					Uri pickedImage = data.getData();		
					
					Toast.makeText(this, "photo picked...processing", Toast.LENGTH_SHORT).show();
					
					inputStream = getContentResolver().openInputStream(data.getData());
					Display mDisplay = getWindowManager().getDefaultDisplay();
				    DisplayMetrics lMetrics = new DisplayMetrics();
				    mDisplay.getMetrics(lMetrics);
				    int width = lMetrics.widthPixels;
				    int height = lMetrics.heightPixels;
				    
					// The first pass uses inJustDecodeBounds to read only the image size; that
					// pass uses up the stream, so it is reopened before the real decode.
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeStream(inputStream, null, options);
					float degrees = 0.0f;
					if (pickedImage != null) {
					degrees = getExifRotation(this.getApplicationContext(),
							pickedImage);
					}
					// Calculate inSampleSize
					int heightRatio = (int) Math.ceil((float) options.outHeight
							/ (float) height);
					int widthRatio = (int) Math.ceil((float) options.outWidth
							/ (float) width);
					// Downsample only when the image is larger than the screen on both axes, using
					// the larger ratio. For example, 3000x4000 on a 720x1280 screen gives
					// widthRatio ceil(4.17) = 5 and heightRatio ceil(3.13) = 4, so inSampleSize is
					// 5.
					if (heightRatio > 1 && widthRatio > 1) {
						if (heightRatio > widthRatio) {
							options.inSampleSize = heightRatio;
						} else {
							options.inSampleSize = widthRatio;
						}
					}
					options.inJustDecodeBounds = false;
					inputStream.close();
					inputStream = getContentResolver().openInputStream(data.getData());
					
					
					 Bitmap mBitmap = BitmapFactory.decodeStream(inputStream, null, options);
					 // The angle comes from getExifRotation above. rotateBitmap may recycle the
					 // decoded bitmap and return a new one, so only the returned reference is used
					 // after this.
					 mBitmap = rotateBitmap(mBitmap, (int)degrees);
					// Saved as <number>.jpg at JPEG quality 85, the file that the screens read. A
					// write failure only shows a toast, and savePhoto still runs.
					File file = new File(CallerSettings.getContactDirectory(currentContactEntry),
							currentContactEntry.getLabel() + ".jpg");
					FileOutputStream fileOutputStream = null;
					try {
						fileOutputStream = new FileOutputStream(file);
						
						mBitmap.compress(Bitmap.CompressFormat.JPEG, 85, fileOutputStream);
						fileOutputStream.flush();
						fileOutputStream.close();
						
					} catch (IOException e) {
						Toast.makeText(this, "Please insert memory card", Toast.LENGTH_LONG).show();
					}
					
					currentContactEntry.savePhoto(getApplicationContext(), mBitmap);
					currentContactEntry.setMode((byte) 6);
					// Reached only if nothing above threw; an exception leaves the result at
					// RESULT_FIRST_USER.
					this.resultCode = RESULT_OK;	
			
					inputStream.close();
					ContactCard.adapter.notifyDataSetChanged();
					
					
				} catch (NullPointerException e) {			
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}	break;
		case 5: {
			FileInputStream in = null;
			FileOutputStream out = null;
			AssetFileDescriptor videoAsset = null;
			try {
				
				Toast.makeText(this, "Video picked...processing", Toast.LENGTH_SHORT).show();
				// Mode 7 is set before the copy starts, so it stays set even if the copy fails.
				currentContactEntry.setMode((byte) 7);

				videoAsset = getContentResolver()
				        .openAssetFileDescriptor(data.getData(), "r");
				in=videoAsset.createInputStream();
				 // Unlike the image branch, the target comes from CallerSettings.getContactFile,
				 // not from a label-named JPEG in the contact directory.
				 File file = CallerSettings.getContactFile(currentContactEntry);
				out = new FileOutputStream(file);
				
				// Transfer bytes from in to out
				byte[] buf = new byte[1024];
				int len;
				Toast.makeText(this, "Saving please wait", Toast.LENGTH_SHORT).show();
				// Copies in 1 KB chunks until read returns -1 at the end of the stream.
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
				in.close();
				out.close();	
				this.resultCode = RESULT_OK;	
				
				}catch(Exception e){
					// Any failure resets the result to RESULT_FIRST_USER, so the caller never sees
					// RESULT_OK for a partial copy.
					this.resultCode = Activity.RESULT_FIRST_USER;	
					e.printStackTrace();
						} finally {
					// Also closed when the copy fails partway, so no stream or descriptor is left open.
					try { if (in != null) in.close(); } catch (IOException e) { }
					try { if (out != null) out.close(); } catch (IOException e) { }
					try { if (videoAsset != null) videoAsset.close(); } catch (IOException e) { }
						}
					
			
		}
			break;
		}
		finish();
	}
	@Override
	public void finish() {
		// When this activity runs inside a parent activity, the result has to be set on the parent
		// for the caller to receive it.
		if (this.getParent() == null) {
			setResult(resultCode, null);
		} else {
			this.getParent().setResult(resultCode, null);
		}
		super.finish();
	}	
	
	/**
	 * Returns the rotation in degrees. A content URI gives the MediaStore orientation column, and
	 * a file URI gives the EXIF tag converted by exifOrientationToDegrees. It returns 0 when
	 * neither gives a value or the EXIF read fails.
	 */
	public float getExifRotation(Context context, Uri uri) {

		// if "content" scheme, try to get rotation with ContentResolver
		if (uri.getScheme().equals("content")) {
			String[] projection = { MediaStore.Images.ImageColumns.ORIENTATION };
			Cursor cursor = context.getContentResolver().query(uri, projection,
					null, null, null);
			// An empty cursor falls through to the final return of 0.
			if (cursor.moveToFirst()) {
				int orientation = cursor.getInt(0);
				cursor.close();
				return orientation;
			}
			cursor.close();
		}

		// if "file" scheme, use ExifInterface
		else if (uri.getScheme().equals("file")) {
			try {
				ExifInterface exif = new ExifInterface(uri.getPath());
				int rotation = (int) exifOrientationToDegrees(exif
						.getAttributeInt(ExifInterface.TAG_ORIENTATION,
								ExifInterface.ORIENTATION_NORMAL));
				return rotation;
			} catch (IOException e) {
			}
		}

		return 0;
	}
	/**
	 * Only the three plain rotation codes map to degrees; normal, flipped and transposed
	 * orientations all give 0.
	 */
	public float exifOrientationToDegrees(int orientation) {
		if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
			return 90;
		} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
			return 180;
		} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
			return 270;
		}
		return 0;
	}
	/**
	 * Rotates about the bitmap's centre with filtering, and createBitmap sizes the output to fit,
	 * so a 90 or 270 degree turn swaps width and height. A zero rotation or a null bitmap returns
	 * the input unchanged.
	 */
	public Bitmap rotateBitmap(Bitmap bitmap, int rotation) {

		if (rotation != 0 && bitmap != null) {
			Matrix matrix = new Matrix();
			matrix.setRotate(rotation, (float) bitmap.getWidth() / 2,
					(float) bitmap.getHeight() / 2);
			Bitmap rotated;
			try {
				rotated = Bitmap.createBitmap(bitmap, 0, 0,
						bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			} catch (OutOfMemoryError ex) {
				throw ex;
			}
			// createBitmap can return the same object when nothing changes. The source is recycled
			// only when a new bitmap was made, so callers must not use the old reference
			// afterwards.
			if (bitmap != rotated) {
				bitmap.recycle();
				bitmap = rotated;
			}
		}

		return bitmap;
	}
}
