/*
 * Shows a school's books with their total, issued and available counts in a list, and lets the
 * user filter by name and see one book's receive dates and quantities. onCreate starts a
 * CheckBookAvailabilityHandler. That handler fetches the server's XML, turns each Table element
 * into a Model in bookList, and refreshes the adapter, which holds the same list object. The
 * floating button opens a reused name dialog, and its Apply reruns that handler with the typed
 * name. Tapping a row's next-availability view calls ShowPopup, which opens a table dialog and
 * starts a DetailsHandler to fill it. Both tasks share the result and parser fields, and
 * clearAllObjects nulls them after each parse.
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

public class CheckBookAvailability extends Common {

	/**
	 * This list object is handed to the adapter, so the handlers change it in place and then call
	 * notifyDataSetChanged. Assigning a new list here would leave the adapter on the old one.
	 */
	private ArrayList<Model> bookList;
	XmlPullParser parser;
	SharedPreferences sh;
	private Context context = this;
	/**
	 * Holds the raw response of the latest CallAPI call. Each task writes it in doInBackground and
	 * reads it in onPostExecute.
	 */
	StringBuilder result = new StringBuilder();
	CheckBookAvailabilityAdapter adapter = null;
	/**
	 * Points at the table inside the most recent ShowPopup dialog; DetailsHandler adds its rows to
	 * whatever this holds when it finishes.
	 */
	TableLayout tbDetails = null ;

	AlertDialog customAlertDialog=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_check_book_availability);
		// Supplies SchoolID for every request; a missing key gives an empty id in the request
		// text.
		sh = getSharedPreferences("onmouseclick_UserInfo_app",
				Context.MODE_PRIVATE);
		bookList = new ArrayList<Model>();
		ListView lview = findViewById(R.id.lvBookAvailable);
		adapter = new CheckBookAvailabilityAdapter(this, this.bookList);
		lview.setAdapter(adapter);
		new CheckBookAvailabilityHandler()
				.execute("getBook~schoolid\u0152" + sh.getString("SchoolID", "") + "~GetType\u0152-10~BookName\u0152");
		
		LayoutInflater inflater = LayoutInflater.from(context);
		
		// The search dialog is inflated and built once here and reused, so txtName keeps the last
		// typed text between openings.
		View dialogLayout = inflater.inflate(R.layout.search_by_name, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		 builder.setView(dialogLayout);
		 
		 builder.setTitle("Search By Book Name ");
		 final TextView txtName=dialogLayout.findViewById(R.id.txtName);
		 txtName.setHint("Please Enter Book Name");
		 
		 builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			 
			 @Override
			 public void onClick(DialogInterface dialog, int which) {
				 dialog.dismiss();			
			 }
		 });
		 
		 
		
		 builder.setPositiveButton("Apply", new DialogInterface.OnClickListener() {


			 @Override
			 public void onClick(DialogInterface dialog, int which) {
				 // Apply sends the same request with the typed name appended; an empty name
				 // repeats the unfiltered load.
				 String name = txtName.getText().toString();
				 new CheckBookAvailabilityHandler()
						 .execute("getBook~schoolid\u0152" + sh.getString("SchoolID", "") + "~GetType\u0152-10~BookName\u0152"
								 + name);
			 }
		 });

		// The button's listener shows this final local, not the field of the same name.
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
	 * Called at the end of each onPostExecute. Each doInBackground assigns a fresh result before
	 * it is read, so nulling it here only drops the last response.
	 */
	private void clearAllObjects() {
		parser = null;
		result = null;
	}
	/**
	 * Unlike the list handler, DetailsHandler uses the URL as given, so the caller must pass it
	 * complete and encoded.
	 */
	private void ShowPopup(String title,String url){
		LayoutInflater inflater = LayoutInflater.from(context);
		View dlFeeHead = inflater.inflate(R.layout.fee_head_show, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(dlFeeHead);
		builder.setTitle(title);
		// Assigned before the task starts because DetailsHandler adds its rows to this field, not
		// to a table passed to it.
		tbDetails=dlFeeHead.findViewById(R.id.tbDetails);
		builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
         //User click OK button
				dialog.dismiss();
			}
		});

		final AlertDialog customAlertDialog= builder.create();
		// The dialog is shown before the task runs, so the progress dialog appears over it and the
		// rows fill in once parsing ends.
		customAlertDialog.show();
  new DetailsHandler().execute(url);
	}

	/**
	 * Fetches one book's receipt details and adds a ReceiveDate and qty row to tbDetails for each
	 * Table element.
	 */
	private class DetailsHandler extends AsyncTask<String, Void, Boolean> {

		private ProgressDialog progressDialog;

		@Override
		protected Boolean doInBackground(String... params) {
			Boolean b = false;
			try {

				// Success here only means the call did not throw; parse errors are caught later in
				// onPostExecute.
				result = new CallAPI().Call(params[0]);
				b = true;
			} catch (Exception e) {

			}
			return b;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Unlike the list task's progress dialog, this one is left cancelable.
			this.progressDialog = new ProgressDialog(CheckBookAvailability.this);
			this.progressDialog.setMessage("Loading, Please wait...");
			this.progressDialog.show();

		}

		// here we update UI element with values returned in doInBackground
		@Override
		protected void onPostExecute(final Boolean IsSuccess) {
			if (IsSuccess) {
				try {
					String  ReceiveDate="";
					String qty="";
					
					boolean  isTab1 = false;
					XmlPullParserFactory factory = XmlPullParserFactory
							.newInstance();
					factory.setNamespaceAware(true);
					parser = factory.newPullParser();
					// Three characters are cut from each end before parsing, so a 20-character
					// response parses characters 3 to 16. A response shorter than six characters
					// makes substring throw, which lands in the catch and shows the toast.
					parser.setInput(new StringReader(result.toString().substring(3,
							result.toString().length() - 3)));
					int eventType = parser.getEventType();
					while (eventType != XmlPullParser.END_DOCUMENT) {

						switch (eventType) {
						case XmlPullParser.START_TAG:
							String name = parser.getName();
							// isTab1 is never reset, so ReceiveDate and qty tags before the first
							// Table are ignored and all later ones are read.
							if (name.equals("Table")) {
								isTab1 = true;
							} else if (name.equals("ReceiveDate")
									&& isTab1 == true) {
								ReceiveDate = parser.nextText();

							} else if (name.equals("qty")
									&& isTab1 == true) {
								qty = parser.nextText();

							}
							break;

						case XmlPullParser.END_TAG:
							name = parser.getName();
							// Each closing Table adds a row from the current ReceiveDate and qty.
							// These values are not cleared, so a Table missing one of them repeats
							// the previous row's value.
							if (name.equals("Table")) {
								
								TableRow row=new TableRow(context);
								TextView tvHead=new TextView(context);
								tvHead.setText(ReceiveDate);
								tvHead.setBackgroundResource(R.drawable.table_layout);
								row.addView(tvHead);
								TextView tvAmount=new TextView(context);
								tvAmount.setBackgroundResource(R.drawable.table_layout);
								tvAmount.setText(qty);
								tvAmount.setWidth(200);
								
								row.addView(tvAmount);
								row.setPadding(20, 5,5,10);
								tbDetails.addView(row);
							}
							break;
						}

						eventType = parser.next();
					}
					parser = null;

				} catch (Exception ex) {
					// A parse error and a failed call both show this same toast.
					RaiseToast("Enter valid details?");
				}
			} else {

				RaiseToast("Enter valid details?");
			}
			clearAllObjects();
			// The progress dialog belongs to the activity's window, so it is dismissed only while
			// the activity is alive.
			if (!isDestroyed()) progressDialog.dismiss();
			super.onPostExecute(IsSuccess);
		}

	}

	/**
	 * Loads the full or name-filtered book list into bookList, which the adapter shares.
	 */
	private class CheckBookAvailabilityHandler extends
			AsyncTask<String, Void, Boolean> {

		private ProgressDialog progressDialog;

		@Override
		protected Boolean doInBackground(String... params) {
			Boolean b = false;
			try {
				String path_ = Url + "api/app/?Params="
						+ URLEncoder.encode(params[0].toString(), "utf-8");
				result = new CallAPI().Call(path_);
				b = true;
			} catch (Exception e) {

			}
			return b;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			this.progressDialog = new ProgressDialog(CheckBookAvailability.this);
			// Not cancelable, so a back press cannot dismiss it while the list reloads.
			this.progressDialog.setCancelable(false);
			this.progressDialog.setMessage("Loading, Please wait...");
			this.progressDialog.show();

		}

		// here we update UI element with values returned in doInBackground
		@Override
		protected void onPostExecute(final Boolean IsSuccess) {
			// The list is cleared first, even on failure, so an old list never stays up beside the
			// error toast; the adapter picks up the change at notifyDataSetChanged below.
			bookList.clear();
			if (IsSuccess) {
				try {
					String _BookID="", _BookName="", _TotalBooks="", _Issued="", _Available="";
					// Becomes 1 at the first Table tag and stays 1, so field tags are read only
					// from that point on.
					int which = 0;

					XmlPullParserFactory factory = XmlPullParserFactory
							.newInstance();
					factory.setNamespaceAware(true);
					parser = factory.newPullParser();
					parser.setInput(new StringReader(result.toString().substring(3,
							result.toString().length() - 3)));
					int eventType = parser.getEventType();

					while (eventType != XmlPullParser.END_DOCUMENT) {

						switch (eventType) {
						case XmlPullParser.START_TAG:
							String name =parser.getName();
							if (name.equals("Table")) {
								which = 1;
							} else if (name.equals("BookID") && which == 1) {
								_BookID = parser.nextText();
							} else if (name.equals("BookName") && which == 1) {
								_BookName = parser.nextText();
							}
							else if (name.equals("TotalBooks") && which == 1) {
								_TotalBooks = parser.nextText();
							}
							else if (name.equals("Issued") && which == 1) {
								_Issued = parser.nextText();
							}
							else if (name.equals("Available") && which == 1) {
								_Available = parser.nextText();
							}
							
							break;

						case XmlPullParser.END_TAG:
							name = parser.getName();
							if (name.equals("Table")) {

								// The five parsed values fill the first constructor slots, and the
								// last five are null.
								bookList.add(new Model(_BookID, _BookName,
										_TotalBooks, _Issued, _Available, null, null, null, null, null));
								
								// Cleared after each row so a Table missing a field gets an empty
								// string instead of the previous book's value.
								_BookID="";
								_BookName="";
								_TotalBooks="";
								_Issued="";
								_Available="";
								
							}
							break;
						}
						
						eventType = parser.next();
					}
					
					parser = null;
					// A successful reply with no Table rows gets one placeholder entry, whose only
					// non-empty value is the second.
					if (bookList.size() == 0) {
						bookList.add(new Model("", "No Recrods.", "","", "","", null, null,
								null, null));
					}
					
				} catch (Exception ex) {
					RaiseToast("Enter valid details?");
				}
			} else {

				RaiseToast("Enter valid details?");
			}
			// Runs on every path, including failure, so the list view always shows the cleared or
			// refilled list.
			adapter.notifyDataSetChanged();
			clearAllObjects();
			if (!isDestroyed()) progressDialog.dismiss();
			super.onPostExecute(IsSuccess);
		}

	}

	/**
	 * Reads rows straight from the list passed in, which is the activity's bookList, so it sees
	 * the handlers' changes after each notify.
	 */
	public class CheckBookAvailabilityAdapter extends BaseAdapter {

		Activity activity;
		public ArrayList<Model> bookList;

		public CheckBookAvailabilityAdapter(Activity activity,
				ArrayList<Model> bookList) {
			this.activity = activity;
			this.bookList = bookList;
		}

		/**
		 * Stored in each row view's tag so recycled rows skip the findViewById lookups.
		 */
		private class ViewHolder {
			TextView mNextAvailability;
			TextView mTitle;
			TextView mIssued;
			TextView mAvailable;
			TextView mTotal;
			TableRow tr1;
			TableRow tr2;
			TableRow tr3;
		}

		@Override
		public int getCount() {
			return bookList.size();
		}

		@Override
		public Object getItem(int position) {
			return bookList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position is used as the id; rows carry no stable id of their own.
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			LayoutInflater inflater = activity.getLayoutInflater();
			// convertView is null only for a new row. Otherwise the recycled view and its holder
			// are reused, which is why every branch below sets visibility explicitly.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.book_availability_list, null);
				holder = new ViewHolder();

				holder.mTitle = convertView.findViewById(R.id.tvTitle);
				holder.mTotal = convertView
						.findViewById(R.id.tvTotalBook);
				holder.mIssued = convertView
						.findViewById(R.id.tvIssued);
				holder.mAvailable = convertView
						.findViewById(R.id.tvAvailable);
				holder.mNextAvailability = convertView
						.findViewById(R.id.tvNextAvailability);
				
				holder.tr1 = convertView.findViewById(R.id.tablerow1);
				holder.tr2 = convertView.findViewById(R.id.tablerow2);
				holder.tr3 = convertView.findViewById(R.id.tablerow3);
				
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();

			}

			Model item = bookList.get(position);


			// An empty second cell hides the title row.
			if (item.getCell2().toString().equals("")) {
				holder.tr1.setVisibility(View.GONE);

			} else {
				holder.tr1.setVisibility(View.VISIBLE);
                holder.mTitle.setText(item.getCell2()
						.toString());

			}


			// An empty third cell hides the whole counts row; the issued and available text is set
			// only when that row shows.
			if (item.getCell3().toString().equals("")) {
				holder.tr2.setVisibility(View.GONE);
				
			} else {
				holder.tr2.setVisibility(View.VISIBLE);
				holder.mTotal.setText("Total Books : "+item.getCell3()
						.toString());

				holder.mIssued.setText("Issued : "+item.getCell4()
						.toString());
				holder.mAvailable.setText("Available : "+item.getCell5()
						.toString());

			}
			
			// The next-availability row shows only when cell4 is a non-zero number: for "0" it is
			// hidden, for "2" it is shown. A non-empty cell4 must be numeric text, since parseInt
			// throws otherwise.
			if (!item.getCell4().toString().equals("")) {

				if(Integer.parseInt(item.getCell4().toString())==0){
					holder.tr3.setVisibility(View.GONE);
				}
				else {
			
			holder.tr3.setVisibility(View.VISIBLE);

			// Copied into a final local so the click listener keeps this row's book id.
			final String bookID=item.getCell1().toString();
				holder.mNextAvailability.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {


							// Same key and separator layout as the list request, with the book id
							// in place of the school id. It is built and encoded in full here
							// because DetailsHandler calls the URL as given.
							String url =Url + "api/app/?Params="
									+ URLEncoder.encode("getBook~bookID\u0152" + bookID + "~GetType\u01523", "utf-8");
							ShowPopup("Next Availability",url);
						} catch (UnsupportedEncodingException e) {
						}
					}
				});
			}
			}
			else {
				holder.tr3.setVisibility(View.GONE);
			}

			return convertView;
		}
	}

}
