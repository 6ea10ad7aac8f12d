/*
 * Shows a month grid with markers on days that have school events. The Calendar in month is shared
 * with CalendarAdapter. The previous and next handlers move it by one month, wrapping the year,
 * and refreshCalendar then rebuilds the grid, updates the title and starts SchoolCalendarHandler
 * for that month. The task fetches events in the background, parses each Table element of the XML
 * reply into a Model of date, type and details, and hands the list to the adapter. result and
 * parser are shared fields and are cleared after each response.
 */
package com.seltenia.PDDSVM;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.StringReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class SchoolCalendar_CalView extends Common {
    private Context context = this;
    XmlPullParser parser;
    StringBuilder result = new StringBuilder();
    SharedPreferences sh;

    public Calendar month;
    public CalendarAdapter adapter;
    public Handler handler;
    public ArrayList<Model> items; // container to store calendar items which needs showing the event marker

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_school_calendar__cal_view);

        month = Calendar.getInstance();
        // Sets month to today's date before the adapter is built, so the first grid, title and
        // request all use the current month.
        onNewIntent(getIntent());

        sh = getSharedPreferences("onmouseclick_UserInfo_app", MODE_PRIVATE);
        items = new ArrayList<Model>();
        // The adapter receives the same Calendar object that the previous and next handlers later
        // change, and each change is followed by refreshDays.
        adapter = new CalendarAdapter(this, month);

        GridView gridview = findViewById(R.id.gridview);
        gridview.setAdapter(adapter);

        // Calendar.MONTH counts from 0, so one is added for the 1-based PageNo; April, stored as
        // 3, is sent as 4.
        Integer monthNo = month.get(Calendar.MONTH);
        monthNo +=1;

        new SchoolCalendarHandler().execute("eventgetlist~schoolid\u0152" + sh.getString("SchoolID","") + "~GetType\u0152-10~PageNo\u0152" + monthNo.toString() + "~ProfileID\u0152" + sh.getString("UserID","") + "~SessionID\u0152" + sh.getString("SessionID","") + "~LoginID\u0152" + sh.getString("LoginID",""));

        TextView title = findViewById(R.id.title);
        title.setText(DateFormat.format("MMMM yyyy", month));

        TextView previous = findViewById(R.id.previous);
        previous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // monthNo holds the 0-based month before the move. From January it wraps to
                // December of the year before and sends 12. Otherwise the month drops by one, and
                // the unchanged value is already the new month's 1-based number, e.g. May (4)
                // moves to April and sends 4.
                Integer  monthNo = month.get(Calendar.MONTH);

                if(monthNo == month.getActualMinimum(Calendar.MONTH)) {
                    month.set((month.get(Calendar.YEAR) - 1), month.getActualMaximum(Calendar.MONTH),1);
                    monthNo = 12;
                } else {
                    month.set(Calendar.MONTH, monthNo-1);
                }
                refreshCalendar(monthNo);
            }
        });

        TextView next = findViewById(R.id.next);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From December it wraps to January of the next year and sends 1. Otherwise May
                // (4) moves to June (5) and sends 4 + 2 = 6, June's 1-based number.
                Integer monthNo = month.get(Calendar.MONTH);

                if(monthNo == month.getActualMaximum(Calendar.MONTH)) {
                    month.set((month.get(Calendar.YEAR) + 1), month.getActualMinimum(Calendar.MONTH),1);
                    monthNo =1;
                } else {
                    month.set(Calendar.MONTH, monthNo+1);
                    monthNo=monthNo+2;
                }
                refreshCalendar(monthNo);

            }
        });

    }

    /**
     * Rebuilds the grid for the changed month at once, then loads its events, whose markers appear
     * only when the task's onPostExecute hands over the new items; monthNoPlus must be the 1-based
     * month.
     */
    public void refreshCalendar(Integer monthNoPlus)
    {
        adapter.refreshDays();
        adapter.notifyDataSetChanged();

        TextView title  = findViewById(R.id.title);
        new SchoolCalendarHandler().execute("eventgetlist~schoolid\u0152" + sh.getString("SchoolID","") + "~ProfileID\u0152" + sh.getString("UserID","") + "~GetType\u0152-10~PageNo\u0152" + monthNoPlus.toString() + "~SessionID\u0152" + sh.getString("SessionID","") + "~LoginID\u0152" + sh.getString("LoginID",""));

        title.setText(DateFormat.format("MMMM yyyy", month));
    }

    @Override
    public void onNewIntent(Intent intent) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        month.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Runs after each response is handled; result stays null until the next doInBackground assigns
     * it.
     */
    private  void  clearAllObjects()
    {
        parser = null;
        result = null;
    }

    private class SchoolCalendarHandler extends AsyncTask<String, Void, Boolean>
    {
        private ProgressDialog progressDialog;
        @Override
        protected Boolean doInBackground(String... params) {
            Boolean b = false;
            try {
                String path_ = Url + "api/app/?Params=" + URLEncoder.encode(params[0].toString(),"utf-8");
                CallAPI c = new CallAPI();
                // The reply is kept in the activity's result field for onPostExecute.
                result = c.Call(path_);
                b = true;
            } catch (Exception e) {
                b = false;
            }

            return b;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(SchoolCalendar_CalView.this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Loading, Please wait...");
            progressDialog.show();
        }
        @Override
        protected void onPostExecute(Boolean IsSuccess) {
            String _date = "";
            String _MarksAs = "";
            String _details = "";


            // items is cleared and then handed to the adapter even when the request or parsing
            // fails. The grid then shows no markers, or only the rows parsed before the error, and
            // the user is told.
            items.clear();
            if (IsSuccess){
                try{
                    XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
                    pullParserFactory.setNamespaceAware(true);
                    parser = pullParserFactory.newPullParser();
                    // the response wraps the XML in three characters on each side
                    parser.setInput(new StringReader(result.toString().substring(3, result.toString().length() - 3)));

                    int eventType;
                    String name;
                    // Set to 1 at the first Table start tag and never reset, so Date_, Type_ and
                    // Details are read only after a Table has opened.
                    int tableNo = 0;

                    eventType = parser.getEventType();
                    while (eventType != XmlPullParser.END_DOCUMENT) {

                        switch (eventType) {
                            case XmlPullParser.START_TAG:
                                name = parser.getName();
                                if (name.equals("Table")) {
                                    tableNo = 1;
                                } else if (name.equals("Date_") && tableNo==1) {
                                    _date = parser.nextText();
                                } else if (name.equals("Type_") && tableNo==1){
                                    _MarksAs =parser.nextText();
                                } else if (name.equals("Details") && tableNo==1){
                                    _details = parser.nextText();
                                }
                                break;
                            case XmlPullParser.END_TAG:
                                name = parser.getName();
                                if (name.equals("Table")){
                                    // One item per closing Table, holding date, type and details.
                                    // The values are then reset, so a missing tag gives an empty
                                    // string rather than the previous row's value.
                                    items.add(new Model(_date,_MarksAs,_details,null,null,null,null,null,null,null));
                                    _date = _MarksAs = _details = "";
                                }
                                break;

                            default:
                                break;
                        }
                        eventType = parser.next();
                    }
                    parser = null;

                }
                catch (Exception e){
                    Toast.makeText(getApplicationContext(), "Enter valid details?", Toast.LENGTH_LONG).show();
                }
            } else
                Toast.makeText(getApplicationContext(), "Enter valid details?", Toast.LENGTH_LONG).show();
            // Handing the list over and then notifying makes the grid redraw with the new markers.
            adapter.setItems(items);
            adapter.notifyDataSetChanged();
            clearAllObjects();
            // Skips the dismissal when the activity was destroyed while the request was running.
            if (!isDestroyed()) progressDialog.dismiss();
            super.onPostExecute(IsSuccess);
        }

    }

}
