/*
 * Activity that shows the deployment suggestion layout under an action bar with a fixed background
 * color. The action bar's up navigation uses a custom back icon, and the home icon gets extra
 * padding when the icon's view is found.
 */
package com.zebra.scantoconnect;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

public class DeploymentSuggestion extends AppCompatActivity {

    /**
     * When called, creates all required UI
     *
     * @param savedInstanceState the activity's last saved instance
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deployment_suggestion);


        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#007CB0")));


        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_back);


        // The lookup can find no view under this ID, so the null check keeps the padding step from
        // failing.
        ImageView homeIcon = this.findViewById(android.R.id.home);
        if (homeIcon != null) {
            homeIcon.setPadding(20, 0, 17, 0);
        }

    }



}
