/*
 * Static state shared by the call and SMS receivers and the theme screens. It holds flags,
 * separators, extra keys and the pending contact. Helpers map a contact to a picture or video path
 * on external storage and encode bitmaps as PNG bytes.
 */
package com.dalsanix.screen.caller.id.state;

import android.graphics.Bitmap;
import android.os.Environment;

import com.hd.caller.screen.id.full.ContactDetail;
import com.hd.caller.screen.id.full.ContactEntry;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Vector;

public class CallerSettings 
{

	public static boolean notificationsActive=true;
	
	/**
	 * Holds the last number-plus-time key shown for a missed call, so the same missed call is not
	 * shown twice.
	 */
	public static String lastMissedCallKey = "";
	
	public static boolean pending = false;
	
	public static String messageSeparator = "#MESG_NUM_SEP#";
	
	public static String missedCallSeparator = "#MISD_NUM_TIME#";
	
	public static String receivedMessageKey = "RECIEVED_MESSAGE_STRING";
	
	public static String missedCallKey = "MISSED_CALL_STRING";
	
	public static ContactEntry pendingContact = null;
	
	public static boolean fileStorageEnabled = true;
	
	public static boolean appEnabled = true;
	
	public static boolean outgoingActive = false;
	
	public static byte lastThemeId = 0;
	
	public static Vector<ContactDetail> contactDetails=new Vector<ContactDetail>();
	
	
	/**
	 * Returns null when fileStorageEnabled is false. Mode 6 maps to a picture and any other mode
	 * to a video. For label "Ann" that is contactpics/Ann.jpg or contactvideos/Ann_video.mp4 under
	 * external storage.
	 */
	public synchronized static File getContactFile(ContactEntry contact)
	{
		File contactFile = null;
		if(fileStorageEnabled)
		{
			String externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
			
			if(contact.getMode()==6)
			{
				StringBuilder savepathBuilder = new StringBuilder(externalStoragePath);
				savepathBuilder.append("/contactpics/");
				String savePath=savepathBuilder.toString() ;
				
				String fileName=contact.getLabel();
				// String.valueOf turns a null label into "null", giving "null.jpg". On the video
				// branch, appendVideoSuffix returns null unchanged, giving "null.mp4".
				String fileNameWithExtension = identity(new StringBuilder(String.valueOf(fileName)).append(".jpg").toString());
				contactFile=new File(savePath,fileNameWithExtension);
			}
			
			else
			{
				StringBuilder savepathBuilder = new StringBuilder(externalStoragePath);
				savepathBuilder.append("/contactvideos/");
				String savePath=savepathBuilder.toString() ;

				String fileName=contact.getLabel();
				fileName=appendVideoSuffix(fileName);
				String fileNameWithExtension = new StringBuilder(String.valueOf(fileName)).append(".mp4").toString();

				contactFile=new File(savePath,fileNameWithExtension);
			}
			
		}
		
		return contactFile;
	}
	
	/**
	 * Uses the same mode test as getContactFile and returns only the directory, with its trailing
	 * slash. It is null when storage is off.
	 */
	public synchronized static String getContactDirectory(ContactEntry contact)
	{
		String savePath = null;
		if(fileStorageEnabled)
		{
			String externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
			
			if(contact.getMode()==6)
			{
				StringBuilder savepathBuilder = new StringBuilder(externalStoragePath);
				savepathBuilder.append("/contactpics/");
		
				savePath=savepathBuilder.toString() ;
			}
			
			else
			{
				StringBuilder savepathBuilder = new StringBuilder(externalStoragePath);
				savepathBuilder.append("/contactvideos/");
		
				savePath=savepathBuilder.toString() ;
			}
			
		}
		
		return savePath;
	}
	
	public static String appendVideoSuffix(String videoName)
	{
		if(videoName!=null) {
			StringBuilder builder = new StringBuilder(videoName);
			builder.append("_video");
			videoName = builder.toString();
		}
		return videoName;
	}
	// Returns the file name unchanged.
	public static String identity(String string)
	{
		return string;
		
	}
	
	/**
	 * A null bitmap yields null. PNG is lossless, so the quality argument 0 does not lower
	 * quality.
	 */
	public static byte[] toPngBytes(Bitmap bitmap)
	{
		byte [] pngBytes = null;
		
		if(bitmap==null)
			;
		else
		{
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
			pngBytes = stream.toByteArray();
		}
	  		
		return pngBytes;
	}
}
