package com.pelnobex.campusm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnobex.campusm.startup.Main;
import com.pelnobex.campusm.stub.PlatformServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Drives the app the way a phone does: starts the platform stand-in, launches the launcher
 * activity, runs the main looper while the app's background threads work, and follows every
 * activity the app starts. Shared by the start command (AppStart) and the job tests.
 */
public class AppDriver {

	public Activity current;

	public AppDriver() throws Exception {
		PlatformServer.start();
	}

	/** Launches startup.Main and follows the started activities until the screen stays put. */
	public Activity launch() {
		return start(new Intent(Intent.ACTION_MAIN).setClass(org.robolectric.RuntimeEnvironment.getApplication(), Main.class), Main.class);
	}

	public <T extends Activity> Activity start(Intent intent, Class<T> type) {
		ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
		current = c.get();
		return settle();
	}

	/** Runs the looper and follows started activities until nothing new starts for a while. */
	public Activity settle() {
		long quietSince = System.currentTimeMillis();
		long end = quietSince + 20000;
		while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 3000) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				try {
					Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
					current = Robolectric.buildActivity(cls, next).setup().get();
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
				quietSince = System.currentTimeMillis();
				continue;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				break;
			}
		}
		return current;
	}

	/** Taps the view showing this text (or its nearest clickable parent) on the current screen, then settles. */
	public Activity tap(String text) {
		if (!tap(current.getWindow().getDecorView(), text)) throw new IllegalStateException("nothing shows " + text);
		return settle();
	}

	private static boolean tap(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) return false;
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
				if (p.hasOnClickListeners()) return p.performClick();
			}
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (tap(((ViewGroup) v).getChildAt(i), text)) return true;
			}
		}
		return false;
	}

	/** The texts the current screen shows, in view order. */
	public List<String> texts() {
		List<String> out = new ArrayList<>();
		collect(current.getWindow().getDecorView(), out);
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) collect(dialog.getWindow().getDecorView(), out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
		}
	}

	public void stop() {
		PlatformServer.stop();
	}
}
