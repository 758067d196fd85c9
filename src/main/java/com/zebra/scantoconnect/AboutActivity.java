/*
 * Fills the About screen. It reads the app's versionName from the package manager, and asks the
 * SDK handler for its version only when the keyboard emulator has already created that handler.
 * Otherwise the SDK line keeps the text from the layout. The action bar is styled to match
 * Settings.
 */
package com.zebra.scantoconnect;

import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the app's name and version and the scanner SDK's version, with the action bar of Settings.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#007CB0")));
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_back);
        // The home icon view may not be found in this window, so its padding is applied only when
        // the lookup returns a view.
        ImageView view = findViewById(android.R.id.home);
        if (view != null) {
            view.setPadding(20, 0,  17, 0);
        }

        // Stays empty if the package lookup fails, so the label then reads just "Version " with
        // nothing after it.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ((TextView) findViewById(R.id.about_app_version)).setText("Version " + version);
        // The SDK is created by the keyboard service, which MainActivity starts
        if (ZebraScannerKBEmulator.sdkHandler != null) {
            ((TextView) findViewById(R.id.about_sdk_version)).setText("SDK version " + ZebraScannerKBEmulator.sdkHandler.dcssdkGetVersion());
        }
    }
}
