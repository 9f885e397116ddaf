/*
 * Builds MainActivity under Robolectric for the tests and makes the inputs they feed it. start()
 * writes fixed values into the static CollageState and ad-session fields and registers
 * FakeMediaProvider. It then runs the activity to resumed and drains the main looper, and keeps
 * the controller so a test can later drive pause, stop, restart or destroy. The other helpers run
 * posted work, return an editor result, add a launchable package or write a photo file, and all of
 * them expect start() to have run first.
 */
package com.melrafen.photocollage;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import com.adobe.creativesdk.aviary.StandInEditorActivity;
import com.zenjoy.common.ads.InterstitialAdManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.function.BooleanSupplier;

/**
 * Test support: starts MainActivity as Android does and makes photo files to pick. The app keeps
 * its state in static fields that outlive one test, so the choices a user makes are reset first.
 */
public final class ActivityHarness {

	/** The lifecycle of the activity that start() made last. */
	public static ActivityController<MainActivity> controller;

	private ActivityHarness() {
	}

	public static MainActivity start() {
		InterstitialAdManager.sessionActive = false;
		CollageState.currentItem = null;
		CollageState.hardKeyboardShown = false;
		CollageState.selectedBackgroundColorId = 0;
		// -1 marks no pattern and no frame, as CollageTest clears the frame with tag -1; colour id
		// 0 indexes the first entry of backgroundColors.
		CollageState.selectedBackgroundImageId = -1;
		CollageState.selectedFrameId = -1;
		CollageState.selectedRatioId = 0;
		CollageState.lineThickness = 0.02f;
		CollageState.cornerRadius = 0;
		CollageState.shadowSize = 0;
		// The static array is emptied slot by slot, so every holder of the array sees empty cells.
		for (int i = 0; i < CollageState.imageUris.length; i++) {
			CollageState.imageUris[i] = null;
		}
		// Registered before the activity is built, so the album queries it makes during setup
		// reach the list of rows.
		FakeMediaProvider.register();
		// setup() runs create, start, postCreate, resume and visible in that order.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		// Drains the tasks the activity posted while it was being set up.
		idle();
		return activity;
	}

	public static void idle() {
		// Runs every task already due on the main looper without moving the clock forward.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, letting background work finish. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// At most 200 rounds of 25 ms, about 5 seconds; it returns quietly when time runs out, so
		// the caller must assert the condition afterwards.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			// The real sleep gives background threads time to post their results, and idle() then
			// runs them.
			Thread.sleep(25);
			idle();
		}
	}

	/** Runs the stand-in photo editor on the intent that the activity sent, hands its result back and returns it. */
	public static Intent runEditor(MainActivity activity, Intent sent) {
		Activity editor = Robolectric.buildActivity(StandInEditorActivity.class, sent).setup().get();
		Intent result = shadowOf(editor).getResultIntent();
		// receiveResult finds the request code by matching this intent among those the activity
		// started for result, so the exact intent it sent has to be passed in.
		shadowOf(activity).receiveResult(sent, shadowOf(editor).getResultCode(), result);
		return result;
	}

	/** Installs an app with a launcher activity, as the package manager would list it. */
	public static void install(String packageName) throws Exception {
		ComponentName component = new ComponentName(packageName, packageName + ".Main");
		ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		packageManager.addActivityIfNotPresent(component);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		// Without the MAIN and LAUNCHER filter, a lookup for the package's launch activity would
		// still come back empty.
		packageManager.addIntentFilterForActivity(component, filter);
	}

	/** A JPEG file of one colour, as a file uri. */
	public static Uri photo(int color, int width, int height) throws IOException {
		File file = File.createTempFile("photo", ".jpg");
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (OutputStream out = new FileOutputStream(file)) {
			// JPEG is lossy, so the decoded colour is only near the given one, and tests compare
			// it against thresholds.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		// This is a file uri, not a content uri; FakeMediaProvider.addPhoto stores its path.
		return Uri.fromFile(file);
	}
}
