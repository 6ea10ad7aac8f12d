/*
 * Shows the message thread of one leave request and lets the user post a reply to it. The leave id
 * comes from the launching intent. Loading the thread and posting both go through RmessageHandler,
 * and the SearchFor field tells its onPostExecute which one ran: 3 parses the returned rows into
 * messageList, 2 ignores the response body. A posted reply is appended locally at once instead of
 * reloading the thread. ReplyMessageAdapter renders messageList and gives the current user's own
 * messages a different background.
 */
package com.seltenia.PDDSVM;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.StringReader;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ReplyMessages extends Common {
    /**
     * Shared by the activity and the adapter; it is rebuilt on each thread load and only appended
     * to on reply.
     */
    private ArrayList<Model> messageList;
    View dialogLayout;
    XmlPullParser parser;
    private Context context = this;
    StringBuilder result = new StringBuilder();
    ReplyMessageAdapter adapter = null;
    SharedPreferences sh;
    /**
     * Taken from the leaveid extra; if the extra is absent this becomes null, and string
     * concatenation then sends the text null in the request.
     */
    String LeaveID = "";

    /**
     * Mode of the latest request: 3 loads the thread, 2 posts a reply. onPostExecute reads it, so
     * it must be set before execute is called.
     */
    int SearchFor = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reply_messages);
        LeaveID = getIntent().getStringExtra("leaveid");
        sh = getSharedPreferences("onmouseclick_UserInfo_app", Context.MODE_PRIVATE);
        messageList = new ArrayList<>();
        ListView lview = findViewById(R.id.lvReplyMessage);
        adapter = new ReplyMessageAdapter(this, messageList);
        lview.setAdapter(adapter);

        ImageButton btnReply = findViewById(R.id.ibReplyM);
        final TextView etReply = findViewById(R.id.etReply);

        SearchFor = 3;
        new RmessageHandler().execute("getLeaveStatuhtoryList~LeaveID\u0152" + LeaveID + "~GetType\u0152-10");

        btnReply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String msg = etReply.getText().toString();
                // Messages of zero or one character are not sent; the input box is cleared either
                // way.
                if (msg.length() > 1) {
                    SearchFor = 2;
                    // The remark goes through ParamValue before it is placed in the parameter
                    // string, and StatusID is sent as 1.
                    new RmessageHandler().execute("updatehistory~UserID\u0152" + sh.getString("LoginID", "") + "~LeaveID\u0152" + LeaveID + "~Remark\u0152" + ParamValue(msg) + "~StatusID\u01521~Operation\u0152-10");
                    // Added right away with the author shown as you and the date as just now. The
                    // reply's response is not parsed, so this row stays whatever the outcome, and
                    // a failure only raises a toast.
                    messageList.add(new Model(msg, "just now", "you", sh.getString("LoginID", ""), null, null, null, null, null, null));
                    adapter.notifyDataSetChanged();
                }
                etReply.setText("");
            }
        });
    }

    private class RmessageHandler extends AsyncTask<String, Void, Boolean> {
        private ProgressDialog progressDialog;

        @Override
        protected Boolean doInBackground(String... params) {
            Boolean IsSuccess;

            try {
                // params[0] is the complete parameter string, encoded as a single Params value;
                // the raw response is kept in result for onPostExecute.
                String path_ = Url + "api/app/?Params=" + URLEncoder.encode(params[0].toString(), "utf-8");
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

            progressDialog = new ProgressDialog(ReplyMessages.this);
            progressDialog.setMessage("Loading, Please wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();

        }

        @Override
        protected void onPostExecute(Boolean IsSuccess) {
            // Only a thread load clears the list; a reply keeps the existing rows, including the
            // one just added locally.
            if (SearchFor == 3) {
                messageList.clear();
            }

            // The response is parsed on the UI thread, and only for a thread load; for a reply,
            // only a failure is reported.
            if (IsSuccess && SearchFor != 2) {

                try {
                    String Name = "", Remark = "", LoginID = "", PostDate = "";
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    factory.setNamespaceAware(true);
                    parser = factory.newPullParser();
                    // Three characters are stripped from each end. A response shorter than six
                    // characters, or malformed XML, throws into the catch below, which shows a
                    // toast.
                    parser.setInput(new StringReader(result.toString().substring(3, result.toString().length() - 3)));
                    String start_tag;
                    int event_type = parser.getEventType();
                    while (event_type != XmlPullParser.END_DOCUMENT) {
                        switch (event_type) {
                            case XmlPullParser.START_TAG:
                                start_tag = parser.getName();
                                if (SearchFor == 3) {
                                    if (start_tag.equals("Remark")) {
                                        Remark = parser.nextText();
                                    } else if (start_tag.equals("PostDate")) {
                                        PostDate = parser.nextText();
                                    } else if (start_tag.equals("Name")) {
                                        Name = parser.nextText();
                                    } else if (start_tag.equals("LoginID")) {
                                        LoginID = parser.nextText();
                                    }
                                }
                                break;

                            case XmlPullParser.END_TAG:
                                start_tag = parser.getName();
                                if (SearchFor == 3) {
                                    // Each closing Table commits one message. Remark, PostDate,
                                    // Name and LoginID become cell1 to cell4, which the adapter
                                    // reads back in that order.
                                    if (start_tag.equals("Table")) {
                                        messageList.add(new Model(Remark, PostDate, Name, LoginID, null, null, null, null, null, null));
                                        Name = "";
                                        Remark = "";
                                        LoginID = "";
                                        PostDate = "";
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        event_type = parser.next();

                    }
                    parser = null;

                    if (SearchFor == 3) {
                        // Placeholder row so the list is not empty when the thread has no
                        // messages. Its text is the remark, so it is not wrapped as a posted-by line.
                        if (messageList.size() == 0) {
                            // Given a two-character-or-shorter cell2, this row shows only its text
                            // with an empty second line.
                            messageList.add(new Model("No Recrods.", "", "", "", null, null, null, null, null, null));
                        }
                        adapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    RaiseToast("Enter valid details?");
                }
            } else if (!IsSuccess) {
                RaiseToast("Enter valid details?");
            }
            // Dismissal is skipped when the activity was destroyed while the task ran.
            if (!isDestroyed()) progressDialog.dismiss();
            // Dropping result here is fine: a later request only parses result after its own
            // doInBackground has assigned it.
            clearAllObjects();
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
     * Adapter over the same messageList the activity fills. Rows are recycled through ViewHolder.
     */
    public class ReplyMessageAdapter extends BaseAdapter {

        Activity activity;
        public ArrayList<Model> messageList;

        public ReplyMessageAdapter(Activity activity,
                                   ArrayList<Model> messageList) {
            super();
            this.activity = activity;
            this.messageList = messageList;
        }

        public int getCount() {
            return messageList.size();
        }

        public Object getItem(int position) {
            return messageList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are inflated once and their views cached in a ViewHolder tag, so recycled rows
            // skip findViewById.
            LayoutInflater inflater = activity.getLayoutInflater();
            if (convertView == null) {

                convertView = inflater.inflate(R.layout.reply_list, null);
                holder = new ViewHolder();

                holder.mRemark = convertView.findViewById(R.id.tvRemarks);
                holder.mCreated = convertView.findViewById(R.id.tvOther);
                holder.messagebox = convertView.findViewById(R.id.messagebox);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Model item = messageList.get(position);

            // Rows whose cell4 equals the stored LoginID are the user's own and get the second
            // background. The locally added reply carries LoginID in cell4, so it is shaded the
            // same way.
            if (item.getCell4().toString().equals(sh.getString("LoginID", ""))) {
                holder.messagebox.setBackgroundResource(R.drawable.list_view_item_2);
            } else {
                holder.messagebox.setBackgroundResource(R.drawable.list_view_item);
            }

            holder.mRemark.setText(item.getCell1().toString());
            // Dates longer than two characters get a posted-by line. For example, the local
            // reply's cell2 of just now gives Posted by you on just now. The placeholder's empty
            // cell2 gives an empty line.
            if (item.getCell2().length() > 2) {
                holder.mCreated.setText("Posted by " + item.getCell3().toString() + " on " + item.getCell2().toString() + ".");
            } else {
                holder.mCreated.setText(item.getCell2().toString());
            }

            // isCheck is reset on every bind, so the first tap after a row is shown limits the
            // remark to 5 lines and the next tap restores 30.
            holder.isCheck = false;

            // Final copy so the listener, created anew on each bind, toggles the holder of this
            // row view.
            final ViewHolder holder1 = holder;
            holder.mRemark.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (holder1.isCheck) {
                        holder1.mRemark.setMaxLines(30);
                        holder1.isCheck = false;
                    } else {
                        holder1.mRemark.setMaxLines(5);
                        holder1.isCheck = true;
                    }
                }
            });
            return convertView;
        }

        private class ViewHolder {
            TextView mCreated;
            TextView mRemark;

            LinearLayout messagebox;
            Boolean isCheck;

        }
    }
}
