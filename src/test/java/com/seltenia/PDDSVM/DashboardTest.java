/*
 * Checks that menu taps open the right screens and that the profile tabs show the logged-in
 * student's stored details and the school description. Positions 7 and 18 are passed to
 * performItemClick to reach the SMSCenter and ChangePassword entries of MenuScreens.
 */
package com.seltenia.PDDSVM;

import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class DashboardTest extends SchoolTest {

    @Test
    public void menuOpensScreensAndProfileTabsShowTheStudent() {
        loginStudent();
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();

        ListView menu = (ListView) dashboard.findViewById(R.id.lvMenu);
        menu.performItemClick(null, 7, 7);
        assertEquals(SMSCenter.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        menu.performItemClick(null, 18, 18);
        assertEquals(ChangePassword.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());

        // The tab fragments' views are read only after settle().
        settle();
        assertEquals("Asha Verma", text(dashboard, R.id.tvStudent));
        assertEquals("12", text(dashboard, R.id.tvRollNo));
        assertEquals("Class VI-A", text(dashboard, R.id.tvClassName));
        assertEquals("asha", text(dashboard, R.id.tvUsername));
        ((ViewPager) dashboard.findViewById(R.id.pager)).setCurrentItem(2);
        settle();
        assertEquals(server.school().get("AboutSchool"), text(dashboard, R.id.tvDescription));
    }

    private static String text(Dashboard dashboard, int id) {
        // Looks up the id across the whole activity, so views inside the pager's fragments are
        // found too.
        return ((TextView) dashboard.findViewById(id)).getText().toString();
    }
}
