/*
 * Lets a logged-in user change a mobile number or email address, confirmed by a one-time code; the
 * which_contact_update string resource picks which of the two. The Update button checks that the
 * two fields match, draws a code locally and starts GenerateOTPHandler, which asks the server to
 * send it. When that call returns, a dialog asks the user to type the code back. A match starts
 * UpdateContactHandler to store the contact, and the activity finishes when the reply carries
 * status 2. Both tasks write the shared result builder, and otp and FirstContact are set on click
 * before the dialog reads them.
 */
package com.seltenia.PDDSVM;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.net.URLEncoder;
import java.security.SecureRandom;

import org.xmlpull.v1.XmlPullParser;

@SuppressWarnings("ALL")
public class UpdateContact extends Common {
    private Button btnUpdate;
    private TextInputLayout FirstContactWrapper, confirmFirstContactWrapper;
    private Activity currentActivity;
    /**
     * Supplies SchoolID, LoginID and UserID for the request strings, each read with an
     * empty-string default when missing.
     */
    SharedPreferences sh;

    /**
     * Only "mobile" and "email" are acted on; any other value keeps the layout's hints, and Update
     * then validates and draws a code but starts no task.
     */
    String updatationFor = "";
    XmlPullParser parser;
    /**
     * Replaced by whichever task's call finishes last; only UpdateContactHandler inspects it.
     */
    StringBuilder result = new StringBuilder();
    /**
     * Replaced on every valid Update click, so a code typed from an earlier send no longer
     * matches.
     */
    String otp = "";
    /**
     * Copied from the field at click time, so edits made while the code dialog is open do not
     * change what is stored.
     */
    String FirstContact = "";
    AlertDialog dialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_contact);
        currentActivity = this;
        FirstContactWrapper = findViewById(R.id.FirstContactWrapper);
        confirmFirstContactWrapper = findViewById(R.id.confirmFirstContactWrapper);
        btnUpdate = findViewById(R.id.btnUpdate);
        sh = getSharedPreferences("onmouseclick_UserInfo_app", MODE_PRIVATE);
        // The mode comes from a string resource, not from the launching intent.
        updatationFor = getResources().getString(R.string.which_contact_update);
        if (updatationFor.equals("mobile")) {
            FirstContactWrapper.getEditText().setHint("Mobile No.");
            confirmFirstContactWrapper.getEditText().setHint("Confirm Mobile No.");
            FirstContactWrapper.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
            confirmFirstContactWrapper.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
        } else if (updatationFor.equals("email")) {
            FirstContactWrapper.getEditText().setHint("Email Address.");
            confirmFirstContactWrapper.getEditText().setHint("Confirm Email Address");
            FirstContactWrapper.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            confirmFirstContactWrapper.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        }
        // Both focus listeners call hideKeyboard only when focus leaves a field that already holds
        // text.
        FirstContactWrapper.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (InputValidation.hasText(FirstContactWrapper.getEditText())) {
                        hideKeyboard(currentActivity);
                    }
                }
            }
        });
        confirmFirstContactWrapper.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (InputValidation.hasText(confirmFirstContactWrapper.getEditText())) {
                        hideKeyboard(currentActivity);
                    }
                }
            }
        });
        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(currentActivity);
                // Nothing is sent unless checkValidation returns true; it has already shown any
                // message and moved focus.
                if (checkValidation(FirstContactWrapper, confirmFirstContactWrapper)) {
                    FirstContact = FirstContactWrapper.getEditText().getText().toString();
                    SecureRandom r = new SecureRandom();
                    // nextInt(11110) yields 0 to 11109, so the code runs from 99999 (for 0) to
                    // 111108 (for 11109) and has five or six digits.
                    otp = String.valueOf(r.nextInt(11110) + 99999);
                    try {
                        if (updatationFor.equals("mobile")) {
                            new GenerateOTPHandler().execute(URLEncoder.encode("sendSMS~schoolid\u0152" + sh.getString("SchoolID", "") + "~Operation\u0152-10~ContentText\u0152" + otp + "~CreatedBy\u0152" + sh.getString("LoginID", "") + "~StudentList\u0152" + sh.getString("UserID", "") + ",", "utf-8"));
                        } else if (updatationFor.equals("email")) {
                            new GenerateOTPHandler().execute(URLEncoder.encode("sendEMAIL~schoolid\u0152" + sh.getString("SchoolID", "") + "~Operation\u0152-10~ContentText\u0152" + otp + "~CreatedBy\u0152" + sh.getString("LoginID", "") + "~StudentList\u0152" + sh.getString("UserID", "") + ",", "utf-8"));
                        }
                    } catch (Exception ex) {

                    }
                }
            }
        });
    }

    /**
     * Checks in order: first field empty, confirm field empty, then equality. An empty field only
     * gets focus, with no message; any failure returns false and stops the click.
     */
    private boolean checkValidation(TextInputLayout npw, TextInputLayout cnpw) {
        boolean ret = true;
        String firstContact = npw.getEditText().getText().toString();
        String confirmfirstContact = cnpw.getEditText().getText().toString();
        if (!InputValidation.hasText(npw.getEditText())) {
            npw.requestFocus();
            ret = false;
        } else {
            if (!InputValidation.hasText(cnpw.getEditText())) {
                cnpw.requestFocus();
                ret = false;
            } else {
                // On this path both fields are cleared and focus goes back to the first one.
                if (firstContact.equals("")) {
                    Toast.makeText(getApplicationContext(), "Enter Valid Details!!!", Toast.LENGTH_LONG).show();
                    npw.getEditText().setText("");
                    npw.requestFocus();
                    cnpw.getEditText().setText("");
                    ret = false;
                } else {
                    // For example, "98765" against "98756" shows the mismatch toast for the
                    // current mode, clears both fields and focuses the confirm field so the user
                    // starts again.
                    if (!firstContact.equals(confirmfirstContact)) {
                        if (updatationFor.equals("mobile")) {
                            Toast.makeText(getApplicationContext(), "MobileNo & Confirm MobileNo are not matching.Please try again...", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getApplicationContext(), "EmailID & Confirm EmailID are not matching.Please try again...", Toast.LENGTH_LONG).show();
                        }
                        npw.getEditText().setText("");
                        cnpw.getEditText().setText("");
                        cnpw.requestFocus();
                        ret = false;
                    }
                }
            }
        }
        return ret;
    }

    //Generate OTP
    private class GenerateOTPHandler extends AsyncTask<String, Void, Boolean> {
        private ProgressDialog progressDialog;

        /**
         * Returns true whenever CallAPI.Call returns without throwing, whatever the server
         * replied; params[0] arrives already encoded.
         */
        @Override
        protected Boolean doInBackground(String... params) {
            try {
                String path_ = Url + "api/app/?Params=" + params[0].toString();
                result = new CallAPI().Call(path_);
                return true;
            } catch (Exception ex) {
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(UpdateContact.this);
            // Back cannot dismiss the spinner, so it stays up until onPostExecute runs.
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Loading, Please wait...");
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Boolean IsSuccess) {
            // The spinner is dismissed only while the activity still exists; the code dialog below
            // is built either way.
            if (!isDestroyed()) progressDialog.dismiss();
            // No code was sent, so none is asked for.
            if (!IsSuccess) {
                Toast.makeText(currentActivity, "Enter valid details?", Toast.LENGTH_LONG).show();
                return;
            }
            // Reuses the search_by_name layout, taking its txtName field as the code input.
            View dialogLayout = LayoutInflater.from(currentActivity).inflate(R.layout.search_by_name, null);
            final EditText txtOTP = dialogLayout.findViewById(R.id.txtName);
            txtOTP.setHint("Enter OTP...");
            txtOTP.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        if (InputValidation.hasText(txtOTP)) {
                            hideKeyboard(currentActivity);
                        }
                    }
                }
            });
            // The positive button is created with a null listener and given its real one in
            // onShow. A listener set on the button view replaces the dialog's own handler, so a
            // wrong code leaves the dialog open.
            final AlertDialog dialog = new AlertDialog.Builder(currentActivity)
                    .setView(dialogLayout)
                    .setTitle("Enter OTP")
                    .setPositiveButton("Update", null)
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel clears the typed code and closes the dialog. The locally
                            // drawn code stays valid until the next Update click.
                            txtOTP.setText("");
                            dialog.dismiss();
                        }
                    })
                    .create();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog1) {
                    // getButton can return the button only once the dialog has been shown, which
                    // is why this runs in the show listener.
                    Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    b.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // An empty field does nothing here: no message, and the dialog stays
                            // open.
                            if (InputValidation.hasText(txtOTP)) {
                                // An exact text comparison, so "099999" does not match "99999".
                                if (txtOTP.getText().toString().equals(otp)) {
                                    if (updatationFor.equals("mobile")) {
                                        // Unlike the send request, this string is passed unencoded
                                        // and UpdateContactHandler encodes it.
                                        new UpdateContactHandler().execute("updatecontact~StudentID\u0152" + sh.getString("UserID", "") + "~Operation\u0152-10~MobileNo\u0152" + FirstContact + "~OTP\u0152" + txtOTP.getText());
                                    } else if (updatationFor.equals("email")) {
                                        new UpdateContactHandler().execute("updatecontact~StudentID\u0152" + sh.getString("UserID", "") + "~Operation\u0152-10~EmailID\u0152" + FirstContact + "~OTP\u0152" + txtOTP.getText());
                                    }
                                    // The dialog closes as soon as the task starts, without
                                    // waiting for the server's answer.
                                    dialog.dismiss();
                                } else {
                                    Toast.makeText(currentActivity, "Enter Valid OPT!!!", Toast.LENGTH_LONG).show();
                                }
                            }

                        }
                    });
                }
            });
            dialog.show();
            super.onPostExecute(IsSuccess);
        }
    }

    //Update CONTACT
    private class UpdateContactHandler extends AsyncTask<String, Void, Boolean> {
        private ProgressDialog progressDialog;

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                // The request string is encoded here, once, before it is joined to the base Url
                // taken from Common.
                String path_ = Url + "api/app/?Params=" + URLEncoder.encode(params[0].toString(), "utf-8");
                // Stored in the shared result field, which onPostExecute searches for the status
                // tag.
                result = new CallAPI().Call(path_);
                return true;
            } catch (Exception ex) {
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(UpdateContact.this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Loading, Please wait...");
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Boolean IsSuccess) {
            // The spinner is dismissed only while the activity still exists, as in the send task.
            if (!isDestroyed()) progressDialog.dismiss();
            // Status 2: the school checked the code and stored the contact.
            if (IsSuccess && result.toString().contains("<Status>2</Status>"))
                currentActivity.finish();
            else
                Toast.makeText(currentActivity, "Enter valid details?", Toast.LENGTH_LONG).show();
            super.onPostExecute(IsSuccess);
        }
    }
}
