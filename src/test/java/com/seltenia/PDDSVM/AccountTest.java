/*
 * Checks three account flows against the test server: the sibling list with its login, the
 * password change with its checks, and the contact change confirmed by a code sent as an SMS. Each
 * test logs in with loginStudent and drives real screens through Robolectric. It then compares
 * what the screens show with the rows in the server's tables. user reads one column of a users row
 * found by UserID.
 */
package com.seltenia.PDDSVM;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends SchoolTest {

    private String user(String userId, String column) {
        // Expected values come from the server's own users rows, so the assertions follow the seed
        // data.
        return server.find("users", "UserID", userId).get(column);
    }

    @Test
    public void siblingIsListedAndItsLoginLogsIntoIt() {
        loginStudent();
        // setup() takes the activity through create, start and resume before the test reads its
        // views.
        Siblings siblings = Robolectric.buildActivity(Siblings.class).setup().get();
        settle();
        ListView list = (ListView) siblings.findViewById(R.id.tvSiblingList);
        // The logged-in student has exactly one sibling, the user with ID 102.
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(user("102", "Name"), text(row, R.id.tvStudent));
        assertEquals(user("102", "RollNo"), text(row, R.id.tvRollNo));
        assertEquals(user("102", "Username"), text(row, R.id.tvUsername));

        // Tapping the row's login starts Login. Robolectric does not launch the started intent, so
        // the test builds that Login itself.
        row.findViewById(R.id.tvLogin).performClick();
        assertEquals(Login.class.getName(), shadowOf(siblings).getNextStartedActivity().getComponent().getClassName());
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        settle();
        // The fresh Login goes on to Dashboard with no fields typed, and that Dashboard then shows
        // the sibling's name, which confirms the switch of account.
        assertEquals(Dashboard.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        settle();
        assertEquals("Ravi Verma", text(dashboard.getWindow().getDecorView(), R.id.tvStudent));
    }

    /**
     * Fills the current, new and confirm fields, taps save, and then calls settle() before the
     * caller asserts.
     */
    private static void change(ChangePassword screen, String current, String fresh, String confirm) {
        type(screen, R.id.currentpasswordWrapper, current);
        type(screen, R.id.newpasswordWrapper, fresh);
        type(screen, R.id.confirmpasswordWrapper, confirm);
        screen.findViewById(R.id.btnLogin).performClick();
        settle();
    }

    @Test
    public void passwordChangeIsCheckedStoredAndNeededAtTheNextLogin() {
        loginStudent();
        ChangePassword screen = Robolectric.buildActivity(ChangePassword.class).setup().get();
        // A wrong current password is refused with its own toast.
        change(screen, "wrong", "asha456", "asha456");
        assertEquals("Password is not valid. Try Again...", ShadowToast.getTextOfLatestToast());
        change(screen, "asha123", "asha456", "asha789");
        assertEquals("Choose same as New Password", ShadowToast.getTextOfLatestToast());
        // Neither refusal changes the stored password or starts a screen.
        assertEquals("asha123", user("101", "pwd"));
        assertNull(shadowOf(screen).getNextStartedActivity());

        change(screen, "asha123", "asha456", "asha456");
        assertEquals("Password Changed Successfully.", ShadowToast.getTextOfLatestToast());
        assertEquals("asha456", user("101", "pwd"));
        assertEquals(Dashboard.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Success starts only one screen; polling again finds none.
        assertNull(shadowOf(screen).getNextStartedActivity());

        // Clearing the stored login details leaves the next two logins depending on the typed
        // password. The old one starts no screen, and the new one reaches Dashboard.
        RuntimeEnvironment.getApplication().getSharedPreferences("onmouseclick_UserInfo_app", Context.MODE_PRIVATE).edit().clear().commit();
        assertNull(login(Login.class, "asha", "asha123"));
        assertEquals(Dashboard.class.getName(), login(Login.class, "asha", "asha456").getComponent().getClassName());
        // Passwords travel in the request's body, out of the URLs that servers and proxies log.
        assertFalse(server.log.toString(), server.log.toString().contains("asha456"));
    }

    @Test
    public void contactIsUpdatedWithTheCodeTheSchoolSent() {
        loginStudent();
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        ((ViewPager) dashboard.findViewById(R.id.pager)).setCurrentItem(1);
        settle();
        dashboard.findViewById(R.id.btnUpdate).performClick();
        Intent next = shadowOf(dashboard).getNextStartedActivity();
        UpdateContact screen = Robolectric.buildActivity(UpdateContact.class, next).setup().get();
        // The sms list grows as the server stores new messages, so sent is the count before this
        // test sends any.
        List<Map<String, String>> sms = server.rows("sms");
        int sent = sms.size();

        type(screen, R.id.FirstContactWrapper, "9876543210");
        type(screen, R.id.confirmFirstContactWrapper, "9876543201");
        screen.findViewById(R.id.btnUpdate).performClick();
        settle();
        assertEquals("MobileNo & Confirm MobileNo are not matching.Please try again...", ShadowToast.getTextOfLatestToast());
        // Numbers that do not match send no SMS.
        assertEquals(sent, sms.size());

        type(screen, R.id.FirstContactWrapper, "9876543210");
        type(screen, R.id.confirmFirstContactWrapper, "9876543210");
        screen.findViewById(R.id.btnUpdate).performClick();
        settle();
        assertEquals(sent + 1, sms.size());
        // The newest SMS row is the code for student 101, and its Content is what gets typed into
        // the dialog below.
        Map<String, String> code = sms.get(sent);
        assertEquals("101", code.get("StudentID"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText entry = (EditText) dialog.findViewById(R.id.txtName);
        entry.setText("12345");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("Enter Valid OPT!!!", ShadowToast.getTextOfLatestToast());
        // A wrong code keeps the stored number at its old value.
        assertEquals("9810000001", user("101", "MobileNo"));

        entry.setText(code.get("Content"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("9876543210", user("101", "MobileNo"));
        // The right code stores the new number and closes the screen.
        assertTrue(screen.isFinishing());

        screen = Robolectric.buildActivity(UpdateContact.class, next).setup().get();
        type(screen, R.id.FirstContactWrapper, "9876500000");
        type(screen, R.id.confirmFirstContactWrapper, "9876500000");
        screen.findViewById(R.id.btnUpdate).performClick();
        settle();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Stopping the server before the code is confirmed makes the confirm request fail, so the
        // screen toasts and stays open.
        server.http.stop(0);
        ((EditText) dialog.findViewById(R.id.txtName)).setText(sms.get(sms.size() - 1).get("Content"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("Enter valid details?", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
    }
}
