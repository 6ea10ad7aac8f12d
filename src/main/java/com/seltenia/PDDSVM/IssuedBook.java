/*
 * Lists the books issued to the stored user, fetched from the server, and lets the user reload the
 * list by choosing a month in a three-label picker dialog. onCreate binds a ListView to
 * IssuedBookAdapter over issuedBookList, sends a first request with PageNo 0 and sets up the
 * picker, which starts on the current month. Apply sends the index of the middle label as PageNo.
 * Each IssuedBookHandler fetches the reply in the background and parses its Table elements into
 * five-cell Model rows. The adapter hides the table row for any empty cell.
 */
package com.seltenia.PDDSVM;

import android.app.Activity;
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
import android.widget.Button;
import android.widget.ListView;
import android.widget.TableRow;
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

public class IssuedBook extends Common {
    /**
     * The same list object is handed to the adapter, so changes made in onPostExecute show after
     * notifyDataSetChanged.
     */
    private ArrayList<Model> issuedBookList;

    XmlPullParser parser;
    /**
     * Filled by doInBackground, read in onPostExecute, then set to null by clearAllObjects.
     */
    StringBuilder result = new StringBuilder();
    IssuedBookAdapter adapter = null;

    SharedPreferences sh;
    private Context context = this;
    /**
     * Month labels from the parent class. The picker treats a label's index in this array as its
     * month number, and it reads indexes up to 13.
     */
    final String[] sMonthName = MonthName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_issued_book);

        // SchoolID and UserID are read from here for each request; a missing key is sent as an
        // empty string.
        sh = getSharedPreferences("onmouseclick_UserInfo_app", MODE_PRIVATE);
        issuedBookList = new ArrayList<Model>();
        ListView lview = findViewById(R.id.lvIssuedBook);
        adapter = new IssuedBookAdapter(this, issuedBookList);
        lview.setAdapter(adapter);

        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        // Calendar months count from 0, so this gives 1 to 12, matching the picker's indexes.
        Integer month = cal.get(Calendar.MONTH) + 1;
        // The first load sends PageNo 0; later loads send the chosen month index in that slot. The
        // user's ID goes in IssueToTypeID.
        new IssuedBookHandler().execute("getBookIssue~schoolid" + "\u0152" + sh.getString("SchoolID", "") + "~GetType" + "\u0152" + "-10~PageNo" + "\u0152" + "0~IssueToTypeID" + "\u0152" + sh.getString("UserID", ""));
        LayoutInflater inflater = LayoutInflater.from(context);
        // The layout has up and down buttons and three labels; the middle label is the selected
        // month.
        final View dialogLayout = inflater.inflate(R.layout.attendance_search, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(dialogLayout);
        builder.setTitle("Select Month ");

        Button btnUp = dialogLayout.findViewById(R.id.btnUp);
        Button btnDown = dialogLayout.findViewById(R.id.btnDown);

        final TextView textViewUp = dialogLayout.findViewById(R.id.txtUP);
        final TextView textViewMid = dialogLayout.findViewById(R.id.txtMiddle);
        final TextView textViewBottom = dialogLayout.findViewById(R.id.txtDown);

        // The labels show the next, current and previous month. In the fifth month they show
        // indexes 6, 5 and 4.
        textViewUp.setText(sMonthName[month + 1]);
        textViewMid.setText(sMonthName[month]);
        textViewBottom.setText(sMonthName[month - 1]);

        btnUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finds the middle label's index again on each click; if the text is not in the
                // array, indexOf gives -1 and the check below does nothing.
                int current = Arrays.asList(sMonthName).indexOf(String.valueOf(textViewMid.getText()));
                // Moves the window one month back. current > 1 keeps current - 2 at index 0 or
                // above. A middle of 5 becomes 4, with 5 above and 3 below.
                if (current > 1 && current < 13) {
                    textViewUp.setText(sMonthName[current].toString());
                    textViewMid.setText(sMonthName[current - 1].toString());
                    textViewBottom.setText(sMonthName[current - 2].toString());
                }
            }
        });
        btnDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int current = Arrays.asList(sMonthName).indexOf(String.valueOf(textViewMid.getText()));
                // Moves the window one month forward. current < 12 caps the middle at 12 and the
                // top label at index 13.
                if (current > 0 && current < 12) {
                    textViewUp.setText(sMonthName[current + 2].toString());
                    textViewMid.setText(sMonthName[current + 1].toString());
                    textViewBottom.setText(sMonthName[current].toString());
                }
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton("Apply", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The middle label's index becomes the PageNo value, so a middle of index 4 sends
                // PageNo 4. A label not found in the array sends -1.
                Integer iMonthID = Arrays.asList(sMonthName).indexOf(String.valueOf(textViewMid.getText()));
                new IssuedBookHandler().execute("getBookIssue~schoolid" + "\u0152" + sh.getString("SchoolID", "") + "~GetType" + "\u0152" + "-10~PageNo" + "\u0152" + iMonthID.toString() + "~IssueToTypeID" + "\u0152" + sh.getString("UserID", ""));
            }
        });
        // Built once and reused, so the picker keeps the last month shown between openings.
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
     * Async Task to make http call
     */
    private class IssuedBookHandler extends AsyncTask<String, Void, Boolean> {

        private ProgressDialog progressDialog;

        /**
         * URL-encodes the parameter string as UTF-8 into the Params query value. Any exception,
         * from encoding or from the call, returns false.
         */
        protected Boolean doInBackground(String... params) {
            boolean b = true;
            try {
                String path_ = Common.Url + "api/app/?Params=" + URLEncoder.encode(params[0].toString(), "utf-8");
                result = new CallAPI().Call(path_);
            } catch (Exception e) {
                b = false;
            }
            return b;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown until onPostExecute, and not cancelable, so the list cannot be used while a
            // load is running.
            progressDialog = new ProgressDialog(IssuedBook.this);
            progressDialog.setMessage("Loading, Please wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();

        }

        @Override
        protected void onPostExecute(Boolean IsSuccess) {
            // Emptied first, so a failed request leaves an empty list with no placeholder row.
            issuedBookList.clear();
            if (IsSuccess) {
                try {
                    // Fields for one book; they build up across start tags and are reset after
                    // each closing Table tag.
                    String _TitleBook = "";
                    String _IssuedDate = "";
                    String _ReceivedDate = "";
                    String _FineAmount = "";
                    String _Description = "";
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    factory.setNamespaceAware(true);
                    parser = factory.newPullParser();

                    // Cuts three characters from each end of the reply before parsing. No escape
                    // sequences are removed here, unlike in the homework screen.
                    parser.setInput(new StringReader(result.toString().substring(3, result.toString().length() - 3)));

                    int eventType =
                            parser.getEventType();
                    String name = null;
                    // Becomes 1 at a Table start tag and is never reset, so once a Table has been
                    // seen, matching fields from later elements are also read.
                    int tableNo = 0;
                    while (eventType != XmlPullParser.END_DOCUMENT) {

                        switch (eventType) {
                            case XmlPullParser.START_TAG: {
                                name = parser.getName();
                                if (name.equals("Table")) {
                                    tableNo = 1;
                                } else if (name.equals("TitleBook")
                                        && tableNo == 1) {
                                    _TitleBook =
                                            parser.nextText();
                                } else if (name.equals("IssuedDate")
                                        && tableNo == 1) {
                                    _IssuedDate =
                                            parser.nextText();
                                } else if (name.equals("ReceivedDate")
                                        && tableNo == 1) {
                                    _ReceivedDate =
                                            parser.nextText();
                                } else if (name.equals("FineAmount")
                                        && tableNo == 1) {
                                    _FineAmount =
                                            parser.nextText();
                                } else if (name.equals("Description")
                                        && tableNo == 1) {
                                    _Description =
                                            parser.nextText();
                                }
                                break;
                            }

                            case XmlPullParser.END_TAG: {
                                name = parser.getName();
                                // Each closing Table tag adds one Model in the order title, issued
                                // date, received date, fine, description; the other five cells are
                                // null.
                                if (name.equals("Table")) {
                                    issuedBookList.add(new Model(_TitleBook, _IssuedDate, _ReceivedDate, _FineAmount, _Description, null, null, null, null, null));
                                    // Cleared, so a field missing from the next book shows as
                                    // empty and its table row is hidden.
                                    _TitleBook = "";
                                    _IssuedDate = "";
                                    _ReceivedDate = "";
                                    _FineAmount = "";
                                    _Description = "";
                                }
                                break;
                            }
                        }
                        eventType =
                                parser.next();
                    }

                    parser = null;
                    // The placeholder goes in the fifth cell only, so the adapter hides the first
                    // four table rows and shows just the description row with the message.
                    if (issuedBookList.size() == 0) {
                        issuedBookList.add(new Model("", "", "", "", "No Recrods.", null, null, null, null, null));
                    }
                } catch (Exception e) {
                    // Books parsed before the error stay in the list, and the toast is shown along
                    // with them.
                    RaiseToast("Enter valid details?");
                }

            } else {
                RaiseToast("Enter valid details?");
            }
            adapter.notifyDataSetChanged();
            clearAllObjects();
            // The dialog is not dismissed when the activity has already been destroyed.
            if (!isDestroyed()) progressDialog.dismiss();

            super.onPostExecute(IsSuccess);
        }
    }

    public class IssuedBookAdapter extends BaseAdapter {
        Activity activity;
        public ArrayList<Model> issuedBookList;

        public IssuedBookAdapter(Activity activity, ArrayList<Model> issuedBookList) {
            super();
            this.activity = activity;
            this.issuedBookList = issuedBookList;
        }

        @Override
        public int getCount() {
            return issuedBookList.size();
        }

        @Override
        public Object getItem(int position) {
            return issuedBookList.get(position);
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
                convertView = inflater.inflate(R.layout.issedbook_list, null);

                holder = new ViewHolder();

                holder.mTitle = convertView.findViewById(R.id.tvTitle);
                holder.mIssuedDate = convertView.findViewById(R.id.tvIssedDate);
                holder.mReceivedDate = convertView.findViewById(R.id.tvReceivedDate);
                holder.mFine = convertView.findViewById(R.id.tvFineAmount);
                holder.mDescription = convertView.findViewById(R.id.tvDescription);
                holder.tr1 = convertView.findViewById(R.id.tablerow1);
                holder.tr2 = convertView.findViewById(R.id.tablerow2);
                holder.tr3 = convertView.findViewById(R.id.tablerow3);
                holder.tr4 = convertView.findViewById(R.id.tablerow4);
                holder.tr5 = convertView.findViewById(R.id.tablerow5);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Model item = issuedBookList.get(position);
            // Each cell controls its own table row: an empty string hides the row and any other
            // value shows it with that text.
            if (item.getCell1().toString().isEmpty()) {
                holder.tr1.setVisibility(View.GONE);
            } else {
                // Set to VISIBLE again because a recycled view may have had this row hidden for an
                // earlier item.
                holder.tr1.setVisibility(View.VISIBLE);
                holder.mTitle.setText(item.getCell1().toString());
            }
            if (item.getCell2().toString().isEmpty()) {
                holder.tr2.setVisibility(View.GONE);
            } else {
                holder.tr2.setVisibility(View.VISIBLE);
                holder.mIssuedDate.setText(item.getCell2().toString());
            }
            if (item.getCell3().toString().isEmpty()) {
                holder.tr3.setVisibility(View.GONE);
            } else {
                holder.tr3.setVisibility(View.VISIBLE);
                holder.mReceivedDate.setText(item.getCell3().toString());
            }
            if (item.getCell4().toString().isEmpty()) {
                holder.tr4.setVisibility(View.GONE);
            } else {
                holder.tr4.setVisibility(View.VISIBLE);
                holder.mFine.setText(item.getCell4().toString());
            }
            // For the placeholder item this is the only cell with text, so only this row stays
            // visible.
            if (item.getCell5().toString().isEmpty()) {
                holder.tr5.setVisibility(View.GONE);
            } else {
                holder.tr5.setVisibility(View.VISIBLE);
                holder.mDescription.setText(item.getCell5().toString());
            }
            return convertView;
        }

        /**
         * Each text view sits inside the matching table row, so hiding a row also hides its label.
         */
        private class ViewHolder {
            TextView mTitle, mIssuedDate, mReceivedDate, mFine, mDescription;
            TableRow tr1, tr2, tr3, tr4, tr5;
        }

    }

    /**
     * Drops the parser and the reply once the list has been refreshed; the next request sets
     * result again in doInBackground.
     */
    private void clearAllObjects() {
        parser = null;
        result = null;
    }
}
