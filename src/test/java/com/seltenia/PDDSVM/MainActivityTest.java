/*
 * Checks that the staff and student buttons start StaffLogin and Login, and that once the student
 * button has been pressed, a new MainActivity forwards straight to Login when it starts.
 */
package com.seltenia.PDDSVM;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends SchoolTest {

    @Test
    public void studentOpensLoginAndIsRememberedStaffOpensStaffLogin() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnStaff).performClick();
        assertEquals(StaffLogin.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // getNextStartedActivity removes the intent it returns, so each check sees only the intent
        // from the click just before it.
        main.findViewById(R.id.btnStudent).performClick();
        assertEquals(Login.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No button is pressed on the restarted screen; the forward comes from state left by the
        // earlier student click.
        Intent forwarded = shadowOf(restarted).getNextStartedActivity();
        assertEquals(Login.class.getName(), forwarded.getComponent().getClassName());
    }
}
