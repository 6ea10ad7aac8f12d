/*
 * Lists school learning material and lets the user filter it by category and file type. onCreate
 * starts a first request, step 1 of SearchFor, that fills the category spinner of a search dialog,
 * and it opens that dialog at once. Pressing Apply maps the two spinner selections to their ids
 * and starts a second request, step 3, whose XML rows fill itemList for the adapter. Both requests
 * go through school_tutorialHandler, which stores the reply in the shared result field and
 * branches on the step number it copied when it was constructed. Each row's button either opens a
 * YouTube link or downloads the file.
 */
package com.seltenia.PDDSVM;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.StringReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class TutorialBySchool extends Common {
    XmlPullParser parser;
    private Context context = this;
    private ArrayList<Model> itemList;
    StringBuilder result = new StringBuilder();
    school_tutorialAdapter adapter = null;
    SharedPreferences sh;
    View dialogLayout;
    /**
     * These are parallel arrays: the name at index i is shown in the type spinner, and the value
     * at the same index is sent as Type_. For example, "Video" is index 3, so Apply sends "1".
     */
    String[] SubjectNameList = new String[]{"File", "Image", "Music File", "Video", "Youtube Video Link"};
    String[] SubjectValueList = new String[]{"5", "3", "4", "1", "2"};
    /**
     * These are placeholders until the step 1 reply replaces both arrays with category names and
     * ids. The two arrays must stay the same length because Apply looks up an id by the index of
     * the selected name.
     */
    String[] SubSubjectNameList = new String[]{"---SELECT---"};
    String[] SubSubjectValList = new String[]{"0"};


    /**
     * Step number for the next request: 1 loads categories and 3 loads material. Each handler
     * copies the value when it is constructed, so it must be set before new
     * school_tutorialHandler() is called.
     */
    int SearchFor = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onmouseclick_tutorial);
        IsConnected();
        sh = getSharedPreferences("onmouseclick_UserInfo_app", MODE_PRIVATE);
        itemList = new ArrayList<Model>();
        ListView lview = findViewById(R.id.lvonmouseclick_tutorial);
        adapter = new school_tutorialAdapter(this, itemList);

        lview.setAdapter(adapter);

        // Inflated once and kept in a field so the step 1 handler can later find spSubSubject in
        // it and swap in the loaded categories.
        dialogLayout = LayoutInflater.from(context).inflate(R.layout.search_with_two_spinner, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(dialogLayout);
        builder.setTitle("Search Video");


        // Requests the categories for the saved school. The step 1 branch of onPostExecute turns
        // the reply into the sub-subject spinner's contents.
        SearchFor = 1;
        new school_tutorialHandler().execute("getcategoryitem~SchoolID\u0152" + sh.getString("SchoolID", "") +
                "~GetType\u0152-10");

        final Spinner spSubject = dialogLayout.findViewById(R.id.spSubject);
        final Spinner spSubSubject = dialogLayout.findViewById(R.id.spSubSubject);
        spSubject.setAdapter(new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, SubjectNameList));
        spSubSubject.setAdapter(new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, SubSubjectNameList));

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton("Apply", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Finds the index of each selected name in its name array and takes the id at that
                // index. Both arrays are read when the button is clicked, so the lists loaded by
                // step 1 are the ones used. For duplicate names, indexOf picks the first match.
                final String SubSubjectID = SubSubjectValList[Arrays.asList(SubSubjectNameList).indexOf(spSubSubject.getSelectedItem().toString())];
                final String FileType = SubjectValueList[Arrays.asList(SubjectNameList).indexOf(spSubject.getSelectedItem().toString())];
                SearchFor = 3;
                // SearchFor was set to 3 just before this line, so this handler parses material
                // rows. The class id saved in preferences is sent under the PageNo key.
                new school_tutorialHandler().execute("getlearningarea~CategoryID\u0152" + SubSubjectID +
                        "~Type_\u0152" + FileType +
                        "~PageNo\u0152" + sh.getString("ClassID", "") +
                        "~SchoolID\u0152" + sh.getString("SchoolID", "") +
                        "~SessionID\u0152" + sh.getString("SessionID", "") +
                        "~GetType\u0152" + "-10");
            }
        });
        final AlertDialog customAlertDialog = builder.create();


        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                customAlertDialog.show();
            }
        });
        // Fires the listener above, so the search dialog opens while onCreate is still running.
        // Because onPostExecute cannot run before then, the category spinner still shows
        // "---SELECT---" at that point.
        fab.callOnClick();
    }

    /**
     * Renders each material row, reading name, category, type name, URL, poster, date and type id
     * through getCell1 to getCell7.
     */
    public class school_tutorialAdapter extends BaseAdapter {
        Activity activity;
        public ArrayList<Model> itemList;

        public school_tutorialAdapter(Activity activity,
                                      ArrayList<Model> itemList) {
            super();
            this.activity = activity;
            this.itemList = itemList;
        }

        @Override
        public int getCount() {
            return itemList.size();
        }

        @Override
        public Object getItem(int position) {
            return itemList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * A recycled convertView brings its ViewHolder from the tag, so the five findViewById
         * lookups run only when a row is first inflated. Texts, visibility and the click listener
         * are set again on every call so a reused view shows no values from its previous position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final LayoutInflater inflater = activity.getLayoutInflater();
            ViewHolder holder;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.school_tutorial_list, null);
                holder = new ViewHolder();


                holder.mName = convertView
                        .findViewById(R.id.tvName);
                holder.mCategory = convertView
                        .findViewById(R.id.tvCategory);
                holder.mType_ = convertView
                        .findViewById(R.id.tvType_);
                holder.mCreated = convertView
                        .findViewById(R.id.tvCreatedDetails);
                holder.mURL = convertView
                        .findViewById(R.id.ibDownload);

                convertView.setTag(holder);

            } else {

                holder = (ViewHolder) convertView.getTag();
            }
            Model item = itemList.get(position);
            holder.mName.setText(item.getCell1().toString());
            holder.mCategory.setText(item.getCell2().toString());
            holder.mType_.setText(item.getCell3().toString());

            // An empty poster hides the whole "Posted by ... on ..." line, which is what happens
            // on the placeholder row.
            if (item.getCell5().toString().equals("")) {
                holder.mCreated.setText("");
            } else {
                holder.mCreated.setText("Posted by " + item.getCell5().toString() + " on " + item.getCell6().toString() + ".");
            }


            final String url = item.getCell4().toString();

            // URLs shorter than three characters get no download button; the placeholder row's
            // empty URL is one such case.
            if (url.length() < 3) {
                holder.mURL.setVisibility(View.GONE);
            } else {
                final String Type_ = item.getCell7().toString();
                holder.mURL.setVisibility(View.VISIBLE);
                holder.mURL.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Type 2 is a YouTube link: try the app first, then the browser
                        if (Type_.equals("2")) {
                            final String[] urlid = url.split("youtu.be/");
                            final Intent applicationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + urlid[1]));
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + urlid[1]));
                            try {
                                // startActivity throws ActivityNotFoundException when no app
                                // handles the vnd.youtube scheme, so the catch opens the watch
                                // page instead.
                                startActivity(applicationIntent);
                            } catch (ActivityNotFoundException ex) {
                                startActivity(browserIntent);
                            }
                        } else {
                            // Any other type id is handed to Download, together with
                            // Common.FileUrl and this row's URL.
                            new Download(TutorialBySchool.this, Common.FileUrl, url).execute("");
                        }
                    }
                });
            }
            return convertView;
        }

        private class ViewHolder {

            TextView mName;
            TextView mCategory;
            TextView mType_;
            ImageButton mURL;
            TextView mCreated;


        }


    }

    /**
     * Sends one request and parses the reply according to the step it copied, so a step 1 reply
     * and a step 3 reply are never confused even when both are in flight.
     */
    private class school_tutorialHandler extends AsyncTask<String, Void, Boolean> {
        private ProgressDialog progressDialog;
        // The step this request was made for, kept apart from a later request's.
        private final int SearchFor = TutorialBySchool.this.SearchFor;

        /**
         * Sends args[0], the caller's key/value request, to the app endpoint, and the reply
         * replaces the activity's result field. Any exception leaves false.
         */
        protected Boolean doInBackground(final String... args) {
            Boolean b = false;
            try {
                String StrParam = args[0].toString();
                String path_ = Url + "api/app/?Params=" + URLEncoder.encode(StrParam, "utf-8");
                result = new CallAPI().Call(path_);
                b = true;
            } catch (Exception e) {
            }
            return b;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(TutorialBySchool.this);
            progressDialog.setMessage("Loading, Please wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        protected void onPostExecute(final Boolean result) {
            // Step 3 clears the list before checking whether the request succeeded, so old results
            // are gone even when the new request fails.
            if (SearchFor == 3) {
                itemList.clear();
            }
            if (result) {
                try {
                    int eventType;
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    factory.setNamespaceAware(true);

                    parser = factory.newPullParser();
                    // The response wraps the XML in three extra characters at each end
                    parser.setInput(new StringReader(TutorialBySchool.this.result.toString().substring(3, TutorialBySchool.this.result.toString().length() - 3)));
                    eventType = parser.getEventType();
                    String Name = "";
                    String CategoryName = "";
                    String Type_ = "";
                    String UserName = "";
                    String Date_ = "";
                    String typeid = "";
                    String URL = "";
                    String name = "";
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        switch (eventType) {
                            case XmlPullParser.START_TAG:
                                name = parser.getName();
                                // Step 3 keeps one value per tag until the closing Table. Step 1
                                // ignores Table and appends every CategoryID and CategoryName to
                                // the end of URL and Name, using them as accumulators.
                                if (SearchFor == 3) {
                                    if (name.equals("Name")) {
                                        Name = parser.nextText();
                                    } else if (name.equals("CategoryName")) {
                                        CategoryName = parser.nextText();
                                    } else if (name.equals("TypeName")) {
                                        Type_ = parser.nextText();
                                    } else if (name.equals("UserName")) {
                                        UserName = parser.nextText();
                                    } else if (name.equals("URL")) {
                                        URL = parser.nextText();
                                    } else if (name.equals("Date")) {
                                        Date_ = parser.nextText();
                                    } else if (name.equals("Type_")) {
                                        typeid = parser.nextText();
                                    }
                                } else if (SearchFor == 1) {
                                    // Category ids and names are collected as "~"-separated lists
                                    if (name.equals("CategoryID")) {
                                        URL += parser.nextText() + "~";
                                    } else if (name.equals("CategoryName")) {
                                        Name += parser.nextText() + "~";
                                    }
                                }
                                break;
                            case XmlPullParser.END_TAG:
                                name = parser.getName();
                                if (SearchFor == 3) {
                                    // Each closing Table becomes one row, and the fields are then
                                    // reset so a missing tag gives an empty cell rather than the
                                    // previous row's value.
                                    if (name.equals("Table")) {
                                        itemList.add(new Model(
                                                Name,
                                                CategoryName,
                                                Type_,
                                                URL,
                                                UserName,
                                                Date_,
                                                typeid,
                                                null,
                                                null,
                                                null
                                        ));
                                        Name = "";
                                        CategoryName = "";
                                        Type_ = "";
                                        UserName = "";
                                        Date_ = "";
                                        typeid = "";
                                        URL = "";
                                    }
                                }
                                break;
                        }
                        eventType = parser.next();
                    }
                    parser = null;
                    if (SearchFor == 3) {
                        if (itemList.size() == 0) {
                            // A search that matched nothing still shows one placeholder row. Its
                            // empty URL and empty poster hide the button and the "posted by" line.
                            itemList.add(new Model(
                                    "",
                                    "No Recrods.",
                                    "",
                                    "",
                                    "",
                                    "",
                                    "",
                                    null,
                                    null,
                                    null
                            ));
                        }
                        adapter.notifyDataSetChanged();
                        if (!isDestroyed()) progressDialog.dismiss();
                    } else if (SearchFor == 1) {
                        // Removes the trailing "~": for example, "Maths~Science~" becomes
                        // "Maths~Science" and then splits into two entries. When no category came
                        // back, both strings stay empty, and split yields one empty name and one
                        // empty id.
                        if (Name.length() > 0) {
                            Name = Name.substring(0, Name.toString().length() - 1);
                            URL = URL.substring(0, URL.toString().length() - 1);
                        }
                        SubSubjectNameList = Name.split("~");
                        SubSubjectValList = URL.split("~");
                        Spinner spSubSubject = dialogLayout.findViewById(R.id.spSubSubject);
                        // Only the spinner's adapter is replaced. Apply indexes into the arrays
                        // assigned just above.
                        spSubSubject.setAdapter(new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, SubSubjectNameList));
                        if (!isDestroyed()) progressDialog.dismiss();
                    }
                } catch (final Exception ex) {
                    RaiseToast("Enter valid details?");
                }
            } else {
                RaiseToast("Enter valid details?");
            }
            // Runs after both steps and on failure, dropping the parser and the reply text. The
            // next request assigns a fresh reply in doInBackground.
            clearAllObjects();
            if (!isDestroyed()) progressDialog.dismiss();
            super.onPostExecute(result);
        }
    }

    private void RaiseToast(String msg) {
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    }

    private void clearAllObjects() {
        parser = null;
        result = null;
    }
}
