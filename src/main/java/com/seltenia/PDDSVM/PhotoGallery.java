/*
 * Shows the school's photo folders as a grid of thumbnails and opens DetailsGallery for the tapped
 * folder. onCreate binds an empty list to the grid and starts FolderListHandler. That task shows a
 * blocking progress dialog, fetches the folder list for the SchoolID stored in shared preferences,
 * parses its XML rows and downloads one thumbnail per row, all on the background thread. The
 * parsed items reach the grid's list only in onPostExecute on the UI thread, followed by an
 * adapter refresh.
 */
package com.seltenia.PDDSVM;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class PhotoGallery extends Common {

    private GridViewAdapter gridAdapter;
    private GridView gridView;
    private Activity currentActivity;
    /**
     * Backing list shared with gridAdapter; it is only changed on the UI thread, and each change
     * must be followed by notifyDataSetChanged.
     */
    ArrayList<ImageItem> getData;
    SharedPreferences shared;
    StringBuilder result = new StringBuilder();
    XmlPullParser parser;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_gallery);

        currentActivity = this;
        // Same preferences file the other screens here read; SchoolID comes from it, and an empty
        // string is sent when it is missing.
        shared = getSharedPreferences("onmouseclick_UserInfo_app", Context.MODE_PRIVATE);

        getData = new ArrayList<>();
        gridView = findViewById(R.id.gridView);
        gridAdapter = new GridViewAdapter(this, R.layout.grid_item_layout, getData);
        gridView.setAdapter(gridAdapter);
        // The argument is ignored, because doInBackground builds its request from preferences.
        new FolderListHandler().execute("");

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v,int position, long id) {
                // The item is read back from the adapter at the tapped position, so its id and
                // title become the folderid and FolderName extras for DetailsGallery.
                ImageItem item = (ImageItem) parent.getItemAtPosition(position);

                Intent intent = new Intent(getApplicationContext(), DetailsGallery.class);
                intent.putExtra("folderid", item.getImageId());
                intent.putExtra("FolderName", item.getTitle());
                startActivity(intent);
            }
        });
    }

    private class FolderListHandler extends AsyncTask<String, Void, Boolean> {
        // The folders as they are read; the grid's own list takes them on the UI thread.
        private ArrayList<ImageItem> loaded = new ArrayList<>();

        @Override
        protected Boolean doInBackground(String... params) {
            Boolean IsSuccess;
            try {
                // The whole parameter string is URL-encoded as one value, so its tildes and
                // separator characters travel inside the single Params query parameter.
                String path_ = Url + "api/app/?Params=" + URLEncoder.encode("getfolder~schoolid\u0152" + shared.getString("SchoolID", "") + "~GetType\u0152-10", "utf-8");
                result = new CallAPI().Call(path_);

                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                parser = factory.newPullParser();
                // Three characters are cut from each end of the response before parsing. A
                // response shorter than six characters makes substring throw, which lands in the
                // outer catch and reports failure.
                parser.setInput(new StringReader(result.toString().substring(3, result.toString().length() - 3)));
                String start_tag;
                int event_type = parser.getEventType();
                String FolderName = "",FolderID = "", FolderImg = "";
                Boolean Ftag = false;
                // Fields are collected as their tags are seen and committed when the enclosing
                // Table closes, so one Table element is one folder; a field absent from a row
                // keeps its empty reset value.
                while (event_type != XmlPullParser.END_DOCUMENT) {
                    switch (event_type) {
                        case XmlPullParser.START_TAG:
                            start_tag = parser.getName();
                            if (start_tag.equals("Table")) {
                                Ftag = true;
                            } else if (start_tag.equals("FolderID")) {
                                FolderID = parser.nextText();
                            } else if (start_tag.equals("FolderName")) {
                                FolderName = parser.nextText();
                            } else if (start_tag.equals("Image")) {
                                FolderImg = parser.nextText();
                            }
                            break;

                        case XmlPullParser.END_TAG:
                            start_tag = parser.getName();
                            if (start_tag.equals("Table")) {
                                try {
                                    // The thumbnail is fetched synchronously, one folder at a
                                    // time, at width thumb_w. If the download or decode throws,
                                    // that folder is left out of the grid and parsing continues
                                    // with the next row. If decodeStream returns null for
                                    // undecodable data, the item is still added.
                                    URL url = new URL(ImgUrlEditing + "?Params=" + FolderImg + "&w=" + thumb_w);
                                    InputStream in = (InputStream) url.getContent();
                                    Bitmap bmp = BitmapFactory.decodeStream(in);
                                    in.close();
                                    loaded.add(new ImageItem(bmp, FolderName, FolderID));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // Reset so values from this row never carry into the next one.
                                FolderName = "";
                                FolderID = "";
                                FolderImg = "";
                            }
                            break;
                        default:
                            break;
                    }
                    event_type = parser.next();

                }
                parser = null;
                IsSuccess = true;
            } catch (Exception e) {
                IsSuccess = false;
            }
            return IsSuccess;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be cancelled, so the screen stays blocked until onPostExecute
            // dismisses it.
            progressDialog = new ProgressDialog(PhotoGallery.this);
            progressDialog.setMessage("Loading, Please wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();

        }

        @Override
        protected void onPostExecute(Boolean IsSuccess) {

            // Runs whatever IsSuccess is. After a failure the grid shows the rows added before the
            // exception, and the user is told.
            getData.clear();
            getData.addAll(loaded);
            gridAdapter.notifyDataSetChanged();
            if (!IsSuccess)
                Toast.makeText(getApplicationContext(), "Enter valid details?", Toast.LENGTH_LONG).show();
            // Dismissal is skipped when the activity was destroyed while the task ran.
            if (!isDestroyed()) progressDialog.dismiss();
            super.onPostExecute(IsSuccess);

        }

    }

}
