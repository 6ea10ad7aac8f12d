/*
 * Shows homework entries fetched from the server for the user whose IDs are kept in shared
 * preferences, and lets the user reload the list for a date picked in a dialog. onCreate binds a
 * ListView to HomeworkAdapter over homeworkList and starts a HomeworkHandler; the dialog's Apply
 * button starts another one that also sends a Date_ value. Each handler fetches the reply off the
 * UI thread into the shared result field. Back on the UI thread it parses that reply as XML into
 * Model rows, refreshes the adapter and then nulls result and parser. The adapter shows each Model
 * as a row with a collapsible message and an optional download button.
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

public class HomeWork extends Common {
    /**
     * Created fresh in each onPostExecute and set back to null when parsing ends.
     */
    XmlPullParser parser;
    /**
     * Written by doInBackground and read by onPostExecute of the same task. clearAllObjects then
     * sets it to null, so it holds a value only between those two steps.
     */
    StringBuilder result = new StringBuilder();
    /**
     * The adapter is given this same list object, so onPostExecute refreshes the screen by editing
     * the list and calling notifyDataSetChanged.
     */
    private ArrayList<Model> homeworkList;
    HomeworkAdapter adapter = null;
    DownloadManager dm = null;
    SharedPreferences sh;
    private Context context = this;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_work);

        // Supplies SchoolID, SessionID and UserID for every request; a missing key is sent as an
        // empty string.
        sh = getSharedPreferences("onmouseclick_UserInfo_app", MODE_PRIVATE);
        homeworkList = new ArrayList<Model>();
        ListView lview = findViewById(R.id.lvHomeworkList);
        adapter = new HomeworkAdapter(this, homeworkList);
        lview.setAdapter(adapter);
        new HomeworkHandler().execute("gethomework~Ishomework\u01521~schoolid\u0152" + sh.getString("SchoolID", "") + "~GetType\u0152-10" + "~SessionID\u0152" + sh.getString("SessionID", "") + "~UserID\u0152" + sh.getString("UserID", "") + "~UserTypeid\u01523~NoticeBoardNameID\u01523");

        LayoutInflater inflater = LayoutInflater.from(context);
        // The dialog is built once and reused on every FAB click, so the DatePicker keeps the last
        // date chosen.
        final View dialogLayout = inflater.inflate(R.layout.homework_search, null);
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
                // DatePicker months count from 0, so 1 is added to send the calendar month number.
                int month = datePicker.getMonth() + 1;
                int year = datePicker.getYear();
                // Parts are not zero-padded: picker month index 2 and day 5 give the year followed
                // by /3/5.
                String date_ = year + "/" + month + "/" + day;
                // Same request as the first load with a Date_ pair added; its rows replace the
                // current list instead of being added to it.
                new HomeworkHandler().execute("gethomework~Ishomework\u01521~schoolid\u0152" + sh.getString("SchoolID", "") + "~GetType\u0152-10" + "~SessionID\u0152" + sh.getString("SessionID", "") + "~Date_\u0152" + date_ + "~UserID\u0152" + sh.getString("UserID", "") + "~UserTypeid\u01523~NoticeBoardNameID\u01523");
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

    private void RaiseToast(String msg) {
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    }

    /**
     * A new instance is made for each request, since an AsyncTask runs only once. onPreExecute and
     * onPostExecute run on the UI thread and doInBackground runs off it.
     */
    private class HomeworkHandler extends AsyncTask<String, Void, Boolean> {


        private ProgressDialog progressDialog;

        protected Boolean doInBackground(String... params) {
            boolean b = true;
            try {
                // The whole parameter string is URL-encoded as UTF-8 and sent as one query value,
                // so each ~ goes out as %7E.
                String path_ = Common.Url + "api/app/?Params=" + URLEncoder.encode(params[0], "utf-8");
                result = new CallAPI().Call(path_);


            } catch (Exception e) {
                // Any failure, whether in encoding or in the call, ends up here; onPostExecute
                // then shows the toast.
                b = false;
            }
            return b;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(HomeWork.this);
            progressDialog.setMessage("Loading, Please wait...");
            // Not cancelable, so the user cannot reach the screen until onPostExecute dismisses
            // it.
            progressDialog.setCancelable(false);
            progressDialog.show();

        }

        @Override
        protected void onPostExecute(Boolean IsSuccess) {
            // Cleared before the success check, so a failed call leaves the list empty, with no
            // placeholder row.
            homeworkList.clear();
            if (IsSuccess) {
                try {
                    // Values for one row; they build up across start tags until the closing Table
                    // tag.
                    String HomeWorkDate = "", Subject = "", nMessage = "", CreatedDate = "", CreatedBy = "", Attachment = "";
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    factory.setNamespaceAware(true);
                    parser = factory.newPullParser();
                    // Drops three characters from each end of the reply, then removes the escaped
                    // \r and \n sequences and finally every remaining backslash. This order
                    // matters: if backslashes were removed first, each \r would be left as a stray
                    // letter r.
                    parser.setInput(new StringReader(result.toString().substring(3, result.toString().length() - 3).replaceAll("\\\\r", "").replaceAll("\\\\n", "").replaceAll("\\\\", "")));
                    int eventType = parser.getEventType();
                    String name = null;
                    // 1, 2 or 3 after a Table, Table1 or Table2 start tag. The value is not reset
                    // at a closing tag, so fields are kept only until another table start tag
                    // appears.
                    int tableNo = 0;
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        switch (eventType) {
                            case XmlPullParser.START_TAG: {
                                name = parser.getName();
                                if (name.equals("Table")) {
                                    tableNo = 1;
                                } else if (name.equals("Table1")) {
                                    tableNo = 2;
                                } else if (name.equals("Table2")) {
                                    tableNo = 3;
                                } else if (name.equals("HomeWorkDate") && tableNo == 1) {
                                    HomeWorkDate = parser.nextText();
                                } else if (name.equals("SubjectTitle") && tableNo == 1) {
                                    Subject = parser.nextText();
                                } else if (name.equals("ContentText") && tableNo == 1) {
                                    nMessage = parser.nextText();
                                } else if (name.equals("CreatedBy") && tableNo == 1) {
                                    CreatedBy = "Posted By " + parser.nextText();
                                } else if (name.equals("CreatedDate") && tableNo == 1) {
                                    // Keeps the first 20 characters of the text. A shorter value
                                    // throws, and the catch below handles it.
                                    CreatedDate = " on " + parser.nextText().substring(0, 20);
                                } else if (name.equals("AttachmentURL")) {
                                    Attachment = parser.nextText();
                                }
                                break;
                            }

                            case XmlPullParser.END_TAG: {
                                name = parser.getName();
                                if (name.equals("Table")) {
                                    // One Model is built per closing Table tag. Cell 4 joins the
                                    // two created parts, for example "Posted By " + name + " on "
                                    // + date.
                                    homeworkList.add(new Model(HomeWorkDate, Subject, nMessage, CreatedBy + CreatedDate, Attachment, null, null, null, null, null));
                                    // Reset, so a field that a later row leaves out comes out
                                    // empty instead of carrying the value of the row before.
                                    HomeWorkDate = "";
                                    Subject = "";
                                    nMessage = "";
                                    CreatedDate = "";
                                    CreatedBy = "";
                                    Attachment = "";
                                } else if (name.equals("Table2")) {
                                }
                                break;
                            }
                        }
                        eventType = parser.next();
                    }
                    parser = null;
                    // The placeholder text goes in the subject slot, so the list still shows a row
                    // saying there is nothing to display.
                    if (homeworkList.size() == 0) {
                        homeworkList.add(new Model("", "No Records.", "", "", "", null, null, null, null, null));
                    }
                } catch (Exception e) {
                    // Rows added before the error stay in the list and are shown together with the
                    // toast.
                    RaiseToast("Enter valid details?");
                }

            } else {
                RaiseToast("Enter valid details?");
            }
            adapter.notifyDataSetChanged();
            clearAllObjects();
            // Dismissing the dialog is skipped when the activity has already been destroyed.
            if (!isDestroyed()) progressDialog.dismiss();

            super.onPostExecute(IsSuccess);
        }
    }

    public class HomeworkAdapter extends BaseAdapter {
        Activity activity;
        public ArrayList<Model> homeworkList;

        public HomeworkAdapter(Activity activity, ArrayList<Model> homeworkList) {
            super();
            this.activity = activity;
            this.homeworkList = homeworkList;
        }

        @Override
        public int getCount() {
            return homeworkList.size();
        }

        @Override
        public Object getItem(int position) {
            return homeworkList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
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

            Model item = homeworkList.get(position);
            holder.mNoticeBoardName.setText(item.getCell1().toString());
            holder.mSubject.setText(item.getCell2().toString());
            holder.mMessage.setText(item.getCell3().toString());
            // A recycled row starts expanded again, as a new one does.
            holder.mMessage.setMaxLines(20);
            // isCheck false means the message is expanded to 20 lines; true means it is collapsed
            // to 2.
            holder.isCheck = false;
            final ViewHolder clickHolder = holder;
            // A new listener is set on each bind, tied to this holder, so each tap switches
            // between 20 and 2 lines.
            holder.mMessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickHolder.isCheck) {
                        clickHolder.mMessage.setMaxLines(20);
                        clickHolder.isCheck = false;
                    } else {
                        clickHolder.mMessage.setMaxLines(2);
                        clickHolder.isCheck = true;
                    }
                }
            });
            holder.mCreated.setText(item.getCell4().toString());


            // The download button appears only when the attachment value is longer than 10
            // characters; an empty value hides it.
            if (item.getCell5().toString().length() > 10) {
                final String dwnld = item.getCell5().toString();
                holder.ibDownload.setVisibility(View.VISIBLE);
                holder.ibDownload.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Starts a Download task built from FileUrl and this row's attachment
                        // value.
                        new Download(HomeWork.this, FileUrl, dwnld).execute("");
                    }
                });
            } else {
                // Hidden explicitly, so a recycled row does not keep the button of the row it
                // showed before.
                holder.ibDownload.setVisibility(View.GONE);
            }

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

    /**
     * Drops the parser and the response text once a result has been shown.
     */
    private void clearAllObjects() {
        parser = null;
        result = null;
    }
}
