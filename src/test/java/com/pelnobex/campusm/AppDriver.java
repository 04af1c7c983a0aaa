package com.pelnobex.campusm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.pelnobex.campusm.bigskyu.R;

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
	/** The controllers of the activities started, oldest first, to stop and resume them as leaving and coming back to the app does. */
	public final java.util.List<ActivityController<? extends Activity>> controllers = new java.util.ArrayList<>();

	public AppDriver() throws Exception {
		PlatformServer.start();
	}

	/** Launches startup.Main and follows the started activities until the screen stays put. */
	public Activity launch() {
		return start(new Intent(Intent.ACTION_MAIN).setClass(org.robolectric.RuntimeEnvironment.getApplication(), Main.class), Main.class);
	}

	public <T extends Activity> Activity start(Intent intent, Class<T> type) {
		controllers.add(Robolectric.buildActivity(type, intent).setup());
		current = controllers.get(controllers.size() - 1).get();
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
					controllers.add(Robolectric.buildActivity(cls, next).setup());
					current = controllers.get(controllers.size() - 1).get();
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

	/**
	 * Taps the view showing this text (or its nearest clickable parent; a list row through its list) in the
	 * showing dialogs, newest first, then on the current screen, then settles.
	 */
	public Activity tap(String text) {
		shadowOf(Looper.getMainLooper()).idle();
		boolean tapped = false;
		for (View root : roots()) {
			if (!tapped) {
				populateLists(root);
				tapped = tap(root, text);
			}
		}
		if (!tapped) throw new IllegalStateException("nothing shows " + text + " in " + texts());
		return settle();
	}

	/** The same among the views inside the one with this id (FragmentHolder's fvFrontContent: the screen, not the panel). */
	public Activity tap(int inViewId, String text) {
		if (!tap(current.findViewById(inViewId), text)) throw new IllegalStateException("nothing shows " + text);
		return settle();
	}

	/** The texts shown inside the view with this id, in view order. */
	public List<String> texts(int viewId) {
		List<String> out = new ArrayList<>();
		collect(current.findViewById(viewId), out);
		return out;
	}

	/** Plays the home page's part: hands its WebViewClient a campusm:// URL the page would load, then settles. */
	public Activity open(String url) {
		WebView home = current.findViewById(R.id.webview);
		shadowOf(home).getWebViewClient().shouldOverrideUrlLoading(home, url);
		return settle();
	}

	private static boolean tap(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) return false;
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
				if (p.hasOnClickListeners()) return p.performClick();
				if (p.getParent() instanceof android.widget.AdapterView) {
					android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) p.getParent();
					int position = list.getPositionForView(p);
					return list.performItemClick(p, position, list.getItemIdAtPosition(position));
				}
			}
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (tap(((ViewGroup) v).getChildAt(i), text)) return true;
			}
		}
		return false;
	}

	/** Enters as a guest through "Visitors" from the launcher, paging through the introduction (tutorial) pages where the profile has them. */
	public com.pelnobex.campusm.activity.FragmentHolder visit() {
		launch();
		tap("Visitors");
		for (int i = 0; i < 10 && !(current instanceof com.pelnobex.campusm.activity.FragmentHolder); i++) {
			if (viewWithText("Next") != null) {
				tap("Next");
			} else {
				settle();
			}
		}
		return (com.pelnobex.campusm.activity.FragmentHolder) current;
	}

	/** Signs in to a university-credentials (AUTHGROUP) profile group from the launcher: group, terms, credentials. */
	public Activity signIn(String group, String username, String password) {
		launch();
		click(group);
		waitFor("the terms", () -> current.findViewById(com.pelnobex.campusm.bigskyu.R.id.acceptcontactContainer) != null)
				.findViewById(com.pelnobex.campusm.bigskyu.R.id.acceptcontactContainer).performClick();
		waitFor("the sign-in form", () -> current.findViewById(com.pelnobex.campusm.bigskyu.R.id.login) != null);
		((TextView) current.findViewById(com.pelnobex.campusm.bigskyu.R.id.email)).setText(username);
		((TextView) current.findViewById(com.pelnobex.campusm.bigskyu.R.id.password)).setText(password);
		current.findViewById(com.pelnobex.campusm.bigskyu.R.id.login).performClick();
		return waitFor("the home screen", () -> current instanceof com.pelnobex.campusm.activity.FragmentHolder);
	}

	/** Points the SSO group's (40) sign-in address at a closed local port, as when its server is down. */
	public void ssoServerDown() throws java.io.IOException {
		java.net.ServerSocket closed = new java.net.ServerSocket(0);
		closed.close();
		for (Object group : ((cmApp) org.robolectric.RuntimeEnvironment.getApplication()).profileGroups) {
			if ("40".equals(((java.util.Map<?, ?>) group).get("groupId"))) {
				((java.util.Map<String, String>) ((java.util.Map<?, ?>) group).get("authAccess")).put("authEndpoint", "http://localhost:" + closed.getLocalPort() + "/sso/40/login");
			}
		}
	}

	/** Settles until the condition holds (the app's threads may be slow on a busy machine); fails after 90 s. */
	public Activity waitFor(String what, java.util.function.BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 90000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("gave up waiting for " + what + "; the screen shows " + texts());
			settle();
		}
		return current;
	}

	public Activity waitForText(String text) {
		return waitFor(text, () -> texts().contains(text));
	}

	/** Clicks the clickable view (or list row) holding this text, in the showing dialog or else the screen. */
	public Activity click(String text) {
		waitForText(text);
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		View v = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), text) : null;
		v = v != null ? v : find(current.getWindow().getDecorView(), text);
		while (v != null && !v.hasOnClickListeners() && !(v.getParent() instanceof android.widget.AdapterView)) {
			v = v.getParent() instanceof View ? (View) v.getParent() : null;
		}
		if (v == null) throw new AssertionError("no clickable view shows " + text);
		if (v.getParent() instanceof android.widget.AdapterView) {
			android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
			list.performItemClick(v, list.getPositionForView(v), 0);
		} else {
			v.performClick();
		}
		return settle();
	}

	/**
	 * Plays the home page's script, which no WebView runs here: it reports ready (the app answers
	 * with the state, menu included), then loads the campusm:// URL of what the user taps.
	 */
	public Activity openFromHome(String url) {
		android.webkit.WebView page = first(current.findViewById(com.pelnobex.campusm.bigskyu.R.id.fvHomeContent), android.webkit.WebView.class);
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "campusm://message?type=ready&setState=CampusM.page.setState");
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
		return settle();
	}

	/** The first view of this type in the tree, or null. */
	private static <T extends View> T first(View v, Class<T> type) {
		if (type.isInstance(v)) return type.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = first(((ViewGroup) v).getChildAt(i), type);
			if (found != null) return found;
		}
		return null;
	}

	/** Runs the jobs the app has scheduled (evernote android-job) now, as a phone's job scheduler would, then settles. */
	public Activity runJobs() {
		for (com.evernote.android.job.JobRequest request : com.evernote.android.job.JobManager.instance().getAllJobRequests()) {
			com.evernote.android.job.JobProxy.Common common = new com.evernote.android.job.JobProxy.Common(
					org.robolectric.RuntimeEnvironment.getApplication(), new com.evernote.android.job.util.JobCat("AppDriver"), request.getJobId());
			com.evernote.android.job.JobRequest pending = common.getPendingRequest(true, true);
			if (pending != null) common.executeJobRequest(pending, null);
		}
		return settle();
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

	/** The showing dialogs' windows, newest first, then the current screen's. */
	private List<View> roots() {
		List<View> roots = new ArrayList<>();
		for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) roots.add(0, dialog.getWindow().getDecorView());
		}
		roots.add(current.getWindow().getDecorView());
		return roots;
	}

	/** Lists lay out all their rows, as if scrolled to each. */
	private static void populateLists(View v) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof android.widget.ListView) {
			shadowOf((android.widget.ListView) v).populateItems();
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) populateLists(((ViewGroup) v).getChildAt(i));
		}
	}

	/** The first shown view with this text, in the showing dialogs (newest first) or on the screen; null if none. */
	public View viewWithText(String text) {
		for (View root : roots()) {
			populateLists(root);
			View found = find(root, text);
			if (found != null) return found;
		}
		return null;
	}

	/** Long-presses the list row that shows this text, then runs the main looper. */
	public void longPress(String text) {
		shadowOf(Looper.getMainLooper()).idle();
		View row = viewWithText(text);
		if (row == null) throw new IllegalStateException("nothing shows " + text + " in " + texts());
		while (!(row.getParent() instanceof android.widget.AdapterView)) row = (View) row.getParent();
		android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) row.getParent();
		int position = list.getPositionForView(row);
		list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Plays a web page's part: hands the shown web view's client the URL the page loads (a link, a tile), then runs the main looper. */
	public void openLink(String url) {
		android.webkit.WebView web = find(current.getWindow().getDecorView(), android.webkit.WebView.class);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The shown text view holding exactly this text, or null. */
	public static View find(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) return null;
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	private static <V extends View> V find(View v, Class<V> type) {
		if (v.getVisibility() != View.VISIBLE) return null;
		if (type.isInstance(v)) return type.cast(v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				V found = find(((ViewGroup) v).getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}

	public void stop() {
		PlatformServer.stop();
	}
}
