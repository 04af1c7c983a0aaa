/*
 * Exercises the council profile, its start-up flows and Report It. Before each test, the app is
 * launched and the council profile chosen, and the tutorial is stepped through until the start-up
 * flow activity is current. page(step) finds a flow page by its heading, and dialog(tag, id)
 * reaches into a dialog fragment. Results are checked on PlatformServer:
 * kept("setupCouncilAlerts") gives the parameters sent when the flows end, and calls is the
 * ordered list of requests made so far.
 */
package com.pelnobex.campusm.council;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.pelnobex.campusm.AppDriver;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.stub.PlatformServer;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.councilm.activity.StartupFlowContainer;
import com.pelnobex.councilm.services.ReportItUpdateService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Council start-up flows (postcode, address, schools, planning radius, services → setupCouncilAlerts) and Report It. */
@RunWith(RobolectricTestRunner.class)
public class CouncilTest {

	AppDriver d;

	@Before
	public void chooseCouncilProfile() throws Exception {
		d = new AppDriver();
		d.launch();
		d.tap("Council residents");
		// the tutorial, when the profile has one, hands on to the start-up flows
		for (int i = 0; i < 10 && !(d.current instanceof StartupFlowContainer); i++) {
			// Next is tapped while the tutorial shows it; otherwise settle lets the next screen
			// arrive.
			if (d.viewWithText("Next") != null) d.tap("Next"); else d.settle();
		}
		assertTrue(d.current instanceof StartupFlowContainer);
	}

	@After
	public void stop() {
		d.stop();
	}

	/** The flow page (StartupFlowItem) with this step heading. */
	View page(String step) {
		for (Fragment f : ((FragmentActivity) d.current).getSupportFragmentManager().getFragments()) {
			// A page is recognised by comparing the fragment's toString with the step heading.
			if (step.equals(f.toString())) return f.getView();
		}
		// Failing here names the missing step, instead of a NullPointerException surfacing later.
		throw new AssertionError("no flow page " + step);
	}

	/** A view of the dialog fragment shown under this tag. */
	View dialog(String tag, int id) {
		// If nothing is shown under the tag, the cast of null passes and getView() then throws a
		// NullPointerException.
		return ((androidx.fragment.app.DialogFragment) ((FragmentActivity) d.current).getSupportFragmentManager().findFragmentByTag(tag)).getView().findViewById(id);
	}

	void searchPostcode(String postcode) {
		// On the Bins page, Yes opens the address dialog where the postcode is typed.
		page("Bins").findViewById(R.id.btnStepYes).performClick();
		d.settle();
		((EditText) dialog("_ADDRESSDIALOG", R.id.etSearch)).setText(postcode);
		dialog("_ADDRESSDIALOG", R.id.ibSearch).performClick();
		d.settle();
	}

	@Test
	public void startupFlowTakesAPostcodeAndSendsTheChosenAddressSchoolAndServices() {
		searchPostcode("pe1 1aa");
		// (the dialog first asks the phone's geocoder, which under Robolectric answers only after its 15 s timeout)
		d.waitForText("2 Market Street, Pelnobex");
		List<String> shown = d.texts();
		// Only addresses for the searched postcode are listed; the third address belongs to
		// another one.
		assertTrue(shown.contains("1 Market Street, Pelnobex") && shown.contains("2 Market Street, Pelnobex"));
		assertFalse(shown.contains("10 River Road, Pelnobex"));
		d.click("2 Market Street, Pelnobex");

		// schools: the position the phone's geocoder finds for the postcode (Robolectric's finds none)
		PreferenceManager.getDefaultSharedPreferences(d.current).edit().putFloat("_LAT", 52.5702f).putFloat("_LON", -0.2402f).apply();
		page("Schools").findViewById(R.id.btnStepYes).performClick();
		d.waitForText("Hilltop High School");
		// (the line SchoolDialog shows when it finds no schools; the stand-in always has some)
		assertEquals(d.current.getString(R.string.school_dialog_error_text), ((TextView) dialog("_SCHOOLDIALOG", R.id.tvError)).getText().toString());
		List<String> schools = d.texts();
		// The schools are listed in a fixed order, checked pairwise through their indexes in the
		// shown texts.
		assertTrue(schools.indexOf("Market Street Primary") < schools.indexOf("Riverside Academy"));
		assertTrue(schools.indexOf("Riverside Academy") < schools.indexOf("Hilltop High School"));
		d.click("Market Street Primary");
		page("Schools").findViewById(R.id.btnStepNo).performClick();
		d.settle();

		page("Planning").findViewById(R.id.btnStepYes).performClick();
		d.settle();
		// Done closes the planning dialog without the radius being changed.
		dialog("_PLANNINGDIALOG", R.id.btnDone).performClick();
		d.settle();
		page("Other services").findViewById(R.id.btnStepYes).performClick();
		d.waitFor("the home screen", () -> d.current instanceof FragmentHolder);
		Map<String, String> sent = PlatformServer.kept("setupCouncilAlerts").get(0);
		assertEquals("1201", sent.get("profileId"));
		// The chosen address's property id, 100002, is sent for bins and again for planning
		// alongside the radius.
		assertEquals("PROPERTYID=100002", sent.get("BINS"));
		assertEquals("SCHOOLID=SCH01", sent.get("SCHOOLS"));
		assertEquals("radius=20.0,propertyID=100002", sent.get("PLANNING"));
		assertEquals("SERVICE=ROADWORKS,SERVICE=EVENTS", sent.get("OTHERSERVICES"));

		// Settings' push services list planning, its radius chosen, as included
		shadowOf(d.current).clickMenuItem(Menu.FIRST + 3);
		d.tap("Push notifications");
		d.waitForText("Do not include");
		List<String> listed = d.texts();
		// The texts between the "Include" and "Do not include" headings are the services in the
		// included section.
		assertTrue(listed.subList(listed.indexOf("Include"), listed.indexOf("Do not include")).contains("Planning applications"));
	}

	@Test
	public void anEmptyPostcodeIsNotSearched() {
		// Only requests made after this point are checked, so calls made at start-up are ignored.
		int before = PlatformServer.calls.size();
		searchPostcode("");
		// The expected toast goes through DataHelper.getDatabaseString, as the shown text does.
		assertEquals(DataHelper.getDatabaseString(d.current.getString(R.string.lp_pleaseEnter_valid_postCode)), ShadowToast.getTextOfLatestToast());
		List<String> calls = new ArrayList<>(PlatformServer.calls);
		// With no postcode typed, no properties request may follow the search tap.
		assertTrue(calls.subList(before, calls.size()).stream().noneMatch(c -> c.startsWith("propertiesRequest")));
	}

	@Test
	public void anUnknownPostcodeSaysNoAddressesWereFound() {
		searchPostcode("PE9 9ZZ");
		d.waitForText(d.current.getString(R.string.postcode_dialog_error_text));
	}

	@Test
	public void clearingTheAddressFilterListsEveryAddressAgain() {
		searchPostcode("pe1 1aa");
		d.waitForText("2 Market Street, Pelnobex");
		EditText filter = (EditText) dialog("_ADDRESSDIALOG", R.id.etSearch);
		// The filter narrows the already-fetched list locally; clearing it must bring back every
		// address.
		filter.setText("2 market");
		d.settle();
		assertNull(d.viewWithText("1 Market Street, Pelnobex"));
		filter.setText("");
		d.settle();
		assertNotNull(d.viewWithText("1 Market Street, Pelnobex"));
	}

	/** Says no to every flow page, which ends the flows on the home screen. */
	void declineAll() {
		for (String step : List.of("Bins", "Schools", "Planning", "Other services")) {
			page(step).findViewById(R.id.btnStepNo).performClick();
			d.settle();
		}
		d.waitFor("the home screen", () -> d.current instanceof FragmentHolder);
	}

	@Test
	public void aMenuItemWithAFlowComponentAsksFirstThenOpens() {
		declineAll();
		// The menu content is loaded by jobs, so they run before the menu item is opened.
		d.runJobs();
		d.open("campusm://menu?menucode=1001");
		// the bins flow asks again (FlowWrapper) before its menu item's guide
		assertTrue(d.texts().contains("Get a reminder the evening before your bins are collected?"));
		// The No button is looked up inside the front content, where the flow question sits above
		// the menu item's content.
		d.current.findViewById(R.id.fvFrontContent).findViewById(R.id.btnStepNo).performClick();
		d.waitForText("Getting here");
	}

	@Test
	public void reportItListsTheCategoriesAndAnEntryOpensItsForm() {
		declineAll();
		// the phone runs the Report It refresh the start-up asked for
		Intent started;
		// Started services are taken off the shadow's queue one by one until the Report It update
		// service is found; the loop has no body.
		while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null
				&& !ReportItUpdateService.class.getName().equals(started.getComponent().getClassName())) {
		}
		// Creating the service under Robolectric runs the refresh the start-up asked for.
		Robolectric.buildService(ReportItUpdateService.class, started).create();
		// The refresh stores its results in the background, so the test polls until profile 1201
		// has two categories.
		d.waitFor("the Report It options", () -> ((cmApp) d.current.getApplication()).dh.getReportCategories("1201").size() == 2);

		d.openFromHome("campusm://menu?menucode=3683");
		d.waitForText("Missed bin collection");
		List<String> shown = d.texts(R.id.fvFrontContent);
		// From "Streets" to the end, the list is each category followed by its entries, in server
		// order.
		assertEquals(List.of("Streets", "Pothole", "Street lighting", "Waste", "Missed bin collection"), shown.subList(shown.indexOf("Streets"), shown.size()));
		d.click("Pothole");
		assertTrue(d.texts().containsAll(List.of("Pothole", "Describe the pothole", "Add a photo")));
	}
}
