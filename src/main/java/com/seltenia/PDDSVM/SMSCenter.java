/*
 * Lists the SMS messages sent to the current student and lets the user filter them by a chosen
 * date. onCreate loads the list using the school, session and student ids from shared preferences.
 * The floating button opens a date dialog, and its Apply button runs the same request with an
 * extra SmsSendName value holding the date. SMSCenterHandler fetches the response in the
 * background, then on the UI thread fills smsList with one Model per Table row, or a single No
 * Records. row when none came back. SMSCenterAdapter shows each row's message and posted-by line
 * and hides the list_row views it does not use.
 */
package com.seltenia.PDDSVM;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.StringReader;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class SMSCenter extends Common {

    XmlPullParser parser;
    /**
     * Shared with the adapter; every completed request clears it before refilling it.
     */
    private ArrayList<Model> smsList;
    SharedPreferences sh;
    StringBuilder result = new StringBuilder();
    SMSCenterAdapter adapter = null;
    DownloadManager dm = null;
    private Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smscenter);

        sh = getSharedPreferences("onmouseclick_UserInfo_app", Context.MODE_PRIVATE);
        smsList = new ArrayList<>();
        ListView lview = findViewById(R.id.lv_SMSLIST);
        adapter = new SMSCenterAdapter(this, smsList);
        lview.setAdapter(adapter);
        // RecipientType is sent as 2 and the student is identified by the stored UserID; missing
        // preferences become empty values.
        new SMSCenterHandler().execute("gtSMS~schoolid\u0152" + sh.getString("SchoolID", "") + "~RecipientType\u01522~GetType\u0152-10~SessionID\u0152" + sh.getString("SessionID", "") + "~StudentID\u0152" + sh.getString("UserID", ""));

        // The dialog is built once and reused, so the DatePicker keeps the last chosen date
        // between openings.
        final View dialogLayout = LayoutInflater.from(context).inflate(R.layout.homework_search, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(dialogLayout);
        builder.setTitle("");

        final DatePicker datePicker = dialogLayout.findViewById(R.id.datePicker1);

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();

            }
        });

        builder.setPositiveButton("Apply", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int day = datePicker.getDayOfMonth();
                // DatePicker months are zero-based, hence the +1. Picking day 5 of the month at
                // index 2 gives the year followed by /3/5, with no zero padding.
                int month = datePicker.getMonth() + 1;
                int year = datePicker.getYear();

                String date_ = year + "/" + month + "/" + day;
                // Same request as the first load plus SmsSendName carrying the date. A new task
                // object is created because an AsyncTask instance can run only once.
                new SMSCenterHandler().execute("gtSMS~schoolid\u0152" + sh.getString("SchoolID", "") + "~RecipientType\u01522~GetType\u0152-10~SessionID\u0152" + sh.getString("SessionID", "") + "~SmsSendName\u0152" + date_ + "~StudentID\u0152" + sh.getString("UserID", ""));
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
    }

    private class SMSCenterHandler extends AsyncTask<String, Void, Boolean> {
        private ProgressDialog progressDialog;

        @Override
        protected Boolean doInBackground(String... params) {
            Boolean IsSuccess;

            try {
                // The whole parameter string is encoded as one Params value, and the raw response
                // is kept in result for onPostExecute.
                String path_ = Url + "api/app/?Params=" + URLEncoder.encode(params[0], "utf-8");
                result = new CallAPI().Call(path_);
                IsSuccess = true;
            } catch (Exception e) {
                IsSuccess = false;

            }
            return IsSuccess;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(SMSCenter.this);
            progressDialog.setMessage("Loading, Please wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();

        }

        @Override
        protected void onPostExecute(Boolean IsSuccess) {
            // Cleared before the outcome is checked, so a failed request leaves an empty list with
            // no placeholder after the refresh below.
            smsList.clear();

            if (IsSuccess) {
                try {
                    String nMessage = "";
                    String CreatedDate = "";
                    String CreatedBy = "";

                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    factory.setNamespaceAware(true);
                    parser = factory.newPullParser();
                    // Three characters are stripped from each end. A response shorter than six
                    // characters, or malformed XML, throws into the catch below.
                    parser.setInput(new StringReader(result.toString().substring(3, result.toString().length() - 3)));
                    String start_tag;
                    int event_type = parser.getEventType();

                    // Set when the first Table opens and never reset, so only fields that appear
                    // before the first row are ignored.
                    int tableNo = 0;

                    while (event_type != XmlPullParser.END_DOCUMENT) {
                        switch (event_type) {
                            case XmlPullParser.START_TAG:
                                start_tag = parser.getName();
                                if (start_tag.equals("Table")) {
                                    tableNo = 1;
                                } else if (start_tag.equals("Content") && tableNo == 1) {
                                    nMessage = parser.nextText();
                                } else if (start_tag.equals("SentBy") && tableNo == 1) {
                                    // The prefixes are added here so the two parts join directly.
                                    // SentBy Office and SentOn D give Posted By Office on D, and a
                                    // row without SentOn shows only the posted-by part.
                                    CreatedBy = "Posted By " + parser.nextText();
                                } else if (start_tag.equals("SentOn") && tableNo == 1) {
                                    CreatedDate = " on " + parser.nextText();
                                }
                                break;

                            case XmlPullParser.END_TAG:
                                start_tag = parser.getName();
                                if (start_tag.equals("Table")) {
                                    // Only cell1 and cell2 are filled; the adapter reads no other
                                    // cells.
                                    smsList.add(new Model(nMessage, CreatedBy + CreatedDate, null, null, null, null, null, null, null, null));
                                    nMessage = "";
                                    CreatedDate = "";
                                    CreatedBy = "";
                                }
                                break;
                            default:
                                break;
                        }
                        event_type = parser.next();

                    }
                    parser = null;
                    // Reached only when parsing completes; after a parse error, the rows read so
                    // far remain and no placeholder is added.
                    if (smsList.size() == 0) {
                        smsList.add(new Model("No Records.", "", null, null, null, null, null, null, null, null));
                    }

                } catch (Exception e) {
                    RaiseToast("Enter valid details?");
                }
            } else {
                RaiseToast("Enter valid details?");
            }
            // Runs for every outcome, so the list view matches the cleared or refilled smsList.
            adapter.notifyDataSetChanged();
            // Dropping result here is fine: the next doInBackground assigns it before it is parsed
            // again.
            clearAllObjects();
            if (!isDestroyed()) progressDialog.dismiss();
            super.onPostExecute(IsSuccess);
        }
    }

    private void RaiseToast(String msg) {
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    }

    private void clearAllObjects() {
        parser = null;
        result = null;

    }

    /**
     * Adapter over smsList using the list_row layout. Only the message and the created line
     * are shown.
     */
    public class SMSCenterAdapter extends BaseAdapter {

        Activity activity;
        public ArrayList<Model> smsList;

        public SMSCenterAdapter(Activity activity, ArrayList<Model> smsList) {
            super();
            this.activity = activity;
            this.smsList = smsList;
        }

        public int getCount() {
            return smsList.size();
        }

        public Object getItem(int position) {
            return smsList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            LayoutInflater inflater = activity.getLayoutInflater();
            if (convertView == null) {

                convertView = inflater.inflate(R.layout.list_row, null);
                holder = new ViewHolder();

                holder.mNoticeBoardName = convertView.findViewById(R.id.tvNoticeBoradeName);
                holder.mSubject = convertView.findViewById(R.id.tvSubject);
                holder.mMessage = convertView.findViewById(R.id.tvMessage);
                holder.mCreated = convertView.findViewById(R.id.tvCreatedDetails);
                holder.ibDownload = convertView.findViewById(R.id.ibDownload);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Model item = smsList.get(position);
            holder.mMessage.setText(item.getCell1().toString());
            // The line limit is set on every bind, so a recycled row never keeps a different
            // limit.
            holder.mMessage.setMaxLines(20);
            holder.isCheck = false;

            holder.mCreated.setVisibility(View.VISIBLE);
            holder.mCreated.setText(item.getCell2().toString());

            // These list_row views have no values in this list, so they are hidden on every bind.
            holder.ibDownload.setVisibility(View.GONE);
            holder.mNoticeBoardName.setVisibility(View.GONE);
            holder.mSubject.setVisibility(View.GONE);

            return convertView;
        }

        private class ViewHolder {
            TextView mNoticeBoardName;
            TextView mSubject;
            TextView mMessage;
            TextView mCreated;
            ImageButton ibDownload;
            boolean isCheck;

        }
    }

}
