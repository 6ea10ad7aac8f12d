/*
 * Lets the user choose the student or staff sign-in screen, saving the choice as UserType in the
 * onmouseclick_userType preferences before opening Login or StaffLogin.
 */
package com.seltenia.PDDSVM;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

public class MainActivity extends Common {

    SharedPreferences shared;

    ImageButton btnStudent,btnStaff;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_main);
        shared =  getSharedPreferences("onmouseclick_userType", MODE_PRIVATE);
        // A saved Student choice opens Login at once with no tap, and the setup below still runs,
        // so the buttons work when the user comes back; a saved Staff choice is not forwarded.
        if(shared.getString("UserType", "").equals("Student")){
            SharedPreferences.Editor editor = shared.edit();
            editor.putString("UserType", "Student");editor.commit();
            Intent userMainActivityIntent = new Intent(getApplicationContext(), Login.class);
            startActivity(userMainActivityIntent);
        }

        btnStudent=findViewById(R.id.btnStudent);
        btnStudent.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            SharedPreferences.Editor editor = shared.edit();
            editor.putString("UserType", "Student");editor.commit();

            Intent userMainActivityIntent = new Intent(getApplicationContext(), Login.class);
            startActivity(userMainActivityIntent);
        }
    });

        btnStaff=findViewById(R.id.btnStaff);
        btnStaff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = shared.edit();
                editor.putString("UserType", "Staff");editor.commit();

                Intent userMainActivityIntent = new Intent(getApplicationContext(), StaffLogin.class);
                startActivity(userMainActivityIntent);

            }
        });
    }

}
