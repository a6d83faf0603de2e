/*
 * Starts the activity named by the manifest's launch intent under Robolectric, then walks its view
 * tree and prints each text view's text and hint and each spinner's entry count.
 */
package com.td.ispiritHD;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Example, not run by the test command: starts the manifest's launcher activity under Robolectric
 * and prints what the login screen shows. mvn -q test -Dtest=LoginScreenExample
 */
@RunWith(RobolectricTestRunner.class)
public class LoginScreenExample {
	@Test
	public void show() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.td.ispiritHD");
		// The class is read from the launch intent, so the example follows the manifest rather
		// than naming a screen.
		Class<? extends Activity> screen = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		print(Robolectric.buildActivity(screen, launch).setup().get().getWindow().getDecorView());
	}

	/**
	 * Spinner is tested before ViewGroup, so a spinner prints its count and its children are not
	 * walked. TextView covers its subclasses, such as buttons and edit fields. Any other leaf view
	 * prints nothing.
	 */
	private static void print(View view) {
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			System.out.println(view.getClass().getSimpleName() + ": " + text.getText() + (text.getHint() == null ? "" : " [" + text.getHint() + "]"));
		} else if (view instanceof Spinner) {
			System.out.println("Spinner: " + ((Spinner) view).getCount() + " 个地址");
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
