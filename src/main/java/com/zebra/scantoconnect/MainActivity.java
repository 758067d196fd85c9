/*
 * Runs the main screen of a Bluetooth pairing utility. It shows a scannable pairing barcode, built
 * by the scanner SDK for a chosen protocol and, where needed, the host's Bluetooth address, and
 * can print that barcode. Each onResume and configuration change calls initialize, which checks
 * the production and permission state, turns Bluetooth on, starts a repeating discovery thread,
 * maps the stored preference codes and the device locale to a protocol, sizes the barcode from the
 * screen and rebuilds it through updateBarcode. Static fields such as selectedProtocol,
 * selectedDefault and the show flags carry state between these calls and across recreated
 * instances. A broadcast receiver, registered in initialize and unregistered in onPause, reacts to
 * Bluetooth state, connection and pairing events. Preferences are committed and dumped to a
 * serialized file, and a config file in the Download folder switches the screen to production
 * mode.
 */
package com.zebra.scantoconnect;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.print.PrintHelper;

import com.zebra.scannercontrol.DCSSDKDefs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Also acts as an SSIScannerObserver, so update() is called back to refresh the disconnect button
 * from the shared ssiScannerConnected flag.
 */
public class MainActivity extends AppCompatActivity implements SSIScannerObserver {
	/**
	 * Each dialog field is checked for null before a dialog is built and is reset to null on
	 * dismiss, so at most one copy of each dialog is on screen at a time.
	 */
	Dialog dialogUseDefaultSettings;
	Dialog dialogEnbleSTCKB;
	Dialog dialogChangeKB;
	Dialog dialogComProtocolChange;
	Dialog dialogBTAddress;

	/**
	 * Codes stored under BT_PROTOCOL; the *_DEFAULT_VALUE names repeat the codes 1 to 3 below, and
	 * UNKNOWN_PROTOCOL_DEFAULT_VALUE is what saveNewSetting writes so that the next initialize
	 * picks a protocol from the locale.
	 */
	public static final int ENHANCED_HID_KEYBOARD_DEFAULT_VALUE = 1;
	public static final int HID_KEYBOARD_WITH_BLE_DEFAULT_VALUE = 2;
	public static final int UNKNOWN_PROTOCOL_DEFAULT_VALUE = 3;
	/**
	 * A stored BT_TYPE other than this value marks an old setting type, which initialize resets
	 * through saveNewSetting.
	 */
	public static final int DEFAULT_BLUETOOTH_TYPE = 0;
	public static final String DEFAULT_BLUETOOTH_MAC_ADDRESS = "";
	public static final int HID_KEYBOARD = 0;
	public static final int ENHANCED_HID_KEYBOARD = 1;
	public static final int HID_KEYBOARD_WITH_BLE = 2;
	public static final int UNKNOWN_PROTOCOL = 3;
	/**
	 * Local protocol choice, translated to the SDK enum by getSdkBluetoothProtocol; value is
	 * compared in saveSettings to pick the stored code.
	 */
	public enum DCSSDK_BT_PROTOCOL {
		SSI_BT_CRADLE_HOST(0),
		SSI_BT_LE(1),
		SPP_BT_MASTER(2),
		HID_BT(3),
		LEGACY_B(4);

		public int value;
		DCSSDK_BT_PROTOCOL(int value) {
			this.value = value;
		}
	}

	/**
	 * Chosen in initialize from the BT_DEFAULT boolean and translated to the SDK scanner config by
	 * getSdkDefaultConfig.
	 */
	public enum DCSSDK_BT_DEFAULT {
		NO_DEFAULTS(0),
		SET_FACTORY_DEFAULTS(1),
		RESTORE_FACTORY_DEFAULTS(2);
		public int value;
		DCSSDK_BT_DEFAULT(int value) {
			this.value = value;
		}
	}

	private static final String LOG_TAG = MainActivity.class.getName();
	static final int ACTION_ACL_CONNECTED = 1;

	private MenuItem settingsMenu;
	/**
	 * Cancelled and cleared in onDestroy if set.
	 */
	private AcceptThread mAcceptThread;
	private BluetoothAdapter mAdapter;
	/**
	 * Started once in initialize while null, and cancelled and cleared in onDestroy.
	 */
	private DiscoveryThread mDiscoveryThread;

	private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private FrameLayout llBarcode;
	private List<String> printList;
	private ArrayAdapter<String> printAdapter;
	Button btnDisconnectClose = null;
	static TextView btAddress = null;
	static boolean bInitialized =  false;
	/**
	 * Set in onCreate and read by isProduction, the dialog builder and the file methods, which
	 * build their paths from its external files directory.
	 */
	private static Context context;
	
	/**
	 * Stays null until initialize picks a protocol; several methods skip their work while it is
	 * null.
	 */
	static DCSSDK_BT_PROTOCOL selectedProtocol = null;  // Initial Value
	static DCSSDK_BT_DEFAULT selectedDefault;
	static boolean showPrint = false;                 					// Initial Value
	static boolean showBTAddress = false;                 				// Initial Value
	static String appToLaunch = "";
	private com.zebra.scannercontrol.BarCodeView barCodeView;
	String bluetoothMacAddress;
	static boolean ssiScannerConnected;
	/**
	 * Barcode width and height in pixels, set by initialize, setBarcodeSize and
	 * onOptionsItemSelected and read by updateBarcode.
	 */
	int x, y;
	/**
	 * Set true by initialize so that the print spinner's first onItemSelected, which fires after
	 * setAdapter, is ignored instead of printing.
	 */
	static boolean callingFromResume;

	private String languageDevice;
	private String countryDevice;
	static final String APP_TO_LAUNCH = "app_to_launch";
	static final String BT_PROTOCOL = "protocol";
	static final String BT_TYPE = "type";
	static final String BT_ADDRESS = "bt_address";
	static final String BT_DEFAULT = "default";
	static final String SHOW_BT_ADDRESS = "show_bt_address";
	static final String PRINT_BUTTON = "print";
	/**
	 * Name of the main preferences file; the Bluetooth address lives in a separate file so that
	 * the file dump and load leave it alone.
	 */
	static final String shared_preferences = "stc_settings";
	static final String shared_preferences_bt_address = "stc_settings_bt_address";
	/**
	 * Written in onDestroy from the barcode view's current size.
	 */
	private static final String WIDTH_PREF = "width";
	private static final String HEIGHT_PREF = "height";
	static final String STORAGE_PERMISSIONS = "storage_permissions";
	static boolean hasStoragePermissions = false;
	/**
	 * All paths are relative to the app's external files directory. Saving writes to STC_Suite,
	 * while loading and isProduction read from STC_Suite/Download, so saving alone never turns on
	 * production mode.
	 */
	static final String SAVING_CONFIG_PATH = "/STC_Suite/STC_Settings.config";
	static final String SAVING_CONFIG_PATH_FOLDER = "/STC_Suite/Download";
	static final String STC_SUITE_FOLDER = "/STC_Suite";
	static final String LOADING_CONFIG_PATH = "/STC_Suite/Download/STC_Settings.config";
	/**
	 * Last text typed into the address dialog, stored when the user presses Continue.
	 */
	static String userEnteredBluetoothAddress;
	/**
	 * Kept so that onDestroy can remove the clipboard listener that getDeviceBTAddress adds.
	 */
	private ClipboardManager.OnPrimaryClipChangedListener clipListener;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		// The menu can be created after initialize has already run, so the barcode is rebuilt here
		// when a protocol is known.
		if (selectedProtocol != null) {
			updateBarcode(selectedProtocol, selectedDefault, false);
		}
		// Assumes the first item in the menu is the settings entry. It is kept so that
		// DisableSettings can hide it, since initialize may run before this field exists.
		settingsMenu = menu.getItem(0);
		if (isProduction()) {
			DisableSettings();
		}
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Remembers the current barcode size before leaving for Settings, so updateBarcode can
		// reuse it when the menu is rebuilt.
		if (barCodeView != null) {
			x = barCodeView.getXSize();
			y = barCodeView.getYSize();
		}
		if (id == R.id.action_settings) {
			Intent intent = new Intent(this, Settings.class);
			// The storage flag lets the Settings screen know whether file access was granted.
			intent.putExtra(STORAGE_PERMISSIONS, hasStoragePermissions);
			startActivity(intent);
		}
		return super.onOptionsItemSelected(item);
	}

	@SuppressLint("ApplySharedPref")
	private void saveSettings(){
		Log.i(LOG_TAG,"saveSettings started");
		// Does nothing until a protocol has been chosen. Only the protocol is stored, as a code
		// that initialize maps back: cradle host becomes 1, LE becomes 2, and any other protocol
		// becomes 0, which initialize reads back as HID_BT.
		if (selectedProtocol != null) {
			SharedPreferences settings = getSharedPreferences(shared_preferences, 0);
			SharedPreferences.Editor editor = settings.edit();
			if (selectedProtocol.value == DCSSDK_BT_PROTOCOL.SSI_BT_CRADLE_HOST.value) { 			// Save current settings to be used as default
				editor.putInt(BT_PROTOCOL, ENHANCED_HID_KEYBOARD);
			}
			else if (selectedProtocol.value == DCSSDK_BT_PROTOCOL.SSI_BT_LE.value) {
				editor.putInt(BT_PROTOCOL, HID_KEYBOARD_WITH_BLE);
			}
			else {
				editor.putInt(BT_PROTOCOL, HID_KEYBOARD);
			}
			// commit writes synchronously, so the value is on disk before the settings are dumped
			// to the file and before the process may be stopped after a pause.
			editor.commit();
			saveSharedPreferencesToFile();
			Log.i(LOG_TAG,"saveSettings completed");
		}
	}

	/**
	 * Builds the pairing barcode, sizes it, and replaces the contents of barcode_layout with it
	 * and an address label below it. Returns null, leaving the layout untouched, when there is no
	 * SDK handler or, for protocols other than LE, no host address yet; initialize uses that null
	 * to go and look up the address.
	 */
	private com.zebra.scannercontrol.BarCodeView updateBarcode(DCSSDK_BT_PROTOCOL type, 
			 
															   DCSSDK_BT_DEFAULT dcssdkDefault, 
															   boolean print) {

		// Cleared first, so a failed build leaves barCodeView null and updateBTAddressText does
		// nothing.
		barCodeView = null;
		DCSSDKDefs.DCSSDK_BT_PROTOCOL dcssdkType = getSdkBluetoothProtocol(type);
		DCSSDKDefs.DCSSDK_BT_SCANNER_CONFIG config = getSdkDefaultConfig(dcssdkDefault);
		llBarcode = findViewById(R.id.barcode_layout);
		if (kbEmulator.sdkHandler != null) {
			if (DCSSDKDefs.DCSSDK_BT_PROTOCOL.SSI_BT_LE == dcssdkType) {
				barCodeView = kbEmulator.sdkHandler.dcssdkGetPairingBarcode(dcssdkType, config); // Create BarCodeView
			} else {
				// Only LE pairing works without the host's address. The address is also handed to
				// the SDK before the barcode is requested.
				if (bluetoothMacAddress != null && bluetoothMacAddress.length() > 0) {
					kbEmulator.sdkHandler.dcssdkSetBTAddress(bluetoothMacAddress);
					barCodeView = kbEmulator.sdkHandler.dcssdkGetPairingBarcode(dcssdkType, config, bluetoothMacAddress); // Create BarCodeView

				}
			}
		}
		if (barCodeView == null) {
			return null;
		}

		// Uses x and y as they are on screens of 6 inches or less. On larger screens, landscape
		// takes half of x and portrait takes nine tenths, with the height a third of the width:
		// for x = 972, landscape gives 486 by 162 and portrait gives 874 by 291. If x or y is not
		// positive, the SDK's own size is kept.
		int width = x, height = y;
		if (x > 0 && y > 0) {
			int orientation = getResources().getConfiguration().orientation;
			double deviceScreenSize = getDeviceScreenSize();
			// getDeviceScreenSize returns 0 when it fails, so this large-screen scaling is then
			// skipped.
			if (deviceScreenSize > 6){
				if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
					width = x / 2;
					height =  width / 3;
				}else {
					width = x * 9 / 10;
					height =  width / 3;
				}
			}
			barCodeView.setSize(width, height);
		}

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		// Removing the old views also drops the label from any earlier call, so only one barcode
		// and one label are shown.
		if (llBarcode.getChildCount() > 0) {
			llBarcode.removeAllViews();
		}
		llBarcode.addView(barCodeView, params);
		// Forwards each touch to the view's own handler. When the finger lifts, the label is
		// padded again from the view's current height so it stays below the barcode.
		barCodeView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean returnValue = barCodeView.onTouchEvent(event);
				if (event.getAction() == MotionEvent.ACTION_UP) {
					updateBTAddressText();
				}
				return returnValue;
			}
		});

		btAddress = new TextView(this);
		btAddress.setText("Bluetooth Address: " + bluetoothMacAddress);
		// The Context overload of setTextAppearance is the only one below API 23.
		if (Build.VERSION.SDK_INT < 23) {
			btAddress.setTextAppearance(this, R.style.roboto_medium_16dp);
		} else {
			btAddress.setTextAppearance(R.style.roboto_medium_16dp);
		}
		btAddress.setGravity(Gravity.CENTER);
		btAddress.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
		// Pads the label down by the barcode height plus 100 pixels, so it sits under the barcode
		// in the same layout.
		btAddress.setPadding(0, height + 100, 0, 0);
		llBarcode.addView(btAddress);

		if (btAddress != null) {
			if (print) {  									// Address is always shown when printing
				btAddress.setVisibility(View.VISIBLE);
			} else if (showBTAddress) {
				btAddress.setVisibility(View.VISIBLE);
			} else {
				btAddress.setVisibility(View.GONE);
			}
		}
		return barCodeView;
	}

	/**
	 * SPP_BT_MASTER and LEGACY_B have no case and fall back to SSI_BT_LE. Like any switch on an
	 * enum, a null type throws NullPointerException.
	 */
	private DCSSDKDefs.DCSSDK_BT_PROTOCOL getSdkBluetoothProtocol(DCSSDK_BT_PROTOCOL type) {
		DCSSDKDefs.DCSSDK_BT_PROTOCOL dcssdkType = DCSSDKDefs.DCSSDK_BT_PROTOCOL.SSI_BT_LE;
		switch(type) {
			case SSI_BT_CRADLE_HOST:
				dcssdkType = DCSSDKDefs.DCSSDK_BT_PROTOCOL.SSI_BT_CRADLE_HOST;
				break;

			case SSI_BT_LE:
				dcssdkType = DCSSDKDefs.DCSSDK_BT_PROTOCOL.SSI_BT_LE;
				break;

			case HID_BT:
				dcssdkType = DCSSDKDefs.DCSSDK_BT_PROTOCOL.HID_BT;
				break;
		}
		return dcssdkType;
	}

	
	/**
	 * Maps each local choice to the SDK config of the same meaning; NO_DEFAULTS becomes
	 * KEEP_CURRENT.
	 */
	private DCSSDKDefs.DCSSDK_BT_SCANNER_CONFIG getSdkDefaultConfig(DCSSDK_BT_DEFAULT dcssdkDefault) {
		DCSSDKDefs.DCSSDK_BT_SCANNER_CONFIG config = DCSSDKDefs.DCSSDK_BT_SCANNER_CONFIG.SET_FACTORY_DEFAULTS;
		switch (dcssdkDefault) {
			case NO_DEFAULTS:
				config = DCSSDKDefs.DCSSDK_BT_SCANNER_CONFIG.KEEP_CURRENT;
				break;
			case SET_FACTORY_DEFAULTS:
				config = DCSSDKDefs.DCSSDK_BT_SCANNER_CONFIG.SET_FACTORY_DEFAULTS;
				break;
			case RESTORE_FACTORY_DEFAULTS:
				config = DCSSDKDefs.DCSSDK_BT_SCANNER_CONFIG.RESTORE_FACTORY_DEFAULTS;
				break;
		}

		return config;
	}

	/**
	 * Called after a touch on the barcode, so the label follows the view's current height.
	 */
	void updateBTAddressText() {
		if (btAddress != null && barCodeView != null) {
			btAddress.setPadding(0, barCodeView.getYSize() + 100, 0, 0);
		}
	}

	/**
	 * Diagonal in inches, from the full display size over the x and y densities. For example, 1080
	 * by 1920 pixels at 440 dpi gives 2.45 by 4.36 inches, about 5.0 inches. Any failure of the
	 * reflective call returns 0.
	 */
	private double getDeviceScreenSize() {
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);

		float widthPixels = outMetrics.widthPixels;
		float heightPixels = outMetrics.heightPixels;

		float widthDpi = outMetrics.xdpi;
		float heightDpi = outMetrics.ydpi;

		int width, height;
		double supplementDiagonalInches;
		try {
			Point realSize = new Point();
			// getRealSize is invoked by reflection and includes system bars, unlike the size from
			// getMetrics. It fills realSize in place.
			Display.class.getMethod("getRealSize", Point.class).invoke(display, realSize);
			width = realSize.x;
			height = realSize.y;

			outMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
			widthPixels = width;
			heightPixels = height;
			widthDpi = outMetrics.xdpi;
			heightDpi = outMetrics.ydpi;

			double widthInches = widthPixels / widthDpi;
			double heightInches = heightPixels / heightDpi;
			return Math.sqrt(Math.pow(widthInches, 2) + Math.pow(heightInches, 2));

		} catch (Exception ignored) {
		}

		return 0;
	}

	@Override
	public void update() {
		// The observer callback can arrive off the main thread, and views may only be touched on
		// the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					// A failure here, for example before onCreate has found the button, is printed
					// and ignored.
					if (ssiScannerConnected == true) {
						btnDisconnectClose.setText("Disconnect");
						btnDisconnectClose.setVisibility(View.VISIBLE);
					} else {
						btnDisconnectClose.setVisibility(View.GONE);
					}
				} catch (Exception ex) {
					System.out.println(ex.toString());
				}
			}
		});
	}

	@Override
	public void onPause() {
		// Saves before unregistering. unregisterReceiver throws IllegalArgumentException when the
		// receiver was never registered, which happens when initialize skipped registration for
		// want of permissions.
		saveSettings();
		try {
			unregisterReceiver(mPnPReceiver);
		} catch (IllegalArgumentException e) {
		}
		super.onPause();
	}

	/**
	 *
	 * Overriden for the purposes of recalculating barcode size on device rotation.
	 */
	@Override
	public void onConfigurationChanged(Configuration paramConfiguration) {
		// Rerunning initialize recomputes x and y from the rotated display and rebuilds the
		// barcode.
		initialize();
		super.onConfigurationChanged(paramConfiguration);
	}

	/**
	 * Returns true below API 23, where permissions are granted at install, and also when context
	 * or permissions is null. Otherwise it returns false at the first permission not granted.
	 */
	public static boolean hasPermissions(Context context, String... permissions) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
			for (String permission : permissions) {
				if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public void onResume() {
		// Runs on every resume, so the barcode, receiver and dialogs are refreshed after returning
		// from Settings or the system screens.
		initialize();
		if (kbEmulator != null)
			kbEmulator.enableListening();
		super.onResume();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(LOG_TAG,"onCreate()");		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// Must be set before initialize, since isProduction and the file methods read this static
		// context.
		context = MainActivity.this;
		callingFromResume = false;
		bInitialized = false;
		btnDisconnectClose = findViewById(R.id.buttonDisconnect);
		btnDisconnectClose.setVisibility(View.GONE);
		// kbEmulator is created by its field initializer when the activity is constructed, so it
		// exists before this call.
		kbEmulator.attach(this);
		startKBService();
		String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.ACCESS_FINE_LOCATION};
		if (!hasPermissions(this, permissions)) {
			Log.i(LOG_TAG, "onResume: Requesting permissions");
			// Request code 1. The answer arrives in onRequestPermissionsResult, and until then
			// hasStoragePermissions stays as it was.
			ActivityCompat.requestPermissions(this, permissions, 1);
		} else {
			hasStoragePermissions = true;
			Log.i(LOG_TAG, "onResume: Permissions available");
		}
	}

	private void startKBService() {
		Log.i(LOG_TAG,"startKBService()");
		startService(new Intent(MainActivity.this, ZebraScannerKBEmulator.class));
	}

	ZebraScannerKBEmulator kbEmulator = new ZebraScannerKBEmulator();

	/**
	 * Maps the print spinner position to a barcode width of 90, 60, 40 or 20 percent of the screen
	 * width, matching Large to xSmall, with the height a third of the width. On a 1080 pixel wide
	 * screen, position 1 gives 648 by 216. Any other position leaves x and y unchanged.
	 */
	private void setBarcodeSize(int printButtonSelection) {

		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);

		int width = size.x;
		int height = size.y;
		switch (printButtonSelection) {
			case 0:
				x = width * 9/10;
				y =  x / 3;
				Log.i(LOG_TAG, "Screen size: Width = " + width + " Height = " + height + " Barcode width = " + x + " Barcode height = " + y);
				break;
			case 1:
				x = width * 6/10;
				y =  x / 3;
				Log.i(LOG_TAG, "Screen size: Width = " + width + " Height = " + height + " Barcode width = " + x + " Barcode height = " + y);
				break;

			case 2:
				x = width * 4/10;
				y =  x / 3;
				Log.i(LOG_TAG, "Screen size: Width = " + width + " Height = " + height + " Barcode width = " + x + " Barcode height = " + y);
				break;
			case 3:
				x = width * 2/10;
				y =  x / 3;
				Log.i(LOG_TAG, "Screen size: Width = " + width + " Height = " + height + " Barcode width = " + x + " Barcode height = " + y);
				break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		Log.i(LOG_TAG,"onRequestPermissionsResult");
		for (int i = 0; i < permissions.length; i++) {
			if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
				// Both branches show the same dialog, whether or not the platform would show a
				// rationale.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (!shouldShowRequestPermissionRationale(permissions[i])) {
						showAppLimitations(permissions[i]);
					} else {
						showAppLimitations(permissions[i]);
					}
				}
				hasStoragePermissions = false;
			} else if (i == 0) {							// a later denial is not undone
				hasStoragePermissions = true;
			}
		}
	}

	/**
	 * Uses the static context and the Material alert theme from API 21.
	 */
	private void showAppLimitations(String permission) {
		AlertDialog.Builder builder = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			builder = new AlertDialog.Builder(context, android.R.style.Theme_Material_Dialog_Alert);
		} else {
			builder = new AlertDialog.Builder(context);
		}

		builder.setTitle("Application Limitation")
				.setMessage(permission + " is required. Without this permission STC Suite packages will not be accessible.")
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.setIcon(android.R.drawable.ic_dialog_alert)
				.show();
	}

	@SuppressLint("ApplySharedPref")
	private void initialize () {
		UpdateUI ();
		llBarcode = findViewById(R.id.barcode_layout);
		TextView topMessage = findViewById(R.id.info_top_message);
		if (topMessage != null) {
			topMessage.setText(getResources().getString(R.string.info_top));
		}
		// In production mode the settings come from the file, so setup waits for storage
		// permission.
		if (!isProduction() || hasStoragePermissions) {
			mAdapter = BluetoothAdapter.getDefaultAdapter();
			Log.i(LOG_TAG,"initialize()");
			// Arms the flag that makes the spinner ignore its first selection, which UpdatePrint
			// below triggers by setting its adapter.
			callingFromResume = true;
			if (!mAdapter.isEnabled()) {
				// A refused request (newer platforms refuse it to apps) is not waited for.
				boolean enabling = mAdapter.enable();
				while (enabling) {
					if (!mAdapter.isEnabled()) {
						try {
							Thread.sleep(1000L);
						} catch (InterruptedException e) {
							// Restores the interrupt flag and abandons setup, leaving bInitialized
							// as it was.
							Thread.currentThread().interrupt();
							return;
						}
						// Still off a second after the request: the user denied it.
						enabling = mAdapter.getState() != BluetoothAdapter.STATE_OFF;
					} else {
						break;
					}
				}
			}

			// Only one discovery thread is started for each activity instance.
			if (mDiscoveryThread == null) {
				mDiscoveryThread = new DiscoveryThread();
				mDiscoveryThread.start();
			}
			// The file is loaded before the preferences are read below, so its values take effect
			// in this same pass.
			if (isProduction()) {
				loadSharedPreferencesFromFile();
				DisableSettings();
			}

			int type;
			SharedPreferences settings = getSharedPreferences(shared_preferences, 0);
			Display display = getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);

			int width = size.x;
			int height = size.y;
			Log.i(LOG_TAG, "Screen size: Width = " + width + " Height = " + height + " Barcode width = " + x + " Barcode height = " + y);
			// Sets a default barcode size of nine tenths of the width and a third of that as
			// height, capped at a third of the screen height. On a 1920 by 1080 landscape screen,
			// x is 1728, y would be 576 and is capped to 360. The log above still shows the old x
			// and y.
			x = width * 9 / 10;
			y = x / 3;
			if (y > height / 3) {
				y = height / 3;
			}
			Log.i(LOG_TAG, "New : Width = " + x + " Height = " + y);

			languageDevice = Locale.getDefault().getLanguage();
			countryDevice = Locale.getDefault().getCountry();

			// Register Bluetooth state, connection and pairing receiver
			RegisterReceiver();
			type = settings.getInt(BT_TYPE, DEFAULT_BLUETOOTH_TYPE);
			if (type == DEFAULT_BLUETOOTH_TYPE) {
				// A missing key reads as the unknown code. In en-US, unknown and BLE keyboard
				// become SSI_BT_LE and enhanced keyboard becomes cradle host. Elsewhere every code
				// becomes HID_BT, and enhanced keyboard also shows a one-time notice of the
				// protocol change.
				int protocol = settings.getInt(BT_PROTOCOL, UNKNOWN_PROTOCOL_DEFAULT_VALUE);
				if (protocol == UNKNOWN_PROTOCOL) {
					if (languageDevice.equals("en") && countryDevice.equals("US")) {
						selectedProtocol = DCSSDK_BT_PROTOCOL.SSI_BT_LE;
					} else {
						selectedProtocol = DCSSDK_BT_PROTOCOL.HID_BT;
					}
				} else if (protocol == HID_KEYBOARD_WITH_BLE) {
					if (languageDevice.equals("en") && countryDevice.equals("US")) {
						selectedProtocol = DCSSDK_BT_PROTOCOL.SSI_BT_LE;
					} else {
						selectedProtocol = DCSSDK_BT_PROTOCOL.HID_BT;
					}
				} else if (protocol == ENHANCED_HID_KEYBOARD) {
					if (languageDevice.equals("en") && countryDevice.equals("US")) {
						selectedProtocol = DCSSDK_BT_PROTOCOL.SSI_BT_CRADLE_HOST;
					} else {
						selectedProtocol = DCSSDK_BT_PROTOCOL.HID_BT;
						if (dialogComProtocolChange == null) {
							dialogComProtocolChange = new Dialog(this);
							dialogComProtocolChange.requestWindowFeature(Window.FEATURE_NO_TITLE);
							dialogComProtocolChange.setContentView(R.layout.dialog_change_com_protocol_ssi_to_kb);
							TextView confirm = dialogComProtocolChange.findViewById(R.id.confirmation);
							confirm.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dialogComProtocolChange.dismiss();
									dialogComProtocolChange = null;
								}
							});
							dialogComProtocolChange.setCancelable(false);
							dialogComProtocolChange.setCanceledOnTouchOutside(false);
							dialogComProtocolChange.show();
							dialogComProtocolChange.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
						}
					}
				} else {
					selectedProtocol = DCSSDK_BT_PROTOCOL.HID_BT;
				}
			} else { // Old setting type stored: reset to defaults and tell the user
				// On a fresh start selectedProtocol is still null here, so no barcode is built
				// until the dialog's OK runs initialize again with the reset settings.
				saveNewSetting();
				notifyUserAboutOldSetting();
			}

			if (selectedProtocol != null) {
				if (settings.getBoolean(BT_DEFAULT, false)) {
					selectedDefault = DCSSDK_BT_DEFAULT.SET_FACTORY_DEFAULTS;
				} else {
					selectedDefault = DCSSDK_BT_DEFAULT.NO_DEFAULTS;
				}
				showPrint = settings.getBoolean(PRINT_BUTTON, false);    // Retrieve print button value from settings
				showBTAddress = settings.getBoolean(SHOW_BT_ADDRESS, false);

				SharedPreferences btSettings = getSharedPreferences(shared_preferences_bt_address, 0);
				// A cleared stored address also clears the cached one, so the barcode is rebuilt
				// with a newly looked-up address.
				if ("".equals(btSettings.getString(BT_ADDRESS, ""))) {
					bluetoothMacAddress = "";
				}
				// A null result for a protocol that needs an address leads to a lookup. The system
				// secure setting is tried first, and an address ending in five zero octets or an
				// empty one falls back to getDeviceBTAddress. A usable system address is stored
				// for next time.
				com.zebra.scannercontrol.BarCodeView view = updateBarcode(selectedProtocol, selectedDefault, false);
				if (view == null) {
					if (DCSSDK_BT_PROTOCOL.SSI_BT_LE != selectedProtocol) {
						bluetoothMacAddress = android.provider.Settings.Secure.getString(getContentResolver(), "bluetooth_address");
						if (bluetoothMacAddress != null && !bluetoothMacAddress.endsWith("00:00:00:00:00") && !bluetoothMacAddress.equals("")) {
							btSettings = getSharedPreferences(shared_preferences_bt_address, 0);
							SharedPreferences.Editor ed = btSettings.edit();
							ed.putString(BT_ADDRESS, bluetoothMacAddress);
							ed.commit();
						} else {
							// Returns the stored address, or an empty string while its dialog is
							// up. With an empty string the rebuild below returns null again, and
							// the barcode appears after the dialog restarts the activity.
							bluetoothMacAddress = getDeviceBTAddress();
							Log.i(LOG_TAG,"Address set to " + bluetoothMacAddress);
						}
						if (kbEmulator.sdkHandler != null) {
							view = updateBarcode(selectedProtocol, selectedDefault, false);
						}
					}
				}
				UpdatePrint();
				appToLaunch = settings.getString(APP_TO_LAUNCH, "");
				btSettings = getSharedPreferences(shared_preferences_bt_address, 0);
				String bt_address = btSettings.getString(BT_ADDRESS, "");
				// Only the en-US SSI protocols rely on the app's own keyboard, so only they
				// trigger the keyboard check.
				if (languageDevice.equals("en") && countryDevice.equals("US")) {
					if (selectedProtocol == DCSSDK_BT_PROTOCOL.SSI_BT_CRADLE_HOST || selectedProtocol == DCSSDK_BT_PROTOCOL.SSI_BT_LE) {
						CheckKeyboard();
					}
				}
				// Set only after a protocol was chosen and the barcode step was tried.
				bInitialized = true;
			}
		} else {
			TextView messageText = findViewById(R.id.info_top_message);
			if (messageText != null) {
				messageText.setText(getResources().getString(R.string.grant_permissions_to_continue));
			}
		}
	}

	/**
	 * The dialog cannot be cancelled. Its OK button is the only way on, and it reruns initialize,
	 * which now reads the defaults that saveNewSetting stored.
	 */
	private void notifyUserAboutOldSetting() {
		if (dialogUseDefaultSettings == null) {
			dialogUseDefaultSettings = new Dialog(this);
			dialogUseDefaultSettings.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialogUseDefaultSettings.setContentView(R.layout.dialog_app_will_use_default_settings);
			TextView ok = dialogUseDefaultSettings.findViewById(R.id.ok);
			ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dialogUseDefaultSettings.dismiss();
					dialogUseDefaultSettings = null;
					initialize();
				}
			});

			dialogUseDefaultSettings.setCancelable(false);
			dialogUseDefaultSettings.setCanceledOnTouchOutside(false);
			dialogUseDefaultSettings.show();
			dialogUseDefaultSettings.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		}
	}

	@SuppressLint("ApplySharedPref")
	private void saveNewSetting() {
		Log.i(LOG_TAG,"saveNewSetting started");
		SharedPreferences settings = getSharedPreferences(shared_preferences, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(BT_TYPE, DEFAULT_BLUETOOTH_TYPE);
		editor.putInt(BT_PROTOCOL, UNKNOWN_PROTOCOL_DEFAULT_VALUE);
		editor.commit();
		saveSharedPreferencesToFile();
		Log.i(LOG_TAG,"saveNewSetting completed");
	}

	/**
	 * Checks two things: whether any enabled input method belongs to this package, and whether the
	 * system default input method is this app's SoftKeyboard. Missing enablement sends the user to
	 * the input settings. An enabled but non-default keyboard opens the system picker. Both are
	 * true, nothing is shown.
	 */
	private void CheckKeyboard() {
		boolean isInputEnabled = false;
		final InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		List<InputMethodInfo> imes = imm.getEnabledInputMethodList();

		for (InputMethodInfo imi : imes) {
			if (imi.getPackageName().equals(getApplicationContext().getPackageName())) {

				isInputEnabled = true;
				break;
			}
		}
		boolean isInputSetDefault = false;
		String id = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.DEFAULT_INPUT_METHOD);
		if (id.equals("com.zebra.scantoconnect/.SoftKeyboard")) {
			isInputSetDefault = true;
		}

		if (isInputEnabled && isInputSetDefault)
		{
			return;
		}

		if (!isInputEnabled) {
			if (dialogEnbleSTCKB == null) {
				dialogEnbleSTCKB = new Dialog(this);
				dialogEnbleSTCKB.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialogEnbleSTCKB.setContentView(R.layout.dialog_enable_stc_kb);
				TextView languageAndInput = dialogEnbleSTCKB.findViewById(R.id.language_and_input);

				languageAndInput.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						dialogEnbleSTCKB.dismiss();
						dialogEnbleSTCKB = null;
						Intent intent = new Intent(android.provider.Settings.ACTION_INPUT_METHOD_SETTINGS);
						startActivity(intent);
					}
				});

				dialogEnbleSTCKB.setCancelable(false);
				dialogEnbleSTCKB.setCanceledOnTouchOutside(false);
				dialogEnbleSTCKB.show();
				dialogEnbleSTCKB.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
			}
		} else if (!isInputSetDefault){
			if (dialogChangeKB == null) {
				dialogChangeKB = new Dialog(this);
				dialogChangeKB.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialogChangeKB.setContentView(R.layout.dialog_change_default_kb);
				TextView defaultKeyboard = dialogChangeKB.findViewById(R.id.default_keyboard);

				defaultKeyboard.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						dialogChangeKB.dismiss();
						dialogChangeKB = null;
						imm.showInputMethodPicker();
					}});

				dialogChangeKB.setCancelable(false);
				dialogChangeKB.setCanceledOnTouchOutside(false);
				dialogChangeKB.show();
				dialogChangeKB.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
			}
		}
	}

	/**
	 * Returns the address stored in the address preferences. If there is none, it shows a dialog,
	 * returns right away without waiting, and still returns an empty string. The address arrives
	 * later, typed in or copied to the clipboard, and is stored before the activity is started
	 * again.
	 */
	private String getDeviceBTAddress() {
		SharedPreferences settings = getSharedPreferences(shared_preferences_bt_address, 0);
		String btAddress = settings.getString(BT_ADDRESS, "");
		// A dialog already built is only shown again, so its listeners are not added a second
		// time.
		if (btAddress.equals("")) {
			if (dialogBTAddress == null) {
				dialogBTAddress = new Dialog(this);
				dialogBTAddress.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialogBTAddress.setContentView(R.layout.dialog_get_bt_address);
				TextView cancelContinue = dialogBTAddress.findViewById(R.id.cancel_continue);
				TextView abtPhone = dialogBTAddress.findViewById(R.id.abt_phone);

				abtPhone.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(android.provider.Settings.ACTION_DEVICE_INFO_SETTINGS);
						startActivity(intent);
					}
				});

				cancelContinue.setOnClickListener(new View.OnClickListener() {
					@SuppressLint("ApplySharedPref")
					@Override
					public void onClick(View view) {
						// The button reads Cancel until the typed text is a valid address. Cancel
						// finishes the activity, and Continue stores the typed address.
						if (cancelContinue.getText().equals(getResources().getString(R.string.cancel))) {
							finish();
						} else {
							SharedPreferences btSettings = getSharedPreferences(shared_preferences_bt_address, 0);
							SharedPreferences.Editor ed = btSettings.edit();
							ed.putString(BT_ADDRESS, userEnteredBluetoothAddress);
							ed.commit();
							if (dialogBTAddress != null) {
								dialogBTAddress.dismiss();
								dialogBTAddress = null;
							}
							startHomeActivityAgain();
						}
					}
				});

				EditText editTextBluetoothAddress = dialogBTAddress.findViewById(R.id.text_bt_address);
				editTextBluetoothAddress.addTextChangedListener(new TextWatcher() {

					// Checks the input after each edit. A valid address shows a tick and turns the
					// button into Continue, and any other text clears the tick and turns it back
					// into Cancel.
					public void afterTextChanged(Editable s) {
						userEnteredBluetoothAddress = s.toString();

						if (isValidBTAddress(userEnteredBluetoothAddress)) {
							Drawable drawable = getResources().getDrawable(R.drawable.tick);
							drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
							editTextBluetoothAddress.setCompoundDrawables(null, null, drawable, null);
							cancelContinue.setText(getResources().getString(R.string.continue_txt));
						} else {
							editTextBluetoothAddress.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
							cancelContinue.setText(getResources().getString(R.string.cancel));
						}
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}
				});
				final ClipboardManager clipBoard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
				if (clipBoard != null) {
					// Copying a valid address from the system's device info screen saves it
					// without typing. The listener removes itself after a match, and the field
					// lets onDestroy remove it otherwise.
					clipBoard.addPrimaryClipChangedListener(clipListener = new ClipboardManager.OnPrimaryClipChangedListener() {

						@Override
						@SuppressLint("ApplySharedPref")
						public void onPrimaryClipChanged() {
							// Non-text clips (images, URIs) carry no text to check
							ClipData clip = clipBoard.getPrimaryClip();
							// Non-text clips leave the dialog waiting.
							if (clip == null || clip.getItemCount() == 0 || clip.getItemAt(0).getText() == null) {
								return;
							}
							String copiedText = clip.getItemAt(0).getText().toString();
							if (isValidBTAddress(copiedText)) {
								SharedPreferences btSettings = getSharedPreferences(shared_preferences_bt_address, 0);
								SharedPreferences.Editor ed = btSettings.edit();
								ed.putString(BT_ADDRESS, copiedText);
								ed.commit();
								clipBoard.removePrimaryClipChangedListener(this);
								if (dialogBTAddress != null) {
									dialogBTAddress.dismiss();
									dialogBTAddress = null;
								}
								startHomeActivityAgain();
							}
						}
					});
				}

				dialogBTAddress.setCancelable(false);
				dialogBTAddress.setCanceledOnTouchOutside(false);
				dialogBTAddress.show();

				Window dialogWindow = dialogBTAddress.getWindow();
				if (dialogWindow != null) {
					dialogWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
				}
				// Read again in case a listener has already stored an address.
				btAddress = settings.getString(BT_ADDRESS, "");
			} else {
				dialogBTAddress.show();
			}
		}
		Log.i(LOG_TAG,"getDeviceBTAddress returning " + btAddress);
		return btAddress;
	}

	/**
	 * Starts this activity again as a launcher entry, so the new instance reads the stored address
	 * during its own initialize.
	 */
	private void startHomeActivityAgain() {
		Intent intent = new Intent(this, MainActivity.class);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		startActivity(intent);
	}

	/**
	 * Needs exactly six pairs of hex digits with a colon or hyphen after each of the first five,
	 * in either case. Mixed separators also match, as in 0A:1B-2C:3D:4E:5F. Null returns false.
	 */
	public boolean isValidBTAddress(String value) {
		Pattern p = Pattern.compile("^([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})$");
		Matcher m;

		if(value != null) {
			m = p.matcher(value);
			return m.matches();
		} else {
			return false;
		}
	}

	/**
	 * Rebuilds the print spinner with four sizes whose positions match setBarcodeSize, and shows
	 * the spinner and print button only when the print setting is on.
	 */
	private void UpdatePrint() {
		printList = new ArrayList<String>();
		printList.add("Large");
		printList.add("Medium");
		printList.add("Small");
		printList.add("xSmall");
		printAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, printList);
		printAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		final NDSpinner spinPrint = findViewById(R.id.spinner_print);
		ImageButton printButton = findViewById(R.id.button_print);  
		
		if (spinPrint != null) {
			spinPrint.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP);
			spinPrint.setAdapter(printAdapter);
			printAdapter.notifyDataSetChanged();
			
			if (showPrint) {
				spinPrint.setVisibility(View.VISIBLE);
				if (printButton != null) {
					printButton.setVisibility(View.VISIBLE);
				}
				
			} else {
				spinPrint.setVisibility(View.GONE);
				if (printButton != null) {
					printButton.setVisibility(View.GONE);
				}
			}
			spinPrint.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					Log.i(LOG_TAG,"Selected Position " + position);

					// Any later selection resizes the barcode for print, rebuilds it with the
					// address shown, and queues the print.
					if (! callingFromResume) {
						Log.i(LOG_TAG,"Not calling from resume()");
						setBarcodeSize(position);
						updateBarcode(selectedProtocol, selectedDefault, true);
						// Sent through the handler, so the capture runs on a later pass of the
						// main loop, after this callback that rebuilt the barcode has returned.
						printHandler.sendMessage(new Message());
						// Removing the adapter stops another selection from printing again; the
						// next initialize sets it back.
						spinPrint.setAdapter(null);
					} else {
						Log.i(LOG_TAG,"Calling from resume()");
						callingFromResume = false;
					}
				}

				public void onNothingSelected(AdapterView<?> adapterView) {
				}
			});
		}
	}

	/**
	 * Created on the main thread with no looper given, so messages are handled on the main thread.
	 * It captures the barcode container into a bitmap at its laid-out size and prints it scaled to
	 * fit. A container of zero width or height makes createBitmap throw.
	 */
	private final Handler printHandler = new Handler() {
		public void handleMessage(Message msg) {
			LinearLayout view = findViewById(R.id.barcode);
			Bitmap printBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			view.draw(new Canvas(printBitmap));
			PrintHelper photoPrinter = new PrintHelper(MainActivity.this);
			photoPrinter.setScaleMode(PrintHelper.SCALE_MODE_FIT);
			photoPrinter.printBitmap("Print Bitmap", printBitmap);
		}
	};

	/**
	 * Listens for ACL connections, pairing requests, adapter state changes and connection state
	 * changes. Any exception during registration is swallowed.
	 */
	private void RegisterReceiver() {
		try {
			IntentFilter filter = new IntentFilter();
			filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
			filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
			filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
			filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);


			registerReceiver(mPnPReceiver, filter);
			
		} catch (Exception ex) {
			
		}
	}

	protected final BroadcastReceiver mPnPReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final BluetoothDevice[] device = new BluetoothDevice[1];

			// The adapter turning off closes the screen.
			if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				Log.i(LOG_TAG,"+++++ ACTION_STATE_CHANGED");
				switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
					case BluetoothAdapter.STATE_TURNING_OFF: {
						Log.i(LOG_TAG,"+++++ ACTION_STATE_CHANGED : STATE_TURNING_OFF");
						finish();
						break;
					}
				}
			}
			if (intent.getAction().equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
				// For HID_BT a new ACL link launches the configured app, if one is set.
				if (selectedProtocol != null && selectedProtocol == DCSSDK_BT_PROTOCOL.HID_BT) {
					Log.i(LOG_TAG,"+++++ ACTION_ACL_CONNECTED");
					if (!appToLaunch.equals("")) {
						Log.i(LOG_TAG,"+++++ Launching from ACTION_ACL_CONNECTED " + appToLaunch);
						startNewActivity(MainActivity.this, appToLaunch);
					}
				}
			}
			if (intent.getAction().equals(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)) {
				Log.i(LOG_TAG,"+++++ ACTION_CONNECTION_STATE_CHANGED");
				// A profile connection counts as finished pairing. The app is launched if one is
				// set, and the screen closes.
				if (BluetoothAdapter.STATE_CONNECTED == intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, 0)) {
					Log.i(LOG_TAG,"+++++ STATE_CONNECTED" );
					Toast.makeText(context, "Pairing Complete \u221A", Toast.LENGTH_LONG).show();
					if (!appToLaunch.equals("")) {
						Log.i(LOG_TAG,"+++++ Launching " + appToLaunch);
						startNewActivity(MainActivity.this, appToLaunch);
					}
					finish();
				}
			}

			if (intent.getAction().equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {
				Log.i(LOG_TAG,"+++++ ACTION_PAIRING_REQUEST");
				device[0] = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Confirms pairing only for peripheral-class devices, and only when the device's
				// security patch is older than the cutoff in isUpdatedSecurityPatch. Otherwise the
				// request is left to the system.
				if (device[0].getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.PERIPHERAL) {
					if (!isUpdatedSecurityPatch()) {
						Log.i(LOG_TAG,"+++++ ACTION_PAIRING_REQUEST confirming request");
						device[0].setPairingConfirmation(true);
					}
				} else {
					Log.i(LOG_TAG,"+++++ ACTION_PAIRING_REQUEST is not for a interested device. Class = " + device[0].getBluetoothClass().getMajorDeviceClass());
				}
			}
		}
	};

	/**
	 * Styles the action bar and pads the home icon when the layout has one.
	 */
	private void UpdateUI() {
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#007CB0")));
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setIcon(R.drawable.ic_launcher);
		getSupportActionBar().setTitle("     Scan-To-Connect Utility");
		ImageView home = findViewById(R.id.home);
		if (home != null) {
			home.setPadding(0, 0, 17, 0);
		}
	}

	private void DisableSettings() {
		if (settingsMenu != null) {
			settingsMenu.setVisible(false);
		}
	}

	/**
	 * Production mode is on exactly when a config file exists in the Download folder; it loads
	 * that file and hides the settings menu.
	 */
	private boolean isProduction() {
		File settings = new File (MainActivity.context.getExternalFilesDir(null).getAbsolutePath() + LOADING_CONFIG_PATH);
		if (settings.exists()) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Listens for RFCOMM connections under the service name and MY_UUID. It accepts one
	 * connection, closes the server socket and listens again, and any IOException ends the loop.
	 * cancel closes the socket, which makes a blocked accept throw and so stops the thread.
	 */
	private class AcceptThread extends Thread {
		BluetoothServerSocket serverSocket = null;
		BluetoothSocket socket = null;

		public AcceptThread () {
		}

		public void run() {

			setName("AcceptThread");
			while (true) {
				try {
					serverSocket = mAdapter.listenUsingRfcommWithServiceRecord("STC Utility", MY_UUID);
					socket = serverSocket.accept();
					serverSocket.close();
				} catch (IOException e) {
					break;
				}
			}
		}

		public void cancel() {
			try {
				if (serverSocket != null)
					serverSocket.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Starts a discovery every 20 seconds until interrupted. An interrupt during sleep ends the
	 * thread. An interrupt between sleeps leaves the flag set, so the next sleep throws at once.
	 */
	private class DiscoveryThread extends Thread {

		public DiscoveryThread(){
		}

		public void run() {

			while (true) {
				mAdapter.startDiscovery();
				try {
					Thread.sleep(20000);
				} catch (InterruptedException e) {
					return;
				}
			}
		}

		/**
		 * Interrupts first so no new scan starts, then stops any scan in progress.
		 */
		public void cancel() {
			interrupt();
			mAdapter.cancelDiscovery();
		}
	}

	/**
	 * On API 23 and up, returns true when the device's security patch date is on or after the
	 * cutoff in the code. It returns false below API 23 and when the date does not parse, which
	 * leaves the receiver to confirm pairing itself.
	 */
	private boolean isUpdatedSecurityPatch() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			try {
				Date deviceSecurityPatchDate = df.parse(Build.VERSION.SECURITY_PATCH);
				Date DeviceSecurityUpdated = df.parse("2016-11-01");
				if (deviceSecurityPatchDate != null) {
					if (!deviceSecurityPatchDate.before(DeviceSecurityUpdated)) {
						return true;
					}
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	protected void onDestroy() {
		Log.i(LOG_TAG,"+++++ App closed");
		SharedPreferences settings = getSharedPreferences(shared_preferences, 0);
		SharedPreferences.Editor editor = settings.edit();
		// The size is committed before saveSettings writes the file, so the dump includes it.
		if (barCodeView != null) {
			editor.putInt(WIDTH_PREF, barCodeView.getXSize());
			editor.putInt(HEIGHT_PREF, barCodeView.getYSize());
		}
		editor.commit();
		saveSettings();
		if (mAcceptThread != null) {
			mAcceptThread.cancel();
			mAcceptThread = null;
		}
		// Written again because saveSettings skips the file when no protocol has been chosen.
		saveSharedPreferencesToFile();
		if (mDiscoveryThread != null) {
			mDiscoveryThread.cancel();
			mDiscoveryThread = null;
		}
		if (clipListener != null) {
			((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).removePrimaryClipChangedListener(clipListener);
		}
		super.onDestroy();
	}

	/**
	 * Needs storage permission. Creates STC_Suite and its Download subfolder, then serializes the
	 * whole main preference map with Java serialization. Returns true only if writeObject
	 * finished. The address preferences are not included.
	 */
	private boolean saveSharedPreferencesToFile() {
		if (hasStoragePermissions) {
			boolean res = false;
			ObjectOutputStream output = null;
			File stcSuite = new File(context.getExternalFilesDir(null).getAbsolutePath() + STC_SUITE_FOLDER);
			File stcSuiteFolder = new File(context.getExternalFilesDir(null).getAbsolutePath() + SAVING_CONFIG_PATH_FOLDER);
			File savedPrefFile = new File(context.getExternalFilesDir(null).getAbsolutePath() + SAVING_CONFIG_PATH);
			if (!savedPrefFile.exists()) {
				try {
					stcSuite.mkdirs();
					stcSuiteFolder.mkdirs();
					savedPrefFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			try {
				output = new ObjectOutputStream(new FileOutputStream(savedPrefFile));
				SharedPreferences pref = getSharedPreferences(shared_preferences, 0);
				output.writeObject(pref.getAll());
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
			return res;
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	private boolean loadSharedPreferencesFromFile() {
		if (hasStoragePermissions) {
			boolean res = false;
			ObjectInputStream input = null;
			File loadingData = new File(context.getExternalFilesDir(null).getAbsolutePath() + LOADING_CONFIG_PATH);

			try {
				input = new ObjectInputStream(new FileInputStream(loadingData));
				SharedPreferences.Editor editor = getSharedPreferences(shared_preferences, 0).edit();
				editor.clear();
				Map<String, ?> entries = (Map<String, ?>) input.readObject();
				for (Map.Entry<String, ?> entry : entries.entrySet()) {
					Object v = entry.getValue();
					String key = entry.getKey();

					// Only boolean, float, int, long and string values are copied; others such as
					// string sets are dropped.
					if (v instanceof Boolean)
						editor.putBoolean(key, (Boolean) v);
					else if (v instanceof Float)
						editor.putFloat(key, (Float) v);
					else if (v instanceof Integer)
						editor.putInt(key, (Integer) v);
					else if (v instanceof Long)
						editor.putLong(key, (Long) v);
					else if (v instanceof String) {
						// A file address is never imported, so each device keeps its own stored
						// address.
						if (!key.equals(BT_ADDRESS)) {
							editor.putString(key, ((String) v));
						}
					}
				}
				editor.commit();
				res = true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} finally {
				try {
					if (input != null) {
						input.close();
					}
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
			return res;
		}
		return false;
	}

	/**
	 * Opens the size spinner. Printing happens when the user picks a size.
	 */
	public void onPrint(View view) {
		final NDSpinner spinPrint = findViewById(R.id.spinner_print);
		if (spinPrint != null) {
			spinPrint.performClick();
		}
	}

	/**
	 * Does nothing when the package has no launch intent, for example when it is not installed.
	 * NEW_TASK starts it in its own task.
	 */
	public void startNewActivity(Context context, String packageName) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		if (intent != null) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} else {
			return;
		}
	}

	/**
	 * Disconnects only while the observer flag reports a connected scanner.
	 */
	public void onClose(View view) {
		if (ssiScannerConnected == true) {
			kbEmulator.disconnectScanner();
		}
	}

}
