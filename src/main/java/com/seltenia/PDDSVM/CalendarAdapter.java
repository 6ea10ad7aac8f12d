/*
 * Builds the cells of a month grid and overlays attendance marks on them. refreshDays fills days
 * with blank strings for the weekdays before the 1st, then with the day numbers as strings.
 * getView draws each cell and applies marks from every Model whose first cell equals that day's
 * text. The Calendar passed in is kept by reference, so its owner can move it to another month and
 * then call refreshDays and notifyDataSetChanged to redraw. Tapping a marked cell opens a dialog
 * listing the details of all matching items.
 */
package com.seltenia.PDDSVM;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.design.widget.TextInputLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

public class CalendarAdapter extends BaseAdapter {

    private Context mContext;

    /**
     * Shared with the caller and set to day 1 in the constructor; refreshDays reads its month
     * length and the weekday of that day.
     */
    private Calendar month;
    /**
     * Copy of the starting calendar, taken before the day is reset to 1.
     */
    private Calendar selectedDate;
    /**
     * Starts empty; setItems replaces the reference with the caller's list.
     */
    private ArrayList<Model> items;
    /**
     * Zero, so in refreshDays the Sunday branch adds no leading blanks and the other branch sizes
     * the array by firstDay minus 1.
     */
    static final int FIRST_DAY_OF_WEEK = 0;

    public CalendarAdapter(Context c, Calendar monthCalendar) {
        month = monthCalendar;
        selectedDate = (Calendar) monthCalendar.clone();
        mContext = c;
        // Day 1 is needed so that DAY_OF_WEEK in refreshDays gives the weekday the month starts
        // on; this also changes the caller's Calendar.
        month.set(Calendar.DAY_OF_MONTH, 1);
        items = new ArrayList<Model>();
        // Fills days now, so getCount has an array to measure from the start.
        refreshDays();
    }

    /**
     * Does not redraw; callers follow with notifyDataSetChanged.
     */
    public void setItems(ArrayList<Model> items) {
        this.items=items;
    }

    @Override
    public int getCount() {
        return days.length;
    }

    /**
     * Cells are addressed by position into days, so no item object or id is exposed.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;
        // Inflates only when no recycled view is offered; a recycled cell still carries the
        // previous day's text, colours and listener.
        if (convertView == null) {
            LayoutInflater vi =
                    (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.calendar_item, null);
        }

        TextView dayView = v.findViewById(R.id.date);
        TextView mess = v.findViewById(R.id.tvMessage);

        // Clears whatever a recycled cell still shows from another day before this day's marks are
        // applied.
        mess.setText("");
        mess.setBackgroundColor(Color.TRANSPARENT);
        mess.setTextColor(Color.BLACK);
        mess.setOnClickListener(null);

        // Blank padding cells before the 1st get no marks and take no clicks.
        if (days[position].equals("")) {
            dayView.setClickable(false);
            dayView.setFocusable(false);
            mess.setClickable(false);
            mess.setFocusable(false);
        } else {
            String message="";
            // Every item whose first cell equals the day text (e.g. "5") matches. Text and colours
            // come from the last match, while details are collected from all matches.
            for (int j = 0; j < items.size(); j++) {
                Model model=items.get(j);
                if (model.getCell1().equals(days[position])) {
                    // mark text, background colour and text colour, separated by Œ
                    String[] markas = (items.get(j).getCell2()+"ŒŒ").split("Œ");

                    mess.setClickable(true);
                    // split drops trailing empty parts, so colours are applied only when text,
                    // background and text colour are all present. "AbsentŒ#FF0000Œ#FFFFFF" gives
                    // three parts; "Holiday" gives one, and the cell keeps its reset colours.
                    if (markas.length > 2) {
                        mess.setBackgroundColor(Color.parseColor(markas[1]));
                        mess.setTextColor(Color.parseColor(markas[2]));
                    }
                    if (markas.length > 0)
                        mess.setText(markas[0]);

                    // Each match adds a newline followed by its details, with each ~ turned into
                    // the platform line separator.
                    message+="\n" + items.get(j).getCell3().toString().replace("~", System.getProperty("line.separator"));
                }
            }

            // The leading newline counts toward the length. A single match with empty details
            // gives length 1 and no dialog, while details "ab" give "\nab", length 3.
            if (message.length() > 2) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                View dialogLayout = inflater.inflate(R.layout.search_by_name, null);

                TextInputLayout txtEdit = dialogLayout.findViewById(R.id.usernameWrapper);
                TextView txtmessage = dialogLayout.findViewById(R.id.tvMessage);
                txtEdit.setVisibility(View.GONE);
                txtmessage.setText(message);
                txtmessage.setVisibility(View.VISIBLE);

                // A new dialog is built each time the cell is drawn, and it is shown only when the
                // marked text is tapped.
                final AlertDialog dialog = new AlertDialog.Builder(mContext)
                        .setView(dialogLayout)
                        .setTitle("Message")
                        .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create();

                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog1) {
                        Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        b.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });
                    }
                });


                mess.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.show();
                    }
                });
            }
        }


        dayView.setText(days[position]);

        String date = days[position];

        if (date.length() == 1) {
            date = "0" + date;
        }
        String monthStr = "" + (month.get(Calendar.MONTH) + 1);
        if (monthStr.length() == 1) {
            monthStr = "0" + monthStr;
        }

        return v;
    }

    public String[] days;

    /**
     * Call this after moving month to another month, then call notifyDataSetChanged; getCount
     * follows the new array length.
     */
    public void refreshDays() {
        int lastDay = month.getActualMaximum(Calendar.DAY_OF_MONTH);
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday. With the day set to 1, it gives
        // where the 1st falls.
        int firstDay = month.get(Calendar.DAY_OF_WEEK);

        // figure size of the array
        if (firstDay == 1) {
            // A month starting on Sunday has no leading blanks and exactly lastDay cells.
            days = new String[lastDay + (FIRST_DAY_OF_WEEK * 6)];
        } else {
            // With FIRST_DAY_OF_WEEK at 0 this is lastDay + firstDay - 1, so a 30-day month
            // starting on Wednesday (4) gives 33 cells.
            days = new String[lastDay + firstDay - (FIRST_DAY_OF_WEEK + 1)];
        }

        int j = FIRST_DAY_OF_WEEK;

        // populate empty days before first real day
        if (firstDay > 1) {
            // Writes firstDay blanks at indices 0 to firstDay-1. Filling below starts at j-1, so
            // the last of these is overwritten by day 1. A Wednesday start leaves blanks at 0..2
            // and "1" at index 3.
            for (j = 0; j < firstDay - FIRST_DAY_OF_WEEK; j++) {
                days[j] = "";
            }
        } else {
            // Runs zero times with FIRST_DAY_OF_WEEK at 0; j then becomes 1, so filling starts at
            // index 0.
            for (j = 0; j < FIRST_DAY_OF_WEEK * 6; j++) {
                days[j] = "";
            }
            j = FIRST_DAY_OF_WEEK * 6 + 1; // sunday => 1, monday => 7
        }

        // populate days
        int dayNumber = 1;
        // Numbers run from 1 up to the end of the array, so the last cell holds lastDay; in the
        // Wednesday example, index 32 holds "30".
        for (int i = j - 1; i < days.length; i++) {
            days[i] = "" + dayNumber;
            dayNumber++;
        }
    }

}
