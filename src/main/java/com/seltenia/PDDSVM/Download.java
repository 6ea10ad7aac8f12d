/*
 * Queues a file download with the system DownloadManager from a background task and reports
 * whether the queuing worked. The constructor takes the context, a server base and a path, which
 * are joined into the download URI. Execute's first argument names the saved file in a DIR_NAME
 * subfolder under Downloads. A true result means only that the request was queued, not that the
 * file arrived. The context must be an Activity, because onPostExecute casts it.
 */
package com.seltenia.PDDSVM;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;

public class Download extends AsyncTask<String, Void, Boolean> {
	private Context cContext;
	private String sURL = "";
	private String ServerUrl = "";
	private ProgressDialog progressDialog;
	public Download(Context context, String ServerUrl, String URl) {
		cContext = context;
		sURL = URl;
		this.ServerUrl = ServerUrl;
	}
	
	@Override
	protected Boolean doInBackground(String... params) {
		try {
			
			
			// Creates DIR_NAME at the top of external storage, a different folder from the
			// Downloads subfolder used as the destination below.
			File direct = new File(Environment.getExternalStorageDirectory()
					+ "/" + Common.DIR_NAME);

			if (!direct.exists()) {
				direct.mkdirs();
			}

			DownloadManager mgr = (DownloadManager) cContext
					.getSystemService(Context.DOWNLOAD_SERVICE);
			// The two parts are concatenated with nothing added between them, so any separator
			// must already be in one of them.
			Uri downloadUri = Uri.parse(ServerUrl + sURL);
			DownloadManager.Request request = new DownloadManager.Request(downloadUri);
			// execute must be given at least one argument, since params[0] is read without a
			// check.
			String NewFileName=params[0];
			if(NewFileName=="")
			{
				NewFileName=sURL;
			}
			// Allows Wi-Fi or mobile data but not roaming, and keeps the system notification
			// visible after completion.
			request.setAllowedNetworkTypes(
					DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
					.setAllowedOverRoaming(false)
					.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
					.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
							Common.DIR_NAME + "/" + NewFileName);
			mgr.enqueue(request);
			// The task returns as soon as the request is queued, while the file may still be
			// downloading.
			return true;
		} catch (Exception ex) {

		}
		return false;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		this.progressDialog = new ProgressDialog(cContext);
		this.progressDialog.setMessage("Loading, Please wait...");
		this.progressDialog.setCancelable(false);
		this.progressDialog.show();

	}

	// here we update UI element with values returned in doInBackground
	@Override
	protected void onPostExecute(final Boolean IsSuccess) {

		// The "started" toast shows only once the request was queued.
		if (!((Activity) cContext).isDestroyed()) progressDialog.dismiss();
		// Every outcome ends in a toast; a failed queue shows the error text instead.
		Toast.makeText(cContext, IsSuccess ? "Downloading Started, Please wait..." : "Cannot download file from server",
				Toast.LENGTH_LONG).show();

		super.onPostExecute(IsSuccess);
	}
}
