/*
 * Shows a static list of supported scanners with the same action bar colour, back icon and home
 * padding as the settings screen.
 */
package com.zebra.scantoconnect;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

public class SupportedScannerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_supported_scanners);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#007CB0")));
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_back);
        // The home view may not exist, so padding is applied only when it is found.
        ImageView view = findViewById(android.R.id.home);
        if (view != null) {
            view.setPadding(20, 0,  17, 0);
        }
    }
}
