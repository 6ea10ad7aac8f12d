/*
 * Shows the images of one gallery folder in a grid, and opens a dialog with a tapped image's
 * title, picture and description. onCreate reads the folder id and name from the intent, binds the
 * grid to the getData list and starts FolderListHandler. That task fetches the folder's XML and
 * downloads each image as its Table element closes, collecting the images apart from getData. Its
 * onPostExecute then moves them into getData and refreshes the grid. A single view dialog is built
 * once and refilled on each tap.
 */
package com.seltenia.PDDSVM;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class DetailsGallery extends Common {
	private Activity currentActivity;
	  private ProgressDialog progressDialog;
	  SharedPreferences shared;
	private GridView gridView;
	private GridViewAdapter gridAdapter;
	 /**
	  * Shared with the grid adapter, and changed in place only on the UI thread.
	  */
	 ArrayList<ImageItem> getData;
	 XmlPullParser parser;
	  StringBuilder result = new StringBuilder();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_details_gallery);

		currentActivity = this;
		// Sent unchanged as FolderID; a missing extra is null, which string concatenation turns
		// into the text "null".
		String folderid = getIntent().getStringExtra("folderid");
		
		final TextView tvFolderName=findViewById(R.id.tvFolderName);
		tvFolderName.setText(getIntent().getStringExtra("FolderName"));
		shared= this.getSharedPreferences(
				"onmouseclick_UserInfo_app", Context.MODE_PRIVATE);
		
		getData = new ArrayList<ImageItem>();
		gridView = findViewById(R.id.gridView);
		gridAdapter = new GridViewAdapter(this, R.layout.grid_item_layout, getData);
		gridView.setAdapter(gridAdapter);
		new FolderListHandler().execute(folderid);


		LayoutInflater inflater = LayoutInflater.from(this);

		AlertDialog.Builder builder = new AlertDialog.Builder(this, 1);

		View dialogLayout = inflater.inflate(R.layout.view_image, null);
		builder.setView(dialogLayout);

		final TextView titleTextView = dialogLayout.findViewById(R.id.title);
		final TextView descTextView = dialogLayout.findViewById(R.id.tvdesc);
		final ImageView imageView = dialogLayout.findViewById(R.id.image);

		builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				//Close dialog
				dialog.dismiss();
			}
		});

		// Built once; each tap rewrites its title, image and description views before showing it.
		final AlertDialog customAlertDialog = builder.create();

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				ImageItem item = (ImageItem) parent.getItemAtPosition(position);

				titleTextView.setText(item.getTitle());
				imageView.setImageBitmap(item.getImage());
				descTextView.setText(item.getImageId());
				//Show dialog
				customAlertDialog.show();
			}

		});

	}
	/**
	 * The fetch, the parse and every image download all run in doInBackground. onPostExecute only
	 * hands the images to the grid.
	 */
	private class FolderListHandler extends AsyncTask<String, Void, Boolean> {
		// The images as they are read; the grid's own list takes them on the UI thread.
		private ArrayList<ImageItem> loaded = new ArrayList<ImageItem>();

		@Override
		protected Boolean doInBackground(String... params) {
			Boolean b = false;
			try {
				// The folder id, school id and GetType are packed into one parameter and
				// URL-encoded as UTF-8.
				String path_ = Url	+ "api/app/?Params="
						+ URLEncoder.encode("galerilst~FolderID\u0152"
								+ params[0]
								+ "~schoolid\u0152" + shared.getString("SchoolID", "")+ "~GetType\u0152-10", "utf-8");
				
				result = new CallAPI().Call(path_);
				
				// getData, which the grid reads, is changed only in onPostExecute.
				
				XmlPullParserFactory factory = XmlPullParserFactory
						.newInstance();
				factory.setNamespaceAware(true);
				parser = factory.newPullParser();
				// Three characters are cut from each end, as in the book screen. A response
				// shorter than six characters throws, and the task returns false with nothing
				// loaded.
				parser.setInput(
						new StringReader(result.toString().substring(3,
								result.toString().length()-3)));
 String imgDesc = "", ImgName = "", ImgURL = "";

				int eventType = parser.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {

					switch (eventType) {
						case XmlPullParser.START_TAG:
							String name = parser.getName();
							// There is no Table guard here, so these tags are read wherever they
							// appear.
							if (name.equals("ImgName") ) {
								ImgName = parser.nextText();
							}
							else if (name.equals("imgDesc") ) {
								imgDesc = parser.nextText();
							}
							else if (name.equals("ImgURL") ) {
								ImgURL = parser.nextText();
							}
							break;

						case XmlPullParser.END_TAG:
							name = parser.getName();
							// Each closing Table downloads its image right away, so images arrive
							// in document order and the task lasts as long as all the downloads
							// together.
							if (name.equals("Table")) {

								try {


									// The image address joins ImgUrlEditing and full_h, neither
									// declared in this class, with the ImgURL text added as it is.
									InputStream in = (InputStream)new URL( ImgUrlEditing+"?Params="+ImgURL+"&h="+full_h).getContent();
									Bitmap bitmap = BitmapFactory.decodeStream(in);
									in.close();
									loaded.add(new ImageItem(bitmap,ImgName,imgDesc));
								} catch (Exception e) {
									e.printStackTrace();
								}

                                // Cleared so the next Table does not inherit this one's name,
                                // description or address.
                                imgDesc="";
								ImgName="";
								ImgURL="";
							}
							break;
					}

					eventType = parser.next();
				}
				parser = null;
				// Set only when the whole parse finishes. An error midway leaves it false, but the
				// images loaded so far stay in loaded.
				b=true;

			} catch (Exception e) {

			}

			return b;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(
					DetailsGallery.this);
			progressDialog.setMessage("Loading, Please wait...");
			progressDialog.setCancelable(false);
			progressDialog.show();

		}

		@Override
		protected void onPostExecute(final Boolean IsSuccess) {
			// Replaces the grid's contents with whatever loaded, including a partial set after a
			// failure, before the toast appears.
			getData.clear();
			getData.addAll(loaded);
           gridAdapter.notifyDataSetChanged();
			if (!IsSuccess)
				Toast.makeText(getApplicationContext(), "Enter valid details?", Toast.LENGTH_LONG).show();

			// The progress dialog is an activity field, so it is dismissed only while the activity
			// is alive.
			if (!isDestroyed()) progressDialog.dismiss();
			super.onPostExecute(IsSuccess);
		}
	}

}
