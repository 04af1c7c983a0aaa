package com.pelnobex.campusm.webapp;

import static com.pelnobex.campusm.webapp.WebPages.follow;
import static com.pelnobex.campusm.webapp.WebPages.top;
import static com.pelnobex.campusm.webapp.WebPages.waitFor;
import static com.pelnobex.campusm.webapp.WebPages.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.pelnobex.campusm.AppDriver;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.fragment.Browser;
import com.pelnobex.campusm.fragment.ImageCropFragment;
import com.pelnobex.campusm.fragment.ImagePicker;
import com.pelnobex.campusm.fragment.LocationPicker;
import com.pelnobex.campusm.fragment.WebApp;
import com.pelnobex.campusm.stub.PlatformServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/** Web-app screens (menu AEK items), their pickers and the in-app browser. */
@RunWith(RobolectricTestRunner.class)
public class WebAppTest {

	AppDriver driver;
	FragmentHolder holder;
	String base;

	@Before
	public void start() throws Exception {
		driver = new AppDriver();
		holder = WebPages.visitorHome(driver);
		// The same address PlatformServer writes into the base URLs of its pages when it runs on
		// port(), so assertions can compare whole URLs.
		base = "http://127.0.0.1:" + PlatformServer.port();
	}

	@After
	public void stop() {
		driver.stop();
	}

	/** The home page opens menu item 1010 (LIBVG, service 55); the web app once its page is shown. */
	private WebApp openLibrary() throws Exception {
		follow(WebPages.home(holder), "campusm://menu?menucode=1010");
		// The fragment swap and the page fetch happen asynchronously. The wait holds until the
		// WebApp is on top and its WebView has been given data, since pageShown gives null before
		// then.
		waitFor("the library page", () -> top(holder) instanceof WebApp && pageShown(top(holder)) != null);
		return (WebApp) top(holder);
	}

	private static ShadowWebView.LoadDataWithBaseURL pageShown(androidx.fragment.app.Fragment screen) {
		// Reads what the last loadDataWithBaseURL call received, so a page's HTML and base URL can
		// be checked without rendering. The result is null when no such call was made.
		return shadowOf(webView(screen.getView())).getLastLoadDataWithBaseURL();
	}

	/** The web app is back on top with its page fetched again; the page finishes loading. */
	private WebView libraryShownAgain(WebApp webApp) throws Exception {
		// Compares by identity: the WebApp that opened the picker must be the instance back on
		// top, not a new one.
		waitFor("the library page again", () -> top(holder) == webApp && webApp.getView() != null && pageShown(webApp) != null);
		WebView page = webView(webApp.getView());
		// Robolectric's WebView does not finish loading pages by itself, so onPageFinished is
		// called by hand with the library page's URL before a test reads the evaluated script.
		shadowOf(page).getWebViewClient().onPageFinished(page, base + "/campusm/aek/LIBVG");
		return page;
	}

	@Test
	public void menuItemOpensItsWebAppWithTheServiceCredentials() throws Exception {
		ShadowWebView.LoadDataWithBaseURL page = pageShown(openLibrary());
		// The stand-in serves the page only to a request carrying the service's username and password.
		assertEquals(base + "/campusm/aek/LIBVG", page.baseUrl);
		assertTrue(page.data.contains("2 books on loan"));
	}

	@Test
	public void refusedCredentialsAskForThePassword() throws Exception {
		((cmApp) holder.getApplication()).setCredentialsForServiceWithUserId("55", "visitor", "wrong");
		// With a wrong password kept for service 55, the page request is refused, and the app asks
		// for the password in a dialog instead of showing the page.
		follow(WebPages.home(holder), "campusm://menu?menucode=1010");
		waitFor("the password prompt", () -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.password) != null);
		// Nothing was loaded into the WebView of whatever fragment is on top.
		assertNull(pageShown(top(holder)));
	}

	@Test
	public void pickedImageIsCroppedAndHandedToThePage() throws Exception {
		WebApp webApp = openLibrary();
		// Asks for a 300x200 PNG, to be handed back through the page's function libraryCard.
		follow(webApp, "campusm://imagePicker?cb=libraryCard&width=300&height=200&format=png");
		ImagePicker picker = (ImagePicker) holder.getSupportFragmentManager().findFragmentByTag("_IMAGEPICKER");
		// Using an existing picture starts a GET_CONTENT activity for a result; Robolectric
		// records the intent instead of opening a gallery.
		picker.getView().findViewById(R.id.btnUseExisting).performClick();
		Intent pick = shadowOf(holder).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

		Uri photo = Uri.parse("content://media/external/images/media/7");
		// A 640x480 black PNG is registered under the content URI, so the app can open the
		// "picked" photo through its ContentResolver.
		BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		shadowOf(holder.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png.toByteArray()));
		// Answering the recorded intent delivers the photo's URI to the holder, as a gallery app
		// would.
		shadowOf(holder).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));

		waitFor("the crop screen", () -> top(holder) instanceof ImageCropFragment);
		WebPages.find(holder.getWindow().getDecorView(), holder.getString(R.string.lp_done)).performClick();
		String script = shadowOf(libraryShownAgain(webApp)).getLastEvaluatedJavascript();
		// The first 47 characters are checked: 11 for libraryCard, 1 for the bracket, 10 for
		// "complete", 1 for the comma, 1 for the quote, 10 for data:image, 2 for the escaped slash
		// \/ and 11 for png;base64,. The base64 image data after them is not checked.
		assertEquals("libraryCard(\"complete\",\"data:image\\/png;base64,", script.substring(0, 47));
	}

	@Test
	public void pickedLocationIsHandedBackToThePage() throws Exception {
		WebApp webApp = openLibrary();
		follow(webApp, "campusm://locationpicker?cb=dropOff&initLat=51.5074&initLon=-0.1278");
		waitFor("the location picker", () -> top(holder) instanceof LocationPicker);
		// Clicking the holder's menu item with id Menu.FIRST ends the picker. The expected script
		// carries the link's initial coordinates back, with an empty address and postcode.
		shadowOf(holder).clickMenuItem(Menu.FIRST);
		assertEquals("dropOff(\"complete\",51.5074,-0.1278,{\"address\":\"\",\"postcode\":\"\"});",
				shadowOf(libraryShownAgain(webApp)).getLastEvaluatedJavascript());
	}

	@Test
	public void theOnlyAddressOfAPostcodeIsHandedBackAndThePickerCloses() throws Exception {
		WebApp webApp = openLibrary();
		follow(webApp, "campusm://addressPicker?cb=homeAddress");
		DialogFragment picker = (DialogFragment) holder.getSupportFragmentManager().findFragmentByTag("_ADDRESSDIALOG");
		((EditText) picker.getView().findViewById(R.id.etSearch)).setText("PE2 2BB");
		// The dialog first tries the phone's geocoder and then PlatformServer's addresses for the
		// postcode. With exactly one match, it hands that address straight to the page.
		picker.getView().findViewById(R.id.ibSearch).performClick();
		// (the dialog first asks the phone's geocoder, which under Robolectric answers only after its 15 s timeout)
		WebView page = webView(webApp.getView());
		// WebPages.waitFor gives up after 15 s, the same length as the geocoder's timeout, so the
		// driver's own wait is used here.
		driver.waitFor("the address", () -> String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).startsWith("homeAddress("));
		assertEquals("homeAddress(\"complete\",{\"address\":\"10 River Road, Pelnobex\",\"postcode\":\"PE2 2BB\",\"propertyId\":\"200001\"});",
				shadowOf(page).getLastEvaluatedJavascript());
		// After a single match the dialog has dismissed itself, so no fragment remains under its
		// tag.
		assertNull(holder.getSupportFragmentManager().findFragmentByTag("_ADDRESSDIALOG"));
	}

	@Test
	public void linksOpenInTheInAppBrowserWhichPostsForms() throws Exception {
		WebApp webApp = openLibrary();
		follow(webApp, "campusm://openURL?url=" + base + "/library/catalogue");
		waitFor("the browser", () -> top(holder) instanceof Browser);
		assertEquals(base + "/library/catalogue", shadowOf(webView(top(holder).getView())).getLastLoadedUrl());

		// Back closes the browser. The library returns with its page fetched again, which has to
		// finish loading before the next link is followed.
		holder.onBackPressed();
		libraryShownAgain(webApp);
		// postURL takes the target address from _cm_url_. The remaining parameters, in their
		// order, become the form body the Browser receives as post_params.
		follow(webApp, "campusm://postURL?_cm_url_=" + base + "/library/renew&item=42&days=14");
		waitFor("the browser", () -> top(holder) instanceof Browser);
		assertEquals(base + "/library/renew", top(holder).getArguments().getString(Browser.ARG_URL));
		assertEquals("item=42&days=14", top(holder).getArguments().getString("post_params"));
	}
}
