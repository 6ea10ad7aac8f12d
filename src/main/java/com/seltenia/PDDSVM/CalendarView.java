/*
 * Shows a month grid of attendance marks. The activity owns one Calendar, which it shares with
 * CalendarAdapter. The previous and next labels shift that Calendar, rebuild the adapter's days
 * and start an AttendanceHandler for the new month. AttendanceHandler sends a request built from
 * saved preferences and the 1-based month number, parses the XML reply into Model items and hands
 * them to the adapter. The reply passes from the background thread to the UI thread through the
 * result field, which clearAllObjects nulls after each load.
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

public class CalendarView extends Common {

    private Context context = this;
    /**
     * This is the same object the adapter keeps, so changing it here changes what refreshDays
     * reads.
     */
    public Calendar month;
    public CalendarAdapter adapter;
    public Handler handler;
    public ArrayList<Model> items;
    SharedPreferences sh;
    XmlPullParser parser;

    /**
     * Written by doInBackground and read in onPostExecute; set to null after each load, so it
     * holds a reply only between those two steps.
     */
    StringBuilder result = new StringBuilder();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar_view);

        month = Calendar.getInstance();
        // Sets month to today before the adapter is built from it; the adapter then moves it to
        // day 1.
        onNewIntent(getIntent());

        sh = getSharedPreferences("onmouseclick_UserInfo_app", MODE_PRIVATE);

        items = new ArrayList<Model>();

        adapter = new CalendarAdapter(this, month);

        GridView gridview = findViewById(R.id.gridview);
        gridview.setAdapter(adapter);

        Integer monthNo = month.get(Calendar.MONTH) + 1;
        new AttendanceHandler().execute("getAttendance~schoolid\u0152" + sh.getString("SchoolID", "") + "~GetType\u0152-10~ClassID\u0152" + sh.getString("UserID", "") + "~ClassOnly\u0152" + monthNo.toString() + "~SessionID\u0152" + sh.getString("SessionID", ""));

        TextView title = findViewById(R.id.title);
        title.setText(DateFormat.format("MMMM yyyy", month));

        TextView previous = findViewById(R.id.previous);

        previous.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // monthNo is the 0-based month before the move, but the value passed to
                // refreshCalendar must be the 1-based month after it.
                Integer monthNo = month.get(Calendar.MONTH);
                if (monthNo == month.getActualMinimum(Calendar.MONTH)) {
                    // January rolls back to December of the previous year, which is sent as 12.
                    month.set((month.get(Calendar.YEAR) - 1), month.getActualMaximum(Calendar.MONTH), 1);
                    monthNo = 12;
                } else {
                    // When moving back one month, the old 0-based index equals the new 1-based
                    // number: March (2) becomes February, sent as 2.
                    month.set(Calendar.MONTH, monthNo - 1);
                    monthNo = monthNo - 0;
                }


                refreshCalendar(monthNo);
            }
        });

        TextView next = findViewById(R.id.next);
        next.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Integer monthNo = month.get(Calendar.MONTH);
                // December rolls forward to January of the next year, which is sent as 1.
                if (monthNo == month.getActualMaximum(Calendar.MONTH)) {
                    month.set((month.get(Calendar.YEAR) + 1), month.getActualMinimum(Calendar.MONTH), 1);
                    monthNo = 1;
                } else {
                    // When moving forward one month, the new 1-based number is the old index plus
                    // 2: March (2) becomes April, sent as 4.
                    month.set(Calendar.MONTH, monthNo + 1);
                    monthNo = monthNo + 2;
                }

                refreshCalendar(monthNo);

            }
        });
    }

    /**
     * monthNoPlus is the 1-based number of the month already moved to. Days are rebuilt at once,
     * but the previous marks stay in the shared list until the new request's onPostExecute
     * replaces them.
     */
    public void refreshCalendar(Integer monthNoPlus) {
        adapter.refreshDays();
        adapter.notifyDataSetChanged();
        TextView title = findViewById(R.id.title);
        new AttendanceHandler().execute("getAttendance~schoolid\u0152" + sh.getString("SchoolID", "") + "~GetType\u0152-10~ClassID\u0152" + sh.getString("UserID", "") + "~ClassOnly\u0152" + monthNoPlus.toString() + "~SessionID\u0152" + sh.getString("SessionID", ""));
        title.setText(DateFormat.format("MMMM yyyy", month));
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Resets year, month and day of the shared Calendar to today; nothing here rebuilds the
        // grid.
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        month.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * The Class AttendanceHandler.
     */
    private class AttendanceHandler extends AsyncTask<String, Void, Boolean> {

        /**
         * The progress dialog.
         */
        private ProgressDialog progressDialog;

        /* (non-Javadoc)
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        protected Boolean doInBackground(String... params) {
            // Any exception while building the URL or calling leaves this false, and onPostExecute
            // then shows a toast.
            Boolean b = false;
            try {

                // The whole request string is URL-encoded as UTF-8 into the Params query value.
                String path_ = Url + "api/app/?Params=" + URLEncoder.encode(params[0].toString(), "utf-8");
                result = new CallAPI().Call(path_);
                b = true;
            } catch (Exception ex) {
            }
            return b;
        }

        /* (non-Javadoc)
         * @see android.os.AsyncTask#onPreExecute()
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(CalendarView.this);
            // Not cancelable, so the user waits until onPostExecute dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Loading, Please wait...");
            progressDialog.show();
        }

        /* (non-Javadoc)
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        @Override
        protected void onPostExecute(Boolean b) {
            // Cleared first so the previous month's marks do not remain, even when the load fails.
            items.clear();
            if (b) {
                try {
                    String _date = "";
                    String _MarksAs = "";
                    String _Details = "";
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    factory.setNamespaceAware(true);
                    parser = factory.newPullParser();
                    // Three characters are cut from each end of the reply before parsing; a reply
                    // shorter than six characters throws and lands in the catch below.
                    parser.setInput(new StringReader(result.toString().substring(3, result.toString().length() - 3)));
                    int eventType = parser.getEventType();
                    // Becomes 1 at the first Table start tag and is never reset, so Date, MarksAs
                    // and Details are read only from that point on.
                    int tableNo = 0;
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        switch (eventType) {

                            case XmlPullParser.START_TAG:
                                String name = parser.getName();
                                if (name.equals("Table")) {
                                    tableNo = 1;
                                } else if (name.equals("Date") && tableNo == 1)
                                    _date = parser.nextText();
                                else if (name.equals("MarksAs") && tableNo == 1)
                                    _MarksAs = parser.nextText();
                                else if (name.equals("Details") && tableNo == 1)
                                    _Details = parser.nextText();
                                break;
                            case XmlPullParser.END_TAG:
                                name = parser.getName();
                                // Each closing Table adds one Model from the last values read,
                                // with the other seven arguments null, and then clears them. A
                                // Table missing a tag therefore contributes an empty string for
                                // it.
                                if (name.equals("Table")) {
                                    items.add(new Model(_date, _MarksAs, _Details, null, null, null, null, null, null,null));
                                    _date = "";
                                    _MarksAs = "";
                                    _Details = "";
                                }
                                break;

                        }
                        // After nextText the parser sits on that element's end tag, so this step
                        // moves past it.
                        eventType = parser.next();
                    }
                    parser = null;
                } catch (Exception ex) {
                    Toast.makeText(getApplicationContext(), "Enter valid details?", Toast.LENGTH_LONG).show();
                }
            } else
                Toast.makeText(getApplicationContext(), "Enter valid details?", Toast.LENGTH_LONG).show();
            // Runs on success and failure alike, so a failed load shows a grid with no marks.
            adapter.setItems(items);
            adapter.notifyDataSetChanged();
            clearAllObjects();
            // Dismissed only while the activity is still alive.
            if (!isDestroyed()) progressDialog.dismiss();

            super.onPostExecute(b);
        }
    }
    private void clearAllObjects() {
        parser = null;
        result = null;
    }
}
