/*
 * Fills the profile's third tab with the school description saved under AboutSchool. It reads the
 * same preferences file as the other profile tabs, and a missing value shows as blank.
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
 * Profile tab: what the school says about itself, from the login reply.
 */
public class OtherInfo extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_other_info, container, false);
        SharedPreferences sh = getActivity().getSharedPreferences("onmouseclick_UserInfo_app", Context.MODE_PRIVATE);
        ((TextView) view.findViewById(R.id.tvDescription)).setText(sh.getString("AboutSchool", ""));
        return view;
    }
}
