/*
 * Drives one launch of the app outside the test suite. A single JUnit method loops, building each
 * activity that the app starts, until five seconds pass with no new start. It then prints the
 * visible text views of the last activity and renders its decor view to a PNG. The only state
 * shared with printTexts is the front activity's view tree. The main looper must be idled between
 * builds, or activities started by the current one are never recorded and the loop ends early.
 */
package com.neusoft;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The start: does the host's part of a phone and opens the app from its launcher activity. It
 * grants the manifest's permissions, launches the launcher intent, runs the main looper and
 * builds each activity that the app starts, then prints the activity in front with its texts and
 * writes its screenshot to target/start.png. Run by start.sh, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(
				app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity front = null;
		// A quiet window, not a fixed timeout: each build pushes the deadline 5000 ms further, so
		// a chain of activities that start one another keeps the loop alive until the last one
		// settles.
		long quietUntil = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < quietUntil) {
			if (intent != null) {
				front = Robolectric.buildActivity(
						Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
						intent).setup().get();
				quietUntil = System.currentTimeMillis() + 5000;
			}
			// idle() runs only the work due now on the main looper, and the sleep gives background
			// threads time to post their results before the next pass.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
			// getNextStartedActivity consumes the recorded intent, so the same start is never
			// built twice; it gives null when nothing new was started, and the loop just keeps
			// waiting.
			intent = shadowOf(front).getNextStartedActivity();
		}
		System.out.println("In front: " + front.getClass().getName());
		View root = front.getWindow().getDecorView();
		printTexts(root);
		// The decor view's width and height come from the layout pass that setup() ran on the
		// activity.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		// Uses the basedir system property when it is set and falls back to the working directory
		// otherwise; target/ must already exist for the stream to open.
		File file = new File(System.getProperty("basedir", "."), "target/start.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file);
	}

	/**
	 * Depth-first walk that prunes any subtree that is not VISIBLE, so a GONE or INVISIBLE
	 * container hides all of its children. Button and EditText are TextViews too, so they print
	 * with their hint in brackets when one is set. A TextView is never descended into, since it is
	 * not a ViewGroup.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			System.out.println("  " + view.getClass().getSimpleName() + ": " + text.getText()
					+ (text.getHint() != null ? " [" + text.getHint() + "]" : ""));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
