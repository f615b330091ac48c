package com.dw.bcamera;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.btime.server.ApiServer;
import com.dw.bcamera.engine.BTEngine;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test support of the settings, share and start page tests: the server stand-in and waiting for its replies. */
public class SettingsTestSupport {

	/** starts the server stand-in on the data folder and points Config's host at it */
	public static ApiServer startServer(File dataDir) throws Exception {
		ApiServer server = ApiServer.start(dataDir);
		BTEngine.singleton().getConfig().setHost(server.getBaseUrl());
		// The token is cleared so the next sign-in is made against this server.
		BTEngine.singleton().getConfig().setToken(null);
		return server;
	}

	/** runs the main looper (its clock along with real time) until done, up to 30 s */
	public static void await(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		// Server replies come on other threads in real time, while the main looper runs only when
		// idled. Each round moves the looper's clock 20 ms and sleeps 20 ms. Past 30 s the
		// assertion fails the test.
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
	}

	/** the text of the latest toast, once the main looper has shown what was posted */
	public static String latestToast() {
		// A posted toast shows only once the main looper runs. idle runs what is due without
		// moving its clock.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowToast.getTextOfLatestToast();
	}

	public static void signIn() throws Exception {
		// doAuth returns before the sign-in is done, so wait for isAuth.
		BTEngine.singleton().doAuth(RuntimeEnvironment.getApplication());
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return BTEngine.singleton().isAuth();
			}
		});
	}

	/** the first view of the type under root */
	public static <T extends View> T find(View root, Class<T> type) {
		// Depth first; root itself counts. Returns null when none is found.
		if (type.isInstance(root)) {
			return type.cast(root);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** the texts of the shown TextViews under a view */
	public static void collectTexts(View v, List<String> out) {
		// A hidden view hides all it holds, so the walk stops there.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collectTexts(g.getChildAt(i), out);
			}
		}
	}
}
