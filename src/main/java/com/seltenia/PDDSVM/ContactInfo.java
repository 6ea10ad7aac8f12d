/*
 * Fills the profile's contact tab with the login name saved in the preferences file and opens
 * UpdateContact when its button is tapped. PersonalInfo and OtherInfo read the same file.
 */
package com.seltenia.PDDSVM;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Profile tab: the student's login name, and the way to UpdateContact.
 */
public class ContactInfo extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contact_info, container, false);
        // The file name must match the one the other profile tabs read, and an absent Username
        // shows as blank text.
        SharedPreferences sh = getActivity().getSharedPreferences("onmouseclick_UserInfo_app", Context.MODE_PRIVATE);
        ((TextView) view.findViewById(R.id.tvUsername)).setText(sh.getString("Username", ""));
        view.findViewById(R.id.btnUpdate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The screen is started from the host activity; AccountTest reads it back as the
                // dashboard's next started activity.
                startActivity(new Intent(getActivity(), UpdateContact.class));
            }
        });
        return view;
    }
}
