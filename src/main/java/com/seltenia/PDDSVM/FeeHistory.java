/*
 * Lists the fee payments recorded for the current student and, on demand, shows the fee heads or
 * fee months behind one payment in a popup table. onCreate binds FeeHistoryAdapter to an empty
 * list and starts FeeHistoryHandler, which fetches payment XML in the background and turns each
 * Table element into a Model whose ten cells hold the payment id, receipt date, amounts and
 * details. Tapping a row's fee head or fee month label calls ShowPopup, which opens a dialog,
 * stores its table in tbDetails and starts FeeDetailsHandler to fill it. The handlers share the
 * parser and result fields, which clearAllObjects nulls after every parse.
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
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class FeeHistory  extends Common{
    XmlPullParser parser;
    /**
     * Shared with the adapter by reference; parsing appends to it and notifyDataSetChanged redraws
     * the list.
     */
    private ArrayList<Model> paymentList;
    private final Context context = this;
    private ProgressDialog progressDialog;
    StringBuilder result = new StringBuilder();
    SharedPreferences sh;
    FeeHistoryAdapter adapter = null;
    DownloadManager dm = null;
    /**
     * Refers to the table inside the most recently opened popup; FeeDetailsHandler adds its rows
     * to whatever this references when the response arrives.
     */
    TableLayout tbDetails = null;
    AlertDialog customAlertDialog = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fee_history);
        sh = getSharedPreferences("onmouseclick_UserInfo_app", MODE_PRIVATE);
        paymentList = new ArrayList<Model>();
        ListView lview = findViewById(R.id.lvFeeHistoryList);
        adapter = new FeeHistoryAdapter(this,paymentList);
        lview.setAdapter(adapter);
        // The argument is not read; doInBackground builds its own URL from the stored preferences.
        new FeeHistoryHandler().execute("");
    }


    /**
     * Renders one payment per row and wires its fee head and fee month labels to open detail
     * popups for that payment.
     */
    public class FeeHistoryAdapter extends BaseAdapter {
        Activity activity;
        public ArrayList<Model> paymentList;
        /*************
         * FeeHistoryAdapter Constructor
         *****************/
        public FeeHistoryAdapter(Activity activity, ArrayList<Model> paymentList) {
            super();
            this.activity = activity;
            this.paymentList = paymentList;
        }
        @Override
        public int getCount() {
            return paymentList.size();
        }
        @Override
        public Object getItem(int position) {
            return paymentList.get(position);
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = activity.getLayoutInflater();
            final ViewHolder holder;
            // Recycled views are reused; the ViewHolder in the tag keeps the eleven looked-up
            // views so they are found only once per view.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.fee_history_list, null);
                holder = new ViewHolder();
                holder.mDate = convertView.findViewById(R.id.tvDate);
                holder.mPrevDue = convertView.findViewById(R.id.tvPrevbalance);

                holder.mConcession = convertView.findViewById(R.id.tvConcession);
                holder.mFine = convertView.findViewById(R.id.tvFine);
                holder.mFee = convertView.findViewById(R.id.tvFee);
                holder.mAMountPayable = convertView.findViewById(R.id.tvTotal);
                holder.mAmountPaid = convertView.findViewById(R.id.tvPaid);
                holder.mBalance = convertView.findViewById(R.id.tvBalance);
                holder.mDetails = convertView.findViewById(R.id.tvCreatedDetails);
                holder.mFeeHead = convertView.findViewById(R.id.tvFeeHead);
                holder.mFeeMonth = convertView.findViewById(R.id.tvFeeCycle);
                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Cell order follows the Model constructor call in onPostExecute: cell1 payment id,
            // cell2 receipt date, cells 3 to 9 previous balance, fee, concession, fine, payable,
            // paid and balance, cell10 details.
            final Model item = paymentList.get(position);
            holder.mDate.setText(item.getCell2().toString());
            holder.mPrevDue.setText(item.getCell3().toString());
            holder.mFee.setText(item.getCell4().toString());
            holder.mConcession.setText(item.getCell5().toString());
            holder.mFine.setText(item.getCell6().toString());
            holder.mAMountPayable.setText(item.getCell7().toString());
            holder.mAmountPaid.setText(item.getCell8().toString());
            holder.mBalance.setText(item.getCell9().toString());
            holder.mDetails.setText(item.getCell10().toString());
            // Captured per bind, so each listener queries the payment of the row it was attached
            // for.
            final String paymentID = item.getCell1().toString();
            // Listeners are replaced on every bind, so a recycled view never keeps the previous
            // row's payment id.
            holder.mFeeHead.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // GetType -11 is the request shown under the "Fee Head" title; the fee
                        // month label below sends the same request with -12, and FeeDetailsHandler
                        // parses either reply.
                        String url = Url+"api/app/?Params="+ URLEncoder.encode("feelists" + "~" + "CollectFeePaymentID" + "\u0152" + paymentID + "~GetType" + "\u0152" + "-11", "utf-8");
                        ShowPopup("Fee Head",url);
                    }
                    catch (UnsupportedEncodingException e)
                    {

                    }

                }
            });
            holder.mFeeMonth.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        String url = Url+"api/app/?Params="+ URLEncoder.encode("feelists" + "~" + "CollectFeePaymentID" + "\u0152" + paymentID + "~GetType" + "\u0152" + "-12", "utf-8");
                        ShowPopup("Fee Month",url);
                    }
                    catch (UnsupportedEncodingException e)
                    {

                    }

                }
            });
            return convertView;
        }
        private class ViewHolder {
            TextView mDate;
            TextView mPrevDue;
            TextView mConcession;
            TextView mFine;
            TextView mFee;
            TextView mAMountPayable;
            TextView mAmountPaid;
            TextView mBalance;
            TextView mDetails;
            TextView mFeeHead;
            TextView mFeeMonth;
        }
    }
    private class FeeHistoryHandler extends AsyncTask<String, Void, Boolean> {
        private ProgressDialog progressDialog;
        @Override
        protected Boolean doInBackground(String... params) {
            try {
                // This request carries the stored school id and session id and names the payer by
                // the stored user id; the whole Params value is URL-encoded.
                String path_ = Url+"api/app/?Params="+ URLEncoder.encode("feelists" + "~" + "schoolid" + "\u0152" + sh.getString("SchoolID", "") + "~GetType" + "\u0152" + "-10"+"~SessionID" + "\u0152" + sh.getString("SessionID", "")+ "~PayementReceivedFromID" + "\u0152" + sh.getString("UserID", ""), "utf-8");
                result = new CallAPI().Call(path_);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Initialize `progressDialog` and set the properties
            progressDialog = new ProgressDialog(FeeHistory.this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Loading, Please wait...");
            progressDialog.show();
        }
        @Override
        protected void onPostExecute(Boolean IsSuccess) {
            String CollectFeePaymentID = "";
            String ReceiptDate = "";
            String PrevFee = "";
            String TotalFee = "";
            String TotalConcession = "";
            String TotalFine = "";
            String AMountPayable = "";
            String AmountPiad = "";
            String Balance = "";
            String Details = "";
            if (IsSuccess) {
                try {
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    factory.setNamespaceAware(true);
                    parser = factory.newPullParser();
                    // Three characters are stripped from each end before parsing; a reply shorter
                    // than six characters throws here and ends in the catch with a toast.
                    parser.setInput(new StringReader(result.toString().substring(3, result.toString().length()-3)));
                    // Every field below requires TableNo to be 1, so elements before the first
                    // Table start tag are skipped; TableNo is not reset afterwards.
                    int eventType =  parser.getEventType(),TableNo = 0;
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        String name = null;
                        switch (eventType) {
                            case XmlPullParser.START_TAG:
                                name = parser.getName();
                                if (name.equals("Table"))
                                    TableNo = 1;
                                else if(name.equals("CollectFeePaymentID") && TableNo == 1)
                                    CollectFeePaymentID = parser.nextText();
                                else if(name.equals("ReceiptDate") && TableNo == 1)
                                    ReceiptDate = parser.nextText();
                                else if(name.equals("PrevFee") && TableNo == 1)
                                    PrevFee  = parser.nextText();
                                else if(name.equals("TotalFee") && TableNo == 1)
                                    TotalFee  = parser.nextText();
                                else if(name.equals("TotalConcession") && TableNo == 1)
                                    TotalConcession  = parser.nextText();
                                else if(name.equals("TotalFine") && TableNo == 1)
                                    TotalFine  = parser.nextText();
                                else if(name.equals("AMountPayable") && TableNo == 1)
                                    AMountPayable  = parser.nextText();
                                else if(name.equals("AmountPiad") && TableNo == 1)
                                    AmountPiad  = parser.nextText();
                                else if(name.equals("Balance") && TableNo == 1)
                                    Balance  = parser.nextText();
                                else if(name.equals("Details") && TableNo == 1)
                                    Details  = parser.nextText();
                                break;
                            case XmlPullParser.END_TAG:
                                name = parser.getName();
                                if (name.equals("Table")) {
                                    // One Model per closing Table tag, after which every field is
                                    // reset so a value absent from the next Table stays blank
                                    // instead of repeating.
                                    paymentList.add(new Model(CollectFeePaymentID, ReceiptDate, PrevFee, TotalFee, TotalConcession, TotalFine, AMountPayable, AmountPiad, Balance, Details));
                                    CollectFeePaymentID = "";
                                    ReceiptDate = "";
                                    PrevFee = "";
                                    TotalFee = "";
                                    TotalConcession = "";
                                    TotalFine = "";
                                    AMountPayable = "";
                                    AmountPiad = "";
                                    Balance = "";
                                    Details = "";
                                }
                                break;
                            default:
                                break;
                        }
                        eventType = parser.next();
                    }
                    parser = null;
                    // The placeholder uses empty strings rather than nulls because getView calls
                    // toString on all ten cells.
                    if (paymentList.size() == 0)
                        paymentList.add(new Model("","No Records.", "", "", "", "", "", "", "", ""));
                    adapter.notifyDataSetChanged();
                }

                catch (Exception ex) {
                    RaiseToast("Enter valid details?");
                }
            }
            else {
                RaiseToast("Enter valid details?");
            }
            // Runs whether the fetch or parse succeeded or not; the progress dialog is dismissed
            // only while the activity still exists.
            clearAllObjects();
            if (!isDestroyed()) progressDialog.dismiss();
            super.onPostExecute(IsSuccess);
        }
    }
    private void RaiseToast(String msg)
    {
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    }
    private void clearAllObjects(){
        parser = null;
        result = null;
    }
    /**
     * The dialog is shown before the fetch starts; tbDetails must be assigned here first because
     * FeeDetailsHandler's onPostExecute adds rows to that table.
     */
    private void ShowPopup(String Title, String url){
        LayoutInflater li = LayoutInflater.from(context);
        View dlFeeHead = li.inflate(R.layout.fee_head_show, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setView(dlFeeHead);
        alertDialogBuilder.setTitle(Title);
        tbDetails = dlFeeHead.findViewById(R.id.tbDetails);
        alertDialogBuilder.setNegativeButton("OK",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                dialog.dismiss();
            }
        });
        AlertDialog customAlertDialog = alertDialogBuilder.create();
        customAlertDialog.show();
        // The url arrives as params[0] in doInBackground.
        new FeeDetailsHandler().execute(url);
    }
    private class FeeDetailsHandler extends AsyncTask<String, Void, Boolean> {
        private ProgressDialog progressDialog;
        @Override
        protected Boolean doInBackground(String... params) {
            try {
                // Writes the shared result field, which onPostExecute reads back on the UI thread.
                result = new CallAPI().Call(params[0]);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Initialize `progressDialog` and set the properties
            progressDialog = new ProgressDialog(FeeHistory.this);
            progressDialog.setMessage("Loading, Please wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        @Override
        protected void onPostExecute(Boolean IsSuccess) {
            String FeeHead = "", FeeAmount = "";
            if (IsSuccess) {
                try {
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    factory.setNamespaceAware(true);
                    parser = factory.newPullParser();
                    parser.setInput(new StringReader(result.toString().substring(3, result.toString().length()-3)));
                    // table_no becomes 1 at the first Table start tag and stays 1, so fields
                    // before it are ignored.
                    int eventType =  parser.getEventType(),table_no = 0;
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        String name = null;
                        switch (eventType) {
                            case XmlPullParser.START_TAG:
                                name = parser.getName();
                                // FeeHeadNameName and FeeCycleName both fill FeeHead, letting one
                                // parser serve both the fee head and fee month replies; if a Table
                                // held both, the later one wins.
                                if (name.equals("Table"))
                                    table_no = 1;
                                else if(name.equals("FeeHeadNameName") && table_no == 1)
                                    FeeHead = parser.nextText();
                                else if(name.equals("FeeHeadAmount") && table_no == 1)
                                    FeeAmount  = parser.nextText();
                                else if(name.equals("FeeCycleName") && table_no == 1)
                                    FeeHead = parser.nextText();
                                break;
                            case XmlPullParser.END_TAG:
                                name = parser.getName();
                                if (name.equals("Table")) {
                                    // Each Table becomes one row: a name cell, plus a 300-pixel
                                    // amount cell prefixed with "Rs. " only when FeeAmount is
                                    // non-empty; e.g. FeeHead "Tuition" with amount "500" gives
                                    // "Tuition | Rs. 500", while an entry without an amount gives
                                    // a one-column row.
                                    TableRow rowLi = new TableRow(context);
                                    TextView col = new TextView(context);
                                    col.setText(FeeHead);
                                    col.setBackgroundResource(R.drawable.table_layout);
                                    rowLi.addView(col);
                                    if(!FeeAmount.isEmpty()){
                                        TextView col1 = new TextView(context);
                                        col1.setBackgroundResource(R.drawable.table_layout);
                                        col1.setText("Rs. "+FeeAmount);
                                        col1.setWidth(300);
                                        rowLi.addView(col1);
                                    }
                                    rowLi.setPadding(20, 5, 5, 10);
                                    tbDetails.addView(rowLi);
                                    // Reset so the next Table starts blank and a missing amount
                                    // does not reuse this row's value.
                                    FeeHead = FeeAmount = "";
                                }
                                break;
                            default:
                                break;
                        }
                        eventType = parser.next();
                    }
                    parser = null;
                }
                catch (Exception ex) {
                    // Rows already added before the failure stay in the table; only the toast
                    // reports the error.
                    RaiseToast("Enter valid details?");
                }
            }
            else {
                RaiseToast("Enter valid details?");
            }
            // result is nulled here, so each handler must set it again in doInBackground before
            // its own onPostExecute parses it.
            clearAllObjects();
            if (!isDestroyed()) progressDialog.dismiss();
            super.onPostExecute(IsSuccess);
        }
    }
}
