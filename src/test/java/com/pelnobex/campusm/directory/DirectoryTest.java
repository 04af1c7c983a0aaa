/*
 * Exercises the staff directory reached as a visitor through menu code 1030. Each test gets its
 * own AppDriver from openDirectory and stops it in a finally block, so a failed assert still shuts
 * the app down. The searches go through the SearchView found in the window's views. A person's
 * details rows are tapped, and the intents they start are read back from the activity's shadow.
 * find walks the view tree depth-first, checking each view before its children, and returns the
 * first view of the type (and text, if given), or null.
 */
package com.pelnobex.campusm.directory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.pelnobex.campusm.AppDriver;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.fragment.Directory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** The staff directory searched through the profile's DIRSEARCH service (the stand-in's directorySearch). */
@RunWith(RobolectricTestRunner.class)
public class DirectoryTest {

	@Test
	public void searchByPartOfANameListsPeopleWhoseDetailsMailCallAndAddAContact() throws Exception {
		AppDriver driver = openDirectory();
		try {
			// Submitting with true sends the search; setting the text alone would not.
			find(driver.current.getWindow().getDecorView(), SearchView.class).setQuery("lee", true);
			driver.settle();
			List<String> listed = driver.texts(R.id.fvFrontContent);
			// A partial name matches both people whose names contain it, each with their
			// upper-case title.
			assertTrue(listed.containsAll(Arrays.asList("Dr Ann Lee", "LECTURER", "Mr Tom Leeming", "LIBRARIAN")));
			assertFalse(listed.contains("Ms Sara Khan"));

			driver.tap(R.id.fvFrontContent, "Dr Ann Lee");
			assertTrue(driver.texts(R.id.fvFrontContent).containsAll(Arrays.asList("Dr Ann Lee", "LECTURER, BIOLOGY",
					"Room 2.14, Life Sciences Building (Work)", "+44 1632 960123 (Work)", "a.lee@pelnobex.test (Work)")));

			// The click starts a send intent whose recipient list is the address without its
			// "(Work)" suffix.
			row(driver, "a.lee@pelnobex.test (Work)").performClick();
			Intent mail = shadowOf(driver.current).getNextStartedActivity();
			assertEquals(Intent.ACTION_SEND, mail.getAction());
			assertArrayEquals(new String[]{"a.lee@pelnobex.test"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
			row(driver, "+44 1632 960123 (Work)").performClick();
			Intent call = shadowOf(driver.current).getNextStartedActivity();
			assertEquals(Intent.ACTION_DIAL, call.getAction());
			// The dial URI keeps the number as displayed, spaces included, minus the suffix.
			assertEquals(Uri.parse("tel:+44 1632 960123"), call.getData());
			find(driver.current.getWindow().getDecorView(), TextView.class, "Add to contacts").performClick();
			Intent contact = shadowOf(driver.current).getNextStartedActivity();
			// The contact form gets the name as shown, and the title line "LECTURER, BIOLOGY"
			// split into job title and company in title case.
			assertEquals("Dr Ann Lee", contact.getStringExtra(ContactsContract.Intents.Insert.NAME));
			assertEquals("Lecturer", contact.getStringExtra(ContactsContract.Intents.Insert.JOB_TITLE));
			assertEquals("Biology", contact.getStringExtra(ContactsContract.Intents.Insert.COMPANY));

			// Back on the list (the old query restored), the next search is sent
			driver.current.onBackPressed();
			driver.settle();
			find(driver.current.getWindow().getDecorView(), SearchView.class).setQuery("khan", true);
			driver.settle();
			assertTrue(driver.texts(R.id.fvFrontContent).contains("Ms Sara Khan"));
		} finally {
			driver.stop();
		}
	}

	@Test
	public void aSearchWithNothingTypedIsNotSent() throws Exception {
		AppDriver driver = openDirectory();
		try {
			// The search restarted with no query (as after the credentials prompt): sent, it would list everyone.
			Directory directory = (Directory) ((FragmentHolder) driver.current).getSupportFragmentManager().findFragmentById(R.id.fvFrontContent);
			// doDialogReturn restarts the search with an empty query.
			directory.doDialogReturn();
			driver.settle();
			// Nothing is sent, so the list holds only the prompt.
			assertEquals(Arrays.asList("Enter a search term"), driver.texts(R.id.fvFrontContent));
		} finally {
			driver.stop();
		}
	}

	/** A visitor opens the home page's "Staff directory" (menu item 1030, DIR). */
	static AppDriver openDirectory() throws Exception {
		AppDriver driver = new AppDriver();
		driver.launch();
		driver.tap("Visitors");
		// The menu item is opened directly rather than found on the home page.
		driver.open("campusm://menu?menucode=1030");
		return driver;
	}

	/** The card row showing this text; tapped without settling, so the intent it starts can be read. */
	static View row(AppDriver driver, String text) {
		TextView shown = find(driver.current.findViewById(R.id.fvFrontContent), TextView.class, text);
		// The card row is the text's direct parent; the click handler sits on it, not on the text.
		return (View) shown.getParent();
	}

	static <T extends View> T find(View v, Class<T> type) {
		// A null text matches any view of the type.
		return find(v, type, null);
	}

	static <T extends View> T find(View v, Class<T> type, String text) {
		// The text is compared only when one is given, and then the view is cast to TextView, so a
		// text is given only with TextView types.
		if (type.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString()))) return type.cast(v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), type, text);
				if (found != null) return found;
			}
		}
		return null;
	}
}
