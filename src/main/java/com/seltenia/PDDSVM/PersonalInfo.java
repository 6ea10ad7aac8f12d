/*
 * Fills the profile's first tab with the student name, roll number and class from the preferences
 * file, each shown as blank when absent. After a sibling login, a fresh Dashboard shows the new
 * student here, as AccountTest checks.
 */
package com.seltenia.PDDSVM;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Profile tab: the logged-in student's name, roll number and class, as Login stored them.
 */
public class PersonalInfo extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_personal_info, container, false);
        // The file name must match the one ContactInfo and OtherInfo read, or the tabs would show
        // different accounts.
        SharedPreferences sh = getActivity().getSharedPreferences("onmouseclick_UserInfo_app", Context.MODE_PRIVATE);
        ((TextView) view.findViewById(R.id.tvStudent)).setText(sh.getString("StudentName", ""));
        ((TextView) view.findViewById(R.id.tvRollNo)).setText(sh.getString("RollNo", ""));
        ((TextView) view.findViewById(R.id.tvClassName)).setText(sh.getString("ClassName", ""));
        return view;
    }
}
