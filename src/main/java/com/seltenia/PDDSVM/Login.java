/*
 * Signs a user in and caches their profile in the onmouseclick_UserInfo_app preferences that other
 * screens read. onCreate wipes those preferences when their SchoolName does not match this app's
 * name. It then attempts an automatic login with stored credentials, and otherwise waits for the
 * button, which validates both fields and runs the same LoginHandler. LoginHandler sends the
 * credentials and parses the XML reply table by table into a preferences editor. It commits the
 * editor and opens Dashboard only when a LoginID arrives in the first table.
 */
package com.seltenia.PDDSVM;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.StringReader;
import java.net.URLEncoder;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class Login extends Common  implements ConnectivityReceiver.ConnectivityReceiverListener  {
    private TextInputLayout usernameWrapper;
    private TextInputLayout passwordWrapper;
    private Button btnLogin;
    SharedPreferences shared;
    String  Username="",Password_ = "";
    XmlPullParser parser;
    StringBuilder result  = new StringBuilder();
    TextView txt_id=null;
    private ProgressDialog progressDialog;
    boolean isCheck=false;
    private Activity currentActivity;
    boolean isConnected=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Kept for hideKeyboard calls in the listeners and for the permission request in
        // GrantPermission, both of which need the activity.
        currentActivity = Login.this;

        IsConnected();
        new GrantPermission().GrantPermission();


        shared =  getSharedPreferences("onmouseclick_UserInfo_app", MODE_PRIVATE);
        // SchoolName is written only on a successful login, so the preferences are kept only after
        // a login under this app's name; in every other case, including a fresh install, they are
        // cleared and reloaded.
        if(!shared.getString("SchoolName", "").equals(getResources().getString(R.string.app_name))) {
            SharedPreferences.Editor editor = shared.edit();
            editor.clear();editor.commit();
            shared =  getSharedPreferences("onmouseclick_UserInfo_app", MODE_PRIVATE);
        }
        usernameWrapper = findViewById(R.id.usernameWrapper);

        passwordWrapper = findViewById(R.id.passwordWrapper);
        btnLogin = findViewById(R.id.btnLogin);
        // Credentials stored by an earlier successful login are copied into the fields that
        // LoginHandler reads, and a login starts with no user input.
        if((shared.getString("Username", "")!="") && (shared.getString("pwd", "")!="")){
            Username=shared.getString("Username","");
            Password_=shared.getString("pwd", "");
            new LoginHandler().execute("");
        }
        // The form works as well when a stored login fails, as after a password change elsewhere.
        passwordWrapper.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
           public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus)
                {
                    if (InputValidation.hasText(passwordWrapper.getEditText())) {
                        hideKeyboard(currentActivity);
                    }
                }
            }
        });
        usernameWrapper.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus)
                {
                    if (InputValidation.hasText(usernameWrapper.getEditText())) {
                        hideKeyboard(currentActivity);
                    }
                }
            }
        });
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connectivity is checked on each click; when offline, the snackbar is shown and
                // no request is sent.
                isConnected = ConnectivityReceiver.isConnected();
                if (!isConnected) {

                    showSnack(isConnected);
                    return;
                }
                hideKeyboard(currentActivity);

                // Only when both fields have text are their values copied into Username and
                // Password_, which LoginHandler reads on its background thread.
                if (checkValidation(usernameWrapper, passwordWrapper)) {
                    Username = usernameWrapper.getEditText().getText().toString();
                    Password_ = passwordWrapper.getEditText().getText().toString();
                    new LoginHandler().execute("");
                }


            }
        });



    }
    /**
     * Returns false as soon as the username field is empty and checks the password only after
     * that.
     */
    private boolean checkValidation(TextInputLayout usernameWrapper,TextInputLayout passwordWrapper) {
        boolean ret = true;
        if (!InputValidation.hasText(usernameWrapper.getEditText())
                ) ret = false;
        else if (!InputValidation.hasText(passwordWrapper.getEditText())
                ) ret = false;
        return ret;
    }

    /**
     * Also empties both fields, so every failed attempt, including a failed automatic login, ends
     * with a blank form.
     */
    private void RaiseToast(String msg){
        Toast toast=Toast.makeText(getApplicationContext(),msg, Toast.LENGTH_LONG);
        toast.show();
        usernameWrapper.getEditText().setText("");
        passwordWrapper.getEditText().setText("");

    }
    private void clearAllObjects(){
        parser=null;result=null;
    }
    private class LoginHandler extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                String form = "Params=" + URLEncoder.encode("getlogin~schoolid\u01521~GetType\u0152-10~username\u0152" + Username + "~Password\u0152" + Password_, "utf-8");
                result = new CallAPI().Call(Url + "api/app/", form);
            } catch (Exception e) {return false;}
            return true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(Login.this);
            progressDialog.setMessage("Loading, Please wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Boolean IsSuccess) {
            // The dialog is dismissed before parsing, so it closes on every outcome.
            if (!isDestroyed()) progressDialog.dismiss();
            if (IsSuccess) {
                try {
                    SharedPreferences.Editor editor =shared.edit();
                    XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
                    pullParserFactory.setNamespaceAware(true);
                    parser = pullParserFactory.newPullParser();
                    // As on the leave screen, three characters are cut from each end of the reply,
                    // but backslashes are kept.
                    parser.setInput(new StringReader(result.toString().substring(3, result.toString().length() - 3)));
                    int eventType = parser.getEventType();
                    // Tracks which table the parser is in: Table sets 1, Table1 sets 2 and Table2
                    // sets 3, so the same tag, such as ImageURL, is handled per table.
                    int tableNo=0;
                    String mResource="";
                    Boolean IsLogin=false;
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        switch (eventType) {
                            case XmlPullParser.START_DOCUMENT:
                                break;
                            case XmlPullParser.START_TAG:
                                String name = parser.getName();
                                if (name.equals("Table"))
                                    tableNo=1;
                                else if (name.equals("Table1"))
                                    tableNo=2;
                                else if (name.equals("Table2"))
                                    tableNo=3;
                                else if (name.equals("LoginID") && tableNo==1) {
                                    // A LoginID inside the first table is the only sign of
                                    // success; it also sets SchoolName to this app's name, which
                                    // onCreate checks on the next launch.
                                    editor.putString("LoginID", parser.nextText());
                                    editor.putString("SchoolName", getResources().getString(R.string.app_name));
                                    IsLogin=true;
                                }
                                else if (name.equals("ClassID") && tableNo==1)
                                    editor.putString("ClassID", parser.nextText());
                                else if (name.equals("Username") && tableNo==1)
                                    editor.putString("Username", parser.nextText());
                                else if (name.equals("pwd") && tableNo==1)
                                    editor.putString("pwd", parser.nextText());
                                else if (name.equals("StudentName") && tableNo==1)
                                    editor.putString("StudentName", parser.nextText());
                                else if (name.equals("RollNo") && tableNo==1)
                                    editor.putString("RollNo", parser.nextText());
                                else if (name.equals("ClassName") && tableNo==1)
                                    editor.putString("ClassName", parser.nextText());
                                else if (name.equals("UserID") && tableNo==1)
                                    editor.putString("UserID", parser.nextText());
                                else if (name.equals("SessionID") && tableNo==1)
                                    editor.putString("SessionID", parser.nextText());
                                else if (name.equals("SchoolID") && tableNo==1)
                                    editor.putString("SchoolID", parser.nextText());
                                else if (name.equals("ImageURL") && tableNo==1)
                                    editor.putString("ImageURL", parser.nextText());

                                else if (name.equals("ImageURL") && tableNo==2) {
                                    // Image URLs from the second table are joined, each followed
                                    // by ';': entries a.jpg and b.jpg give a.jpg;b.jpg;.
                                    mResource=mResource + parser.nextText() +";";
                                }
                                else if (name.equals("AboutSchool") && tableNo==3) {
                                    editor.putString("AboutSchool", parser.nextText());
                                }

                                break;
                            case XmlPullParser.TEXT:
                                break;
                            case XmlPullParser.END_TAG:
                                name = parser.getName();
                                break;
                        }
                        eventType = parser.next();
                    }
                    parser=null;
                    // Staged values are committed only on success; otherwise the editor is dropped
                    // and the stored profile is left as it was.
                    if(IsLogin) {
                        editor.putString("SlideImages", mResource);
                        editor.commit();
                        clearAllObjects();
                        Intent userMainActivityIntent = new Intent(getApplicationContext(), Dashboard.class);
                        startActivity(userMainActivityIntent);
                    } else
                        RaiseToast("Username or Password is not valid. Try Again...");

                } catch (Exception ex){RaiseToast("Enter valid details?");}
            } else
                RaiseToast("Enter valid details?");
            // Clears the parser and reply on every path; the next LoginHandler assigns a new reply
            // before reading it.
            clearAllObjects();
            super.onPostExecute(IsSuccess);
        }
    }
    /**
     * Requests external storage write access at startup with request code 1: from API 23 only when
     * it is not yet granted, below that every time.
     */
    private class GrantPermission {
        public void GrantPermission() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(currentActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                }
            }else
                ActivityCompat.requestPermissions(currentActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
    }

    @Override
    protected void onResume() {

        super.onResume();

        // register connection status listener
        MyApplication.getInstance().setConnectivityListener(this);
    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Leaving with back clears the stored user type, so MainActivity no longer opens Login
        // straight away the next time it is created.
        if (keyCode == KeyEvent.KEYCODE_BACK ) {
            SharedPreferences usertype =  getSharedPreferences("onmouseclick_userType", MODE_PRIVATE);
            SharedPreferences.Editor ed=usertype.edit();
            ed.clear();ed.commit();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        // Called for each connectivity change while this screen is registered in onResume.
        showSnack(isConnected);

    }
}
