/*
 * Shows the signed-in user's leave requests as a list and lets the user add, edit, delete, reply
 * to or download each one. onCreate reads LoginID and SchoolID from the preferences written at
 * login, starts a LeaveHandler request and binds leave_Adapter to leaveList. LeaveHandler fetches
 * the server reply into the shared result field. On the main thread it parses that XML into Model
 * rows that replace leaveList, then notifies the adapter. Pending rows open add_leave for editing
 * or are deleted through another LeaveHandler call, and rows with an id open ReplyMessages.
 */
package com.seltenia.PDDSVM;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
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

public class Leave extends Common {
    /**
     * Shared by reference with the adapter, so LeaveHandler clears and refills this same list and
     * the adapter shows the change after notifyDataSetChanged.
     */
    private ArrayList<Model> leaveList;
    View dialogLayout;
    XmlPullParser parser;
    private Context context = this;
    /**
     * Holds the raw reply written by doInBackground; clearAllObjects sets it to null after each
     * parse, and the next request assigns a new value before it is read.
     */
    StringBuilder result  = new StringBuilder();
    leave_Adapter adapter=null;
    /**
     * Selects the parse mode in onPostExecute; only the value 3, set in onCreate, makes it clear
     * leaveList and rebuild it from Table records.
     */
    int SearchFor=0;
    SharedPreferences sh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leave);
        sh =  getSharedPreferences("onmouseclick_UserInfo_app", MODE_PRIVATE);
        SearchFor=3;
        new LeaveHandler().execute("getLeave~CreatedBy\u0152" + sh.getString("LoginID", "") + "~SchoolID\u0152" + sh.getString("SchoolID", "") + "~GetType\u0152-10");

        leaveList = new ArrayList<Model>();
        ListView lview = findViewById(R.id.lvleave);
        adapter= new leave_Adapter(this, leaveList);
        lview.setAdapter(adapter);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The edit button opens this same screen with a row's id; here the id is empty.
                Intent intent = new Intent(context, add_leave.class);
                intent.putExtra("leaveid", "");
                startActivity(intent);

            }
        });
    }

    private void RaiseToast(String msg){
        Toast toast=Toast.makeText(getApplicationContext(),msg, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Called at the end of every onPostExecute so the parser and reply are not kept between
     * requests.
     */
    private void clearAllObjects(){
        parser=null;result=null;

    }


    /**
     * Binds each Model in the shared list to a leave_list row, reusing inflated rows through
     * ViewHolder tags, and ties each row's buttons to that row's id and attachment.
     */
    public class leave_Adapter extends BaseAdapter {

        Activity activity;
        public ArrayList<Model> leaveList;

        public leave_Adapter(Activity activity, ArrayList<Model> leaveList) {
            super();
            this.activity = activity;
            this.leaveList = leaveList;
        }

        @Override
        public int getCount() {
            return leaveList.size() ;
        }

        @Override
        public Object getItem(int position) {
            return leaveList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
        private class ViewHolder {
            TextView mName;
            TextView mCategory;
            TextView mType_;
            TextView mCreated;
            ImageButton mEdit;
            ImageButton mReply;
            ImageButton mDelete;

            ImageButton mDownload;

            /**
             * Per-row toggle for the reason text; it is reset to false on every bind, so a
             * recycled row starts expanded.
             */
            boolean isCheck;

        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = activity.getLayoutInflater();
            final ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.leave_list, null);
                holder = new ViewHolder();
                holder.mName = convertView.findViewById(R.id.tvName);
                holder.mCategory = convertView.findViewById(R.id.tvCategory);
                holder.mType_ = convertView.findViewById(R.id.tvType_);

                holder.mCreated = convertView.findViewById(R.id.tvCreatedDetails);
                holder.mDownload = convertView.findViewById(R.id.ibDownload);

                holder.mEdit = convertView.findViewById(R.id.ibEdit);
                holder.mDelete = convertView.findViewById(R.id.ibDelete);
                holder.mReply = convertView.findViewById(R.id.ibReply);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // A row hidden by a delete can be recycled for another position, so visibility is
            // restored on every bind.
            convertView.setVisibility(View.VISIBLE);


            // Handle TextView and display string from your list
            Model item= leaveList.get(position);
            holder.mName.setText(item.getCell2().toString());

            // The category line appears only when cell 6 is longer than four characters; cell 6
            // "Medical" with cell 5 "Approved" gives "Medical is Approved.", while a
            // four-character value leaves it blank.
            if(item.getCell6().length()>4){
                holder.mCategory.setText(item.getCell6().toString() + " is " + item.getCell5().toString() + ".");

            } else
                holder.mCategory.setText("");
            // The regexes match a literal backslash followed by r or n and remove those pairs,
            // then turn every remaining backslash into a line break, so the text a\r\nb\c shows as
            // "ab", a line break, then "c".
            holder.mType_.setText(item.getCell3().toString().replaceAll("\\\\r","").replaceAll("\\\\n","").replaceAll("\\\\","\n"));
            holder.mType_.setMaxLines(20);
            holder.isCheck=false;
            // Each tap flips between 20 lines and 2; since isCheck starts false, the first tap
            // collapses the text.
            holder.mType_.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(holder.isCheck){
                        holder.mType_.setMaxLines(20);
                        holder.isCheck=false;
                    }else {
                        holder.mType_.setMaxLines(2);
                        holder.isCheck=true;
                    }

                }
            });


            if(item.getCell7().toString().equals(""))
                holder.mCreated.setText("");
            else
                holder.mCreated.setText("Requested on "+item.getCell7().toString() + ".");

            // These finals are captured by the listeners below, so each listener acts on the row
            // bound now; hideView lets the delete handler hide exactly this row.
            final String leaveID= item.getCell1().toString();
            final String url= item.getCell4().toString();
            final View hideView =convertView;


            // Delete is offered only when cell 5 equals pending ignoring case, the same test that
            // shows the edit button further down.
            if(item.getCell5().toLowerCase().equals("pending")) {
                holder.mDelete.setVisibility(View.VISIBLE);
                holder.mDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which){
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The row is hidden at once, without waiting for the
                                        // reply. Because SearchFor is still 3, the reply to this
                                        // call also goes through the list parse and replaces
                                        // leaveList with the Table records it holds.
                                        new LeaveHandler().execute("updateleave~CreatedID\u0152" + sh.getString("LoginID", "") + "~LeaveID\u0152" + leaveID + "~SessionID\u0152" + sh.getString("SessionID", "") + "~SchoolID\u0152" + sh.getString("SchoolID", "") + "~Operation\u0152-11");
                                        hideView.setVisibility(View.GONE);
                                        break;
                                }
                            }
                        };
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle("Confirmation Message").setMessage("Do you want to delete this record?")
                                .setPositiveButton("Yes", dialogClickListener).setNegativeButton("No", dialogClickListener)
                                .show();
                    }
                });
            }else
                holder.mDelete.setVisibility(View.GONE);

            // Values shorter than three characters, such as the placeholder row's empty value,
            // hide the download button.
            if(url.length()<3)
                holder.mDownload.setVisibility(View.GONE);
            else {
                holder.mDownload.setVisibility(View.VISIBLE);
                holder.mDownload.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new Download(Leave.this, FileUrl, url).execute("");
                    }
                });
            }
            // Hidden first because the holder may come from a row that showed it; the placeholder
            // row has an empty id and so never gets a reply button.
            holder.mReply.setVisibility(View.GONE);
            if(!leaveID.equals("")) {
                holder.mReply.setVisibility(View.VISIBLE);
                holder.mReply.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent intent = new Intent(context, ReplyMessages.class);
                        intent.putExtra("leaveid", leaveID);
                        startActivity(intent);
                    }
                });
            }
            if(item.getCell5().toLowerCase().equals("pending")) {
                holder.mEdit.setVisibility(View.VISIBLE);
                holder.mEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, add_leave.class);
                        intent.putExtra("leaveid", leaveID);
                        startActivity(intent);
                    }
                });
            }else
                holder.mEdit.setVisibility(View.GONE);

            return convertView;
        }
    }

    /**
     * Each instance runs one API call: doInBackground fetches the reply, and onPostExecute parses
     * it on the main thread and refreshes the list.
     */
    private class LeaveHandler extends AsyncTask<String, Void, Boolean> {
        private ProgressDialog progressDialog;
        @Override
        protected Boolean doInBackground(String... params) {
            try {
                // The whole parameter string is URL-encoded as UTF-8 into the Params query value;
                // any exception from encoding or the call is reported as false instead of
                // propagating.
                String path = Url + "api/app/?Params=" + URLEncoder.encode(params[0].toString(), "utf-8");
                result = new CallAPI().Call(path);

            } catch (Exception e) {
                return false;
            }
            return true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(Leave.this);
            progressDialog.setMessage("Loading, Please wait...");
            // The dialog cannot be dismissed by the user, so the list stays blocked until
            // onPostExecute closes it.
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

        }
        @Override
        protected void onPostExecute(Boolean IsSuccess) {
            // The list is cleared before the outcome is checked, so a failed request ends with an
            // empty list.
            if(SearchFor==3)
                leaveList.clear();
            if (IsSuccess) {
                try {
                    String Tag_="",LeaveID="",LeaveDate="",ReaonsforLeave="",AttachmentUrl="",StatusA="",NameofReason="",PostDate="";
                    XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
                    pullParserFactory.setNamespaceAware(true);
                    parser = pullParserFactory.newPullParser();
                    // Three characters are cut from each end of the reply, then escaped \r and \n
                    // pairs are removed and other backslashes dropped; for a 20-character reply,
                    // characters 3 to 16 reach the parser.
                    parser.setInput(new StringReader(result.toString().substring(3, result.toString().length() - 3).replaceAll("\\\\r","").replaceAll("\\\\n","").replaceAll("\\\\","")));
                    int eventType = parser.getEventType();
                    while (eventType != XmlPullParser.END_DOCUMENT) {

                        switch (eventType) {
                            case XmlPullParser.START_DOCUMENT:
                                break;
                            case XmlPullParser.START_TAG:
                                // nextText reads an element's text and moves to its end tag; tags
                                // not listed, such as Table itself, are passed over.
                                Tag_ = parser.getName();
                                if(SearchFor==3) {
                                    if (Tag_.equals("LeaveID")) LeaveID = parser.nextText();
                                    else if (Tag_.equals("LeaveDate")) LeaveDate = parser.nextText();
                                    else if (Tag_.equals("ReaonsforLeave")) ReaonsforLeave = parser.nextText();
                                    else if (Tag_.equals("AttachmentUrl")) AttachmentUrl = parser.nextText();
                                    else if (Tag_.equals("StatusA")) StatusA = parser.nextText();
                                    else if (Tag_.equals("NameofReason")) NameofReason = parser.nextText();
                                    else if (Tag_.equals("PostDate")) PostDate = parser.nextText();

                                }
                                break;
                            case XmlPullParser.TEXT:
                                break;
                            case XmlPullParser.END_TAG:
                                String name = parser.getName();
                                // A closing Table tag completes one record. The fields are then
                                // reset, so a tag missing from the next record gives an empty
                                // value rather than the previous record's value.
                                if((SearchFor==3) && (name.equals("Table"))) {
                                    leaveList.add(new Model(LeaveID, LeaveDate, ReaonsforLeave, AttachmentUrl, StatusA,NameofReason,PostDate, null, null, null));
                                    LeaveID="";LeaveDate="";ReaonsforLeave="";AttachmentUrl="";StatusA="";NameofReason="";PostDate="";

                                }
                                break;
                        }
                        eventType = parser.next();
                    }
                    parser=null;if(SearchFor==3){
                        // An empty result gets one placeholder row with empty id, status and
                        // attachment, so the message shows with no action buttons.
                        if(leaveList.size()==0)
                            leaveList.add(new Model("","No Recrods." , "","","","","" , null, null,null));
                        // The isDestroyed check avoids dismissing a dialog whose activity is
                        // already gone.
                        if (!isDestroyed()) progressDialog.dismiss();
                    }

                } catch (Exception ex){if (!isDestroyed()) progressDialog.dismiss();RaiseToast("Enter valid details?");}
            } else {if (!isDestroyed()) progressDialog.dismiss();RaiseToast("Enter valid details?");
            }
            // Runs on success and failure alike, so the view always matches the cleared or rebuilt
            // list.
            adapter.notifyDataSetChanged();
            clearAllObjects();
            super.onPostExecute(IsSuccess);
        }
    }
}
