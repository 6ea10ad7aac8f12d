/*
 * Shows the signed-in user's attendance for one month as a list. onCreate requests the current
 * month at once and wires a floating button to a month picker, whose Apply button requests the
 * chosen month. Each request runs in AttendanceHandler, which fetches a reply into the shared
 * result field, parses the XML inside it into Model rows in attendList, and has the adapter
 * redraw. The adapter and the activity hold the same list object, so rows the handler adds show up
 * without any copy.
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

public class Attendance extends Common
{
    static final int DATE_DIALOG_ID = 0;
    static final int PICK_DATE_REQUEST = 1;
    SharedPreferences sh;
    /**
     * One list object shared with AttendanceAdapter; only AttendanceHandler.onPostExecute changes
     * its contents.
     */
    private ArrayList<Model> attendList;
    private Context context = this;
    XmlPullParser parser;
    /**
     * Written by AttendanceHandler.doInBackground and read in its onPostExecute. clearAllObjects
     * then sets it to null, so every run must fill it again before parsing.
     */
    StringBuilder result = new StringBuilder();
    AttendanceAdapter adapter = null;
    /**
     * Indexed by month number: the Calendar month plus one is used as an index, and a name's index
     * is sent back as the month.
     */
    final String[] sMonthName = MonthName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attendance);
        sh = this.getSharedPreferences("onmouseclick_UserInfo_app", Context.MODE_PRIVATE);
        attendList = new ArrayList<>();
        ListView lview = findViewById(R.id.lvAttendance);
        adapter = new AttendanceAdapter(this, attendList);
        lview.setAdapter(adapter);

        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        // Calendar months count from 0, so adding 1 gives 1 for January up to 12 for December, the
        // value sent as ClassOnly.
        Integer month = cal.get(Calendar.MONTH) + 1;
        new AttendanceHandler().execute("getAttendance~schoolid\u0152" +
                sh.getString("SchoolID","") + "~GetType\u0152" +
                "-10" + "~ClassID\u0152" +
                sh.getString("UserID","") + "~ClassOnly\u0152" +
                month.toString() + "~SessionID\u0152" +
                sh.getString("SessionID","")
        );
        // Only builds the picker and wires the button; the dialog opens when the floating button
        // is pressed.
        show_AlertBox();
    }

    private void show_AlertBox()
    {
        LayoutInflater inflater = LayoutInflater.from(context);
        final View dialogLayout = inflater.inflate(R.layout.attendance_search, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setView(dialogLayout);
        builder.setTitle("Select Month ");
        final Button btnUp = dialogLayout.findViewById(R.id.btnUp);
        final Button btnDown = dialogLayout.findViewById(R.id.btnDown);
        final TextView textViewUp = dialogLayout.findViewById(R.id.txtUP);
        final TextView textViewMid = dialogLayout.findViewById(R.id.txtMiddle);
        final TextView textViewBottom = dialogLayout.findViewById(R.id.txtDown);

        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        Integer month = cal.get(Calendar.MONTH) + 1;

        // The middle row holds the selected month, the upper row starts one index above it and the
        // lower row one index below.
        textViewUp.setText(sMonthName[month+1]);
        textViewMid.setText(sMonthName[month]);
        textViewBottom.setText(sMonthName[month-1]);

        btnUp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Up moves the selection one index lower: with the middle at 5, the rows become 5,
                // 4 and 3. The bounds keep current-2 at zero or above, so the middle never drops
                // below 1.
                int current = Arrays.asList(sMonthName).indexOf(String.valueOf(textViewMid.getText()));
                if (current > 1 && current < 13) {
                    textViewUp.setText(sMonthName[current].toString());
                    textViewMid.setText(sMonthName[current-1].toString());
                    textViewBottom.setText(sMonthName[current-2].toString());
                }
            }
        });

        btnDown.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int current = Arrays.asList(sMonthName).indexOf(String.valueOf(textViewMid.getText()));
                // Down moves the selection one index higher: with the middle at 5, the rows become
                // 7, 6 and 5, and the middle never passes 12.
                if (current > 0 && current < 12) {
                    textViewUp.setText(sMonthName[current+2].toString());
                    textViewMid.setText(sMonthName[current+1].toString());
                    textViewBottom.setText(sMonthName[current].toString());
                }
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton("Apply", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // The middle row's index in sMonthName is sent as the month, e.g. the name at
                // index 3 sends 3.
                Integer iMonthID = Arrays.asList(sMonthName).indexOf(String.valueOf(textViewMid.getText()));

                new AttendanceHandler().execute("getAttendance~schoolid\u0152" +
                                sh.getString("SchoolID","") + "~GetType\u0152" +
                                "-10" + "~ClassID\u0152" +
                                sh.getString("UserID","") + "~ClassOnly\u0152" +
                                iMonthID.toString() + "~SessionID\u0152" +
                                sh.getString("SessionID","")
                );
            }
        });

        // Built once here and shown again on each press, so the picker keeps its last position
        // between opens.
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

    private void clearAllObjects()
    {
        parser=null;
        result=null;
    }

    public class AttendanceAdapter extends BaseAdapter {
        Activity activity;
        public ArrayList<Model> attendList;


        public AttendanceAdapter(Activity activity,
                                 ArrayList<Model> attendList) {
            super();
            this.activity = activity;
            this.attendList = attendList;


        }

        @Override
        public int getCount() {
            return attendList.size();
        }

        @Override
        public Object getItem(int position) {
            return attendList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            LayoutInflater inflater = activity.getLayoutInflater();
            // A row is inflated only when none is recycled; the ViewHolder kept as the tag spares
            // repeated view lookups.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.attendance_list, null);
                holder = new ViewHolder();

                holder.mDate = convertView.findViewById(R.id.tvDate);

                holder.mMarksAs = convertView.findViewById(R.id.tvMarksAs);

                holder.mTakenBy = convertView.findViewById(R.id.tvMarkBy);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Model item = attendList.get(position);
            holder.mDate.setText(item.getCell1().toString());
            // Plain colours first, so a recycled row keeps none of the previous mark's.
            holder.mMarksAs.setBackgroundColor(Color.TRANSPARENT);
            holder.mMarksAs.setTextColor(holder.mDate.getTextColors());
            // Texts of three characters or fewer, such as the empty cell of the No Records. row,
            // leave the mark blank.
            if (item.getCell2().length() > 3) {
                // cell holds "text\u0152background\u0152foreground"
                String sMarkas = item.getCell2().toString() + "\u0152\u0152";
                // split drops trailing empty strings, so the appended separators add no parts. A
                // cell with text and one colour splits into two parts and keeps the plain colours,
                // while text, background and foreground give three parts and set both colours.
                String[] markas = sMarkas.split("\u0152");
                if (markas.length > 2) {
                    holder.mMarksAs.setBackgroundColor(Color.parseColor(markas[1]));
                    holder.mMarksAs.setTextColor(Color.parseColor(markas[2]));
                }
                holder.mMarksAs.setText(markas[0]);
            }
            else holder.mMarksAs.setText("");

            holder.mTakenBy.setText(item.getCell3().toString());

            return convertView;
        }

        private class ViewHolder {
            TextView mDate;
            TextView mMarksAs;
            TextView mTakenBy;
        }


    }

    private class AttendanceHandler extends AsyncTask<String, Void, Boolean>
    {
        private ProgressDialog progressDialog;

        @Override
        protected Boolean doInBackground(String... params) {
            boolean IsSuccess = false;
            try {
                String path_ = Url + "api/app/?Params=" + URLEncoder.encode(params[0].toString(), "utf-8");
                CallAPI api = new CallAPI();
                result = api.Call(path_);
                IsSuccess = true;
            } catch (Exception e) {
                IsSuccess = false;
            }

            return IsSuccess;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(Attendance.this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Loading, Please wait...");
            progressDialog.show();
        }

        @Override

        protected void onPostExecute(Boolean IsSuccess) {
            // Cleared before parsing, so a failed request leaves an empty list instead of the
            // previous month's rows.
            attendList.clear();

            if (IsSuccess)
            {
                try {

                    String DATE = "";
                    String MARKAS = "";
                    String MARKBY = "";
                    String TIME = "";
                    int ii = 0;

                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    factory.setNamespaceAware(true);
                    parser = factory.newPullParser();
                    // Three characters are cut from each end of the reply before it is parsed. A
                    // reply shorter than six characters throws here and ends in the error toast
                    // below.
                    parser.setInput(new StringReader(result.toString().substring(3, result.toString().length() - 3)));
                    int eventType = parser.getEventType();
                    String name = "";
                    while (eventType != XmlPullParser.END_DOCUMENT ) {
                        if (eventType == XmlPullParser.START_TAG)
                        {
                            name = parser.getName();
                            if (name.equals("Table")) {
                                // ii becomes 1 at the first Table tag, so child values met before
                                // any Table are ignored.
                                ii = 1;
                            }
                            else if (name.equals("Date") && ii == 1) {
                                DATE = parser.nextText();
                            }
                            else if (name.equals("AttendanceTime") && ii == 1) {
                                String sSession = parser.nextText();
                                // e.g. an AttendanceTime of 1 gives "(1 Session) ", which is
                                // appended after the TakenBy text in the third cell.
                                TIME = "("+ sSession + " Session) ";
                            }
                            else if (name.equals("MarksAs") && ii == 1) {
                                MARKAS = parser.nextText();
                            }
                            else if (name.equals("TakenBy") && ii == 1) {
                                MARKBY = "Marked By " + parser.nextText();
                            }
                        }
                        else if (eventType == XmlPullParser.END_TAG) {
                            String TagName = parser.getName();
                            // Each Table end tag emits one row and resets the four values, so a
                            // value missing from one row does not carry over from the row before.
                            if (TagName.equals("Table"))
                            {
                                // Trace: Date d, MarksAs m, TakenBy t and AttendanceTime s give
                                // the cells d, m and "Marked By t(s Session) ".
                                attendList.add(new Model(DATE, MARKAS, MARKBY+TIME,null,null,null,null,null,null,null));
                                DATE="";
                                MARKAS="";
                                MARKBY="";
                                TIME = "";
                            }
                        }
                        eventType = parser.next();
                    }

                    parser=null;
                    if (attendList.size() == 0) {
                        // After a parse that found no Table elements, this single row keeps the
                        // list from showing empty.
                        attendList.add(new Model("No Records.", "","","",null,null,null,null,null,null));
                    }
                }
                catch (Exception e) {
                    RaiseToast("Enter valid details?");
                }
            }
            else {
                RaiseToast("Enter valid details?");
            }

            // The list changed on every path, a failed one included.
            adapter.notifyDataSetChanged();
            // Nulls parser and result; the next doInBackground assigns result again before
            // anything reads it.
            clearAllObjects();
            // Dismissed only while the activity still exists.
            if (!isDestroyed()) progressDialog.dismiss();

            super.onPostExecute(IsSuccess);
        }
    }
}
