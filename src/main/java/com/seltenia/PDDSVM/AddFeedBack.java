/*
 * Lets a signed-in user send a feedback message with an optional attachment. The save button
 * checks that the subject and body have text. It then either sends the feedback at once through
 * FeedbackHandler, or first uploads the picked file with BackgroundUploader, whose onPostExecute
 * starts FeedbackHandler with the file name the server returned. Both requests carry the LoginID
 * and SchoolID read from the preferences opened in onCreate. The upload branch depends on the path
 * and shown name that onActivityResult sets after showFileChooser, and a successful send clears
 * the form.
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
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.xmlpull.v1.XmlPullParser;

public class AddFeedBack extends Common {
    /**
     * Request code handed to startActivityForResult; onActivityResult ignores results that carry
     * any other code.
     */
    private static final int PICK_FILE_REQUEST = 1;
    private static final String TAG = AddFeedBack.class.getSimpleName();
    /**
     * Path of the picked file, set in onActivityResult and read only when a save takes the upload
     * branch.
     */
    private String selectedFilePath;
    SharedPreferences sh;
    private Context context = this;
    XmlPullParser parser;
    StringBuilder result = new StringBuilder();
    EditText etSubject=null,etContent=null;
    TextView txtFileName=null;
    Button btnSave = null;
    /**
     * Sent as the FeedBackFormID value in both request strings built here.
     */
    public String FeedBackFormID = "0";
    public String attachmenturl = "";
    int CalNo = 0;
    int OperationType = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_feed_back);
        // The same preference file that Attendance opens; LoginID and SchoolID are read from it
        // each time a request string is built.
        sh = this.getSharedPreferences("onmouseclick_UserInfo_app", Context.MODE_PRIVATE);

        etSubject = findViewById(R.id.etSubject);
        etContent = findViewById(R.id.etContent);
        txtFileName = findViewById(R.id.txtFileName);
        btnSave = findViewById(R.id.btnSave);

        ImageButton btnOpen = findViewById(R.id.biUpload);
        btnOpen.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showFileChooser();
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(checkValidation(etSubject,etContent))
                {
                    OperationType=1;

                    // The shown file name picks the branch. Text under five characters, such as
                    // the empty text left after a save, sends the feedback with no upload, while a
                    // name like a.pdf (five characters) is uploaded first.
                    int val =  txtFileName.getText().toString().length();
                    if (val < 5)
                    {
                        new FeedbackHandler().execute("addfeedback~FeedBackSubject\u0152" +
                                ParamValue(etSubject.getText())+ "~FeedBackMessage\u0152" +
                                ParamValue(etContent.getText()) + "~Attachments\u0152" +
                                attachmenturl + "~CreatedID\u0152" +
                                sh.getString("LoginID","") + "~FeedBackFormID\u0152" +
                                FeedBackFormID+ "~SchoolID\u0152" +
                                sh.getString("SchoolID","") + "~Operation\u0152" +
                                "-10");
                    }
                    else
                    {
                        File file = new File(selectedFilePath);
                        // 3145728 is 3 x 1024 x 1024 bytes, matching the 3MB limit in the message,
                        // so a larger file is refused before any network call.
                        if (file.length() < 3145728)
                            new BackgroundUploader(Url + "api/fileupload", file).execute();
                        else
                            Toast.makeText(getApplicationContext(), "Attachment size should be less than 3MB.", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }


    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    protected void onActivityResult(final int requestCode, int resultCode,final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == PICK_FILE_REQUEST) {
                if (data != null) {
                    //the selected file from the file chooser
                    Uri selectedFileUri = data.getData();
                    // A null or empty path leaves both the shown name and the branch choice
                    // unchanged and only shows a warning.
                    selectedFilePath = FilePath.getPath(this, selectedFileUri);
                    if (selectedFilePath != null && !selectedFilePath.equals("")) {
                        txtFileName.setText(new File(selectedFilePath).getName());
                    } else {
                        Toast.makeText(this, "Cannot upload file to server", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    //method to show file chooser
    private void showFileChooser() {
        Intent intent = new Intent();
        String[] ACCEPT_MIME_TYPES={
                "application/pdf", "image/jpg","image/jpeg","image/png","image/bmp","application/msword"
        };
        // The wildcard type lets the chooser open, while EXTRA_MIME_TYPES narrows what it offers
        // to the listed types.
        intent.setType("*/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.putExtra(Intent.EXTRA_MIME_TYPES, ACCEPT_MIME_TYPES);
        startActivityForResult(Intent.createChooser(intent, "Choose File to Upload.."), PICK_FILE_REQUEST);
    }

    /**
     * True only when both fields have text. The second field is checked only if the first passes.
     */
    private boolean checkValidation(EditText subject,EditText content) {
        boolean ret = true;

        if (!InputValidation.hasText(subject)) ret = false;
        else if (!InputValidation.hasText(content)) ret = false;

        return ret;
    }

    public void RaiseToast(String msg) {
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Drops the parser and the last reply; result stays null until the next FeedbackHandler run
     * assigns it again.
     */
    public void clearAllObjects()
    {
        parser=null;
        result=null;
    }

    /**
     * Sends one encoded request. True means only that CallAPI.Call returned without throwing; on
     * false the form stays as it was.
     */
    private class FeedbackHandler extends AsyncTask<String, Void, Boolean>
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
            progressDialog = new ProgressDialog(AddFeedBack.this);
            // Not cancelable, so the back key cannot close the wait while the request runs.
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Loading, Please wait...");
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Boolean IsSuccess) {

             // The dialog is dismissed only while the activity still exists, since its window goes
             // with the activity.
             if (!isDestroyed()) progressDialog.dismiss();
             if (!IsSuccess) {
                 RaiseToast("Enter valid details?");
                 return;
             }
             RaiseToast("Saved Successfully!!!");
            etContent.setText("");
            etSubject.setText("");
            // attachmenturl is reset along with the fields, so the next plain save carries no
            // earlier attachment.
            attachmenturl="";
            txtFileName.setText("");
            Toast.makeText(AddFeedBack.this, "Saved Successfully", Toast.LENGTH_LONG).show();

            super.onPostExecute(IsSuccess);
        }
    }

    /**
     * Multipart POST of one file. It returns the first response line, or "fail".
     */
    private class BackgroundUploader extends AsyncTask<Void, Integer, String> {
        private String url;
        private File file;

        private ProgressDialog progressDialog;

        public BackgroundUploader(String url, File file) {
            this.url = url;
            this.file = file;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(AddFeedBack.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMessage("Uploading...");
            progressDialog.setCancelable(false);

            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    BackgroundUploader.this.cancel(true);
                }
            });

            progressDialog.setMax(100);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            String Response = "fail";
            // setFollowRedirects is static, so it turns redirects off for every HttpURLConnection
            // made afterwards in the process, not only this one.
            HttpURLConnection.setFollowRedirects(false);
            HttpURLConnection conn = null;

            // The server-side name is the current millisecond count plus the file's extension, so
            // photo.PNG becomes that count followed by .png. Any other extension returns fail
            // without opening a connection.
            String fName = "";
            if (file.getName().toLowerCase().endsWith(".jpg")) {
                fName = System.currentTimeMillis() + ".jpg";
            }
            else if (file.getName().toLowerCase().endsWith(".png")) {
                fName = System.currentTimeMillis() + ".png";
            }
            else if (file.getName().toLowerCase().endsWith(".bmp")) {
                fName = System.currentTimeMillis() + ".bmp";
            }
            else if (file.getName().toLowerCase().endsWith(".pdf")) {
                fName = System.currentTimeMillis() + ".pdf";
            }
            else if (file.getName().toLowerCase().endsWith(".doc")) {
                fName = System.currentTimeMillis() + ".doc";
            }
            else if (file.getName().toLowerCase().endsWith(".docx")) {
                fName = System.currentTimeMillis() + ".docx";
            }
            else {
                return Response;
            }

            String line = null;
            String BOUNDARY = "---------------------------boundary";

            try {
                URL uri = new URL(url);
                conn = (HttpURLConnection) uri.openConnection();
                conn.setRequestMethod("POST");
                String tail = "\r\n--" + BOUNDARY + "--\r\n";

                conn.setRequestProperty("Content-Type",
                        "multipart/form-data; boundary=" + BOUNDARY);
                conn.setDoOutput(true);

                // The metadata part carries an empty value and comes before the file part in the
                // body.
                String metadataPart = "--" + BOUNDARY + "\r\n"
                        + "Content-Disposition: form-data; name=\"metadata\"\r\n"
                        + "\r\n"
                        + "\r\n";

                String fileHeader1 = "--" + BOUNDARY + "\r\n"
                        + "Content-Disposition: form-data; name=\"uploaded_file\"; filename=\""
                        + fName + "\"\r\n"
                        + "Content-Type: application/octet-stream\r\n"
                        + "Content-Transfer-Encoding: binary\r\n";

                // fileLength counts the file bytes plus the closing tail; it goes into the part's
                // own Content-length header and into the request total below.
                long fileLength = file.length() + tail.length();
                String fileHeader2 = "Content-length: " + fileLength + "\r\n";
                String fileHeader = fileHeader1 + fileHeader2 + "\r\n";
                String stringData = metadataPart  + fileHeader;

                // The total must equal the bytes actually written: the header text, then the file,
                // then the tail. writeBytes emits one byte per char, so String lengths equal byte
                // counts here; for a 1000-byte file the body is stringData.length() + 1000 +
                // tail.length() bytes.
                long requestLength = stringData.length() + fileLength;
                conn.setRequestProperty("Content-length", "" + requestLength);
                // Fixed-length streaming sends the body without holding it all in memory. The int
                // cast stays in range because this uploader is only started for files under
                // 3145728 bytes.
                conn.setFixedLengthStreamingMode((int) requestLength);
                conn.connect();

                DataOutputStream out = new DataOutputStream(conn.getOutputStream());
                out.writeBytes(stringData);
                out.flush();

                int progress = 0;
                int bytesRead = 0;
                byte buf[] = new byte[1024];
                BufferedInputStream bufInput = new BufferedInputStream(new FileInputStream(file));
                while ((bytesRead = bufInput.read(buf)) != -1) {
                    // write output
                    out.write(buf, 0, bytesRead);
                    out.flush();
                    progress += bytesRead; // Here progress is total uploaded bytes

                    // Percentage of the file sent so far, e.g. 512 of 2048 bytes gives 25, which
                    // feeds the horizontal dialog whose maximum is 100.
                    publishProgress((int) ((progress * 100) / file.length())); // sending progress percent to publishProgress
                }
                bufInput.close();

                // Write closing boundary and close stream
                out.writeBytes(tail);
                out.flush();
                out.close();

                // Get server response
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK || conn.getResponseCode() == HttpURLConnection.HTTP_CREATED) {
                    InputStream is = new BufferedInputStream(conn.getInputStream());
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                    line = reader.readLine();
                    reader.close();
                    reader = null;

                    Response = line;
                }
            } catch (Exception e) {
                // Any failure while connecting, writing or reading yields fail, which
                // onPostExecute reports as a bad attachment.
                Response = "fail";
            }
            finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }

            return Response;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            progressDialog.setProgress(progress[0]);
        }

        @Override
        protected void onCancelled() {
            Toast.makeText(AddFeedBack.this, "Upload cancel", Toast.LENGTH_LONG).show();
        }

        @Override
        protected void onPostExecute(String response) {
            // The dialog may already be gone, so it is dismissed only while showing, and while its
            // screen stands.
            if (progressDialog.isShowing() && !isDestroyed())
                progressDialog.dismiss();

            // Compared case-insensitively, so "FAIL" counts too. An empty reply, or one too short
            // to hold a name, fails as well.
            if (response == null || response.length() < 4 || response.toLowerCase().equals("fail")) {
                Toast.makeText(AddFeedBack.this, "This attachement is not in good format...", Toast.LENGTH_LONG).show();
            }
            else {
                // Two characters are dropped from each end, e.g. ["abc.pdf"] becomes abc.pdf.
                String jsonString = response.toString().substring(2, response.toString().length() - 2);

                // Only a name longer than ten characters sends the feedback; a shorter one sends
                // nothing, though the fields below are still cleared.
                if (jsonString.length() > 10)
                {
                    new FeedbackHandler().execute("addfeedback~FeedBackSubject\u0152" +
                            ParamValue(etSubject.getText())+ "~FeedBackMessage\u0152" +
                            ParamValue(etContent.getText()) + "~Attachments\u0152" +
                            jsonString + "~CreatedID\u0152" +
                            sh.getString("LoginID","") + "~FeedBackFormID\u0152" +
                            FeedBackFormID+ "~SchoolID\u0152" +
                            sh.getString("SchoolID","") + "~Operation\u0152" +
                            "-10");
                }
                etContent.setText("");
                etSubject.setText("");
            }
        }
    }
}
