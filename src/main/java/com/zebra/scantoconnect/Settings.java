/*
 * Shows the app's settings screen, restoring its switches and protocol spinner from the
 * "stc_settings" preferences in onResume and writing them back in onPause, onDestroy and on reset.
 * Every switch and the protocol spinner send their change events through
 * SettingsChangedFromDefaults, which enables or disables the reset button. That button's enabled
 * state then decides whether the chosen launch app is saved. The launch-app spinner is filled by a
 * background task that lists installed applications into three parallel arrays, which the custom
 * adapter and the selection listener read. When the activity was started with the storage flag,
 * each save also serializes the whole preference map to a config file in external app storage.
 */
package com.zebra.scantoconnect;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Settings extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {
    private static final String LOG_TAG = Settings.class.getName();

    /**
     * Spinner positions of the protocol list built in setDisplayListProtocolType: position 0 is
     * "HID Keyboard" in every locale, and position 2 ("Enhanced HID Keyboard over BLE") exists
     * only in the en-US list.
     */
    private static final int INDEX_OF_HID_KEYBOARD = 0;
    private static final int INDEX_OF_HID_KEYBOARD_WITH_BLE = 2;

    private List<String> protocolList;
    Spinner comProtocol;
    Spinner appSpinner;
    TextView txtSelectApplication;

    private ArrayAdapter<String> protocolAdapter;
    SwitchCompat chkDefaults, chkPrint, chkShowBTBarcode, chkLaunchApp;
    String[] appNameList;
    Drawable[] appIconList;
    String[] appPackageList;
    /**
     * Static, so the last chosen package survives being unchecked and checked again; unchecking
     * the launch switch moves the current choice here before clearing selectedPackageName.
     */
    static String previousSelectedPackageName;
    /**
     * Static and written by AppSelectedListener and the launch switch; saveSettings stores it
     * under "app_to_launch", and an empty string means no app to launch.
     */
    static String selectedPackageName;
    List<String> spinnerArrayHost;
    ArrayAdapter<String> adapterHost;
    Button btnResetDefaults = null;
    Context context;
    /**
     * Set from the "storage_permissions" intent extra; when false, saveSharedPreferencesToFile
     * writes nothing and returns false.
     */
    boolean hasStoragePermissions;

    //cached protocol selection
    static int selectedProtocol;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        context = this;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        hasStoragePermissions = getIntent().getBooleanExtra("storage_permissions", false);
        // Replaced in onResume by the saved "protocol" value, which defaults to 0 when no value
        // has been saved yet.
        selectedProtocol = INDEX_OF_HID_KEYBOARD_WITH_BLE;
    }

    /**
     * Compares the live view states with the locale's defaults: all four switches off, plus
     * protocol position 2 in en-US or position 0 elsewhere. For example, in en-US with every
     * switch off and the spinner at position 2 it returns false; moving the spinner to 0 makes it
     * true.
     */
    private boolean SettingsChangedFromDefaults()
    {
        boolean isChanged = false;

        // Only the en-US list has three protocols, so the default position depends on the locale
        // in the same way as in ResetDefaultSettings.
        if (Locale.getDefault().getLanguage().equals("en") && Locale.getDefault().getCountry().equals("US")) {
            isChanged = (((SwitchCompat) findViewById(R.id.set_factory_defaults)).isChecked()
                    || ((SwitchCompat) findViewById(R.id.chkPrint)).isChecked()
                    || ((SwitchCompat) findViewById(R.id.chk_show_bt_address)).isChecked()
                    || ((SwitchCompat) findViewById(R.id.chk_launch_app)).isChecked()
                    || ((Spinner) findViewById(R.id.spinner_com_protocol)).getSelectedItemPosition() != INDEX_OF_HID_KEYBOARD_WITH_BLE);
        }
        else{
            isChanged = (((SwitchCompat) findViewById(R.id.set_factory_defaults)).isChecked()
                    || ((SwitchCompat) findViewById(R.id.chkPrint)).isChecked()
                    || ((SwitchCompat) findViewById(R.id.chk_show_bt_address)).isChecked()
                    || ((SwitchCompat) findViewById(R.id.chk_launch_app)).isChecked()
                    || ((Spinner) findViewById(R.id.spinner_com_protocol)).getSelectedItemPosition() != INDEX_OF_HID_KEYBOARD);
        }
        return isChanged;
    }

    public void onPause() {
        // Saving here as well as in onDestroy means settings are persisted whenever the screen
        // leaves the foreground.
        saveSettings();
        super.onPause();
    }

    /**
     * Save current settings to shared preferences and to a file
     */
    private void saveSettings() {
        Log.i(LOG_TAG, "saveSettings started");
        // Mode 0 is MODE_PRIVATE, the same file that onResume reads and
        // saveSharedPreferencesToFile exports.
        SharedPreferences settings = getSharedPreferences("stc_settings", 0);

        SharedPreferences.Editor editor = settings.edit();

        editor.putInt("protocol", getBluetoothProtocol());
        editor.putBoolean("default", getDefaultOption());
        editor.putBoolean("print", getPrintOption());
        editor.putBoolean("show_bt_address", getShowBTAddressOption());
        // getSelectedApp must run after onResume has assigned btnResetDefaults, because it reads
        // that button's enabled state.
        editor.putString("app_to_launch", getSelectedApp());


        // Commit the edits!
        editor.commit();
        // Runs after commit, which writes synchronously, so the exported map already holds the
        // values just stored.
        saveSharedPreferencesToFile();
        Log.i(LOG_TAG, "saveSettings completed");

    }

    /**
     * Save Shared Preferences to a file on device storage
     *
     * @return true if Shared Preferences write to storage success, otherwise false
     */
    private boolean saveSharedPreferencesToFile() {
        boolean res = false;
        ObjectOutputStream output = null;
        if (hasStoragePermissions) {
            // mkdirs on the Download folder also creates its STC_Suite parent, which is the
            // directory the config file is created in.
            File exportDir = new File(context.getExternalFilesDir(null).getAbsolutePath() + "/STC_Suite/Download");
            File file = new File(context.getExternalFilesDir(null).getAbsolutePath() + "/STC_Suite/STC_Settings.config");
            if (!file.exists()) {
                try {
                    exportDir.mkdirs();
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            try {
                // FileOutputStream truncates any existing file, so each save replaces the whole
                // serialized map instead of appending to it.
                output = new ObjectOutputStream(new FileOutputStream(file));
                Map<String, ?> preferencesMap = getSharedPreferences("stc_settings", MODE_PRIVATE).getAll();

                output.writeObject(preferencesMap);
                // The result becomes true once the map has been written; an error during flush or
                // close is only logged and does not change it.
                res = true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (output != null) {
                        output.flush();
                        output.close();
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        return res;
    }

    /**
     * Inflate the settings options menu.
     *
     * @param menu The options menu in which you place your items.
     * @return true for the menu to be displayed
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings, menu);
        return true;
    }


    /**
     * Called whenever an item in the options menu is selected.
     * Opens the about screen for the about item.
     *
     * @param item The menu item that was selected.
     * @return the result of the base class menu handling
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the about item is handled here; other items, including the home/up arrow, go to the
        // base class.
        if (item.getItemId() == R.id.action_about) {
            Intent about = new Intent(this, AboutActivity.class);
            startActivity(about);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Called when returning to the activity
     */
    @Override
    public void onResume() {
        // The order matters: the reset button is looked up first because the listeners installed
        // by the later Setup methods enable or disable it.
        SharedPreferences settings = getSharedPreferences("stc_settings", 0);
        SetupResetDefaults();
        SetupComProtocol(settings);
        SetupBTAddress();
        SetupPrint(settings);
        SetupShowBTAddress(settings);
        SetupDefault(settings);
        SetupPackageList(settings);
        // The action bar colour and back icon are set on every resume, not only in onCreate.
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#007CB0")));
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_back);
        ImageView view = findViewById(android.R.id.home);
        if (view != null) {
            view.setPadding(20, 0,  17, 0);
        }
        super.onResume();
    }

    private void SetupBTAddress() {
        SharedPreferences preference = getSharedPreferences("stc_settings_bt_address", 0);
        // Reads the adapter address from the platform's secure settings; a null value or one
        // ending in "00:00:00:00:00" counts as unavailable.
        String deviceAddress =  android.provider.Settings.Secure.getString(getContentResolver(),
                "bluetooth_address");

        TextView lblbtAddress = findViewById(R.id.txt_bt_address);
        TableRow row = findViewById(R.id.tbl_row_bt_address);
        String savedAddress  = preference.getString("bt_address", "");
        // For example, "02:00:00:00:00:00" ends with the zero suffix, so the row is shown and
        // labelled with any address stored under "bt_address".
        if((deviceAddress == null) || deviceAddress.endsWith("00:00:00:00:00"))
        {
            if(savedAddress.equals(""))
                lblbtAddress.setText(getResources().getString(R.string.bluetooth_address));
            else
                lblbtAddress.setText(getResources().getString(R.string.bluetooth_address) + " ( "+savedAddress+" ) ");

            row.setVisibility(View.VISIBLE);
        }
        else
        {
            // When the device reports a usable address, the row is hidden and the label shows no
            // stored address.
            row.setVisibility(View.GONE);
            lblbtAddress.setText(getResources().getString(R.string.bluetooth_address));
        }
    }

    /**
     * Shows a plain dialog explaining the launch-application option; OK just dismisses it.
     */
    private void ShowMessage() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("Launch Application");
        alertDialog.setMessage("Your app, which must be looking for SSI over Bluetooth communication," +
                " must already be running in the background before launching the STC Utility. Then" +
                " upon pairing, the STC Utility will automatically close and your Zebra based SDK " +
                "application will come to the foreground.");
        alertDialog.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        alertDialog.show();
    }

    private void SetupPackageList(SharedPreferences settings) {
        appSpinner = findViewById(R.id.spinner_apps);
        txtSelectApplication = findViewById(R.id.select_application);
        chkLaunchApp = findViewById(R.id.chk_launch_app);
        // An empty stored package means the launch option is off, so the spinner and its caption
        // are hidden and no app list is built.
        selectedPackageName = settings.getString("app_to_launch", "");
        previousSelectedPackageName = selectedPackageName;
        if (selectedPackageName.equals("")) {
            chkLaunchApp.setChecked(false);
            appSpinner.setEnabled(false);
            appSpinner.setVisibility(View.GONE);
            txtSelectApplication.setVisibility(View.GONE);
        } else {
            chkLaunchApp.setChecked(true);
            // A stored package starts the enumeration at once so the spinner can reselect it when
            // the list arrives.
            new AppListTask(selectedPackageName).execute();
        }

        chkLaunchApp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    Log.i(LOG_TAG, "Enumerate app list");
                    // Passes the remembered previous choice so that re-checking the switch
                    // restores the app picked before it was unchecked.
                    new AppListTask(previousSelectedPackageName).execute();

                } else {
                    appSpinner.setEnabled(false);
                    appSpinner.setVisibility(View.GONE);
                    txtSelectApplication.setVisibility(View.GONE);
                    // The current choice is kept in previousSelectedPackageName before
                    // selectedPackageName is cleared, so saving now stores an empty package.
                    previousSelectedPackageName = selectedPackageName;
                    selectedPackageName = "";
                    // Empty arrays plus an empty adapter keep AppSelectedListener and
                    // getCustomView from indexing stale data.
                    appNameList = new String[0];
                    appIconList = new Drawable[0];
                    appPackageList = new String[0];
                    AppCustomAdapter appCustomAdapter = new AppCustomAdapter(
                            Settings.this, android.R.layout.simple_spinner_item, appNameList, appIconList);

                    // Specify the layout to use when the list of choices appears
                    appCustomAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                    // Apply the adapter to the spinner
                    appSpinner.setAdapter(appCustomAdapter);
                }

                // The launch switch counts toward the defaults check, so toggling it enables or
                // disables the reset button.
                if (SettingsChangedFromDefaults()) {
                    btnResetDefaults.setEnabled(true);
                } else {
                    btnResetDefaults.setEnabled(false);
                }
            }
        });

    }

    public void onDeploymentSuggestions(View view) {
        Intent sugg = new Intent(this, DeploymentSuggestion.class);
        startActivity(sugg);
    }

    @SuppressLint("ApplySharedPref")
    public void clearBTAddress(View view) {
        // The Bluetooth address is kept in its own preferences file, which saveSettings does not
        // touch and the reset button does not clear.
        SharedPreferences preference = getSharedPreferences("stc_settings_bt_address", 0);
        SharedPreferences.Editor editor = preference.edit();
        editor.putString("bt_address", "");
        // Commits synchronously so that SetupBTAddress sees the cleared value on the next resume.
        editor.commit();

        TextView lblbtAddress = findViewById(R.id.txt_bt_address);
        lblbtAddress.setText(getResources().getString(R.string.bluetooth_address));
    }

    Dialog dialogDataProtection = null;

    public void onClickWhatIsThis(View view) {

        // Only one dialog exists at a time; a click while it is showing does nothing.
        if (dialogDataProtection == null) {
            dialogDataProtection = new Dialog(this);
            dialogDataProtection.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogDataProtection.setContentView(R.layout.dialog_what_is_data_protection);
            TextView dialogBtnOk = dialogDataProtection.findViewById(R.id.ok);
            dialogBtnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogDataProtection.dismiss();
                    // Clearing the reference lets the next click build and show a fresh dialog.
                    dialogDataProtection = null;
                }
            });
            // With cancel and outside-touch dismissal both off, the OK control is the only way to
            // close it.
            dialogDataProtection.setCancelable(false);
            dialogDataProtection.setCanceledOnTouchOutside(false);
            dialogDataProtection.show();
            // The width is set after show so the dialog fills the screen width instead of wrapping
            // its content.
            dialogDataProtection.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        }
    }



    public void onSupportedScanners(View view) {
        Intent scanners = new Intent(this, SupportedScannerActivity.class);
        startActivity(scanners);
    }



    /**
     * Enable the reset button only when settings differ from the defaults
     */
    private void SetupResetDefaults() {
        // Reads the views' current states, which are the layout's initial values until the Setup
        // methods that follow restore the saved settings.
        btnResetDefaults = findViewById(R.id.btnResetAppDefaults);
        if (SettingsChangedFromDefaults()) {
            btnResetDefaults.setEnabled(true);
        } else {
            btnResetDefaults.setEnabled(false);
        }
    }


    /**
     * Setup Default Settings check box
     *
     * @param settings - current settings
     */
    private void SetupDefault(SharedPreferences settings) {
        chkDefaults = findViewById(R.id.set_factory_defaults);
        // The saved state is applied before the listener is attached, so restoring it does not
        // trigger onCheckedChanged.
        chkDefaults.setChecked(settings.getBoolean("default", false));
        chkDefaults.setOnCheckedChangeListener(this);
    }

    /**
     * Set up Print Instructions settings options
     *
     * @param settings - current settings
     */
    private void SetupPrint(SharedPreferences settings) {
        chkPrint = findViewById(R.id.chkPrint);
        chkPrint.setChecked(settings.getBoolean("print", false));
        chkPrint.setOnCheckedChangeListener(this);
    }

    /**
     * Set up Show Bluetooth Address Barcode settings options
     *
     * @param settings - current settings
     */
    private void SetupShowBTAddress(SharedPreferences settings) {
        chkShowBTBarcode = findViewById(R.id.chk_show_bt_address);
        chkShowBTBarcode.setChecked(settings.getBoolean("show_bt_address", false));
        chkShowBTBarcode.setOnCheckedChangeListener(this);
    }

    /**
     * Prepare the list of protocols for the given display type and the current locale
     */
    private void setDisplayListProtocolType(int displayType) {

        if (displayType == 0) {
            protocolList.clear();
            if (Locale.getDefault().getLanguage().equals("en") && Locale.getDefault().getCountry().equals("US")) {
                protocolList.add("HID Keyboard");
                protocolList.add("Enhanced HID Keyboard");
                protocolList.add("Enhanced HID Keyboard over BLE");
            } else {
                // Outside en-US only one protocol is offered, so position 0 is the only valid
                // selection.
                protocolList.add("HID Keyboard");
            }
            protocolAdapter.notifyDataSetChanged();
            if (comProtocol != null) {
                comProtocol.setSelection(selectedProtocol);

                // The HID Keyboard protocol turns data protection off; any other position turns it
                // on.
                if (selectedProtocol == INDEX_OF_HID_KEYBOARD) {
                    enableDataProtection(false);
                } else {
                    enableDataProtection(true);
                }
            }
        }
    }

    /**
     * Set up Communication Protocol settings options
     *
     * @param settings - current settings
     */
    private void SetupComProtocol(SharedPreferences settings) {
        comProtocol = findViewById(R.id.spinner_com_protocol);
        protocolList = new ArrayList<String>();
        // retrieve saved protocol, and set the spinner selection
        selectedProtocol = settings.getInt("protocol", 0);
        // Saved positions index the list built in setDisplayListProtocolType, so the order of
        // entries added there is what the stored number refers to.
        comProtocol.setSelection(selectedProtocol);

        // Create an ArrayAdapter for protocol spinner
        protocolAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
                protocolList);

        protocolAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Apply the adapter to the spinner
        comProtocol.setAdapter(protocolAdapter);

        // Each new selection updates the reset button and data protection in the same way as
        // restoring the saved protocol does.
        AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                if (SettingsChangedFromDefaults()) {
                    btnResetDefaults.setEnabled(true);
                } else {
                    btnResetDefaults.setEnabled(false);
                }

                if (position == INDEX_OF_HID_KEYBOARD) {
                    enableDataProtection(false);
                } else {
                    enableDataProtection(true);
                }

                SharedPreferences settings = getSharedPreferences("stc_settings", 0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        };

        // Fills the list and applies the saved selection before the listener is attached.
        setDisplayListProtocolType(0);
        //set onItemSelectedListener on protocolSpinner
        comProtocol.setOnItemSelectedListener(onItemSelectedListener);
    }

    private void enableDataProtection(boolean isEnabled) {
        CheckBox chkDataProtection = findViewById(R.id.check_data_delivery_protection);
        if (chkDataProtection != null) {
            chkDataProtection.setEnabled(isEnabled);
            // The checkbox is checked and enabled together, so it reads as off and cannot be
            // changed while HID Keyboard is selected.
            chkDataProtection.setChecked(isEnabled);
        }
    }

    public void onClickDataDeliveryProtection(View view) {
    }

    @Override
    protected void onDestroy() {
        // Saves again on destroy; if pause has already saved the same states, the values written
        // are unchanged.
        saveSettings();
        super.onDestroy();
    }

    /**
     * Get selected package name from spinner
     *
     * @return selected package name, or empty if settings are at their defaults
     */
    private String getSelectedApp() {
        // A disabled reset button means every setting is at its default, which includes the launch
        // switch being off, so no package is stored.
        if (btnResetDefaults.isEnabled() == false) {
            selectedPackageName = "";
        }

        return selectedPackageName;
    }

    /**
     * Return whether or not the print instruction option is checked
     *
     * @return True if the print instruction option is checked, otherwise false
     */
    private boolean getPrintOption() {
        final SwitchCompat chkPrint = findViewById(R.id.chkPrint);
        if (chkPrint != null) {
            return chkPrint.isChecked();
        } else {
            return false;
        }
    }

    /**
     * Return whether or not the show bluetooth address barcode option is checked
     *
     * @return True if the show bluetooth address barcode option is checked, otherwise false
     */
    private boolean getShowBTAddressOption() {
        final SwitchCompat chkShowBTAddress = findViewById(R.id.chk_show_bt_address);
        if (chkShowBTAddress != null) {
            return chkShowBTAddress.isChecked();
        } else {
            return false;
        }
    }

    /**
     * Return whether or not the default option is checked
     *
     * @return True if the default option is checked, otherwise false
     */
    private boolean getDefaultOption() {
        final SwitchCompat chkDefaultOption = findViewById(R.id.set_factory_defaults);
        if (chkDefaultOption != null) {
            return chkDefaultOption.isChecked();
        } else {
            return false;
        }
    }

    /**
     * Return which protocol is selected
     *
     * @return Protocol
     */
    private int getBluetoothProtocol() {
        // Stores the spinner position rather than the protocol name; for example, position 1 is
        // "Enhanced HID Keyboard" in the en-US list.
        return comProtocol.getSelectedItemPosition();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    public void onClickAbout(View view) {
        Intent about = new Intent(this, AboutActivity.class);
        startActivity(about);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Shared by the default, print and show-address switches, whose Setup methods register
        // this activity as their listener.
        if (SettingsChangedFromDefaults()) {
            btnResetDefaults.setEnabled(true);
        } else {
            btnResetDefaults.setEnabled(false);
        }
    }


    private void ResetDefaultSettings()
    {
        // Unchecking chkLaunchApp fires its listener, which hides the app spinner and clears
        // selectedPackageName before the save below.
        chkDefaults.setChecked(false);
        chkPrint.setChecked(false);
        chkShowBTBarcode.setChecked(false);
        chkLaunchApp.setChecked(false);
        if (Locale.getDefault().getLanguage().equals("en") && Locale.getDefault().getCountry().equals("US")) {
            selectedProtocol = INDEX_OF_HID_KEYBOARD_WITH_BLE;
            comProtocol.setSelection(selectedProtocol);
        }
        else{
            selectedProtocol = INDEX_OF_HID_KEYBOARD;
            comProtocol.setSelection(selectedProtocol);
        }
        // With the button disabled, getSelectedApp returns an empty package during the
        // saveSettings call that follows.
        btnResetDefaults.setEnabled(false);
        saveSettings();
    }

    public void onClickRestoreDefaultSettings(View view) {
        ResetDefaultSettings();
    }

    /**
     * Lists installed applications off the UI thread, shows a progress dialog while it runs, and
     * preselects the package it was given.
     */
    private class AppListTask extends AsyncTask<Void, Integer, Boolean> {
        private CustomProgressDialog progressDialog;

        /**
         * Shadows the activity's static field of the same name; it holds only the package to
         * preselect.
         */
        private String selectedPackageName;

        public AppListTask(String selectedPackageName) {
            this.selectedPackageName = selectedPackageName;
            Log.i(LOG_TAG, "Async Task looking for " + selectedPackageName);

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new CustomProgressDialog(Settings.this, "Populating application list. Please wait...");
            // Not cancelable, so the screen is blocked until onPostExecute dismisses the dialog.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            PackageManager pm = getPackageManager();
            List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
            // The three arrays are sized from the same list and filled at the same index, so
            // position N in each refers to the same app.
            appNameList = new String[packages.size()];
            appIconList = new Drawable[packages.size()];
            appPackageList = new String[packages.size()];
            int index = 0;
            // Stays 0 when the package is not found, so the first app in the list becomes the
            // selection.
            int indexSelected = 0;
            for (ApplicationInfo packageInfo : packages) {
                appNameList[index] = packageInfo.loadLabel(pm).toString();
                appPackageList[index] = packageInfo.packageName;
                // For example, if the wanted package is the sixth entry of 40, indexSelected
                // becomes 5 and the spinner opens on it.
                if (selectedPackageName.equals(appPackageList[index])) {
                    Log.i(LOG_TAG, "Async Task Found the application looking for. Index =  " + index);
                    indexSelected = index;
                }
                appIconList[index] = packageInfo.loadIcon(pm);
                Log.i(LOG_TAG, "Async Task App " + appNameList[index] + " added into list");
                index++;
            }
            final int finalIndexSelected = indexSelected;
            // Spinner and adapter changes must happen on the UI thread, so the adapter is built in
            // a posted Runnable instead of in this background method.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AppCustomAdapter appCustomAdapter = new AppCustomAdapter(
                            Settings.this, android.R.layout.simple_spinner_item, appNameList, appIconList);

                    // Specify the layout to use when the list of choices appears
                    appCustomAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                    // Apply the adapter to the spinner
                    appSpinner.setAdapter(appCustomAdapter);
                    appSpinner.setSelection(finalIndexSelected);
                    // The listener is attached after the preselection, so from then on a pick
                    // overwrites the activity's static selectedPackageName.
                    appSpinner.setOnItemSelectedListener(new AppSelectedListener());
                    Log.i(LOG_TAG, "Async Task selected application at index = " + finalIndexSelected);

                }
            });
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Reveals the spinner and its caption only after enumeration has finished.
            appSpinner.setEnabled(true);
            appSpinner.setVisibility(View.VISIBLE);
            txtSelectApplication.setVisibility(View.VISIBLE);

            super.onPostExecute(result);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

    }

    public class AppSelectedListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            // Guards against positions beyond the current package array, which is replaced with an
            // empty one when the launch switch is unchecked.
            if (pos < appPackageList.length) {
                selectedPackageName = appPackageList[pos];
            }

        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }

    }

    /**
     * Draws each spinner row with an app's label and icon by reading the activity's parallel
     * arrays at the row position.
     */
    public class AppCustomAdapter extends ArrayAdapter<String> {

        public AppCustomAdapter(Context context, int textViewResourceId,
                                String[] names, Drawable[] icons) {
            // Only the names are passed to the base adapter, which sets the row count; the icons
            // argument is not kept, so icons come from appIconList.
            super(context, textViewResourceId, names);

        }

        @Override
        public View getDropDownView(int position, View convertView,
                                    ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            return getCustomView(position, convertView, parent);
        }

        public View getCustomView(int position, View convertView,
                                  ViewGroup parent) {

            LayoutInflater inflater = getLayoutInflater();
            // A new row_app view is inflated on every call; convertView is not reused.
            View row = inflater.inflate(R.layout.row_app, parent, false);
            TextView label = row.findViewById(R.id.app_name);
            // Indexes the outer arrays directly, so they must be at least as long as the names
            // array the adapter was built with.
            label.setText(appNameList[position]);

            ImageView icon = row.findViewById(R.id.app_icon);
            icon.setImageDrawable(appIconList[position]);
            return row;
        }
    }
}
