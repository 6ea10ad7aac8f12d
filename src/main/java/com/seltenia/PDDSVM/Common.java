package com.seltenia.PDDSVM;

import android.app.Activity;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Base of every screen: the school server's addresses, the month names the pickers index, and the
 * keyboard and connection helpers.
 */
public class Common extends AppCompatActivity {

    // The school server; a test may point these three at another port.
    public static String Url = "http://localhost:8080/";
    public static String FileUrl = Url + "files/";
    public static String ImgUrlEditing = Url + "image";
    public static String DIR_NAME = "PDDSVM";
    // Index 1-12 are the months; 0 and 13 are fillers the pickers read beside January and December.
    public static final String[] MonthName = {"", "January", "February", "March", "April", "May", "June",
            "July", "August", "September", "October", "November", "December", " "};
    public static int thumb_w = 200;
    public static int full_h = 600;

    /**
     * What the user typed, as one value of a request: its "~" and "\u0152", which part a request's
     * fields and their names, become a look-alike tilde and "OE".
     */
    public static String ParamValue(CharSequence typed) {
        return typed.toString().replace("~", "\u223C").replace("\u0152", "OE");
    }

    public void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public boolean IsConnected() {
        boolean isConnected = ConnectivityReceiver.isConnected();
        if (!isConnected) showSnack(false);
        return isConnected;
    }

    public void showSnack(boolean isConnected) {
        String message = isConnected ? "Good! Connected to Internet" : "Sorry! Not connected to internet";
        Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show();
    }
}
