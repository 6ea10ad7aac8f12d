/*
 * Lets the user pick a subject and a sub-subject in a search dialog, then lists the matching
 * videos and opens them in YouTube. All three steps go through onmouseclick_tutorialHandler, which
 * sends a Params query, parses the XML reply and acts on the step held in SearchFor. Step 1 fills
 * the subject spinner, step 2 fills the sub-subject spinner after a subject is picked, and step 3
 * refills videoList after Apply. Name and ID arrays are kept side by side, so a chosen name maps
 * to the ID sent in the next request. The reply field result is shared by every handler.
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
import android.widget.AdapterView;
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

public class OnmouseclickTutorial extends Common {

    StringBuilder result = new StringBuilder();
    XmlPullParser parser;
    SharedPreferences sh;
    onmouseclick_tutorialAdapter adapter = null;
    private ArrayList<Model> videoList;
    /**
     * These are start values used before the server lists arrive. The sub-subject name and value
     * arrays line up, so Apply before any sub-subject load sends 0.
     */
    String[] SubjectNameList={"---SELECT---"};
    String[] SubSubjectNameList={"---SELECT---"};
    String[] SubSubjectValList={"0"};
    /**
     * This is null until step 1 succeeds, and it is then filled in parallel with SubjectNameList.
     */
    String[] SubjectValueList;
    /**
     * The dialog's view holds both spinners, and handlers look the spinners up in it when their
     * data arrives.
     */
    View dialogLayout;
    private Context context = OnmouseclickTutorial.this;
    int SearchFor = 0;   //1 = Spinner Data, 2 = Sub Spinner Data, 3 = List


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onmouseclick_tutorial);

        sh = getSharedPreferences("onmouseclick_UserInfo_app", MODE_PRIVATE);
        videoList = new ArrayList<Model>();
        ListView lview = findViewById(R.id.lvonmouseclick_tutorial);
        // The adapter keeps this same videoList object, so step 3's clear and add followed by
        // notifyDataSetChanged updates the list.
        adapter = new onmouseclick_tutorialAdapter(this, videoList);
        lview.setAdapter(adapter);
         // The search dialog is built once here and reused every time the fab is tapped.
         dialogLayout = LayoutInflater.from(context).inflate(R.layout.search_with_two_spinner, null);
         AlertDialog.Builder builder = new AlertDialog.Builder(context);
         builder.setView(dialogLayout);
        builder.setTitle("Search Video");

        // Must be set before the handler is made, because each handler keeps the step it was made
        // for to choose its branch.
        SearchFor = 1;
		new onmouseclick_tutorialHandler().execute("gfcvlist~GetType"+'\u0152'+"-10");


        // The sub-subject spinner starts with only ---SELECT---, and step 2 replaces its adapter.
        Spinner spSubSubject = dialogLayout.findViewById(R.id.spSubSubject);
        ArrayAdapter subjectarray = new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, SubSubjectNameList);
        spSubSubject.setAdapter(subjectarray);


         builder.setNegativeButton(
                 "Cancel",
                 new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int id) {
                         // Cancel keeps any list already shown. If nothing has loaded, it adds the
                         // No Recrods. placeholder row.
                         if( videoList.size() == 0) {
                             videoList.add(new Model("No Recrods.","",null,null,null,null,null,null,null,null));

                         }
                         adapter.notifyDataSetChanged();
                         dialog.dismiss();
                     }
                 });
         builder.setPositiveButton(
                 "Apply",
                 new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int id) {
                         // Maps the selected name back to its ID by position. With the start
                         // arrays, ---SELECT--- is at index 0 and sends 0. When names repeat,
                         // indexOf returns the first one, so that one's ID is sent.
                         String SubSubjectID= SubSubjectValList[Arrays.asList(SubSubjectNameList).indexOf(spSubSubject.getSelectedItem().toString())];
                         SearchFor = 3;
						 new onmouseclick_tutorialHandler().execute("getFixSubCou~FixSubCourseID"+'\u0152'+SubSubjectID+"~GetType"+'\u0152'+"-11");
                     }
                 });

         // The fab shows this same dialog each time, so spinner choices remain between openings.
         AlertDialog customAlertDialog =  builder.create();
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
             public void onClick(View view) {
                customAlertDialog.show();
            }
        });

        // Opens the search dialog at start, while the step 1 subject load is still running.
        fab.callOnClick();
    }

    /**
     * Binds videoList to tutorial_list rows, with Cell1 as the title and Cell2 as the video URL.
     */
    public class onmouseclick_tutorialAdapter extends BaseAdapter {
        Activity activity;
        public ArrayList<Model> videoList;

        public onmouseclick_tutorialAdapter(Activity activity,
                                     ArrayList<Model> videoListPara) {
            this.activity = activity;
            this.videoList = videoListPara;

        }

        public int getCount() {
            return videoList.size();
        }

        public Object getItem(int position) {
            return videoList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = activity.getLayoutInflater();
            final ViewHolder holder;

            if (convertView == null) {
                convertView = inflater
                        .inflate(R.layout.tutorial_list, null);
                holder = new ViewHolder();


                holder.mSubCourseName = convertView.findViewById(R.id.tvTitleName);
                holder.mURL = convertView.findViewById(R.id.ibURLIcon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Model item = videoList.get(position);
            holder.mSubCourseName.setText(item.getCell1().toString());
            String url = item.getCell2().toString();
            // Rows whose URL is shorter than 3 characters, such as the placeholder's empty string,
            // get no link button. Visibility is set in both branches because a recycled row keeps
            // its last setting.
            if(url.length()<3) {
                holder.mURL.setVisibility(View.GONE);
            }
            else
            {
                holder.mURL.setVisibility(View.VISIBLE);
            String[] urlid = url.split("youtu.be/");
                // Open the video in the YouTube app, falling back to the browser
                holder.mURL.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent applicationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + urlid[1]));
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + urlid[1]));
                        try {
                            startActivity(applicationIntent);
                        } catch (ActivityNotFoundException ex) {
                            startActivity(browserIntent);
                        }
                    }
                });
            }
            return convertView;
        }

        private class ViewHolder {
            TextView    mSubCourseName;
            ImageButton       mURL;
        }
    }


    private void RaiseToast(String ToastMsg) {
        Toast.makeText(getApplicationContext(), ToastMsg, Toast.LENGTH_LONG)
                .show();
    }
    private void clearAllObjects() {
        parser = null;
        result = null;
    }
    /**
     * Runs one step of the search. doInBackground sends params[0], and onPostExecute parses the
     * reply according to the step captured in this handler's SearchFor.
     */
    private class onmouseclick_tutorialHandler extends AsyncTask<String, Void, Boolean> {
        private ProgressDialog progressDialog;
        // The step this request was made for, kept apart from a later request's.
        private final int SearchFor = OnmouseclickTutorial.this.SearchFor;
        @Override
        protected Boolean doInBackground(String... params) {
            // Any exception while encoding or calling leaves this false, and onPostExecute then
            // shows the toast.
            Boolean b = false;
            try {
				// params[0] is the whole Params query, encoded as a single value.
				String path_ = Url + "api/app/?Params="+URLEncoder.encode(params[0].toString(),"utf-8");
                result = new CallAPI().Call(path_);
                b = true;
            } catch (Exception e) {
            }
            return b;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(OnmouseclickTutorial.this);
            progressDialog.setMessage("Loading, Please wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Boolean IsSuccess) {
            // Only step 3 clears the video list, so spinner loads leave the shown videos in place.
            if(SearchFor==3) {
                videoList.clear();

            }
            if (IsSuccess) {
                try {
                    String SubCourseName = "";
                    String URL = "";


                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    factory.setNamespaceAware(true);
                    parser = factory.newPullParser();
                    // The XML payload is wrapped in three characters on each side
                    parser.setInput(new StringReader(result.toString().substring(3, result.toString().length() - 3)));
                    int eventType = parser.getEventType();
                    String currentTag = null;
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        switch (eventType) {
                            case XmlPullParser.START_TAG:
                                currentTag = parser.getName();
                                // Step 3 keeps one name and URL per row. Steps 1 and 2 instead
                                // append each name and ID followed by ~, building one string each.
                                if(SearchFor==3) {
                                    if (currentTag.equals("SubCourseName")) {
                                        SubCourseName = parser.nextText();
                                    } else if (currentTag.equals("URL")) {
                                        URL = parser.nextText();
                                    }
                                }
                                else if(SearchFor==1) {
                                    if (currentTag.equals("FixCourseVideoID")) {
                                        // For example, IDs 4 and 7 build 4~7~.
                                        URL += parser.nextText()+"~";
                                    } else if (currentTag.equals("CourseName")) {
                                        SubCourseName += parser.nextText()+"~";
                                    }
                                }
                                else if(SearchFor==2) {
                                    if (currentTag.equals("FixSubCourseID")) {
                                        URL += parser.nextText()+"~";
                                    } else if (currentTag.equals("SubCourseName")) {
                                        SubCourseName += parser.nextText()+"~";
                                    }
                                }
                                break;

                            case XmlPullParser.END_TAG:
                                currentTag = parser.getName();
                                if(SearchFor==3) {
                                    // Closing a Table element completes one video row, and
                                    // resetting the holders keeps a missing field from carrying
                                    // into the next row.
                                    if (currentTag.equals("Table")) {

                                        videoList.add(new Model(SubCourseName, URL, null, null, null, null, null, null, null, null));
                                        SubCourseName = "";
                                        URL = "";
                                    }
                                }
                                break;
                        }
                        eventType = parser.next();
                    }
                    parser = null;
                    if(SearchFor==3) {
                        if (videoList.size() == 0) {
                            videoList.add(new Model("No Recrods.", "", null, null, null, null, null, null, null, null));
                        }
                        if (!isDestroyed()) progressDialog.dismiss();
                    }
                    else if(SearchFor==1){
                        // Drops the trailing ~ before splitting, so A~B~ becomes A~B and splits
                        // into A and B. With no names both strings stay empty, and split returns
                        // one empty entry, so the spinner shows a single blank choice.
                        if(SubCourseName.length() > 0 ) {
                            SubCourseName = SubCourseName.substring(0, SubCourseName.toString().length() - 1);
                            URL = URL.substring(0, URL.toString().length() - 1);
                        }
                        SubjectNameList = SubCourseName.split("~");
                        SubjectValueList = URL.split("~");
                        // Replacing the adapter swaps the ---SELECT--- start entry for the loaded
                        // subjects.
                        Spinner spSubject = dialogLayout.findViewById(R.id.spSubject);
                        ArrayAdapter subjectarray = new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, SubjectNameList);
                        spSubject.setAdapter(subjectarray);
                        if (!isDestroyed()) progressDialog.dismiss();
                        // The listener is attached after the adapter, and each selection starts a
                        // step 2 load for that subject.
                        spSubject.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view,
                                                       int position, long id) {
                                // This sets the activity's field, not this handler's copy, so the
                                // handler made next captures step 2.
                                OnmouseclickTutorial.this.SearchFor = 2;
								// SubjectValueList is parallel to SubjectNameList.
								new onmouseclick_tutorialHandler().execute("getFixSubCou~SubjectID"+'\u0152'+SubjectValueList[position]+"~GetType"+'\u0152'+"-10");

                            }
                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {
                                // This toast appears when the spinner reports no selection.
                                RaiseToast("onNothingSelected");
                            }
                        });
                    }
                    else if(SearchFor==2){
                        if(SubCourseName.length() > 0 ) {
                            SubCourseName = SubCourseName.substring(0, SubCourseName.toString().length() - 1);
                            URL = URL.substring(0, URL.toString().length() - 1);
                        }
                        // Both sub-subject arrays are replaced together, which keeps names and IDs
                        // aligned for the lookup in Apply.
                        SubSubjectNameList = SubCourseName.split("~");
                        SubSubjectValList = URL.split("~");

                        Spinner spSubSubject = dialogLayout.findViewById(R.id.spSubSubject);
                        ArrayAdapter subjectarray = new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, SubSubjectNameList);
                        spSubSubject.setAdapter(subjectarray);
                        if (!isDestroyed()) progressDialog.dismiss();
                    }


                } catch (Exception ErrorMessage) {

                    // Parse failures and failed requests both end in this same toast.
                    RaiseToast("Enter valid details?");
                }

            } else {
                RaiseToast("Enter valid details?");
            }

            // Notifies and dismisses on every path, including errors, because the branches above do
            // so only on success.
            adapter.notifyDataSetChanged();
            if (!isDestroyed()) progressDialog.dismiss();
            clearAllObjects();
            super.onPostExecute(IsSuccess);
        }
    }
}
