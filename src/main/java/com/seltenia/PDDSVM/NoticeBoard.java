/*
 * Shows a notice board list. On creation it fetches notices from the server in a background task,
 * parses the XML reply into Model rows and refreshes the list adapter. The task and the adapter
 * share noticeList, which onPostExecute clears and refills on the main thread. The adapter binds
 * cells 1 to 5 of each row to the board name, subject, message, posted-by line and attachment, and
 * rows with an attachment value offer a download button that starts a Download task.
 */
package com.seltenia.PDDSVM;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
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

public class NoticeBoard extends Common {
    /**
     * Holds the raw reply. doInBackground assigns it, onPostExecute reads it, and clearAllObjects
     * then sets it to null.
     */
    StringBuilder result = new StringBuilder();
    XmlPullParser parser;
    NoticeAdapter adapter = null;
    private ArrayList<Model> noticeList;
    SharedPreferences sh ;
    DownloadManager dm = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice_board);
        // These preferences supply the school, session and user values sent with the request.
        sh = getSharedPreferences("onmouseclick_UserInfo_app",MODE_PRIVATE);
        noticeList = new ArrayList<Model>();
        ListView lview = findViewById(R.id.lvNoticeList);
        // The adapter keeps this same list object, so the handler's clear/add followed by
        // notifyDataSetChanged refreshes the view. Reassigning noticeList would cut that link.
        adapter = new NoticeAdapter(this, noticeList);
        lview.setAdapter(adapter);

        // The request runs off the main thread, so the list stays empty until onPostExecute fills
        // it.
        new NoticeBoardHandler().execute("");
    }


    /**
     * Binds noticeList to list_row rows and reuses recycled views through a ViewHolder stored as
     * each view's tag.
     */
    public class NoticeAdapter extends BaseAdapter {
        Activity activity;
        public ArrayList<Model> noticeList;

        public NoticeAdapter(Activity activity,
                             ArrayList<Model> noticeListPara) {
            this.activity = activity;
            this.noticeList = noticeListPara;

        }

        public int getCount() {
            return noticeList.size();
        }

        public Object getItem(int position) {
            return noticeList.get(position);
        }

        public long getItemId(int position) {
            // Positions serve as IDs, so an ID names a different notice once the list is reloaded.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = activity.getLayoutInflater();
            final ViewHolder holder;

            // A new row is inflated and its views are looked up once, while a recycled row gets
            // them back from its tag.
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

            Model item = noticeList.get(position);

            // Each of cells 1 to 5 is read with toString, so every row needs them non-null, and
            // the empty-list placeholder sets them to empty strings.
            holder.mNoticeBoardName.setText(item.getCell1().toString());
            holder.mSubject.setText(item.getCell2().toString());


            holder.mMessage.setText(item.getCell3().toString());
            // A recycled row starts expanded again, as a new one does.
            holder.mMessage.setMaxLines(20);
            holder.isCheck = false;
            final ViewHolder holder1 =holder;
            // Tapping the message toggles between expanded and collapsed view
            holder.mMessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(holder1.isCheck) {
                        holder1.mMessage.setMaxLines(20);
                        holder1.isCheck=false;
                    }
                    else {
                        holder1.mMessage.setMaxLines(2);
                        holder1.isCheck=true;
                    }
                }
            });
            // Cell4 already holds the posted-by text joined with the date text, as built by the
            // parser.
            holder.mCreated.setText(item.getCell4().toString());

            // The button shows only for attachment values longer than 10 characters. An empty
            // value hides it, and a 30-character path shows it.
            if(item.getCell5().toString().length() > 10)
            {
                final String dwnld= item.getCell5().toString();
                holder.ibDownload.setVisibility(View.VISIBLE);
                holder.ibDownload.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The click hands this activity, FileUrl and the row's attachment value to
                        // a new Download task.
                        new Download(NoticeBoard.this, FileUrl, dwnld).execute("");
                    }
                });
            }
            else
            {
                // Hiding the button here matters for recycled rows, which may still show it from
                // an earlier attachment row.
                holder.ibDownload.setVisibility(View.GONE);
            }

            return convertView;
        }



        /**
         * isCheck is true while the message is collapsed to 2 lines and false while it shows up to
         * 20.
         */
        private class ViewHolder {
            boolean isCheck;
            TextView    mNoticeBoardName;
            TextView    mSubject;
            TextView    mMessage;
            TextView    mCreated;
            ImageButton    ibDownload;

        }
    }


    private void RaiseToast(String ToastMsg) {
        Toast.makeText(getApplicationContext(), ToastMsg, Toast.LENGTH_LONG)
                .show();
    }
    /**
     * Drops the parser and the reply after a load. A later load assigns result again in
     * doInBackground before reading it.
     */
    private void clearAllObjects() {
        parser = null;
        result = null;
    }

    /**
     * Loads the notices. onPreExecute shows a progress dialog the user cannot cancel,
     * doInBackground calls the API, and onPostExecute parses the reply into noticeList on the main
     * thread.
     */
    private class NoticeBoardHandler extends AsyncTask<String, Void, Boolean> {

        private ProgressDialog progressDialog;

        @Override
        protected Boolean doInBackground(String... params) {
            // Any exception while building the path or calling the API leaves this false, and
            // onPostExecute reports that with a toast.
            Boolean b = false;
            try {
                // Params is a chain of name, separator character and value pairs joined by ~. The
                // school, session and user IDs come from preferences, with an empty string when
                // one is missing. Encoding the two halves separately gives the same text as
                // encoding the joined string, because URLEncoder works character by character.
                String path_ = Url + "api/app/?Params="+ URLEncoder.encode("getnoticeboard~schoolid"+'\u0152'+sh.getString("SchoolID",""),"utf-8")+URLEncoder.encode("~GetType"+'\u0152'+"-10~SessionID"+'\u0152'+sh.getString("SessionID","")+"~UserID"+'\u0152'+sh.getString("UserID","")+"~UserTypeid"+'\u0152'+"3"+"~NoticeBoardNameID"+'\u0152'+"0","utf-8");
				result = new CallAPI().Call(path_);
				b = true;
            } catch (Exception e) {
            }
            return b;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(NoticeBoard.this);
            progressDialog.setMessage("Loading, Please wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Boolean IsSuccess) {

            // Old rows are dropped whether or not the load succeeded.
            noticeList.clear();
            if (IsSuccess) {

                try {
                    // These holders collect one row's fields until its Table element closes.
                    String Notice = "";
                    String Subject = "";
                    String nMessage = "";
                    String CreatedDate = "";
                    String CreatedBy = "";
                    String Attachment = "";


                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    factory.setNamespaceAware(true);
                    parser = factory.newPullParser();
                    // The XML payload is wrapped in three characters on each side
                    parser.setInput(new StringReader(result.toString().substring(3, result.toString().length() - 3)));
                    int eventType = parser.getEventType();
                    String currentTag = null;
                    // TableNo records which table element was opened last: 1 for Table, 2 for
                    // Table1, 3 for Table2. It keeps that value until the next table start tag, so
                    // fields inside Table1 or Table2 are skipped.
                    int TableNo=0;
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        switch (eventType) {
                            case XmlPullParser.START_TAG:
                                currentTag = parser.getName();
                                if (currentTag.equals("Table")) {
                                    TableNo = 1;
                                } else if (currentTag.equals("Table1")) {
                                    TableNo = 2;
                                } else if (currentTag.equals("Table2")) {
                                    TableNo = 3;
                                }
                                else if (currentTag.equals("NoticeBoardName")&&TableNo==1)
                                {
                                    Notice = parser.nextText();
                                }
                                else if (currentTag.equals("SubjectTitle")&&TableNo==1)
                                {
                                    Subject = parser.nextText();
                                }
                                else if (currentTag.equals("ContentText")&&TableNo==1)
                                {
                                    nMessage = parser.nextText();
                                }
                                else if (currentTag.equals("CreatedBy")&&TableNo==1)
                                {
                                    // CreatedBy and CreatedDate become one line, for example
                                    // Posted By X followed by on and the first 20 characters of
                                    // the date.
                                    CreatedBy = "Posted By "+parser.nextText();
                                }
                                else if (currentTag.equals("CreatedDate")&&TableNo==1)
                                {
                                    // Only the first 20 characters are kept. A shorter date
                                    // throws, and the catch below then shows the toast.
                                    CreatedDate = " on "+parser.nextText().substring(0,20);
                                }
                                else if (currentTag.equals("AttachmentURL"))
                                {
                                    Attachment = parser.nextText();
                                }

                                break;

                            case XmlPullParser.END_TAG:
                                currentTag = parser.getName();
                                // Closing a Table element completes one row. The holders are then
                                // reset, so a field missing from the next row comes out empty
                                // instead of carrying over.
                                if (currentTag.equals("Table")) {

                                    noticeList.add(new Model(Notice, Subject,nMessage,CreatedBy+CreatedDate,Attachment,null,null,null,null,null));
                                    Notice = "";
                                    Subject = "";
                                    nMessage = "";
                                    CreatedDate = "";
                                    CreatedBy = "";
                                    Attachment = "";
                                } else if (currentTag.equals("Table2")) {

                                }
                                break;
                        }
                        eventType = parser.next();
                    }

                    parser = null;
                    // With no rows, a placeholder shows No Records. as the subject and empty
                    // strings in the other cells the adapter reads.
                    if (noticeList.size() == 0) {
                        noticeList.add(new Model("", "No Records.", "","","",null,null,null,null,null));
                    }

               adapter.notifyDataSetChanged();

                } catch (Exception ErrorMessage) {
                    // A parse failure and a failed request both end in the same toast.
                    RaiseToast("Enter valid details?");
                }

            } else {
                RaiseToast("Enter valid details?");
            }
            clearAllObjects();

            // Dismissing is skipped once the activity has been destroyed.
            if (!isDestroyed()) progressDialog.dismiss();
            super.onPostExecute(IsSuccess);
        }
    }

}
