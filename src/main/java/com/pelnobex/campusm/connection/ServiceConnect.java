/*
 * Sends XML, JSON or availability-feed requests for the fields a caller has set, and turns each
 * reply into plain Java values. The XML path runs callService, then sendXML, then openConnection
 * (proxy routing and addHeaders), then writeBody and readReply, then SAXReader and finally
 * parsedom4jXMLDoc. Every failure on that path ends in clientFault, so XML callers always get a
 * map back. The public fields are read when a call runs, so they must be set before it and can be
 * changed between calls on the same instance. addHeaders also writes the static
 * HttpClientGenerator.serviceaccessId, which is shared by every instance.
 */
package com.pelnobex.campusm.connection;

import android.content.Context;
import android.util.Base64;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.object.HttpClientGenerator;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.NetworkHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Sends one request to a platform or university service and reads the reply. The caller fills the
 * public fields (at least app, url and dom4jpayload) and then calls callService, which POSTs the
 * document as it is (no SOAP envelope is added) and returns the reply as nested maps:
 * <ul>
 * <li>each element is stored under its local name; an element without child elements holds its
 * text (an empty element holds ""), one whose first two children share a name becomes an
 * ArrayList of the children's values, any other becomes a HashMap of its children;</li>
 * <li>a SOAP Envelope and Body are taken off, so the map holds the Body's children, for example
 * "listAvailableProfilesResponse" or a bare "returnStatus";</li>
 * <li>a SOAP 1.1 fault is kept under "Fault" (faultcode, faultstring, detail) and its faultcode
 * and faultstring are also copied to the top, where the callers look for them.</li>
 * </ul>
 * When no usable reply comes back (no connection, an error status without an XML body, a reply
 * that is not XML) the result is built the same way as a fault, with faultcode "Client" and the
 * connection error text as faultstring, so callers that only test "faultstring" see the failure.
 */
public class ServiceConnect {

	private static final String TAG = "ServiceConnect";

	/**
	 * Optional. Without it there are no default basic-auth credentials, and clientFault uses the
	 * fixed "Connection error" text.
	 */
	public cmApp app;
	/**
	 * Target of callService, callJSONService and callPCAvailabilityService; the Context overload
	 * of callService overwrites it.
	 */
	public String url;
	/**
	 * When set, it replaces payload in callService and turns the availability request into a POST.
	 */
	public Document dom4jpayload;
	/** The request body as sent; set from dom4jpayload by callService, or given directly. */
	public String payload;
	/**
	 * Used only when both user and password are non-null; otherwise addHeaders may fall back to
	 * the app defaults.
	 */
	public String basicAuthUser;
	public String basicAuthPassword;

	/**
	 * With uniProxy set and a proxyAddress given, the request goes to proxyAddress instead, with
	 * proxyKey in X-CM-Proxy-Key and the address to reach (proxyUrl, or url without one) in
	 * X-CM-Proxy-Url. Without a proxyAddress the request goes straight to url.
	 */
	public boolean uniProxy = false;
	/**
	 * An empty string counts as unset, so the request goes straight to the target.
	 */
	public String proxyAddress;
	public String proxyKey;
	/**
	 * Empty or null means the target itself is sent in X-CM-Proxy-Url.
	 */
	public String proxyUrl;

	/** The LDAP service access id that the CMAUTH token of a reply is stored under. */
	public String serviceAccessId;
	/** Sent as X-CM-Authorization. */
	public String cmAuthToken;
	/** Check-in HMAC, sent as X-CM-HMAC. */
	public String hmac;
	/** Attendance v2 check-in HMAC, sent as X-CM-ATM2-HMAC. */
	public String atm2HMAC;

	// Resolves every external entity to empty content so a reply can never make the parser read
	// anything else
	private static final EntityResolver NO_EXTERNAL_ENTITIES = new EntityResolver() {
		@Override
		public InputSource resolveEntity(String publicId, String systemId) {
			// An empty reader gives every DOCTYPE or entity reference an empty body instead of
			// failing the parse.
			return new InputSource(new StringReader(""));
		}
	};

	/**
	 * Leaves all fields null; set at least url and a payload before calling.
	 */
	public ServiceConnect() {
	}

	public ServiceConnect(cmApp app, String url) {
		this.app = app;
		this.url = url;
	}

	/**
	 * POSTs dom4jpayload (or payload when there is no document) to url. Runs on the calling thread
	 * until the reply is read, so it must not be called on the UI thread.
	 */
	public HashMap<String, Object> callService() {
		if (dom4jpayload != null) {
			// Serialised on every call, so a payload set directly is overwritten whenever a
			// document is present.
			payload = dom4jpayload.asXML();
		}
		// A null payload is sent as an empty body by sendXML.
		return sendXML(url, payload);
	}

	/**
	 * POSTs an already serialised request body to endPoint; used by the upload queue, where the
	 * HMAC is set per item before each call.
	 */
	public HashMap<String, Object> callService(Context context, String endPoint, String requestBody) {
		// The app is taken from the context only when none is set, so the default credentials and
		// the localised error text become available.
		if (app == null && context != null && context.getApplicationContext() instanceof cmApp) {
			app = (cmApp) context.getApplicationContext();
		}
		// Stored on the instance, so a later callService() without arguments resends this body;
		// dom4jpayload is not consulted here.
		url = endPoint;
		payload = requestBody;
		return sendXML(url, payload);
	}

	/**
	 * POSTs the JSON request to url and returns the JSON reply. Throws when there is no reply or it
	 * is not a JSON object.
	 */
	public JSONObject callJSONService(JSONObject request) throws IOException, JSONException {
		// Not opened through openConnection, so the proxy settings are not applied to JSON calls.
		HttpURLConnection con = HttpClientGenerator.getHttpURLConnectionJSON(url, "POST");
		if (con == null) {
			throw new IOException("No connection for " + url);
		}
		// false: only the explicit basicAuth fields are sent, never the app's default credentials.
		addHeaders(con, false);
		con.setDoOutput(true);
		writeBody(con, request.toString());
		// readReply also returns the body of an error status, so a JSON error body is returned
		// rather than thrown; a body that is not a JSON object throws JSONException.
		return new JSONObject(readReply(con));
	}

	/**
	 * Reads a real-time availability feed (XML) from url and returns, for each position the feed
	 * lists, its reference and the note to show. The params are the service details of
	 * cmApp.getDetailsForService: positionBaseXPath selects the positions, positionRefXPath (relative
	 * to a position) gives the reference, each noteXPaths_N gives a value that replaces %N in
	 * notesFormat, and dateXPath gives a date, read with parseDateFormat and written with
	 * outputDateFormat, that replaces %date. Without a notesFormat the values are joined with
	 * spaces. The request is a GET, or a POST of dom4jpayload when one is set.
	 */
	public HashMap<String, String> callPCAvailabilityService(HashMap<String, String> params) throws Exception {
		String methodTag = Dbg.getMethodTag(TAG, "callPCAvailabilityService");
		HashMap<String, String> result = new HashMap<String, String>();

		String body = dom4jpayload != null ? dom4jpayload.asXML() : null;
		// Goes through openConnection, so the proxy and default credentials apply here, unlike
		// callJSONService.
		HttpURLConnection con = openConnection(url, body != null ? "POST" : "GET");
		if (con == null) {
			throw new IOException("No connection for " + url);
		}
		if (body != null) {
			con.setDoOutput(true);
			writeBody(con, body);
		}
		// Any failure here, and any parse failure below, propagates to the caller; this method
		// never produces a fault map.
		String reply = readReply(con);

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Together with the resolver below, entity references are neither expanded from outside
		// sources nor fetched.
		factory.setExpandEntityReferences(false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		builder.setEntityResolver(NO_EXTERNAL_ENTITIES);
		org.w3c.dom.Document feed = builder.parse(new InputSource(new StringReader(reply)));

		XPath xpath = XPathFactory.newInstance().newXPath();
		// Each node found here becomes the context for the relative ref, note and date XPaths
		// below.
		NodeList positions = (NodeList) xpath.evaluate(params.get("positionBaseXPath"), feed, XPathConstants.NODESET);

		// Note indexes in ascending order; they are replaced highest first, so %12 goes before %1
		ArrayList<String> noteIndexes = new ArrayList<String>();
		for (String key : params.keySet()) {
			if (key.startsWith("noteXPaths_")) {
				noteIndexes.add(key.substring("noteXPaths_".length()));
			}
		}
		Collections.sort(noteIndexes, new Comparator<String>() {
			@Override
			public int compare(String a, String b) {
				// Shorter strings first, then lexical order, which is numeric order for plain
				// digit strings: "10", "2", "1" sorts to "1", "2", "10".
				return a.length() != b.length() ? a.length() - b.length() : a.compareTo(b);
			}
		});

		String notesFormat = params.get("notesFormat");
		String dateXPath = params.get("dateXPath");

		for (int i = 0; i < positions.getLength(); i++) {
			Node position = positions.item(i);
			// The String form of evaluate gives "" when nothing matches, so positions without a
			// reference are skipped.
			String ref = xpath.evaluate(params.get("positionRefXPath"), position);
			if (ref == null || ref.length() == 0) {
				continue;
			}
			String note;
			if (notesFormat != null && notesFormat.length() > 0) {
				note = notesFormat;
				// With notesFormat "%1 of %12" and indexes 1 and 12, %12 is replaced first; the
				// other way round, "%1" would eat the start of "%12" and leave a stray "2".
				for (int n = noteIndexes.size() - 1; n >= 0; n--) {
					String index = noteIndexes.get(n);
					note = note.replace("%" + index, xpath.evaluate(params.get("noteXPaths_" + index), position));
				}
			} else {
				StringBuilder joined = new StringBuilder();
				// Ascending index order. Empty values are dropped, so values "3", "" and "free"
				// join to "3 free" with no double space.
				for (String index : noteIndexes) {
					String value = xpath.evaluate(params.get("noteXPaths_" + index), position);
					if (value.length() > 0) {
						joined.append(joined.length() > 0 ? " " : "").append(value);
					}
				}
				note = joined.toString();
			}
			if (dateXPath != null && dateXPath.length() > 0) {
				// formatFeedDate returns the raw text when formats are missing or parsing fails,
				// so a note always gets some value for %date.
				note = note.replace("%date", formatFeedDate(xpath.evaluate(dateXPath, position),
						params.get("parseDateFormat"), params.get("outputDateFormat")));
			}
			// Two positions with the same reference leave only the later note.
			result.put(ref, note);
		}
		Dbg.d(methodTag, "Availability for " + result.size() + " positions");
		return result;
	}

	/**
	 * Turns a reply document into nested maps (see the class comment), taking off a SOAP Envelope
	 * and Body and copying a fault's faultcode and faultstring to the top.
	 */
	public static HashMap<String, Object> parsedom4jXMLDoc(Document doc) {
		HashMap<String, Object> result = new HashMap<String, Object>();
		// An empty map rather than a fault, so callers see neither data nor a faultstring.
		if (doc == null || doc.getRootElement() == null) {
			return result;
		}
		// The walk reads an element's children, so the root goes under a holder to be read by name
		Element holder = DocumentHelper.createElement("holder");
		// A copy is used because an element can have only one parent, and moving the root would
		// change the caller's document.
		holder.add(doc.getRootElement().createCopy());
		NetworkHelper.dom4jExploreSerialisedXML(holder, result, false);

		// Only a map is unwrapped; an empty Envelope (stored as a String) leaves the result as it
		// is.
		if (result.get("Envelope") instanceof HashMap) {
			result = (HashMap<String, Object>) result.get("Envelope");
		}
		if (result.get("Body") instanceof HashMap) {
			result = (HashMap<String, Object>) result.get("Body");
		}
		if (result.get("Fault") instanceof HashMap) {
			HashMap<String, Object> fault = (HashMap<String, Object>) result.get("Fault");
			// A faultcode already present next to the Fault is kept; a missing one is not copied
			// as null.
			if (!result.containsKey("faultcode") && fault.get("faultcode") != null) {
				result.put("faultcode", fault.get("faultcode"));
			}
			if (!result.containsKey("faultstring")) {
				// Always present once a Fault map exists, even if empty, so a check for the
				// "faultstring" key catches every fault.
				result.put("faultstring", fault.get("faultstring") != null ? fault.get("faultstring") : "");
			}
		}
		return result;
	}

	private HashMap<String, Object> sendXML(String target, String body) {
		// Both public callService overloads arrive here, hence the tag.
		String methodTag = Dbg.getMethodTag(TAG, "callService");
		HttpURLConnection con = openConnection(target, "POST");
		if (con == null) {
			Dbg.e(methodTag, "No connection for " + target);
			return clientFault();
		}
		String reply;
		try {
			con.setDoOutput(true);
			writeBody(con, body != null ? body : "");
			reply = readReply(con);
		} catch (Exception e) {
			Dbg.e(methodTag, "Request to " + target + " failed", e);
			return clientFault();
		}

		if (reply.trim().length() == 0) {
			// An empty reply with an error status is a fault. Otherwise, including an unreadable
			// status (-1), it is an empty success map.
			return responseCode(con) >= 400 ? clientFault() : new HashMap<String, Object>();
		}
		try {
			SAXReader reader = new SAXReader();
			reader.setEntityResolver(NO_EXTERNAL_ENTITIES);
			// Joins adjacent text nodes, so an element's text is seen as one value.
			reader.setMergeAdjacentText(true);
			Document doc = reader.read(new ByteArrayInputStream(reply.getBytes(Charset.forName("UTF-8"))));
			return parsedom4jXMLDoc(doc);
		} catch (Exception e) {
			Dbg.e(methodTag, "Reply from " + target + " is not XML (HTTP " + responseCode(con) + ")", e);
			return clientFault();
		}
	}

	/** Opens the connection to target, or to the proxy, with the headers this request needs. */
	private HttpURLConnection openConnection(String target, String method) {
		// uniProxy alone is not enough; without a non-empty proxyAddress the request goes direct.
		boolean viaProxy = uniProxy && proxyAddress != null && proxyAddress.length() > 0;
		HttpURLConnection con = HttpClientGenerator.getHttpURLConnection(viaProxy ? proxyAddress : target, method);
		if (con == null) {
			return null;
		}
		if (viaProxy) {
			if (proxyKey != null) {
				con.addRequestProperty("X-CM-Proxy-Key", proxyKey);
			}
			con.addRequestProperty("X-CM-Proxy-Url", proxyUrl != null && proxyUrl.length() > 0 ? proxyUrl : target);
		}
		// true: the XML and availability requests may use the app's default credentials.
		addHeaders(con, true);
		return con;
	}

	/**
	 * Basic auth from basicAuthUser and basicAuthPassword; without both, and when useDefaults is
	 * set, from the app's authBasicUser and authBasicPass. Then the CMAUTH token and the HMACs.
	 */
	private void addHeaders(HttpURLConnection con, boolean useDefaults) {
		String user = basicAuthUser;
		String pass = basicAuthPassword;
		// If either explicit value is missing, both are replaced from the defaults; if a default
		// is missing, no Authorization header is sent.
		if ((user == null || pass == null) && useDefaults && app != null && app.defaults != null) {
			user = app.defaults.getProperty("authBasicUser");
			pass = app.defaults.getProperty("authBasicPass");
		}
		if (user != null && pass != null) {
			String secureString = user + ":" + pass;
			// NO_WRAP keeps the value on one line, as a header must be; user "a", password "b"
			// gives "a:b", sent as "Basic YTpi".
			con.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(secureString.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP));
		}
		if (cmAuthToken != null) {
			con.setRequestProperty("X-CM-Authorization", cmAuthToken);
		}
		if (hmac != null) {
			con.setRequestProperty("X-CM-HMAC", hmac);
		}
		if (atm2HMAC != null) {
			con.setRequestProperty("X-CM-ATM2-HMAC", atm2HMAC);
		}
		if (serviceAccessId != null) {
			// openConnectionCheckRedirects stores a CMAUTH token found in the reply under this id
			HttpClientGenerator.serviceaccessId = serviceAccessId;
		}
	}

	private static void writeBody(HttpURLConnection con, String body) throws IOException {
		// Closed in finally, so a failed write still releases the stream.
		OutputStream os = con.getOutputStream();
		try {
			os.write(body.getBytes(Charset.forName("UTF-8")));
		} finally {
			os.close();
		}
	}

	/** The reply body, also for an error status (a SOAP fault comes back with HTTP 500). */
	private static String readReply(HttpURLConnection con) throws IOException {
		InputStream is;
		try {
			is = HttpClientGenerator.openConnectionCheckRedirects(con);
		} catch (IOException e) {
			is = con.getErrorStream();
			if (is == null) {
				// With no error body, the original failure goes to the caller.
				throw e;
			}
			// The error stream is not unzipped for us, so a gzip-encoded error body is wrapped
			// here.
			if ("gzip".equalsIgnoreCase(con.getContentEncoding())) {
				is = new GZIPInputStream(is);
			}
		}
		try {
			return NetworkHelper.convertStreamToString(is);
		} finally {
			if (is != null) {
				is.close();
			}
		}
	}

	/**
	 * -1 when the status cannot be read; sendXML treats that as below 400.
	 */
	private static int responseCode(HttpURLConnection con) {
		try {
			return con.getResponseCode();
		} catch (IOException e) {
			return -1;
		}
	}

	/** A fault result for a request that got no usable reply. */
	private HashMap<String, Object> clientFault() {
		// Used when there is no app or the localised text cannot be loaded.
		String message = "Connection error";
		try {
			if (app != null) {
				message = DataHelper.getDatabaseString(app.getString(R.string.lp_connectionError));
			}
		} catch (Exception e) {
			Dbg.e(TAG, "No connection error text", e);
		}
		HashMap<String, Object> fault = new HashMap<String, Object>();
		fault.put("faultcode", "Client");
		fault.put("faultstring", message);
		HashMap<String, Object> result = new HashMap<String, Object>();
		// The same shape parsedom4jXMLDoc gives a SOAP fault, both nested and copied to the top,
		// so callers handle both alike.
		result.put("Fault", fault);
		result.put("faultcode", "Client");
		result.put("faultstring", message);
		return result;
	}

	private static String formatFeedDate(String value, String parseFormat, String outputFormat) {
		if (value == null || value.length() == 0 || parseFormat == null || parseFormat.length() == 0
				|| outputFormat == null || outputFormat.length() == 0) {
			// Missing value or formats leave the value unchanged (null becomes "").
			return value != null ? value : "";
		}
		try {
			// Locale.UK fixes month and day names for both parsing and output, whatever the device
			// locale; a parse failure returns the raw value.
			return new SimpleDateFormat(outputFormat, Locale.UK).format(new SimpleDateFormat(parseFormat, Locale.UK).parse(value));
		} catch (Exception e) {
			return value;
		}
	}
}
