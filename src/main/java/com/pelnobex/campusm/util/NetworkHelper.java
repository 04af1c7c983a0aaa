/*
 * Converts between dom4j XML and nested HashMap/ArrayList values, reads streams to text, checks
 * connectivity, and hands document links to DownloadFileTask. A map written by serialiseD4HashMap
 * reads back through dom4jExploreSerialisedXML in the same shape, with two exceptions. A list with
 * one item reads back as a map, and an empty list reads back as "". The two regexes keep written
 * files well-formed: XML_NAME decides whether a key can be an element name, and NON_XML_CHARS
 * strips characters XML 1.0 forbids. Everything is static and holds no state.
 */
package com.pelnobex.campusm.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.webkit.CookieManager;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.object.DownloadFileTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.dom4j.Element;

/**
 * Network and XML helpers shared by the whole app: building request elements, reading replies and
 * saved state as nested maps, writing maps back to XML, and file downloads.
 *
 * The map form (read by dom4jExploreSerialisedXML, written by serialiseD4HashMap) is the one of
 * LegacyHelper.exploreSerialisedXML: an element without child elements is its text, an element
 * whose first two children share a key is an ArrayList of the children's values, any other element
 * is a HashMap of its children. A "keyname" attribute, when present, is the key instead of the
 * element name (it carries keys that are not XML names). Lists are written as "HashMap" children
 * for map items and "ArrayItem" children for the others.
 */
public class NetworkHelper {

	/**
	 * Name of the attribute that carries a key which is not a valid XML name; keyOf prefers it
	 * over the element name.
	 */
	private static final String KEYNAME = "keyname";

	// Letters, digits, '_', '-' and '.', not starting with a digit, '-' or '.', and not "xml..."
	private static final Pattern XML_NAME = Pattern.compile("^(?![Xx][Mm][Ll])[A-Za-z_][A-Za-z0-9_.-]*$");

	// Characters XML 1.0 cannot hold, which would make a saved file unreadable
	private static final Pattern NON_XML_CHARS = Pattern.compile("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F\\uFFFE\\uFFFF]");

	/**
	 * Compared with the lower-cased text after the last dot of a URL's path, so entries must stay
	 * lower case.
	 */
	private static final HashSet<String> DOWNLOAD_EXTENSIONS = new HashSet<String>(Arrays.asList(
			"pdf", "rtf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "zip", "pages", "numbers", "keynote"));

	/**
	 * Adds a child element named name to parent, holding content as its text. The child takes the
	 * parent's default namespace. A null content leaves the element empty.
	 */
	public static Element createdom4jElementWithContent(Element parent, String name, String content) {
		Element child = parent.addElement(name);
		if (content != null) {
			child.setText(content);
		}
		return child;
	}

	public static boolean isNetworkConnected(Context context) {
		if (context == null) {
			return false;
		}
		// Any exception from the system service counts as no connection, so callers only ever see
		// true or false.
		try {
			ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (manager == null) {
				return false;
			}
			NetworkInfo info = manager.getActiveNetworkInfo();
			return info != null && info.isConnected();
		} catch (Exception e) {
			Dbg.e("NetworkHelper", "isNetworkConnected", e);
			return false;
		}
	}

	/**
	 * Reads the whole stream as UTF-8. A null stream gives "". The stream is not closed.
	 */
	public static String convertStreamToString(InputStream is) {
		if (is == null) {
			return "";
		}
		// All bytes are gathered first and decoded once at the end, so a multi-byte UTF-8
		// character split across two 8192-byte reads still decodes correctly.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		try {
			int count;
			while ((count = is.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return out.toString("UTF-8");
		} catch (IOException e) {
			Dbg.e("NetworkHelper", "convertStreamToString", e);
			try {
				// After a read error, the text read so far is returned rather than nothing.
				return out.toString("UTF-8");
			} catch (IOException unused) {
				return "";
			}
		}
	}

	/**
	 * Whether the URL points at a document to download and open in another app (by the extension
	 * of its path), rather than a page to show.
	 */
	public static boolean isFileToDownload(String url) {
		if (url == null) {
			return false;
		}
		String path = url;
		try {
			// Uri.getPath drops the scheme, host, query and fragment, so "/files/Report.PDF?v=2"
			// is judged on "/files/Report.PDF", giving "pdf".
			Uri uri = Uri.parse(url);
			if (uri.getPath() != null) {
				path = uri.getPath();
			}
		} catch (Exception e) {
			// keep the whole string
		}
		int dot = path.lastIndexOf('.');
		// A dot before the last slash belongs to a folder or host name, not to the file;
		// "/a.b/page" has no extension and gives false.
		if (dot < 0 || dot < path.lastIndexOf('/')) {
			return false;
		}
		return DOWNLOAD_EXTENSIONS.contains(path.substring(dot + 1).toLowerCase(Locale.UK));
	}

	/**
	 * Downloads the file with the web view's cookies for its address, then opens it. Must be called
	 * on the UI thread.
	 */
	public static void downloadAndOpenFileWithURL(String url, Activity activity) {
		DownloadFileTask task = new DownloadFileTask(activity);
		try {
			// A failure to read cookies is only logged; the download still runs without them.
			String cookies = CookieManager.getInstance().getCookie(url);
			if (cookies != null) {
				task.setCookies(cookies);
			}
		} catch (Exception e) {
			Dbg.e("NetworkHelper", "downloadAndOpenFileWithURL: no cookies", e);
		}
		task.execute(url);
	}

	/**
	 * Reads the children of n into HM: a HashMap gets each child under its key, an ArrayList gets
	 * the children's values in order. isArray tells which of the two HM is, as in
	 * LegacyHelper.exploreSerialisedXML.
	 */
	@SuppressWarnings("unchecked")
	public static void dom4jExploreSerialisedXML(Element n, Object HM, Boolean isArray) {
		// A caller may pass an ArrayList with isArray null or false; the instanceof check still
		// appends values in order instead of casting the list to a Map.
		boolean toList = (isArray != null && isArray) || HM instanceof List;
		for (Iterator<Element> it = n.elementIterator(); it.hasNext(); ) {
			Element child = it.next();
			Object value;
			// elements() lists only element children, so text mixed in between them is ignored.
			List<Element> grandChildren = child.elements();
			if (grandChildren.size() > 0) {
				// Only the first two children are compared: <a><item>1</item><item>2</item></a>
				// reads as the list ["1","2"], while an element with a single child always reads
				// as a HashMap with that one key.
				boolean isArr = grandChildren.size() > 1 && keyOf(grandChildren.get(0)).equals(keyOf(grandChildren.get(1)));
				Object container = isArr ? new ArrayList<Object>() : new HashMap<String, Object>();
				dom4jExploreSerialisedXML(child, container, isArr);
				value = container;
			} else {
				// A leaf element gives its text; an empty element, such as an empty list written
				// by serialiseD4HashMap, reads back as "".
				value = child.getText();
			}
			// In a HashMap a later child with the same key overwrites an earlier one.
			if (toList) {
				((List<Object>) HM).add(value);
			} else {
				((Map<String, Object>) HM).put(keyOf(child), value);
			}
		}
	}

	/**
	 * Writes each entry of data as a child of root (see the class comment). Null values are left
	 * out, so they read back as absent.
	 */
	public static void serialiseD4HashMap(Map<String, ?> data, Element root) {
		if (data == null) {
			return;
		}
		for (Map.Entry<?, ?> entry : ((Map<?, ?>) data).entrySet()) {
			if (entry.getValue() == null) {
				continue;
			}
			// A key that isn't a String is written under its String.valueOf text and reads back as
			// a String key.
			String key = String.valueOf(entry.getKey());
			Element element;
			// For example, "name" becomes <name>, while "2nd" or "first name" become <key>
			// carrying the key in the keyname attribute, since they aren't valid element names.
			if (XML_NAME.matcher(key).matches()) {
				element = root.addElement(key);
			} else {
				element = root.addElement("key");
				// Forbidden control characters are stripped from the key, so such a key reads back
				// without them.
				element.addAttribute(KEYNAME, NON_XML_CHARS.matcher(key).replaceAll(""));
			}
			serialiseD4Value(element, entry.getValue());
		}
	}

	@SuppressWarnings("unchecked")
	private static void serialiseD4Value(Element element, Object value) {
		if (value instanceof Map) {
			serialiseD4HashMap((Map<String, ?>) value, element);
		} else if (value instanceof List) {
			for (Object item : (List<?>) value) {
				// All items get one shared name, either "HashMap" or "ArrayItem", so the reader's
				// first-two-children test sees a list whenever there are two or more.
				Element itemElement = element.addElement(item instanceof Map ? "HashMap" : "ArrayItem");
				// A null item still writes an empty element, which keeps later positions; it reads
				// back as "" rather than null.
				if (item != null) {
					serialiseD4Value(itemElement, item);
				}
			}
		} else {
			// Strings, numbers, booleans and any other value are written as their String.valueOf
			// text, so they read back only as Strings.
			element.setText(NON_XML_CHARS.matcher(String.valueOf(value)).replaceAll(""));
		}
	}

	private static String keyOf(Element element) {
		String keyname = element.attributeValue(KEYNAME);
		return keyname != null ? keyname : element.getName();
	}
}
