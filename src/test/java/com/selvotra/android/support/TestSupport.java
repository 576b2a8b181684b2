package com.selvotra.android.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ListView;

import com.selvotra.android.R;
import com.selvotra.android.activitys.MainActivity;
import com.selvotra.android.activitys.WelcomeActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the app's screens under Robolectric against the stand-in backend (reached through the
 * proxy settings that surefire passes).
 */
public class TestSupport {

	/** Runs the main looper until the condition holds, the requests' answers coming in meanwhile. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Lets the screen lay out its views, as the next frames do. */
	public static void layout() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Rows in the list, its load-more footer left out. */
	public static int rows(ListView list) {
		return list.getAdapter().getCount() - 1;
	}

	public static boolean running(BaseActivity activity) {
		return activity.getTaskRunning();
	}

	/** Starts the screen and waits until its first request has been answered. */
	public static <T extends BaseActivity> T start(Class<T> type, Intent intent) {
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		waitFor(() -> !activity.getTaskRunning());
		return activity;
	}

	/** Starts the screen that the given one opened last, which must be of the given type. */
	public static <T extends BaseActivity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen opened", intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return start(type, intent);
	}

	/** Starts the app from its launcher and returns the home screen with its data shown. */
	public static MainActivity startApp() {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, "device-1");
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		waitFor(welcome::isFinishing);
		MainActivity main = next(welcome, MainActivity.class);
		waitFor(() -> main.findViewById(R.main.root_view).isShown());
		return main;
	}

	/** A GET to the stand-in backend, as the app sends it. */
	public static String server(String url) throws IOException {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	/** Points the app's requests at a closed port until restored, so they fail. */
	public static void network(boolean up) {
		System.setProperty("http.proxyPort", up ? System.getProperty("standin.port") : "1");
	}
}
