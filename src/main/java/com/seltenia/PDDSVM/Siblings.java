/*
 * Shows the current student's siblings as a list and lets the user switch the login to one of
 * them. onCreate binds a SiblingsAdapter to siblingList, the same list object the activity holds,
 * and then starts SiblingHandler. The handler's background step sends a "gsibling" request built
 * from the saved school, session and user ids. Its UI-thread step parses the XML reply into one
 * Model per Table element, appends those to the shared list and refreshes the adapter. Tapping a
 * row's login link replaces the saved preferences with that sibling's credentials and opens Login.
 */
package com.seltenia.PDDSVM;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.StringReader;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class Siblings extends Common {
    XmlPullParser parser;
    private ProgressDialog progressDialog;
    /**
     * Holds the raw API reply: SiblingHandler replaces it in the background and reads it on the UI
     * thread, and clearAllObjects sets it to null once the reply has been handled.
     */
    StringBuilder result = new StringBuilder();
    private ArrayList<Model> siblingList;
    SiblingsAdapter adapter = null;
    SharedPreferences sh;
    DownloadManager dm=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_siblings);
        // The request reads SchoolID, SessionID and UserID from this preference file, and the
        // login link rewrites the same file.
        sh = getSharedPreferences("onmouseclick_UserInfo_app", MODE_PRIVATE);
        siblingList = new ArrayList<Model>();
        ListView lview = findViewById(R.id.tvSiblingList);
        // The adapter keeps this same list object, so rows the handler appends later appear once
        // notifyDataSetChanged is called.
        adapter = new SiblingsAdapter(this, siblingList);
        lview.setAdapter(adapter);
        // doInBackground never reads this argument; the request is built from preferences alone.
        new SiblingHandler().execute("");
    }

    /**
     * Renders each Model as one sibling row: name, roll number, user name, password and a login
     * link, read from getCell2 to getCell5.
     */
    public class SiblingsAdapter extends BaseAdapter {
        Activity activity;
        public ArrayList<Model> siblingList;

        public SiblingsAdapter(Activity activity,
                               ArrayList<Model> siblingList) {
            super();
            this.activity = activity;
            this.siblingList = siblingList;
        }

        @Override
        public int getCount() {
            return siblingList.size();
        }

        @Override
        public Object getItem(int position) {
            return siblingList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * A given convertView is reused together with the ViewHolder in its tag, so findViewById
         * runs only when a row is first inflated. The texts and the login listener are set again
         * on every call because a recycled view still carries the values of the position it showed
         * before.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final LayoutInflater inflater = activity.getLayoutInflater();
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.sibling_list, null);
                holder = new ViewHolder();
                holder.mStudent = convertView
                        .findViewById(R.id.tvStudent);
                holder.mRollNo = convertView
                        .findViewById(R.id.tvRollNo);
                holder.mUsername = convertView
                        .findViewById(R.id.tvUsername);
                holder.mPassword = convertView
                        .findViewById(R.id.tvPassword);
                holder.tvLogin = convertView
                        .findViewById(R.id.tvLogin);



                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final Model item = siblingList.get(position);
            holder.mStudent.setText(item.getCell2().toString());
            holder.mRollNo.setText(item.getCell3().toString());
            holder.mUsername.setText(item.getCell4().toString());
            holder.mPassword.setText(item.getCell5().toString());
            // These are captured as finals so the click listener uses this row's credentials, not
            // those of whatever position the view is recycled for later.
            final String username = item.getCell4().toString();
            final String password = item.getCell5().toString();

            // Rows with an empty user name get no login link. The "No Records." placeholder row is
            // built with an empty user name, so it is one such row.
            if(username.equals("")){
                holder.tvLogin.setVisibility(View.GONE);
            }else {
                holder.tvLogin.setVisibility(View.VISIBLE);
                holder.tvLogin.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // clear() removes every saved key, including SchoolID, SessionID and
                        // UserID. After the switch, only the three values written here remain
                        // until Login stores more.
                        SharedPreferences.Editor editor = sh.edit();
                        editor.clear();
                        editor.putString("Username", username);
                        editor.putString("pwd", password);
                        editor.putString("SchoolName", getResources().getString(R.string.app_name));
                        // commit() writes synchronously, so the new values are already stored when
                        // Login starts and reads them.
                        editor.commit();
                        Intent intent = new Intent(getApplicationContext(), Login.class);
                        startActivity(intent);
                    }
                });
            }
            return convertView;
        }

        private class ViewHolder {
            TextView mStudent;
            TextView mRollNo;
            TextView mUsername;
            TextView mPassword;
            TextView tvLogin;
        }
    }

    /**
     * Fetches the sibling list off the UI thread and parses it on the UI thread. It uses its own
     * progress dialog field, separate from the activity's.
     */
    private class SiblingHandler extends AsyncTask<String, Void, Boolean> {
        private ProgressDialog progressDialog;

        /**
         * Builds key/value pairs, with each key joined to its value by U+0152 and the pairs
         * separated by "~". It URL-encodes them as UTF-8 into the Params query and stores the
         * reply in the activity's result field. Any exception leaves false, which onPostExecute
         * turns into a toast.
         */
        protected Boolean doInBackground(final String... args) {
            Boolean b = false;
            try {
                String StrParam = "gsibling~schoolid\u0152" +
                        sh.getString("SchoolID", "")+
                        "~Sessionid\u0152" +
                        sh.getString("SessionID", "") +
                        "~StudentID\u0152" +
                        sh.getString("UserID", "") +
                        "~GetType\u0152" +
                        "-10";
                String path_ = Url+"api/app/?Params=" + URLEncoder.encode(StrParam, "utf-8");
                result = new CallAPI().Call(path_);
                b = true;
            } catch (Exception e) {
            }
            return b;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(Siblings.this);
            progressDialog.setMessage("Loading, Please wait...");
            // The dialog cannot be cancelled, so the screen stays blocked until onPostExecute
            // dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        /**
         * The Boolean parameter shadows the activity's result field, which is why the reply text
         * is read through Siblings.this.result.
         */
        protected void onPostExecute(final Boolean result) {
            if (result) {
                try {
                    String StudentID = "";
                    String StudentName = "";
                    String RollNo = "";
                    String Username = "";
                    String Password = "";
                    int eventType;
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    factory.setNamespaceAware(true);

                    parser = factory.newPullParser();
                    // The response wraps the XML in three extra characters at each end
                    parser.setInput(new StringReader(Siblings.this.result.toString().substring(3, Siblings.this.result.toString().length() - 3)));
                    eventType = parser.getEventType();
                    // This counter becomes 1 at the first Table start tag and is never reset.
                    // StudentID is therefore read only from the first Table onward, while the
                    // other tags are read wherever they appear.
                    int tableeventcount = 0;


                    String name = "";
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        switch (eventType) {
                            case XmlPullParser.START_TAG:
                                name = parser.getName();
                                if (name.equals("Table")) {
                                    tableeventcount = 1;
                                } else if (name.equals("StudentID") && tableeventcount == 1) {
                                    StudentID = parser.nextText();
                                } else if (name.equals("Name")) {
                                    StudentName = parser.nextText();
                                } else if (name.equals("RollNo")) {
                                    RollNo = parser.nextText();
                                } else if (name.equals("UserName")) {
                                    Username = parser.nextText();
                                } else if (name.equals("Password")) {
                                    Password = parser.nextText();
                                }
                                break;
                            case XmlPullParser.END_TAG:
                                name = parser.getName();
                                // Each closing Table emits one Model from the values gathered
                                // since the previous one, then resets them. A tag missing from the
                                // next Table therefore gives an empty cell instead of carrying a
                                // value over; for example, two Table elements yield two rows.
                                if (name.equals("Table")) {
                                    siblingList.add(new Model(
                                            StudentID,
                                            StudentName,
                                            RollNo,
                                            Username,
                                            Password,
                                            null,
                                            null,
                                            null,
                                            null,
                                            null
                                    ));
                                    StudentID = "";
                                    StudentName = "";
                                    RollNo = "";
                                    Username = "";
                                    Password = "";
                                }
                                break;
                        }
                        eventType = parser.next();
                    }
                    parser = null;
                    // A reply with no Table elements still leaves one row, reading "No Records.",
                    // and its empty user name hides the login link.
                    if(siblingList.size() ==0){
                        siblingList.add(new Model(
                                "",
                                "No Records.",
                                "",
                                "",
                                "",
                                null,
                                null,
                                null,
                                null,
                                null
                        ));
                    }
                    adapter.notifyDataSetChanged();
                } catch (final Exception ex) {
                    RaiseToast("Enter valid details?");
                }
            }
            else {
                RaiseToast("Enter valid details?");
            }
            // Runs on both the success and failure paths, dropping the parser and the reply text
            // once they have been handled.
            clearAllObjects();
            // A screen closed or turned meanwhile has taken its dialog's window away.
            if (!isDestroyed()) progressDialog.dismiss();
            super.onPostExecute(result);
        }
    }
    private void RaiseToast(String msg) {
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    }
    private void clearAllObjects() {
        parser = null;
        result = null;
    }
}
