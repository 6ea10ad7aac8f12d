/*
 * Lists one month of school events and lets the user pick another month. onCreate loads the
 * current month through SchoolCalendarHandler. The task calls the server in the background, parses
 * each Table element of the XML reply into a Model row and refills eventList, which is the same
 * list SchoolCalendarAdapter renders. A dialog with three month rows, opened from the floating
 * button, steps through month names, and its Apply button starts another load for the middle
 * month. The result and parser fields are shared between the task and the activity and are cleared
 * after each response is handled.
 */
package com.seltenia.PDDSVM;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.StringReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class SchoolCalendar extends Common {
    private Context context = this;
    XmlPullParser parser;
    StringBuilder result = new StringBuilder();

    private ArrayList<Model> eventList;
    SchoolCalendarAdapter adapter = null;
    SharedPreferences sh;
    /**
     * The code treats the index of a name as its month number: the current month's 1-based number
     * picks the middle row, and a row's index is sent back as the page number, so index and month
     * must line up.
     */
    final  String[] sMonthName = MonthName;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_school_calendar);
        // SchoolID and SessionID from this preferences file go into every request, and a missing
        // key is sent as an empty value.
        sh = getSharedPreferences("onmouseclick_UserInfo_app", MODE_PRIVATE);
        eventList = new ArrayList<Model>();

        final ListView lview = findViewById(R.id.lvSchoolCalendar);
        // The adapter is given this same list object, so clearing and refilling eventList in
        // onPostExecute, then calling notifyDataSetChanged, is how the screen updates.
        adapter = new SchoolCalendarAdapter(this, eventList);
        lview.setAdapter(adapter);

        //Current Date
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());

        // Calendar.MONTH counts from 0, so one is added: in March the value 2 becomes 3, which is
        // sent as PageNo and also picks the picker's middle row below.
        Integer month = cal.get(Calendar.MONTH);
        month +=1;
        new SchoolCalendarHandler().execute("eventgetlist~schoolid\u0152" + sh.getString("SchoolID","") + "~GetType\u0152-10~PageNo\u0152" + month.toString() + "~SessionID\u0152" + sh.getString("SessionID",""));

        LayoutInflater inflater = LayoutInflater.from(context);

        final View dialogLayout = inflater.inflate(R.layout.attendance_search,null);
        final AlertDialog.Builder builder =  new AlertDialog.Builder(context);
        builder.setView(dialogLayout);
        builder.setTitle("Select Month ");

        final Button btnUp = dialogLayout.findViewById(R.id.btnUp);
        final Button btnDown = dialogLayout.findViewById(R.id.btnDown);
        final TextView textViewUp = dialogLayout.findViewById(R.id.txtUP);
        final TextView textViewMid = dialogLayout.findViewById(R.id.txtMiddle);
        final TextView textViewBottom = dialogLayout.findViewById(R.id.txtDown);

        // The top row holds the next month, the middle the current month and the bottom the
        // previous month, e.g. indices 4, 3 and 2 for March.
        textViewUp.setText(sMonthName[month+1]);
        textViewMid.setText(sMonthName[month]);
        textViewBottom.setText(sMonthName[month-1]);

        btnUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // indexOf gives -1 when the middle text matches no name, and the guard below then
                // leaves the rows unchanged.
                int current= Arrays.asList(sMonthName).indexOf(String.valueOf(textViewMid.getText()));
                // Shifts the rows one index lower, e.g. a middle of 5 becomes 4. The guard keeps
                // the middle within 1..12, so current-2 never drops below 0.
                if (current>1 && current<13)
                {
                    textViewUp.setText(sMonthName[(current)].toString());
                    textViewMid.setText(sMonthName[(current-1)].toString());
                    textViewBottom.setText(sMonthName[(current-2)].toString());
                }
            }
        });

        btnDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shifts the rows one index higher, e.g. a middle of 5 becomes 6; the guard allows
                // a middle of 1..11, so the new middle stays within 2..12.
                int current= Arrays.asList(sMonthName).indexOf(String.valueOf(textViewMid.getText()));
                if (current>0 && current<12)
                {
                    textViewUp.setText(sMonthName[(current)+2].toString());
                    textViewMid.setText(sMonthName[(current)+1].toString());
                    textViewBottom.setText(sMonthName[(current)].toString());
                }
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setPositiveButton("Apply",new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The middle row's index is the month sent as PageNo, e.g. a middle row at index 7
                // loads month 7.
                Integer iMonthID =  Arrays.asList(sMonthName).indexOf(String.valueOf(textViewMid.getText()));
                new SchoolCalendarHandler().execute("eventgetlist~schoolid\u0152" + sh.getString("SchoolID","") + "~GetType\u0152-10~PageNo\u0152" + iMonthID.toString() + "~SessionID\u0152" + sh.getString("SessionID",""));
            }
        });

        // Created once, so each tap on the button reopens the same dialog with the rows where the
        // user last left them.
        final AlertDialog customAlertDialog = builder.create();

        final FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                customAlertDialog.show();
            }
        });
    }

    /**
     * Renders eventList with a view holder: a row view is inflated only when no recycled one is
     * passed in, and its three text views are looked up once and kept in the view's tag.
     */
    public class SchoolCalendarAdapter extends BaseAdapter {
        Activity activity;
        public ArrayList<Model> eventList;

        public SchoolCalendarAdapter(Activity activity,ArrayList<Model> list){
            this.activity = activity;
            // Keeps a reference to the caller's list, so rows the activity adds or clears show up
            // after notifyDataSetChanged.
            this.eventList = list;

        }

        @Override
        public int getCount() {
            return  this.eventList.size();
        }

        @Override
        public Object getItem(int position) {
            return this.eventList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = activity.getLayoutInflater();
            ViewHolder holder = null;

            if (convertView == null){
                convertView = inflater.inflate(R.layout.schoolcalendar_list,null);
                holder = new ViewHolder();
                holder.mDate = convertView.findViewById(R.id.tvDate);
                holder.mMessage = convertView.findViewById(R.id.tvMessage);
                holder.mMarksAs = convertView.findViewById(R.id.tvMarksAs);

                convertView.setTag(holder);
            }
            else{
                holder = (ViewHolder) convertView.getTag();
            }

            final Model item = eventList.get(position);
            // A one-day event, where the start equals the end, shows a single date; otherwise it
            // shows "start - end".
            if(item.getCell1().toString().equals(item.getCell4().toString()))
            holder.mDate.setText(item.getCell1().toString());
            else
                holder.mDate.setText(item.getCell1().toString() + " - " + item.getCell4().toString());

            // Type is "label\u0152background\u0152textColor". Plain colours first, so a recycled row
            // keeps none of the previous type's.
            holder.mMarksAs.setBackgroundColor(Color.TRANSPARENT);
            holder.mMarksAs.setTextColor(holder.mDate.getTextColors());
            if (item.getCell2().length()>3) {
                String[] markas = item.getCell2().toString().split("\u0152");
                holder.mMarksAs.setText(markas[0]);
                if (markas.length>2) {
                    holder.mMarksAs.setBackgroundColor(Color.parseColor(markas[1]));
                    holder.mMarksAs.setTextColor(Color.parseColor(markas[2]));
                }
            }
            else
            {
                holder.mMarksAs.setText("");
            }
            holder.mMessage.setText(item.getCell3().toString());

            return convertView;
        }

        private class ViewHolder {
            TextView mDate, mMarksAs, mMessage;
        }
    }

    /**
     * Fetches one month of events off the UI thread, then rebuilds eventList from the XML
     * response.
     */
    private class SchoolCalendarHandler extends AsyncTask<String, Void, Boolean>
    {
        /**
         * Shown in onPreExecute and dismissed in onPostExecute, both of which run on the UI
         * thread.
         */
        private ProgressDialog progressDialog;
        @Override
        protected Boolean doInBackground(String... params) {
            Boolean b = false;
            try {
                // The parameter string is URL-encoded as UTF-8, so the separators and any spaces
                // in stored values travel as one Params value.
                String path_ = Url + "api/app/?Params=" + URLEncoder.encode(params[0].toString(),"utf-8");
                CallAPI c = new CallAPI();
                // The reply is written to the activity's result field, which onPostExecute reads
                // after this returns.
                result = c.Call(path_);
                b = true;
            } catch (Exception e) {
                // Any exception yields false, and onPostExecute then shows only a toast and leaves
                // the list empty.
                b = false;
            }

            return b;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(SchoolCalendar.this);
            progressDialog.setMessage("Loading, Please wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        @Override
        protected void onPostExecute(Boolean IsSuccess) {
            String _StartDate = "";
            String _EndDate = "";
            String _MarksAs = "";
            String _Message = "";

            // Cleared before parsing, so the previous month's rows never mix with a new, failed or
            // partial load.
            eventList.clear();
            if (IsSuccess){
                try{
                    XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
                    pullParserFactory.setNamespaceAware(true);
                    parser = pullParserFactory.newPullParser();
                    // the response wraps the XML in three characters on each side
                    parser.setInput(new StringReader(result.toString().substring(3, result.toString().length() - 3)));

                    int eventType;
                    String name;
                    // Set to 1 at the first Table start tag and never reset, so field tags are
                    // read only once a Table has opened.
                    int tableNo = 0;

                    eventType = parser.getEventType();
                    while (eventType != XmlPullParser.END_DOCUMENT) {

                        switch (eventType) {
                            case XmlPullParser.START_TAG:
                                name = parser.getName();
                                if (name.equals("Table")) {
                                    tableNo = 1;
                                } else if (name.equals("StartDate") && tableNo==1) {
                                    // nextText returns the element's text and moves the parser to
                                    // its end tag.
                                    _StartDate = parser.nextText();
                                } else if (name.equals("EndDate") && tableNo==1){
                                    _EndDate = parser.nextText();
                                } else if (name.equals("Type_") && tableNo==1){
                                    _MarksAs = "" + parser.nextText();
                                } else if (name.equals("Name") && tableNo==1){
                                    _Message = parser.nextText();
                                }
                                break;
                            case XmlPullParser.END_TAG:
                                name = parser.getName();
                                if (name.equals("Table")){
                                    // Each closing Table adds one row with start, type, name and
                                    // end in that order. The four values are then reset, so a row
                                    // that lacks a tag gets an empty string, not the previous
                                    // row's value.
                                    eventList.add(new Model(_StartDate,_MarksAs,_Message,_EndDate,null,null,null,null,null,null));
                                    _StartDate = _EndDate = _MarksAs = _Message = "";
                                }
                                break;

                            default:
                                break;
                        }
                        eventType = parser.next();
                    }
                    parser = null;

                    // A reply with no rows still gets one row carrying "No Records.", so the list
                    // is not blank.
                    if (eventList.size()==0){
                        eventList.add(new Model("","No Records.","","",null,null,null,null,null,null));
                    }
                }
                catch (Exception e){
                    // Rows parsed before the error stay in eventList and are shown with the toast.
                    RaiseToast("Enter valid details?");
                }
            }
            else{
                RaiseToast("Enter valid details?");
            }
            // Runs on every path, so the list is told of its change and the progress dialog, which
            // the user cannot cancel, is always dismissed.
            adapter.notifyDataSetChanged();
            // Releases the parser and the reply; result stays null until the next doInBackground
            // assigns it again.
            clearAllObjects();
            // Skips the dismissal when the activity was destroyed while the request was running.
            if (!isDestroyed()) progressDialog.dismiss();
            super.onPostExecute(IsSuccess);
        }

    }

    /**
     * Shows msg for the long duration through the application context.
     */
    private void RaiseToast(String msg){
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    }
    /**
     * Runs after each response is handled, so every new request must refill result in
     * doInBackground before onPostExecute reads it.
     */
    private void clearAllObjects()
    {
        parser = null;
        result = null;
    }

}
