/*
 * Shows the current student's exam terms in a list, each row offering a report card download.
 * onCreate binds an adapter to an empty list and starts ExaminationHandler, which fetches XML on a
 * background thread and then, on the UI thread, parses it into Model rows (cell1 the term id,
 * cell2 the term name) and tells the adapter to redraw. The school, session, class and user ids
 * come from the shared preferences opened in onCreate, so both the fetch and each row's download
 * link depend on them being stored already. The raw response is held in result only until parsing
 * ends.
 */
package com.seltenia.PDDSVM;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.StringReader;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class Examination  extends Common {
    XmlPullParser parser;
    /**
     * Same list object the adapter holds, so rows appended during parsing appear after
     * notifyDataSetChanged without handing the adapter a new list.
     */
    private ArrayList<Model> termList;
    private ProgressDialog progressDialog;
    /**
     * Written on the background thread and read in onPostExecute; clearAllObjects sets it to null
     * after each parse, success or failure.
     */
    StringBuilder result = new StringBuilder();
    SharedPreferences sh;
    ExaminationAdapter adapter = null;
    DownloadManager dm = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_examination);
        sh = getSharedPreferences("onmouseclick_UserInfo_app", MODE_PRIVATE);
        termList = new ArrayList<Model>();
        ListView lview = findViewById(R.id.lvExaminationList);
        adapter = new ExaminationAdapter(this,termList);
        lview.setAdapter(adapter);
        // The argument is not read by doInBackground, which builds its request from the stored
        // preferences.
        new ExaminationHandler().execute("");
    }
    /**
     * Renders each Model as a term name with a download button; it keeps the activity's list by
     * reference, so later additions show after a notify.
     */
    public class ExaminationAdapter extends BaseAdapter {
        Activity activity;
        public ArrayList<Model> termList;
        /*************
         * ExaminationAdapter Constructor
         *****************/
        public ExaminationAdapter(Activity activity, ArrayList<Model> termList) {
            super();
            this.activity = activity;
            this.termList = termList;
        }
        @Override
        public int getCount() {
            return termList.size();
        }
        @Override
        public Object getItem(int position) {
            return termList.get(position);
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = activity.getLayoutInflater();
            final ViewHolder holder;
            // Recycled row views are reused, and the ViewHolder kept in the tag spares repeated
            // findViewById calls.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.examination_list, null);
                holder = new ViewHolder();
                holder.mTermName = convertView.findViewById(R.id.tvTermName);
                holder.ibDownload = convertView.findViewById(R.id.ibDownload);
                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }
            Model item = termList.get(position);
            // cell2 holds the term name; the placeholder row added when parsing finds nothing puts
            // "No Records." here.
            holder.mTermName.setText(item.getCell2().toString());
            final String termID = item.getCell1().toString();
            // No term id means there is no report card to download
            if (termID.isEmpty())
                holder.ibDownload.setVisibility(View.GONE);
            else {
                // Visibility is set in both branches because a recycled row may still carry the
                // hidden state of an earlier item.
                holder.ibDownload.setVisibility(View.VISIBLE);
                // Open the report card download
                holder.ibDownload.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each parameter is name, separator, value, and pairs are joined by "~".
                        // termID is captured per row, so each button opens its own term.
                        String url = Url + "file/reportCard/?Params=reportcard~Schoolid" + "\u0152" + sh.getString("SchoolID", "") + "~SessionID" + "\u0152" + sh.getString("SessionID", "") + "~StudentID" + "\u0152" + sh.getString("UserID", "") + "~termid" +
                                "\u0152"+termID+"~UserID" + "\u0152" + sh.getString("LoginID", "");
                        // ACTION_VIEW hands the URL to whichever installed app handles it, which
                        // then performs the download.
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        startActivity(i);
                        if (progressDialog != null)
                            if (!isDestroyed()) progressDialog.dismiss();
                        RaiseToast("Please Wait. It is downloading!!");
                    }
                });
            }

            return convertView;
        }
        private class ViewHolder {
            TextView mTermName;
            ImageButton ibDownload;
        }
    }
    private class ExaminationHandler extends AsyncTask<String, Void, Boolean> {
        private ProgressDialog progressDialog;
        @Override
        protected Boolean doInBackground(String... params) {
            try {
                // The whole Params value is URL-encoded so the separators and "~" survive the
                // query string; schoolid is fixed to "1" and the stored class id travels under the
                // PageSize name.
                String path_ = Url+"api/app/?Params="+ URLEncoder.encode("getdesign" + "~" + "schoolid" + "\u0152" + "1"+ "~PageSize" + "\u0152" + sh.getString("ClassID","")
                        + "~SessionID" + "\u0152" + sh.getString("SessionID", "")+ "~GetType" + "\u0152" + "-10", "utf-8");
                // Any exception here, including from the network call, makes the task return
                // false, which onPostExecute turns into a toast.
                result = new CallAPI().Call(path_);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Initialize `progressDialog` and set the properties
            progressDialog = new ProgressDialog(Examination.this);
            progressDialog.setMessage("Loading, Please wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        @Override
        protected void onPostExecute(Boolean IsSuccess) {
            String TermName = "", TermID = "";
            if (IsSuccess) {
                try {
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    factory.setNamespaceAware(true);
                    parser = factory.newPullParser();
                    // Three characters are cut from each end of the response before parsing; a
                    // response shorter than six characters makes substring throw, which falls into
                    // the catch and shows the toast.
                    parser.setInput(new StringReader(result.toString().substring(3, result.toString().length()-3)));
                    // TableNo becomes 1 at the first Table start tag and is never reset, so TermID
                    // elements seen before any Table are skipped, while TermName is read wherever
                    // it appears.
                    int eventType =  parser.getEventType(),TableNo = 0;
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        String name = null;
                        switch (eventType) {
                            case XmlPullParser.START_TAG:
                                name = parser.getName();
                                if (name.equals("Table"))
                                    TableNo = 1;
                                else if(name.equals("TermID") && TableNo == 1)
                                    TermID = parser.nextText();
                                else if(name.equals("TermName"))
                                    TermName = parser.nextText();
                                break;
                            case XmlPullParser.END_TAG:
                                name = parser.getName();
                                if (name.equals("Table")) {
                                    // Each closing Table tag emits one row from the values
                                    // gathered since the last one, then clears them so a field
                                    // missing from the next Table stays empty instead of
                                    // repeating; e.g. a Table with TermID 5 and TermName "Term 1"
                                    // gives Model("5", "Term 1", nulls).
                                    termList.add(new Model(TermID,TermName, null, null, null, null, null, null, null, null));
                                    TermID = "";TermName = "";
                                }
                                break;
                            default:
                                break;
                        }
                        eventType = parser.next();
                    }
                    parser = null;
                    // The placeholder's empty term id makes getView hide its download button.
                    if (termList.size() == 0)
                        termList.add(new Model("","No Records.", null, null, null, null, null, null, null, null));
                    adapter.notifyDataSetChanged();
                }

                catch (Exception ex) {
                    RaiseToast("Enter valid details?");
                }
            }
            else {
                RaiseToast("Enter valid details?");
            }
            // Runs on success and failure alike; the dialog is dismissed only while the activity
            // still exists.
            clearAllObjects();
            if (!isDestroyed()) progressDialog.dismiss();
            super.onPostExecute(IsSuccess);
        }
    }
    private void RaiseToast(String msg)
    {
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    }
    private void clearAllObjects(){
        parser = null;
        result = null;
    }
}
