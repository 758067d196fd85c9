/*
 * Exercises the Settings activity, whose switches, protocol spinner and app chooser are saved to
 * MainActivity's shared preferences by the time it pauses. It also checks that the reset button
 * restores the defaults, and that the About, supported scanners and deployment suggestion screens
 * open. The tests read the preferences by their raw keys, so renaming a key breaks them.
 */
package com.zebra.scantoconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private final TestApp app = new TestApp();
	/**
	 * Initialised after app, whose constructor resets the statics first; field initialisers run in
	 * declaration order.
	 */
	private final SharedPreferences prefs = app.prefs(MainActivity.shared_preferences);

	@After
	public void tearDown() {
		app.stop();
	}

	@Test
	public void eachSwitchAndTheProtocolAreSaved() throws Exception {
		app.installOtherApp();
		ActivityController<Settings> controller = Robolectric.buildActivity(Settings.class).setup();
		Settings settings = controller.get();
		// Turns on all four switches; chk_launch_app also reveals the app spinner awaited below.
		for (int id : new int[] {R.id.set_factory_defaults, R.id.chkPrint, R.id.chk_show_bt_address, R.id.chk_launch_app}) {
			((SwitchCompat) settings.findViewById(id)).setChecked(true);
		}
		((Spinner) settings.findViewById(R.id.spinner_com_protocol)).setSelection(1);
		// The spinner lists launcher apps, so installOtherApp must run before setup.
		TestApp.await(() -> settings.appSpinner.getVisibility() == View.VISIBLE);
		// Chooses OTHER_APP by its index among the listed packages.
		settings.appSpinner.setSelection(Arrays.asList(settings.appPackageList).indexOf(TestApp.OTHER_APP));
		TestApp.await(() -> TestApp.OTHER_APP.equals(Settings.selectedPackageName));
		// The preferences are checked only after pause, so the values must have been written by
		// then.
		controller.pause();

		assertTrue(prefs.getBoolean("default", false) && prefs.getBoolean("print", false) && prefs.getBoolean("show_bt_address", false));
		assertEquals(1, prefs.getInt("protocol", 0));
		assertEquals(TestApp.OTHER_APP, prefs.getString("app_to_launch", ""));
	}

	@Test
	public void resetRestoresTheDefaults() {
		// Stores non-default values with protocol 0, giving reset something to change.
		prefs.edit().putBoolean("default", true).putBoolean("print", true).putBoolean("show_bt_address", true).putInt("protocol", 0).commit();
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		View reset = settings.findViewById(R.id.btnResetAppDefaults);
		// Enabled because the stored settings differ from the defaults.
		assertTrue(reset.isEnabled());
		reset.performClick();

		assertFalse(reset.isEnabled());
		assertFalse(((SwitchCompat) settings.findViewById(R.id.chkPrint)).isChecked());
		// Position 2 is the default protocol, and 2 is also the value saved.
		assertEquals(2, ((Spinner) settings.findViewById(R.id.spinner_com_protocol)).getSelectedItemPosition());
		assertFalse(prefs.getBoolean("default", true) || prefs.getBoolean("print", true) || prefs.getBoolean("show_bt_address", true));
		assertEquals(2, prefs.getInt("protocol", 0));
	}

	@Test
	public void aboutSupportedScannersAndDeploymentSuggestionsOpen() {
		app.start();
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		shadowOf(settings).clickMenuItem(R.id.action_about);
		AboutActivity about = open(settings, AboutActivity.class);
		// About shows the app version and the SDK version taken from the app_version string.
		assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.about_app_version)).getText().toString());
		assertEquals("SDK version " + app.app.getString(R.string.app_version), ((TextView) about.findViewById(R.id.about_sdk_version)).getText().toString());

		// Calls the click handlers directly with a null view.
		settings.onSupportedScanners(null);
		open(settings, SupportedScannerActivity.class);
		settings.onDeploymentSuggestions(null);
		open(settings, DeploymentSuggestion.class);
	}

	/** Opens the activity that from started last, which must be of type. */
	private static <T extends Activity> T open(Activity from, Class<T> type) {
		// Takes the last started intent from the shadow's queue.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// Builds the target from that same intent, so any extras reach it.
		return Robolectric.buildActivity(type, intent).setup().get();
	}
}
