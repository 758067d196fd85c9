/*
 * Launches MainActivity and its keyboard service in the same order as TestApp.start, on a 360×640
 * dp xhdpi screen with native graphics. It then draws the decor view into a bitmap and writes it
 * as a PNG file. Unlike TestApp it sets the secure settings and the enabled keyboard itself,
 * resets no statics and asserts nothing.
 */
package com.zebra.scantoconnect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Collections;

/**
 * Starts the app as a phone does and writes a picture of the main screen to target/screens/main.png.
 * Not a test: run it with mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The default IME names the app's SoftKeyboard in package/.class form, so the app finds
        // its keyboard chosen.
        String keyboard = context.getPackageName() + "/.SoftKeyboard";
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, keyboard);
        Settings.Secure.putString(context.getContentResolver(), "bluetooth_address", "00:A0:C6:4E:2B:17");
        // Lists SoftKeyboard as the only enabled input method.
        shadowOf((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).setEnabledInputMethodInfoList(
                Collections.singletonList(new InputMethodInfo(context.getPackageName(), SoftKeyboard.class.getName(), "Keyboard", null)));

        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Runs the lifecycle up to resume, with the window not yet shown.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch)
                .create().start().postCreate(null).resume();
        Activity activity = controller.get();
        // A phone creates the started service after the launch, before the window's first frame
        Robolectric.buildService(ZebraScannerKBEmulator.class, shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
        controller.visible();
        // One second of looper time lets posted work and layout finish before drawing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        View decor = activity.getWindow().getDecorView();
        // The size comes from the laid-out decor view; at xhdpi, 360×640 dp is 720×1280 px.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/screens/main.png");
        // Creates target/screens when it is missing.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
