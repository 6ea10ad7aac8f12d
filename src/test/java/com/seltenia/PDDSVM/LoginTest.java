/*
 * Covers the student and staff login flows against the server, checking toast and snackbar texts,
 * the next started activity, and the values kept in the preferences file that prefs() opens. A
 * successful student login stores ids and settings there, and a later start of Login uses them to
 * go straight to Dashboard. When the stored credentials stop matching, Login stays on screen and
 * the form still works. The offline test sets the active network to null and back, then broadcasts
 * CONNECTIVITY_ACTION to drive the status snackbar.
 */
package com.seltenia.PDDSVM;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends SchoolTest {

    /**
     * The file name must match the one the app writes to; otherwise every lookup in these tests
     * would return its "" default.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("onmouseclick_UserInfo_app", Context.MODE_PRIVATE);
    }

    @Test
    public void studentLogsInAndIsLoggedInAgainOnTheNextStart() {
        // An empty username and a wrong password both give no next activity, which login reports
        // as null.
        assertNull(login(Login.class, "", "asha123"));
        assertNull(login(Login.class, "asha", "wrong"));
        assertEquals("Username or Password is not valid. Try Again...", ShadowToast.getTextOfLatestToast());
        // LoginID keeps its "" default, so a failed attempt stored nothing.
        assertEquals("", prefs().getString("LoginID", ""));

        Intent next = login(Login.class, "asha", "asha123");
        assertEquals(Dashboard.class.getName(), next.getComponent().getClassName());
        assertEquals("11", prefs().getString("LoginID", ""));
        assertEquals("101", prefs().getString("UserID", ""));
        assertEquals("Class VI-A", prefs().getString("ClassName", ""));
        assertEquals("5", prefs().getString("SessionID", ""));
        // Slide image names are stored joined by ';', with a trailing ';' after the last one.
        assertEquals("slide1.png;slide2.png;", prefs().getString("SlideImages", ""));

        // A fresh Login, built with the stored values in place, forwards to Dashboard without any
        // typing.
        Login restarted = Robolectric.buildActivity(Login.class).setup().get();
        settle();
        assertEquals(Dashboard.class.getName(), shadowOf(restarted).getNextStartedActivity().getComponent().getClassName());

        // The password was changed elsewhere: the stored login fails, and the form still logs in.
        server.find("users", "Username", "asha").put("pwd", "asha456");
        restarted = Robolectric.buildActivity(Login.class).setup().get();
        settle();
        // No activity starts, so the stale stored credentials are not followed.
        assertNull(shadowOf(restarted).getNextStartedActivity());
        type(restarted, R.id.usernameWrapper, "asha");
        type(restarted, R.id.passwordWrapper, "asha456");
        // The form login uses the new password and succeeds where the stored one failed.
        restarted.findViewById(R.id.btnLogin).performClick();
        settle();
        assertEquals(Dashboard.class.getName(), shadowOf(restarted).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void staffAccountLogsIn() {
        Intent next = login(StaffLogin.class, "kapoor", "staff123");
        assertEquals(Dashboard.class.getName(), next.getComponent().getClassName());
        // The staff member's name is stored under the "StudentName" key, the same key used for
        // students.
        assertEquals("Sunil Kapoor", prefs().getString("StudentName", ""));
    }

    private static String snack(Login login) {
        settle();
        // The snackbar's text view is looked up by the design library's id within the window's
        // decor view.
        TextView text = (TextView) login.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        return text.getText().toString();
    }

    @Test
    public void offlineLoginShowsTheNoticeSendsNothingAndHearsTheConnectionReturn() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so the test can restore it later.
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network makes the screen treat the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);

        Login login = Robolectric.buildActivity(Login.class).setup().get();
        type(login, R.id.usernameWrapper, "asha");
        type(login, R.id.passwordWrapper, "asha123");
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals("Sorry! Not connected to internet", snack(login));
        // Nothing starts and LoginID stays empty, so the offline click sent no login.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("", prefs().getString("LoginID", ""));

        shadowOf(cm).setActiveNetworkInfo(online);
        // After the network is restored, the connectivity broadcast makes the screen replace the
        // snackbar text.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals("Good! Connected to Internet", snack(login));
    }
}
