/*
 * Lets the user pick a background picture for the contact held in CallerSettings.pendingContact.
 * The gallery shows the built-in thumbnails first, then server thumbnails whose names
 * FetchImageListTask takes from an XML list that also gives their count. Tapping a built-in item
 * decodes its full drawable and saves it as the contact's JPEG file at once. Tapping a server item
 * runs DownloadDefaultTask, which downloads the full image, scales it down to about screen width
 * and saves it the same way. Server positions map to imageNames by subtracting the built-in count,
 * so the order of imageNames must match the gallery order.
 */
package com.hd.caller.screen.id.full;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.caller.hd.screen.id.full.R;
import com.dalsanix.screen.caller.id.state.CallerSettings;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@SuppressLint("NewApi")
public class ShowThumbnailsForContact extends Activity {

	/**
	 * The two arrays run in parallel: index i of one is the full picture for thumbnail i of the
	 * other, and their length is where server items begin in the gallery.
	 */
	public static final int[] backgroundImages = { R.drawable.background_1,
		R.drawable.background_2, R.drawable.background_3, R.drawable.background_4,
		R.drawable.background_5, R.drawable.background_6, R.drawable.background_7,
		R.drawable.background_8, R.drawable.background_9, R.drawable.background_10,
		R.drawable.background_11, R.drawable.background_12, R.drawable.background_13};
	public static final int[] thumbnailBackgrounds = {
		R.drawable.thumbnail_background_1, R.drawable.thumbnail_background_2,
		R.drawable.thumbnail_background_3, R.drawable.thumbnail_background_4,
		R.drawable.thumbnail_background_5, R.drawable.thumbnail_background_6,
		R.drawable.thumbnail_background_7, R.drawable.thumbnail_background_8,
		R.drawable.thumbnail_background_9, R.drawable.thumbnail_background_10,
		R.drawable.thumbnail_background_11, R.drawable.thumbnail_background_12,
		R.drawable.thumbnail_background_13};
	public static  int defaultIndex=0;
	SharedPreferences preferences;
	SharedPreferences.Editor preferencesEditor;
	private Gallery gallery;
	private ThumbnailAdapter adapter;
	private int selectedIndex;
	private Bitmap selectedBitmap;
	private ContactEntry contact;
	private ProgressDialog progressDialog;
	private ArrayList<String> imageNames;
	LoadThumbnailsTask thumbnailLoader = new LoadThumbnailsTask();
	/**
	 * Set when FetchImageListTask is cancelled; checked before the list is fetched and before
	 * thumbnail URLs are built from it.
	 */
	public boolean cancelled = false;
	/**
	 * Filled on the UI thread by buildThumbnailUrls and read by the adapter's getView to find each
	 * server thumbnail.
	 */
	private List<String> thumbnailUrls;
	/**
	 * The list and image locations are replaced in onCreate when a server preference is present.
	 */
	private String imageListUrl = "http://203.0.113.10/LockWallpapers/getImages.php";

	private String imageBaseUrl = "http://images.example/iphone";
	private TextView titleView;
	/**
	 * Taken from the list's count element; getCount adds it to the built-in count, and the
	 * notifyDataSetChanged in buildThumbnailUrls makes the gallery use it.
	 */
	private int imageCount;

	@Override
	@SuppressLint("WorldReadableFiles")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.thumbnailstrip);
		// The pending contact must be set before this activity starts, because its display name is
		// read at once for the title.
		contact = CallerSettings.pendingContact;
		imageNames = new ArrayList<String>();
		thumbnailUrls = new ArrayList<String>();
		// Only the synchronized wrapper is kept, so every later access goes through it.
		thumbnailUrls = Collections.synchronizedList(thumbnailUrls);
		gallery = (Gallery) this.findViewById(R.id.Gallery02);
		titleView = (TextView) findViewById(R.id.tvForThumbStrip);
		titleView.setText("Choose background for " + contact.getDisplayName());
		adapter = new ThumbnailAdapter(this);
		gallery.setAdapter(adapter);
		preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// "wallpaper_server" (such as http://127.0.0.1:8080) points the list and the pictures at
		// another server; without it the given addresses stay.
		String server = preferences.getString("wallpaper_server", null);
		if (server != null) {
			imageListUrl = server + "/LockWallpapers/getImages.php";
			imageBaseUrl = server + "/iphone";
		}
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				// Example: with 13 built-in items, position 15 gives selectedIndex 2, the third
				// server image name; for built-in positions the value is negative and is not read.
				selectedIndex = position - backgroundImages.length;
				if (position < backgroundImages.length) {
					// backgroundResource maps the tapped position to the full-size drawable that
					// goes with the thumbnail.
					int ref = backgroundResource(position);
					Bitmap b = BitmapFactory.decodeResource(getApplicationContext().getResources(), ref);
					try {
						saveBitmapToFile(b, contact);
					} catch (IOException e) {
						e.printStackTrace();
						// A failed save returns here, so the success toast appears only after the
						// file was written.
						return;
					}
					Toast.makeText(getApplicationContext(), "Image saved as default background", Toast.LENGTH_SHORT).show();
				}else {
					new DownloadDefaultTask().execute();
					
				}

			}

		});
		imageCount = 0;
		// The list fetch starts last, after the adapter and the click listener are in place.
		new FetchImageListTask().execute();
	}

	/**
	 * Converts dp to pixels for the current display density, e.g. 150 dp at density 2.0 gives 300
	 * px; the int cast drops any fraction.
	 */
	int dpToPx(float dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}

	/**
	 * Downloads the full image for selectedIndex in the background, then saves it on the UI
	 * thread, with a progress dialog shown the whole time.
	 */
	private class DownloadDefaultTask extends AsyncTask <Void, Void, Bitmap>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog=ProgressDialog.show(ShowThumbnailsForContact.this, "", "Downloading....");
			progressDialog.setCancelable(true);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			saveAsDefault(result);

		}
		

		@Override
		protected Bitmap doInBackground(Void... params) {
			return downloadImage(params);
		}
		protected Bitmap downloadImage(Void... params) {
			Bitmap selectedBitmap = null;
			try {
				// Spaces become %20 so the name fits in a URL path; any failure here, such as an
				// index out of range, dismisses the dialog and yields null.
				String name = imageNames.get(selectedIndex).replace(" ", "%20");
				String imageUrl = imageBaseUrl + "/images" + "/"  + name;
				selectedBitmap = downloadBitmap(imageUrl);

			} catch (Exception e1) {
				progressDialog.dismiss();
			}
			return selectedBitmap;
		}
		protected void saveAsDefault(Bitmap result){
			// A null download skips saving, but the dialog is still dismissed at the end.
			if (result != null) {
				selectedBitmap = result;
				try {
					// The name is passed along, but the file itself is named after the contact's
					// label in saveBitmapToFile.
					String name = imageNames.get(selectedIndex).replace(" ", "%20");
					saveBitmapForName(selectedBitmap, name);
				} catch (Exception e) {
					e.printStackTrace();
					progressDialog.dismiss();
					return;
				}
				preferencesEditor = preferences.edit();
				// Records server true and gallery false, committed only after the file was
				// written.
				preferencesEditor.putBoolean("server", true);
				preferencesEditor.putBoolean("gallery", false);
				preferencesEditor.commit();
				Toast.makeText(getApplicationContext(), "Image saved as Default background.", Toast.LENGTH_SHORT).show();
			} 
			progressDialog.dismiss();
		}
	}

	/**
	 * Fetches each entry of thumbnailUrls in turn and passes every bitmap, null on failure, to the
	 * adapter through publishProgress, so the list grows on the UI thread.
	 */
	private class LoadThumbnailsTask extends AsyncTask<Void, Bitmap, Void> {

		boolean cancelRequested = false;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}

		@Override
		protected void onProgressUpdate(Bitmap... values) {
			addThumbnail(values);
		}

		@Override
		protected void onPostExecute(Void result) {
			onLoadingFinished(result);
		}

		@Override
		protected void onCancelled() {
			thumbnailUrls.clear();
			super.onCancelled();
		}

		@Override
		protected Void doInBackground(Void... params) {
			return loadThumbnails(params);
		}

		protected Void loadThumbnails(Void... params) {
			String result;
			URL url;
			Bitmap bitmap;
			for (String name : thumbnailUrls) {
				if (cancelRequested) break;
				bitmap = null;
				result = new String(name);
				String newUrl = imageBaseUrl + "/thumbnails" + "/" + result.replace(" ", "%20");
				try {
					url = new URL(newUrl);
					// FullSkipInputStream wraps the network stream so that skips asked for by the
					// decoder cover their full length.
					bitmap = BitmapFactory.decodeStream(new FullSkipInputStream((InputStream) url.getContent()));
				} catch (MalformedURLException e) {

					bitmap = null;
				} catch (IOException e) {

					bitmap = null;
				}
				// A null bitmap is published too, so the adapter gets one entry per URL in the
				// same order.
				this.publishProgress(bitmap);
			}
			return null;
		}

		protected void addThumbnail(Bitmap... bitmaps) {
			adapter.addBitmap(bitmaps[0]);
			adapter.notifyDataSetChanged();
		}

		protected void onLoadingFinished(Void result) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Downloads and parses the image list in the background, then builds the thumbnail URLs on the
	 * UI thread.
	 */
	private class FetchImageListTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			return fetchImageList(params);
		}

		@Override
		protected void onPreExecute() {
			cancelled = false;
			thumbnailUrls.clear();
		}

		@Override
		protected void onPostExecute(Void v) {
			buildThumbnailUrls(v);
		}

		@Override
		protected void onCancelled() {
			cancelled = true;
			thumbnailUrls.clear();
			super.onCancelled();
		}

		protected Void fetchImageList(Void... params) {
			try {
				if (!cancelled) {
					URL url = new URL(imageListUrl);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					int response = conn.getResponseCode();
					// A response other than 200 leaves imageNames empty, which buildThumbnailUrls
					// reports with a toast.
					if (response == HttpURLConnection.HTTP_OK) {
						InputStream in = conn.getInputStream();
						DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
						// do not expand entities coming from the downloaded document
						factory.setExpandEntityReferences(false);
						DocumentBuilder dBuilder = factory.newDocumentBuilder();
						Document doc = dBuilder.parse(in);
						Element docElement = doc.getDocumentElement();

						NodeList countNodeList = docElement.getElementsByTagName("count");
						// Only the first count element is read; a missing or empty one leaves
						// imageCount at 0, so no server items show.
						if (countNodeList != null && countNodeList.getLength() > 0) {
							Element countElement = (Element) countNodeList.item(0);
							if (countElement.hasChildNodes()) {
								String countString = countElement.getFirstChild().getNodeValue();
								// Non-numeric count text throws here and the catch below ends the
								// parse, so no image names are read either.
								imageCount = Integer.parseInt(countString);
							}
						}

						// Every image element under the root is taken in document order, and its
						// first child's text becomes the name.
						NodeList imageNodeList = docElement.getElementsByTagName("image");
						if (imageNodeList != null && imageNodeList.getLength() > 0) {
							for (int i = 0; i < imageNodeList.getLength(); i++) {

								Element imageElement = (Element) imageNodeList.item(i);
								String imageName = imageElement.getFirstChild().getNodeValue();
								imageNames.add(imageName);
							}
						}

					}
				}
			} catch (MalformedURLException e) {
				// Each kind of failure only dismisses an open dialog; the method always returns
				// null and keeps whatever names were read so far.
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			} catch (IOException e) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			} catch (Exception e) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
			return null;
		}

		/**
		 * Example: the name "blue sky.jpg" becomes the image base, then /thumbnails/, then
		 * blue%20sky.jpg.
		 */
		protected void buildThumbnailUrls(Void v) {
			if (!cancelled) {
				if (imageNames.size() != 0) {
					for (int i = 0; i < imageNames.size(); i++) {
						String name = null;
						name = imageNames.get(i).replace(" ", "%20");
						String thumbnailUrl = imageBaseUrl + "/thumbnails" + "/" + name;
						thumbnailUrls.add(thumbnailUrl);
					}
					adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(getApplicationContext(), "Please connect to internet for more backgroungs", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * skip keeps going until byteCount bytes have been passed or the stream ends, instead of
	 * stopping at the first short skip of the wrapped stream.
	 */
	static class FullSkipInputStream extends FilterInputStream {

		public FullSkipInputStream(InputStream in) {
			super(in);
		}

		@Override
		public long skip(long byteCount) throws IOException {
			long totalSkipped = 0L;
			while (totalSkipped < byteCount) {
				long skipped = in.skip(byteCount - totalSkipped);
				// When the wrapped stream skips nothing, one byte is read to tell a stall from the
				// end of the stream; a byte read counts as one skipped.
				if (skipped == 0L) {
					int b = read();
					if (b < 0) {
						break; // we reached EOF
					} else {
						skipped = 1; // we read one byte
					}
				}
				totalSkipped += skipped;
			}
			return totalSkipped;
		}
	}


	/**
	 * Opens a connection, decodes through decodeScaledBitmap and returns null on any failure.
	 */
	private Bitmap downloadBitmap(String bitmapUrl) {
		Bitmap bitmap = null;
		InputStream in = null;
		try {
			URL url;
			HttpURLConnection con;
			String newUrl = bitmapUrl;
			url = new URL(newUrl);
			con = (HttpURLConnection) url.openConnection();
			con.setDoInput(true);
			con.connect();
			in = con.getInputStream();
			bitmap = decodeScaledBitmap(in);
			in.close();
			con.disconnect();
		} catch (IOException e) {
			e.printStackTrace();
			bitmap = null;
		} catch (Exception e1) {
			bitmap = null;
		}
		return bitmap;
	}

	/**
	 * The whole stream is copied into memory so it can be decoded twice: first for bounds only,
	 * then for pixels at the chosen sample size.
	 */
	private Bitmap decodeScaledBitmap(InputStream input) {
		Bitmap bitmap = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int bytesRead = 0;
			while ((bytesRead = input.read(buffer)) > 0) {
				baos.write(buffer, 0, bytesRead);
			}
			baos.flush();

			BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
			bitmapOptions.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(new ByteArrayInputStream(baos.toByteArray()), null, bitmapOptions);
			Display display = this.getWindowManager().getDefaultDisplay();
			int screenWidth = display.getWidth();
			int width = bitmapOptions.outWidth;
			int height = bitmapOptions.outHeight;
			int scaleFactor = 1;
			while (true) {
				// Halves while both halves stay at least screen width; e.g. 2000x1500 on a
				// 480-wide screen halves once to 1000x750, then 375 < 480 stops, so the sample
				// size is 2.
				if ((width / 2 < screenWidth) || (height / 2 < screenWidth)) {
					break;
				}
				width /= 2;
				height /= 2;
				scaleFactor *= 2;
			}
			bitmapOptions = new BitmapFactory.Options();
			bitmapOptions.inSampleSize = scaleFactor;
			bitmapOptions.inJustDecodeBounds = false;
			bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(baos.toByteArray()), null, bitmapOptions);
		} catch (Exception e) {
			bitmap = null;
		}
		return bitmap;
	}

	/**
	 * Adapter for the gallery.
	 */
	public class ThumbnailAdapter extends BaseAdapter {
		private ArrayList<Bitmap> bitmaps;
		private Context context;

		public ThumbnailAdapter(Context context) {
			this.context = context;
			bitmaps = new ArrayList<Bitmap>();
		}

		public void addBitmap(Bitmap bitmap) {
			bitmaps.add(bitmap);
		}

		/**
		 * Counts server items from the stated count, even before their URLs exist.
		 */
		public int getCount() {
			return backgroundImages.length + imageCount;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * A fresh item layout is inflated for every call; convertView is not reused.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			RelativeLayout layout = (RelativeLayout) li.inflate(R.layout.image_item, null);
			ImageView imageview = (ImageView) layout.findViewById(R.id.category_image);
			ProgressBar progress = (ProgressBar) layout.findViewById(R.id.progress);
			imageview.setScaleType(ImageView.ScaleType.FIT_XY);
			layout.setLayoutParams(new Gallery.LayoutParams(dpToPx(150), dpToPx(120)));
			layout.setPadding(dpToPx(20), dpToPx(10), dpToPx(10), dpToPx(10));
			if (position < backgroundImages.length) {
				imageview.setImageResource(thumbnailBackgrounds[position]);
				progress.setVisibility(View.GONE);
			} else {
				progress.setVisibility(View.VISIBLE);
				// Server items whose URL is not in thumbnailUrls yet keep the spinner; e.g. with
				// 13 built-ins and 5 URLs, positions 13 to 17 load through ImageLoader and later
				// ones keep spinning.
				if (((thumbnailBackgrounds.length + thumbnailUrls.size())) > position) {
					ImageLoader imageLoader = ImageLoader.getInstance();
						imageLoader.displayImage(thumbnailUrls.get(position - thumbnailBackgrounds.length), imageview);
					progress.setVisibility(View.INVISIBLE);

				}
			}

			return layout;
		}
	}

	/**
	 * Calls stopService with an Intent naming this activity's class before the normal teardown.
	 */
	@Override
	public void onDestroy() {
		Intent stopintent = new Intent(getApplicationContext(), getClass());
		stopService(stopintent);
		super.onDestroy();
	}
	/**
	 * Maps positions 0 to 12 to the same drawables as backgroundImages; any other position returns
	 * 0.
	 */
	public int backgroundResource(int position) {
		int ref = 0;
		switch (position) {
		case 0:
			ref = R.drawable.background_1;
			break;
		case 1:
			ref = R.drawable.background_2;
			break;
		case 2:
			ref = R.drawable.background_3;
			break;
		case 3:
			ref = R.drawable.background_4;
			break;
		case 4:
			ref = R.drawable.background_5;
			break;
		case 5:
			ref = R.drawable.background_6;
			break;
		case 6:
			ref = R.drawable.background_7;
			break;
		case 7:
			ref = R.drawable.background_8;
			break;
		case 8:
			ref = R.drawable.background_9;
			break;
		case 9:
			ref = R.drawable.background_10;
			break;
		case 10:
			ref = R.drawable.background_11;
			break;
		case 11:
			ref = R.drawable.background_12;
			break;
		case 12:
			ref = R.drawable.background_13;
			break;
		}
		return ref;
	}
	/**
	 * Writes the bitmap as JPEG at quality 85 into the contact's directory from CallerSettings, in
	 * a file named after the contact's label plus .jpg; an existing file is overwritten.
	 */
	public void saveBitmapToFile(Bitmap bitmap, ContactEntry contactEntry) throws IOException {
		// The mode is set to 6 before writing, so it stays 6 even when the write fails.
		contactEntry.setMode((byte) 6);
		File file = new File(CallerSettings.getContactDirectory(contactEntry), contactEntry.getLabel() + ".jpg");
		if (!file.exists()) {
			file.createNewFile();
		}
		FileOutputStream ostream;
		try {
			ostream = new FileOutputStream(file);

			bitmap.compress(Bitmap.CompressFormat.JPEG, 85, ostream);
			ostream.flush();
			ostream.close();
		} catch (IOException e) {
			e.printStackTrace();
			// After the toast, the exception is rethrown so callers skip their success path.
			Toast.makeText(this, "Please insert memory card", Toast.LENGTH_LONG).show();
			throw e;
		}
	}
	/**
	 * The file goes to the pending contact's label-named file, the same place a built-in
	 * background is saved.
	 */
	private void saveBitmapForName(Bitmap bitmap, String name) throws Exception {
		saveBitmapToFile(bitmap, contact);
	}
}
