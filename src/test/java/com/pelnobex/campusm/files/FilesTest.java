/*
 * Drives the app through AppDriver against the local PlatformServer to check the file store: a
 * filestore link downloads into the FileManager under /root, a shared file is placed in a folder
 * made on the spot, and stored files are deleted, attached to mail and uploaded from their
 * long-press menus. Every test starts as a visitor already on the home screen, with
 * external-storage write granted. Files are first written to the device with deviceFile so that
 * sharing or importing has something to read. Results are checked both as FileManager entries and
 * as the cache files those entries point to.
 */
package com.pelnobex.campusm.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import com.pelnobex.campusm.AppDriver;
import com.pelnobex.campusm.activity.FileInputActivity;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.filemanager.FileData;
import com.pelnobex.campusm.stub.PlatformServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Downloading into the file store, My files (the file viewer), share-in, and the Moodle upload. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {

	/**
	 * Set fresh before each test; tests point d.current back at home after leaving a started
	 * activity, so later taps and links act on the home screen.
	 */
	AppDriver d;
	FragmentHolder home;
	cmApp app;

	@Before
	public void signInAsVisitor() throws Exception {
		d = new AppDriver();
		home = d.visit();
		app = (cmApp) home.getApplication();
		// Granted up front because every test reads or writes files on external storage.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	@After
	public void stop() {
		d.stop();
	}

	@Test
	public void filestoreLinkDownloadsIntoTheFileStoreAndMyFilesListsIt() throws Exception {
		String url = "http://127.0.0.1:" + PlatformServer.port() + "/files/handbook.pdf";
		// The url value is URL-encoded so its own colon and slashes survive inside the query;
		// path=%2Fhandbook.pdf decodes to /handbook.pdf, which the lookup below expects as
		// /root/handbook.pdf.
		d.openLink("campusm://filestore?url=" + URLEncoder.encode(url, "UTF-8") + "&path=%2Fhandbook.pdf");
		d.settle();
		FileData stored = app.getFileManager().getFile("/root/handbook.pdf");
		assertEquals("%PDF-1.4 Pelnobex University student handbook (stand-in copy)", read(stored.getCachePath()));
		// With the entry kept but its cached copy deleted, the same link brings up a prompt, and
		// tapping No leads to the cannot-find-download message.
		new File(stored.getCachePath()).delete();
		d.openLink("campusm://filestore?url=" + URLEncoder.encode(url, "UTF-8") + "&path=%2Fhandbook.pdf");
		d.tap("No");
		assertTrue(d.texts().contains(app.getString(R.string.lp_cannot_find_download_file)));

		// The file list must still name the entry after its cached copy was deleted.
		d.openLink("campusm://menu?menucode=1006");
		assertNotNull(d.viewWithText("handbook.pdf"));
	}

	@Test
	public void sharedFileIsPlacedInANewFolder() throws Exception {
		// share makes FileInputActivity current, so the new-folder menu item and its dialog belong
		// to that importer, not to home.
		share(deviceFile("timetable.txt", "Week 1: induction"));
		shadowOf(d.current).clickMenuItem(R.id.action_newfolder);
		// The latest AlertDialog is the new-folder prompt; the focused child of its custom view is
		// taken as the name field, and the positive button creates the folder.
		AlertDialog newFolder = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) newFolder.findViewById(android.R.id.custom).findFocus()).setText("Lecture notes");
		newFolder.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Entering the new folder before Place here makes it the destination, giving /root/Lecture
		// notes/timetable.txt, and placing finishes the importer.
		d.tap("Lecture notes");
		d.tap("Place here");
		assertTrue(d.current.isFinishing());

		// The importer is finishing, so the driver is pointed back at home before the file list is
		// opened.
		d.current = home;
		d.openLink("campusm://menu?menucode=1006");
		d.tap("Lecture notes");
		assertNotNull(d.viewWithText("timetable.txt"));
		assertEquals("Week 1: induction", read(app.getFileManager().getFile("/root/Lecture notes/timetable.txt").getCachePath()));
	}

	@Test
	public void deletingAFileAsksThenRemovesItAndItsCopy() throws Exception {
		// The file exists only on the device; the file list's import item lets it be picked by
		// name and copied into the store.
		deviceFile("notes.txt", "Chapter 1");
		d.openLink("campusm://menu?menucode=1006");
		shadowOf(home).clickMenuItem(R.id.action_import);
		d.tap("notes.txt");
		// The cache path is taken before deleting, because afterwards getFile returns null and the
		// path could no longer be looked up.
		File copy = new File(app.getFileManager().getFile("/root/notes.txt").getCachePath());
		assertTrue(copy.exists());

		d.longPress("notes.txt");
		d.tap("Delete");
		// The first OK only brings up the confirmation, and the item must still be listed; the
		// second OK removes both the entry and its cached file.
		d.tap("OK");
		assertEquals("Do you want to delete this item?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNotNull(d.viewWithText("notes.txt"));
		d.tap("OK");
		assertNull(d.viewWithText("notes.txt"));
		assertNull(app.getFileManager().getFile("/root/notes.txt"));
		assertFalse(copy.exists());
	}

	@Test
	public void aFileAttachedToAnEmailGoesUnderItsOwnName() throws Exception {
		deviceFile("notes.txt", "Chapter 1");
		d.openLink("campusm://menu?menucode=1006");
		shadowOf(home).clickMenuItem(R.id.action_import);
		d.tap("notes.txt");
		d.longPress("notes.txt");
		d.tap("Attach to Email");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work the confirm button posted, which starts the mail
		// activity.
		shadowOf(Looper.getMainLooper()).idle();
		// The started intent carries the mail intent in EXTRA_INTENT; the attachment Uri's last
		// segment must be the plain file name, not a generated one.
		Intent mail = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("notes.txt", ((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
	}

	@Test
	public void uploadAsksForTheMoodleSignInAndReachesTheStandIn() throws Exception {
		// Place here with no folder chosen stores essay.txt in the file list's top folder.
		share(deviceFile("essay.txt", "My essay"));
		d.tap("Place here");
		d.current = home;
		d.openLink("campusm://menu?menucode=1006");
		d.longPress("essay.txt");
		d.tap("Upload");
		d.tap("OK");

		// A rejected sign-in must store no upload_token in the CM preferences and send nothing to
		// moodleUpload; the prompt shows again, which the next signInToMoodle asserts.
		signInToMoodle("visitor", "wrong-pass");
		assertNull(app.getSharedPreferences("CM", Context.MODE_PRIVATE).getString("upload_token", null));
		assertTrue(PlatformServer.kept("moodleUpload").isEmpty());

		// The accepted sign-in stores the server's token, and the pending upload then goes through
		// with the file's bytes as its content.
		signInToMoodle("visitor", "moodle-pass");
		assertEquals("mtok-visitor-7f3a", app.getSharedPreferences("CM", Context.MODE_PRIVATE).getString("upload_token", null));
		assertEquals("My essay", PlatformServer.kept("moodleUpload").get(0).get("content"));
		assertTrue(d.texts().contains("File successfully uploaded"));

		// With the token kept, a second upload needs no sign-in: OK alone adds a second kept
		// upload.
		d.longPress("essay.txt");
		d.tap("Upload");
		d.tap("OK");
		assertEquals(2, PlatformServer.kept("moodleUpload").size());
		assertTrue(d.texts().contains("File successfully uploaded"));
	}

	/** Fills the Moodle sign-in prompt the file viewer shows and presses Ok. */
	private void signInToMoodle(String username, String password) {
		// The prompt must be showing with the sign-in message, so a call made when no prompt
		// appeared fails here instead of filling an old dialog.
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(prompt.isShowing());
		assertEquals("Sign in to Moodle to upload files", shadowOf(prompt).getMessage().toString());
		((EditText) prompt.findViewById(R.id.username)).setText(username);
		((EditText) prompt.findViewById(R.id.password)).setText(password);
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Settling lets the sign-in request and any upload it starts finish before the caller
		// checks preferences and the server.
		d.settle();
	}

	/** Shares a file into the app from another app (FileInputActivity); the importer opens at My files' top folder. */
	private void share(File file) {
		// ACTION_SEND with a file Uri in EXTRA_STREAM, aimed explicitly at FileInputActivity,
		// which the driver starts and makes current.
		d.start(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))
				.setClass(app, FileInputActivity.class), FileInputActivity.class);
	}

	private static File deviceFile(String name, String content) throws Exception {
		// Written at the root of external storage; an existing file of the same name is
		// overwritten.
		File file = new File(Environment.getExternalStorageDirectory(), name);
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private static String read(String path) throws Exception {
		// Reads the whole file as UTF-8, the same encoding deviceFile writes with.
		return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
	}
}
