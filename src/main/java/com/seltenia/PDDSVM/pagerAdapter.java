package com.seltenia.PDDSVM;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * Supplies the fragment for each tab. FragmentStatePagerAdapter may destroy off-screen fragments
 * and call getItem again for a new one.
 */
public class pagerAdapter extends FragmentStatePagerAdapter {

    // Count number of tabs
    int mNumOfTabs;

    /**
     * Positions past 2 return null, so NumOfTabs is expected to be three at most.
     */
    public pagerAdapter(FragmentManager fm, int NumOfTabs) {
        super(fm);
        this.mNumOfTabs = NumOfTabs;
    }

    // Overriding method getItem
    @Override
    public Fragment getItem(int position) {

        // Returning the current tabs
        switch (position) {

            case 0:
                return new PersonalInfo();

            case 1:
                return new ContactInfo();

            case 2:
                return new OtherInfo();

            default:
                return null;
        }
    }

    // Overriden method getCount to get the number of tabs
    @Override
    public int getCount() {
        return mNumOfTabs;
    }
}
