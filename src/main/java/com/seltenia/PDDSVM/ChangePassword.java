/*
 * Lets a signed-in user change their password. The button handler validates the three fields,
 * copies the current and new passwords into fields and starts ChangePasswordHandler. The handler
 * sends these, with saved school and user name values, to the app API from a background thread.
 * The XML reply is read on the UI thread: a Status element with text 2 counts as success, which
 * saves the new password to preferences and opens Dashboard; any other outcome shows a toast.
 * result carries the reply between the two threads and is emptied after each attempt.
 */
package com.seltenia.PDDSVM;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.StringReader;
import java.net.URLEncoder;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ChangePassword extends Common {
    private TextInputLayout currentPasswordWrapper;
    private TextInputLayout newPasswordWrapper;
    private TextInputLayout confirmPasswordWrapper;
    private Button btnlogin;
    private Activity currentActivity;
    XmlPullParser parser;
    SharedPreferences sh;
    StringBuilder result = new StringBuilder();
    /**
     * Copied on the UI thread before the task starts; doInBackground reads these fields rather
     * than the views.
     */
    String CurPassword = "";
    String NewPassword = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        currentActivity = this;
        currentPasswordWrapper = findViewById(R.id.currentpasswordWrapper);
        newPasswordWrapper = findViewById(R.id.newpasswordWrapper);
        confirmPasswordWrapper = findViewById(R.id.confirmpasswordWrapper);
        btnlogin = findViewById(R.id.btnLogin);

        sh = getSharedPreferences("onmouseclick_UserInfo_app", MODE_PRIVATE);

        // Each of the three fields hides the keyboard when it loses focus while holding text.
        currentPasswordWrapper.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    if (InputValidation.hasText(currentPasswordWrapper.getEditText())) {
                        hideKeyboard(currentActivity);
                    }
                }
            }
        });

        newPasswordWrapper.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    if (InputValidation.hasText(newPasswordWrapper.getEditText())) {
                        hideKeyboard(currentActivity);
                    }
                }
            }
        });

        confirmPasswordWrapper.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    if (InputValidation.hasText(confirmPasswordWrapper.getEditText())) {
                        hideKeyboard(currentActivity);
                    }
                }
            }
        });


        btnlogin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hideKeyboard(currentActivity);
                // The request starts only when checkValidation passes, and the passwords are
                // captured at that moment.
                if (checkValidation(currentPasswordWrapper, newPasswordWrapper, confirmPasswordWrapper)) {
                    CurPassword = currentPasswordWrapper.getEditText().getText().toString();
                    NewPassword = newPasswordWrapper.getEditText().getText().toString();
                    new ChangePasswordHandler().execute("");
                }
            }
        });

    }

    /**
     * Checks in order and stops at the first failure: current, new and confirm must each have
     * text, new must differ from current, and confirm must equal new. For example, current "abc"
     * with new "abc" fails the fourth rule, and new "x1" with confirm "x2" fails the last.
     */
    private boolean checkValidation(TextInputLayout cpw, TextInputLayout npw, TextInputLayout cnpw) {
        boolean ret = true;
        String oldPass = cpw.getEditText().getText().toString();
        String newPass = npw.getEditText().getText().toString();
        String confirmPass = cnpw.getEditText().getText().toString();

        if (!InputValidation.hasText(cpw.getEditText())) {
            cpw.requestFocus();
            ret = false;
        } else if (!InputValidation.hasText(npw.getEditText())) {
            npw.requestFocus();
            ret = false;
        } else if (!InputValidation.hasText(cnpw.getEditText())) {
            cnpw.requestFocus();
            ret = false;
        }else if (!oldPass.equals("") && !newPass.equals("") && oldPass.equals(newPass)) {
            Toast.makeText(getApplicationContext(), "Choose Different Password than Old Password", Toast.LENGTH_LONG).show();
            npw.getEditText().setText("");
            npw.requestFocus();
            cnpw.getEditText().setText("");
            ret = false;
        }  else if (!newPass.equals(confirmPass)) {
            Toast.makeText(getApplicationContext(), "Choose same as New Password", Toast.LENGTH_LONG).show();
            npw.getEditText().setText("");
            cnpw.getEditText().setText("");
            cnpw.requestFocus();
            ret = false;
        }
        return ret;
    }

    /**
     * Shows msg and empties all three fields.
     */
    private void RaiseToast(String msg) {
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
        currentPasswordWrapper.getEditText().setText("");
        newPasswordWrapper.getEditText().setText("");
        confirmPasswordWrapper.getEditText().setText("");
    }

    /**
     * Empties the reply builder in place and drops the parser.
     */
    private void clearAllObjects() {
        parser = null;
        result.setLength(0);
    }

    private class ChangePasswordHandler extends AsyncTask<String, Void, Boolean> {

        private ProgressDialog progressDialog;

        @Override
        protected Boolean doInBackground(String... params) {
            Boolean b = false;
            try {

                String form_ = "Params=" + URLEncoder.encode("updatepassword~schoolid\u0152" + sh.getString("SchoolID", "") + "~Operation\u01526~UserTypeID\u01523~UserName\u0152" + sh.getString("Username", "") + "~PassWOrd\u0152" + NewPassword + "~OldPassword\u0152" + CurPassword, "utf-8");
                // The two-argument Call takes the endpoint and the encoded form separately.
                result = new CallAPI().Call(Url + "api/app/", form_);
                // true only means the call returned without throwing; success is decided from the
                // reply in onPostExecute.
                b = true;
            } catch (Exception ex) {
            }
            return b;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(ChangePassword.this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Loading, Please wait...");
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Boolean b) {
            // Dismissed before parsing, and only while the activity is still alive.
            if (!isDestroyed()) progressDialog.dismiss();
            if (b) {
                try {
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    factory.setNamespaceAware(true);
                    parser = factory.newPullParser();
                    // Three characters are cut from each end of the reply, as in the calendar
                    // load; a reply shorter than six characters throws and lands in the catch.
                    parser.setInput(new StringReader(result.toString().substring(3, result.toString().length() - 3)));
                    int eventType = parser.getEventType();
                    Boolean IsLogin = false;
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        switch (eventType) {

                            case XmlPullParser.START_TAG:
                                String name = parser.getName();

                                // Any Status element whose text is 2 marks success, and any other
                                // value leaves IsLogin false. The inner break ends the switch, not
                                // the loop.
                                if (name.equals("Status")) {
                                    if (parser.nextText().equals("2")) {
                                        Toast.makeText(getApplicationContext(), "Password Changed Successfully.", Toast.LENGTH_LONG).show();
                                        SharedPreferences.Editor editor = sh.edit();
                                        // Saves the text still in the new-password field when the
                                        // reply arrives.
                                        editor.putString("pwd", newPasswordWrapper.getEditText().getText().toString());
                                        // commit writes synchronously, so the value is stored
                                        // before the next screen opens.
                                        editor.commit();
                                        IsLogin = true;
                                    }
                                    break;
                                }
                                break;
                            case XmlPullParser.END_TAG:
                                parser.getName();
                                break;
                        }
                        eventType = parser.next();
                    }
                    parser = null;

                    // On success Dashboard is started; finish is not called, so this activity is
                    // not closed.
                    if (IsLogin == true) {
                        clearAllObjects();
                        Intent userMainActivityIntent = new Intent(getApplicationContext(), Dashboard.class);
                        startActivity(userMainActivityIntent);
                    } else
                        Toast.makeText(getApplicationContext(), "Password is not valid. Try Again...", Toast.LENGTH_LONG).show();

                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Enter valid details?", Toast.LENGTH_LONG).show();
                }
            } else
                Toast.makeText(getApplicationContext(), "Enter valid details?", Toast.LENGTH_LONG).show();

            // Runs for every outcome; on success it repeats the clear already done above.
            clearAllObjects();
            super.onPostExecute(b);
        }
    }
}
