/*
 * Shows class-work entries fetched from the school API and lets the user reload them for a chosen
 * date. onCreate reads the saved school, session and user IDs, binds class_workAdapter to
 * classWorkList and starts class_workHandler. The handler calls the API off the UI thread, then on
 * the UI thread parses the XML reply into Model rows and notifies the adapter. The date dialog's
 * Apply button starts a new handler with an extra Date_ parameter, and the floating button only
 * opens that dialog.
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

public class class_work extends Common {
    SharedPreferences sh;
    /**
     * Written by doInBackground on the worker thread and read in onPostExecute; clearAllObjects
     * sets it to null after every run, so each run must assign a new value before it is read.
     */
    StringBuilder result = new StringBuilder();
    /**
     * The same list object is handed to the adapter, and onPostExecute clears and refills it in
     * place, so it must not be reassigned after onCreate or the adapter would keep showing the old
     * list.
     */
    private ArrayList<Model> classWorkList;
    XmlPullParser parser;
    class_workAdapter adapter = null;
    DownloadManager dm = null;
    private Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_class_work);
        sh = getSharedPreferences("onmouseclick_UserInfo_app", MODE_PRIVATE);
        classWorkList = new ArrayList<Model>();
        final ListView lview = findViewById(R.id.lvclass_workList);
        adapter = new class_workAdapter(class_work.this, classWorkList);
        lview.setAdapter(adapter);
        new class_workHandler().execute("getclasswork~IsClassWork\u01521" + "~schoolid\u0152" + sh.getString("SchoolID", "") + "~GetType\u0152-10~SessionID\u0152" + sh.getString("SessionID", "") + "~UserID\u0152" + sh.getString("UserID", "") + "~UserTypeid\u01523~NoticeBoardNameID\u01520");


        // dialog for filtering class work by date
        View dialogLayout = LayoutInflater.from(context).inflate(R.layout.homework_search, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setView(dialogLayout);
        //set title
        builder.setTitle("");

        // get user input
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
                // DatePicker months count from zero, so one is added; a month index of 2 with day
                // 5 gives year + "/3/5", with no zero padding.
                int month = datePicker.getMonth() + 1;
                int year = datePicker.getYear();
                String date_ = year + "/" + month + "/" + day;
                // Same request as onCreate with Date_ inserted. A new handler is built on each tap
                // because an AsyncTask instance can be executed only once.
                new class_workHandler().execute("getclasswork~IsClassWork\u01521" + "~schoolid\u0152" + sh.getString("SchoolID", "") + "~GetType\u0152-10~SessionID\u0152" + sh.getString("SessionID", "") + "~Date_\u0152" + date_ + "~UserID\u0152" + sh.getString("UserID", "") + "~UserTypeid\u01523~NoticeBoardNameID\u01520");
            }
        });

        // The dialog is built once and reused by every button tap, so the DatePicker keeps the
        // last picked date between openings.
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
     * Called at the end of onPostExecute, after the list has been filled from result.
     */
    private void clearAllObjects() {
        parser = null;
        result = null;

    }

    /**
     * params[0] is the raw request string; the Boolean result only tells whether the API call
     * finished without throwing.
     */
    private class class_workHandler extends AsyncTask<String, Void, Boolean> {
        private ProgressDialog progressDialog;

        @Override
        protected Boolean doInBackground(String... params) {

            Boolean b;
            try {

                String path_ = Url + "api/app/?Params=" + URLEncoder.encode(params[0], "utf-8");
                result = new CallAPI().Call(path_);
                b = true;

            } catch (Exception e) {

                // Any exception, from encoding or from the call, is reported as false, and
                // onPostExecute then shows a toast instead of parsing.
                b = false;
            }

            return b;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            this.progressDialog = new ProgressDialog(class_work.this);
            this.progressDialog.setMessage("Loading, Please wait...");
            // Not cancelable, so the screen stays blocked until onPostExecute dismisses it.
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        }

        @Override
        protected void onPostExecute(Boolean IsSuccess) {
            // Cleared before the success check, so a failed call leaves the list empty, without
            // the "No Records." row.
            classWorkList.clear();

            if (IsSuccess) {

                try {
                    String HomeWorkDate = "";
                    String Subject = "";
                    String nMessage = "";
                    String CreatedDate = "";
                    String CreatedBy = "";
                    String Attachment = "";


                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    factory.setNamespaceAware(true);
                    parser = factory.newPullParser();
                    // strip the 3-character wrapper and escaped line breaks/backslashes from the response
                    parser.setInput(new StringReader(result.toString().substring(3, result.toString().length() - 3).replaceAll("\\\\r", "").replaceAll("\\\\n", "").replaceAll("\\\\", "")));
                    // tableNo marks the last opened element: 1 for Table, 2 for Table1, 3 for
                    // Table2. Row fields are read only while it is 1, but AttachmentURL is read
                    // under any of them. It is not reset at an end tag.
                    int tableNo = 0;
                    int eventType = parser.getEventType();
                    String xmlString = "";
                    while (eventType != XmlPullParser.END_DOCUMENT) {

                        switch (eventType) {

                            case XmlPullParser.START_TAG:
                                xmlString = parser.getName();
                                if (xmlString.equals("Table")) {
                                    tableNo = 1;

                                } else if (xmlString.equals("Table1")) {

                                    tableNo = 2;

                                } else if (xmlString.equals("Table2")) {

                                    tableNo = 3;

                                } else if (xmlString.equals("HomeWorkDate") && tableNo == 1) {

                                    // nextText moves the parser to the matching end tag, so the
                                    // parser.next() at the bottom of the loop steps past that tag.
                                    HomeWorkDate = parser.nextText();

                                } else if (xmlString.equals("SubjectTitle") && tableNo == 1) {

                                    Subject = parser.nextText();

                                } else if (xmlString.equals("ContentText") && tableNo == 1) {
                                    nMessage = parser.nextText();

                                } else if (xmlString.equals("CreatedBy") && tableNo == 1) {

                                    // Joined with CreatedDate at </Table>, giving "Posted By
                                    // <name> on <first 20 characters>".
                                    CreatedBy = "Posted By " + parser.nextText();

                                } else if (xmlString.equals("CreatedDate") && tableNo == 1) {

                                    // Keeps the first 20 characters. A shorter value throws, which
                                    // ends parsing in the catch with the rows read so far.
                                    CreatedDate = " on " + parser.nextText().substring(0, 20);

                                } else if (xmlString.equals("AttachmentURL")) {

                                    Attachment = parser.nextText();
                                }

                                break;
                            case XmlPullParser.END_TAG:
                                xmlString = parser.getName();
                                if (xmlString.equals("Table")) {
                                    // Each </Table> emits one row, with the poster and date text
                                    // combined into the fourth cell. The fields are then reset so
                                    // a tag missing from the next Table comes out empty and does
                                    // not carry over.
                                    classWorkList.add(new Model(HomeWorkDate, Subject, nMessage, CreatedBy + CreatedDate, Attachment, null, null, null, null, null));
                                    HomeWorkDate = "";
                                    Subject = "";
                                    nMessage = "";
                                    CreatedDate = "";
                                    CreatedBy = "";
                                    Attachment = "";
                                } else if (xmlString.equals("Table2")) {

                                }
                        }

                        eventType = parser.next();
                    }
                    parser = null;
                    // Parsing succeeded but no </Table> was seen. The message goes in the subject
                    // cell, and the empty attachment hides the download button.
                    if (classWorkList.size() == 0) {
                        classWorkList.add(new Model("", "No Records.", "", "", "", null, null, null, null, null));
                    }
                } catch (Exception ex) {
                    // Rows added before the exception stay in the list and are still shown.
                    RaiseToast("Enter valid details?");
                }

            } else {
                RaiseToast("Enter valid details?");
            }

            // Runs on success and failure alike, so the list view always reflects the cleared or
            // refilled list.
            adapter.notifyDataSetChanged();
            clearAllObjects();
            // Skipped if the activity was destroyed while loading, so the dialog is not dismissed
            // from a dead window.
            if (!isDestroyed()) this.progressDialog.dismiss();
            super.onPostExecute(IsSuccess);
        }
    }

    /**
     * Reads the list object shared with the activity, so the handler's changes appear after
     * notifyDataSetChanged.
     */
    public class class_workAdapter extends BaseAdapter {
        Activity activity;
        public ArrayList<Model> classWorkList;

        public class_workAdapter(Activity activity,
                                 ArrayList<Model> classWorkList) {
            super();
            this.activity = activity;
            this.classWorkList = classWorkList;
        }

        @Override
        public int getCount() {
            return classWorkList.size();
        }

        @Override
        public Object getItem(int position) {
            return classWorkList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row position doubles as the ID, because the entries carry no ID of their own.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            LayoutInflater inflater = activity.getLayoutInflater();

            // New rows inflate list_row and cache their views in a ViewHolder tag. Recycled rows
            // reuse the tag and skip the findViewById lookups.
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

            final Model item = classWorkList.get(position);
            // Cells follow the order set in onPostExecute: date, subject, message, poster text,
            // attachment.
            holder.mNoticeBoardName.setText(item.getCell1().toString());
            holder.mSubject.setText(item.getCell2().toString());

            holder.mMessage.setText(item.getCell3().toString());
            // A recycled row starts expanded again, as a new one does.
            holder.mMessage.setMaxLines(20);
            holder.isCheck = false;
            // tapping the message toggles between expanded and collapsed
            holder.mMessage.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // isCheck starts false, so the first tap collapses to two lines.
                    if (holder.isCheck) {
                        holder.mMessage.setMaxLines(20);
                        holder.isCheck = false;
                    } else {
                        holder.mMessage.setMaxLines(2);
                        holder.isCheck = true;
                    }
                }
            });

            holder.mCreated.setText(item.getCell4().toString());
            // The button shows only when the attachment value has more than 10 characters. Both
            // branches set visibility because a recycled row may still hold the previous row's
            // state.
            if (item.getCell5().toString().length() > 10) {

                final String dwnld = item.getCell5().toString();
                holder.ibDownload.setVisibility(View.VISIBLE);
                holder.ibDownload.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        // FileUrl and the attachment value are handed to a new Download task on
                        // each tap.
                        new Download(class_work.this, FileUrl, dwnld).execute("");

                    }
                });
            } else {
                holder.ibDownload.setVisibility(View.GONE);
            }

            return convertView;
        }

        /**
         * isCheck is true while the message is collapsed to two lines.
         */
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
