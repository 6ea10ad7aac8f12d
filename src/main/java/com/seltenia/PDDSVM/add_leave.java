/*
 * Drives a screen for creating or editing a leave request. onCreate sends a load request with the
 * leave id and the session and school ids from shared preferences. LeaveHandler stores each API
 * reply in the shared result field. When OperationType is 0, it parses the XML to fill the date
 * fields, the description and the reason spinner. Save validates the form, then either sends the
 * update with the loaded attachment value or first uploads the picked file through
 * BackgroundUploader, whose reply becomes the attachment value of the same update. OperationType
 * tells LeaveHandler how to treat a reply, and CalNo tells the shared date dialog which field to
 * fill.
 */
package com.seltenia.PDDSVM;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The listeners and both async tasks share state through fields. result holds the last API reply,
 * the two reason arrays map spinner text to ids, and attachmenturl carries the loaded attachment
 * into a save that picks no new file.
 */
public class add_leave extends Common {
    private Context context = this;
    private static final String TAG = add_leave.class.getSimpleName();
    /**
     * A new parser is made for each load reply in LeaveHandler.onPostExecute and set back to null
     * after parsing and in clearAllObjects.
     */
    XmlPullParser parser;
    /**
     * Raw reply of the latest LeaveHandler call: doInBackground replaces it, the load branch
     * parses it, and clearAllObjects nulls it after every reply.
     */
    StringBuilder result = new StringBuilder();
    SharedPreferences sh;

    EditText etFromDate = null;
    EditText etToDate = null;
    EditText etDesc = null;
    TextView txtFileName = null;
    Button btnSave = null;
    Spinner spLeaveReason = null;
    /**
     * ReasonNameList and ReasonValueList are parallel: the spinner name at index i has the id at
     * the same index. Until a load succeeds they hold only the placeholder and "0".
     */
    String[] ReasonNameList = {"---SELECT---"};
    String[] ReasonValueList = {"0"};

    /**
     * Read from the launching intent's "leaveid" extra and sent with both the load and the save. A
     * non-empty value also makes the load preselect the saved reason.
     */
    public String LeaveID = "";
    /**
     * Attachment value read from the loaded leave. It is sent unchanged when a save has no newly
     * picked file.
     */
    public String attachmenturl = "";

    private static final int PICK_FILE_REQUEST = 1;
    /**
     * Path of the file picked in onActivityResult. The save button reads it only when txtFileName
     * shows a name of five or more characters.
     */
    private String selectedFilePath;

    /**
     * Which date field the shared picker writes on OK: 1 for From, 2 for To. Each field's focus
     * listener sets it just before showing the dialog, and 0 writes nothing.
     */
    int CalNo = 0;

    int OperationType = 0;    // 0 = get ; 1 = insert/update


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_leave);

        LeaveID = getIntent().getStringExtra("leaveid");

        // Login, session and school ids for every request come from this preferences file, and a
        // missing key sends an empty string. The load starts before the views are looked up. This
        // works because onPostExecute runs on the main thread only after onCreate returns. Each
        // request is a "~"-joined list of name, separator escape, value.
        sh = getSharedPreferences("onmouseclick_UserInfo_app", MODE_PRIVATE);
        // Async For Get for Save
        new LeaveHandler().execute("getLeave~LeaveID\u0152" + LeaveID + "~SessionID\u0152" + sh.getString("SessionID", "") + "~SchoolID\u0152" + sh.getString("SchoolID", "") + "~GetType\u0152-11");

        etFromDate = findViewById(R.id.etFromDate);
        etToDate = findViewById(R.id.etToDate);
        etDesc = findViewById(R.id.tvContent);
        txtFileName = findViewById(R.id.txtFileName);
        btnSave = findViewById(R.id.btnSave);
        // The upload button only opens the picker. The actual upload waits until save.
        ImageButton btnOpen = findViewById(R.id.biUpload);
        spLeaveReason = findViewById(R.id.spLeaveReason);

        etFromDate.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The event is forwarded so the field still gains focus and its focus listener
                // opens the picker; a field that has the focus already gets no focus change, so
                // its listener is called here. Returning true consumes the touch after the
                // keyboard is hidden.
                if (event.getAction() == MotionEvent.ACTION_UP && v.hasFocus()) v.getOnFocusChangeListener().onFocusChange(v, true);
                v.onTouchEvent(event);
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                return true;
            }
        });

        etToDate.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Same handling as the From field's touch listener, so a tap on an already focused
                // field still opens the picker.
                if (event.getAction() == MotionEvent.ACTION_UP && v.hasFocus()) v.getOnFocusChangeListener().onFocusChange(v, true);
                v.onTouchEvent(event);
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                return true;
            }
        });


        btnOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFileChooser();
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is sent unless checkValidation passes. OperationType becomes 1 first, so
                // the reply to this save is treated as a save, not parsed as a load.
                if (checkValidation(etFromDate, etToDate, etDesc, spLeaveReason)) {
                    OperationType = 1;

                    // A label under five characters counts as no new file, so the update goes out
                    // at once with the loaded attachmenturl. A picked name such as "a.pdf" has
                    // five characters and takes the upload path instead.
                    if (txtFileName.getText().toString().length() < 5) {
                        // The LeaveReason id comes from the index of the selected spinner text in
                        // ReasonNameList, read from ReasonValueList at that index. With duplicate
                        // names the first match wins.
                        new LeaveHandler().execute("updateleave~DateFrom\u0152" + etFromDate.getText() + "~DateTo\u0152" + etToDate.getText() + "~ReaonsforLeave\u0152" + ParamValue(etDesc.getText()) + "~ApplyingFor\u01521~AttachmentUrl\u0152" + attachmenturl + "~CreatedID\u0152" + sh.getString("LoginID", "")
                                + "~LeaveReason\u0152" + ReasonValueList[Arrays.asList(ReasonNameList).indexOf(spLeaveReason.getSelectedItem().toString())] + "~LeaveID\u0152" + LeaveID + "~SessionID\u0152" + sh.getString("SessionID", "") + "~SchoolID\u0152" + sh.getString("SchoolID", "") + "~Operation\u0152-10");

                    } else {
                        // 3145728 bytes is 3 × 1024 × 1024, and the file must be strictly smaller.
                        // On this path the update request is sent by the uploader's onPostExecute
                        // once the server returns the stored name.
                        File file = new File(selectedFilePath);    // 3MB Size
                        if (file.length() < 3145728) {
                            BackgroundUploader uploader = new BackgroundUploader(Url + "api/fileupload", file);
                            uploader.execute();
                        } else {
                            Toast.makeText(getApplicationContext(), "Attachment size should be less than 3MB.", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        });


        // Calender Work Start
        final View dialogLayout = LayoutInflater.from(context).inflate(R.layout.homework_search, null);

        // One dialog is built once and serves both date fields. CalNo decides which field the OK
        // button writes.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(dialogLayout);
        builder.setTitle("");

        final DatePicker datePicker = dialogLayout.findViewById(R.id.datePicker1);


        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                int day = datePicker.getDayOfMonth();
                // DatePicker months are zero-based, so one is added. Parts are not zero-padded:
                // the 7th of the third month gives "3" and "7", not "03" and "07".
                int month = datePicker.getMonth() + 1;
                int year = datePicker.getYear();
                String _date = year + "-" + month + "-" + day;

                if (CalNo == 1) {
                    etFromDate.setText(_date);
                } else if (CalNo == 2) {
                    etToDate.setText(_date);
                }


            }
        });
        final AlertDialog customAlertDialog = builder.create();

        // TYPE_NULL makes the fields take no typed text, so their values come only from the picker
        // dialog.
        etFromDate.setInputType(InputType.TYPE_NULL);
        etToDate.setInputType(InputType.TYPE_NULL);

        etToDate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    CalNo = 2;
                    // Only text with exactly three dash-separated parts, as the OK button writes,
                    // preloads the picker. An empty field leaves the picker on whatever date it
                    // last showed.
                    String[] date_ = etToDate.getText().toString().split("-");
                    if (date_.length == 3) {
                        // DatePicker months are zero-based
                        datePicker.updateDate(Integer.parseInt(date_[0]), Integer.parseInt(date_[1]) - 1, Integer.parseInt(date_[2]));
                    }
                    customAlertDialog.show();
                }
            }
        });

        etFromDate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    CalNo = 1;
                    // Same preload as the To field, but CalNo 1 makes OK write into the From
                    // field.
                    String[] date_ = etFromDate.getText().toString().split("-");
                    if (date_.length == 3) {
                        // DatePicker months are zero-based
                        datePicker.updateDate(Integer.parseInt(date_[0]), Integer.parseInt(date_[1]) - 1, Integer.parseInt(date_[2]));
                    }
                    customAlertDialog.show();
                }
            }
        });


        // Calender Work End


    }


// Async Upoader
    private class BackgroundUploader extends AsyncTask<Void, Integer, String> {

        /**
         * Horizontal dialog shown in onPreExecute, moved from 0 to 100 by onProgressUpdate and
         * dismissed in onPostExecute.
         */
        private ProgressDialog progressDialog;
        private String url;
        private File file;

        /**
         * url is the full upload endpoint and file is the picked file, whose size the save button
         * has already checked.
         */
        public BackgroundUploader(String url, File file) {
            this.url = url;
            this.file = file;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(add_leave.this);
            progressDialog.setProgressStyle( ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMessage("Uploading...");
            progressDialog.setCancelable(false);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    BackgroundUploader.this.cancel(true);
                }
            });
            // Progress is reported as a percentage, hence a maximum of 100.
            progressDialog.setMax(100);
            progressDialog.show();
        }


        @Override
        protected String doInBackground(Void... voids) {
            HttpURLConnection conn = null;
            DataOutputStream dos = null;
            String boundary = "---------------------------boundary";

            // "fail" is the default result. It is also returned when the extension is not
            // accepted, in which case no connection is opened.
            String responseFromServer = "fail";
            URL url;
            final String urlString = this.url;
            // setFollowRedirects is static on HttpURLConnection, so it turns off redirect
            // following for every connection created afterwards in the process, not only this one.
            HttpURLConnection.setFollowRedirects(false);
            String FileName = "";

            long fileLength = 0;
            String fileHeader = "";
            boolean isValid = false;


            // Only .jpg, .png, .bmp, .pdf, .doc and .docx, compared in lower case, are sent. The
            // server receives the current time in milliseconds plus that extension, not the local
            // file name. ".docx" does not end in ".doc", so it reaches its own branch.
            if (file.getName().toLowerCase().endsWith(".jpg")) {
                FileName = System.currentTimeMillis() + ".jpg";
                isValid = true;
            } else if (file.getName().toLowerCase().endsWith(".png")) {
                FileName = System.currentTimeMillis() + ".png";
                isValid = true;
            } else if (file.getName().toLowerCase().endsWith(".bmp")) {
                FileName = System.currentTimeMillis() + ".bmp";
                isValid = true;
            } else if (file.getName().toLowerCase().endsWith(".pdf")) {
                FileName = System.currentTimeMillis() + ".pdf";
                isValid = true;
            } else if (file.getName().toLowerCase().endsWith(".doc")) {
                FileName = System.currentTimeMillis() + ".doc";
                isValid = true;
            }else if (file.getName().toLowerCase().endsWith(".docx")) {
                FileName = System.currentTimeMillis() + ".docx";
                isValid = true;
            }
            try {
                if (isValid) {
                    //------------------ CLIENT REQUEST

                    try {
                        url = new URL(urlString);
                        conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestMethod("POST");
                        boundary = "---------------------------boundary";
                        // tail is the closing boundary written after the file bytes.
                        String tail = "\r\n--" + boundary + "--\r\n";
                        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                        conn.setDoOutput(true);
                        // Body order: a metadata part with an empty value, the file part's
                        // headers, the raw file bytes, then tail.
                        String metadataPart = "--" + boundary + "\r\n"
                                + "Content-Disposition: form-data; name=\"metadata\"\r\n\r\n"
                                + "\r\n";
                        fileHeader = "--" + boundary + "\r\n"
                                + "Content-Disposition: form-data; name=\"uploaded_file\"; filename=\""
                                + FileName + "\"\r\nContent-Type: application/octet-stream\r\n"
                                + "Content-Transfer-Encoding: binary\r\n";
                        // fileLength counts the file and the tail. It goes into the part's own
                        // length line and into the request total below.
                        fileLength = file.length() + tail.length();
                        String fileHeader2 = "Content-length: " + fileLength + "\r\n";
                        String fileHeader1 = fileHeader + fileHeader2 + "\r\n";
                        String stringData = metadataPart + fileHeader1;
                        // Fixed-length streaming needs the exact byte count before writing.
                        // writeBytes sends one byte per char, so these ASCII strings' lengths
                        // equal their byte counts. For example, a 300-character prefix, a
                        // 1000-byte file and a 40-character tail declare 1340.
                        long requestLength = stringData.length() + fileLength;
                        conn.setRequestProperty("Content-length", "" + requestLength);
                        // The int cast cannot overflow here, because files of 3MB or more never
                        // reach the uploader.
                        conn.setFixedLengthStreamingMode((int) requestLength);
                        conn.connect();
                        dos = new DataOutputStream(conn.getOutputStream());
                        dos.writeBytes(stringData);
                        dos.flush();
                        FileInputStream fileInput = null;
                        int currentProgress = 0;
                        byte[] buf = new byte[1024];

                        fileInput = new FileInputStream(file);
                        BufferedInputStream bufInput = new BufferedInputStream(fileInput);

                        int prog = 0;
                        int read = -1;
                        while ((read = bufInput.read(buf)) != -1) {
                            dos.write(buf, 0, read);
                            dos.flush();
                            currentProgress += read;
                            // currentProgress is an int, and for a file under the 3MB limit
                            // currentProgress * 100 stays below about 315 million, inside int
                            // range. After 1024 of 2048 bytes this reports 50.
                            prog = (int) ((currentProgress * 100) / file.length());
                            publishProgress(prog);
                        }
                        bufInput.close();
                        // send multipart form data necesssary after file data...
                        dos.writeBytes(tail);
                        dos.flush();
                        //------------------ read the SERVER RESPONSE

                        dos.close();
                        // Only 200 and 201 read a body. Any other status, or an exception, leaves
                        // "fail".
                        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK || conn.getResponseCode() == HttpURLConnection.HTTP_CREATED) {
                            InputStream in = new BufferedInputStream(conn.getInputStream());

                            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                            // Only the first line of the body becomes the result. An empty body
                            // gives null, which onPostExecute treats as a failure.
                            responseFromServer = reader.readLine();
                            reader.close();
                        }
                    } catch (Exception ex) {
                        responseFromServer = "fail";
                    }
                }
            } finally {
                // disconnect runs in finally, whether the request completed, failed or was never
                // opened.
                if (conn != null) conn.disconnect();
            }

            return responseFromServer;
        }


        @Override
        protected void onProgressUpdate(Integer... values) {
            // Runs on the main thread with each value passed to publishProgress.
            progressDialog.setProgress(values[0]);
        }

        @Override
        protected void onCancelled() {

            // When the task is cancelled this runs instead of onPostExecute, so no update request
            // is sent.
            Toast.makeText(add_leave.this, "Upload cancel", Toast.LENGTH_LONG).show();
        }

        @Override
        protected void onPostExecute(String result) {
            // The isDestroyed check avoids dismissing a dialog whose activity has already gone.
            if (progressDialog.isShowing() && !isDestroyed()) {
                progressDialog.dismiss();
            }

            // An empty reply, or one too short to hold a name, fails as well.
            if (result == null || result.length() < 4 || result.toLowerCase().equals("fail")) {
                Toast.makeText(add_leave.this, "This attachement is not in good format...", Toast.LENGTH_LONG).show();
            } else {
                // Two characters are dropped from each end of the first response line. A
                // 14-character line leaves 10 characters, which the next check rejects, so the line
                // must be over 14 characters to trigger the save.
                String _Result = result.toString().substring(2, result.toString().length() - 2);

                // Only a stored name longer than ten characters, after trimming, triggers the
                // update. A shorter reply ends the save silently, with no toast.
                if(_Result.length()>10){
                    new LeaveHandler().execute("updateleave~DateFrom\u0152" + etFromDate.getText() + "~DateTo\u0152" + etToDate.getText() + "~ReaonsforLeave\u0152" + ParamValue(etDesc.getText()) + "~ApplyingFor\u01521~AttachmentUrl\u0152" + _Result + "~CreatedID\u0152" + sh.getString("LoginID", "")
                            + "~LeaveReason\u0152" + ReasonValueList[Arrays.asList(ReasonNameList).indexOf(spLeaveReason.getSelectedItem().toString())] + "~LeaveID\u0152" + LeaveID + "~SessionID\u0152" + sh.getString("SessionID", "") + "~SchoolID\u0152" + sh.getString("SchoolID", "") + "~Operation\u0152-10");

                }

            }
        }

    }


// Async Handler
    private class LeaveHandler extends AsyncTask<String, Void, Boolean> {
        /**
         * Each request gets its own dialog, created in onPreExecute and closed in onPostExecute.
         */
        private ProgressDialog progressDialog;

        @Override
        protected Boolean doInBackground(String... params) {
            // Success here means only that CallAPI returned without throwing. The reply's content
            // is checked later by the load parser, or not at all for a save.
            Boolean b = false;
            try {
                // The whole "~"-joined request is URL-encoded as UTF-8 and sent as the single
                // Params query value.
                String path_ = Url + "api/app/?Params=" + URLEncoder.encode(params[0].toString(), "utf-8");
                CallAPI callAPI = new CallAPI();
                // The reply goes into the shared result field rather than the task's return value,
                // so onPostExecute reads it from there.
                result = callAPI.Call(path_);
                b = true;
            } catch (Exception e) {
                b = false;
            }

            return b;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(add_leave.this);
            // Non-cancelable, so the dialog stays up until onPostExecute dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Loading, Please wait...");

            progressDialog.show();
        }


        @Override
        protected void onPostExecute(Boolean IsSuccess) {
            // The branch depends on OperationType. A save reply is never parsed, only acknowledged.
            if (IsSuccess && OperationType == 0) {
                try {

                    String LeaveReasonID = "";
                    String ReasonName = "";
                    String ReasonID = "";

                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    factory.setNamespaceAware(true);
                    parser = factory.newPullParser();
                    // Three characters are removed from each end before parsing. A reply shorter
                    // than six characters makes substring throw, which the catch reports as "Enter
                    // valid details?".
                    parser.setInput(new StringReader(result.toString().substring(3, result.toString().length() - 3)));

                    // SearchFor marks the current section: 1 after a Table start tag (the leave
                    // row), 2 after Table1 (the reason rows). Tags before either are ignored.
                    int SearchFor = 0;

                    int eventType = parser.getEventType();
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        String name;
                        switch (eventType) {
                            case XmlPullParser.START_DOCUMENT:
                                break;
                            case XmlPullParser.START_TAG:
                                name = parser.getName();
                                if (name.equals("Table") && OperationType == 0) {
                                    SearchFor = 1;
                                } else if (name.equals("Table1") && OperationType == 0) {
                                    SearchFor = 2;
                                }

                                if (SearchFor == 1 && OperationType == 0) {
                                    if (name.equals("DateFrom")) {
                                        // Only the first ten characters, the length of a
                                        // yyyy-MM-dd value, are kept, so any time part is dropped.
                                        // A shorter value throws and ends the parse in the catch.
                                        etFromDate.setText(parser.nextText().toString().substring(0, 10));
                                    } else if (name.equals("DateTo")) {
                                        etToDate.setText(parser.nextText().toString().substring(0, 10));
                                    } else if (name.equals("ReaonsforLeave")) {
                                        // Order matters. Escaped backslash-r and backslash-n pairs
                                        // are removed first, then each remaining backslash becomes
                                        // a newline. So "a", backslash, "b" becomes two lines.
                                        // Converting backslashes first would leave stray "r" and
                                        // "n" letters.
                                        etDesc.setText(parser.nextText().replaceAll("\\\\r", "").replaceAll("\\\\n", "").replaceAll("\\\\", "\n"));
                                    } else if (name.equals("AttachmentUrl")) {
                                        attachmenturl = parser.nextText();
                                    } else if (name.equals("LeaveReason")) {
                                        LeaveReasonID = parser.nextText();
                                    }

                                } else if (SearchFor == 2 && OperationType == 0) {
                                    if (name.equals("NameofReason")) {
                                        // Each name and id gets a trailing "~". Index i of the two
                                        // split lists refers to the same row only if every row
                                        // carries both tags.
                                        ReasonName += parser.nextText() + "~";
                                    } else if (name.equals("LeaveReasonID")) {
                                        ReasonID += parser.nextText() + "~";
                                    }
                                }
                                break;
                            case XmlPullParser.END_TAG:
                                name = parser.getName();
                                break;
                        }
                        eventType = parser.next();
                    }

                    parser = null;

                    ReasonValueList = ReasonID.split("~");
                    ReasonNameList = ReasonName.split("~");

                    // The trailing "~" is cut only when at least one reason was read. With none,
                    // both strings stay empty and split returns one empty element, so the spinner
                    // shows a single blank entry.
                    if (ReasonID.length() > 0) {
                        ReasonName = ReasonName.substring(0, ReasonName.toString().length() - 1);
                        ReasonID = ReasonID.substring(0, ReasonID.toString().length() - 1);
                    }
                    ReasonNameList = ReasonName.split("~");
                    ReasonValueList = ReasonID.split("~");

                    // The loaded reasons replace the placeholder list.
                    spLeaveReason.setAdapter(new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, ReasonNameList));

                    if (LeaveID.length() > 0) {
                        // The loaded LeaveReason id is looked up in ReasonValueList. The same
                        // index in the adapter holds its name.
                        spLeaveReason.setSelection(Arrays.asList(ReasonValueList).indexOf(LeaveReasonID));
                    }


                    if (!isDestroyed()) progressDialog.dismiss();

                } catch (Exception e) {
                    RaiseToast("Enter valid details?");
                }

            } else if (IsSuccess && OperationType == 1) {
                // Save branch: nothing in the reply is read, and any reply that arrived without an
                // exception counts as saved.
                if (!isDestroyed()) progressDialog.dismiss();

                RaiseToast("Saved Successfully!!!");
                clearAllObjects();


                // Back to the leave list
                Intent inte = new Intent(context, Leave.class);
                // Opens the leave list. Nothing in this branch finishes the current screen.
                startActivity(inte);
            } else {
                // Reached when doInBackground caught an exception, whichever operation was
                // running.
                RaiseToast("Enter valid details?");
            }

            // A failed load or save closes the loading dialog as well. Clearing result here is
            // harmless for later requests, because doInBackground assigns it again.
            if (!isDestroyed()) progressDialog.dismiss();
            clearAllObjects();
            super.onPostExecute(IsSuccess);

        }
    }

    // Upload Start -------------------------

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful pick for PICK_FILE_REQUEST is handled. A cancelled pick leaves the
        // earlier selection and label as they were.
        if (resultCode == RESULT_OK) {
            if (requestCode == PICK_FILE_REQUEST) {
                if (data == null) {
                    return;
                }
                Uri selectedFileUri = data.getData();
                selectedFilePath = FilePath.getPath(this, selectedFileUri);
     
                // An unresolved path leaves the label unchanged and shows a toast.
                if (selectedFilePath != null && !selectedFilePath.equals("")) {
                    // Only the file name is shown. Its length is what the save button checks to
                    // decide whether to upload.
                    txtFileName.setText(new File(selectedFilePath).getName());
                } else {
                    Toast.makeText(this, "Cannot upload file to server", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    private void showFileChooser() {
        Intent intent = new Intent();

        String [] ACCEPT_MIME_TYPES = { "application/pdf", "image/jpg", "image/jpeg", "image/png", "image/bmp","application/msword" };
        intent.setType("*/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.putExtra(Intent.EXTRA_MIME_TYPES, ACCEPT_MIME_TYPES);
        // The chosen file comes back through onActivityResult under PICK_FILE_REQUEST.
        startActivityForResult(Intent.createChooser(intent, "Choose File to Upload.."), PICK_FILE_REQUEST);
    }


    // Upload End -------------------------


    // ---------------------------Common Methods

    private boolean checkValidation(EditText field1, EditText field2, EditText field3, Spinner sp) {
        // Checks stop at the first failure, in this order: reason spinner, From date, To date,
        // description, each judged by InputValidation.
        boolean ret = true;
        if (!InputValidation.hasTextSP(spLeaveReason)) ret = false;
        else if (!InputValidation.hasText(field1)) ret = false;
        else if (!InputValidation.hasText(field2)) ret = false;
        else if (!InputValidation.hasText(field3)) ret = false;
        return ret;

    }


    public void RaiseToast(String msg) {
        // The application context is used, so the toast is not tied to this activity's window.
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    }





    /**
     * Called after every LeaveHandler reply. From here until the next request's doInBackground,
     * result is null.
     */
    public void clearAllObjects() {
        parser = null;
        result = null;
    }

}
