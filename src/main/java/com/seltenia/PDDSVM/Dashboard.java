/*
 * Shows a menu list that opens the matching screen when tapped, above a three-tab pager for the
 * student's profile. MenuNames and MenuScreens are parallel arrays: the list shows the names, and
 * a tap's position indexes the screens. Both arrays must therefore keep the same length and order.
 * The tab layout and the pager are linked both ways, so swiping changes the tab and tapping a tab
 * changes the page.
 */
package com.seltenia.PDDSVM;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Opens each screen from its menu entry, above the student's profile tabs.
 */
public class Dashboard extends Common {

    /**
     * The name at position n opens MenuScreens[n]; for example position 7, "SMS Center", opens
     * SMSCenter, and position 18 opens ChangePassword, as DashboardTest checks.
     */
    static final String[] MenuNames = {"Attendance", "Attendance Calendar", "School Calendar", "School Calendar View",
            "Home Work", "Class Work", "Notice Board", "SMS Center", "Examination", "Fee History", "Issued Books",
            "Book Availability", "Leave", "Feedback", "Photo Gallery", "Video Tutorials", "Learning Material",
            "Siblings", "Change Password"};
    static final Class[] MenuScreens = {Attendance.class, CalendarView.class, SchoolCalendar.class, SchoolCalendar_CalView.class,
            HomeWork.class, class_work.class, NoticeBoard.class, SMSCenter.class, Examination.class, FeeHistory.class, IssuedBook.class,
            CheckBookAvailability.class, Leave.class, AddFeedBack.class, PhotoGallery.class, OnmouseclickTutorial.class, TutorialBySchool.class,
            Siblings.class, ChangePassword.class};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        ListView lvMenu = findViewById(R.id.lvMenu);
        lvMenu.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, MenuNames));
        lvMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped position indexes MenuScreens directly, so a name added here without a
                // class at the same index in MenuScreens has no screen to open.
                startActivity(new Intent(getApplicationContext(), MenuScreens[position]));
            }
        });

        TabLayout tabLayout = findViewById(R.id.tabLayout);
        tabLayout.addTab(tabLayout.newTab().setText("Personal"));
        tabLayout.addTab(tabLayout.newTab().setText("Contact"));
        tabLayout.addTab(tabLayout.newTab().setText("Other"));
        final ViewPager viewPager = findViewById(R.id.pager);
        // The page count comes from the three tabs added just above, so the tabs must exist before
        // the adapter is built.
        viewPager.setAdapter(new pagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount()));
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));
    }
}
