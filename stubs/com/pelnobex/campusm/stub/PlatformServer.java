package com.pelnobex.campusm.stub;

// Stands in for the campusM platform server: the XML operations the app POSTs (answered by the local
// name of the request's root element), the web pages it loads, and the profile groups' sign-in
// endpoints; also the files the app downloads and a Moodle site's token and upload services.
// Plain JDK (com.sun.net.httpserver + DOM), data from stubs/platform-data.xml, state in memory.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class PlatformServer {

	/** The one setting: system property platform.port, else environment PLATFORM_PORT, else 8765. */
	public static final int DEFAULT_PORT = 8765;
	static final String NS = "http://campusm.gw.com/campusm";
	static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";

	interface Op {
		Element answer(Element req, String path, Document out) throws Exception;
	}

	/** Operations by the local name of the request's root element; later jobs add theirs here. */
	static final Map<String, Op> OPS = new HashMap<>();
	static {
		OPS.put("listAvailableOrganisationsRequest", PlatformServer::listOrganisations);
		OPS.put("listAvailableProfilesRequest", PlatformServer::listProfiles);
		OPS.put("getCurrentProfileRequest", PlatformServer::currentProfile);
		OPS.put("startupRequest", PlatformServer::startup);
		OPS.put("setupUserRequest", PlatformServer::setupUser);
		OPS.put("userLoginRequest", PlatformServer::userLogin);
		OPS.put("forgottenPassword", PlatformServer::forgottenPassword);
		OPS.put("updatePerson", PlatformServer::updatePerson);
		OPS.put("login", PlatformServer::groupLogin);
		OPS.put("cachedMapPositionRequest", PlatformServer::cachedMapPosition);
		OPS.put("retrieveFavouritesRequest", PlatformServer::retrieveFavourites);
		OPS.put("updateFavouritesRequest", PlatformServer::updateFavourites);
		OPS.put("cachedPocketGuideRequest", PlatformServer::cachedPocketGuide);
		OPS.put("directorySearch", PlatformServer::directorySearch);
		OPS.put("listAvailableFeedsRequest", PlatformServer::listFeeds);
		OPS.put("updateRssSubsRequest", PlatformServer::updateRssSubs);
		OPS.put("propertiesRequest", PlatformServer::properties);
		OPS.put("userLoginOAuth", PlatformServer::userLoginOAuth);
		OPS.put("oAuthToken", PlatformServer::oAuthToken);
		OPS.put("setPersonalisationConfigRequest", PlatformServer::setPersonalisationConfig);
		OPS.put("positionActionRequest", PlatformServer::positionActions);
		OPS.put("enterBeaconRegionRequest", PlatformServer::enterBeaconRegion);
		OPS.put("createStudentRequest", PlatformServer::createStudent);
		OPS.put("retrieveAlertSubscriptions", PlatformServer::alertSubscriptions);
		OPS.put("updateAlertSubscriptions", PlatformServer::updateAlertSubscriptions);
		OPS.put("updateDistanceSetting", PlatformServer::updateDistanceSetting);
		OPS.put("submitUserFeedback", PlatformServer::userSubmission);
		OPS.put("submitUserProblem", PlatformServer::userSubmission);
		OPS.put("submitUserIdea", PlatformServer::userSubmission);
		OPS.put("viewAlertsRequest", PlatformServer::viewAlerts);
		OPS.put("readAlertsRequest", (req, path, out) -> markAlerts(req, "read", out));
		OPS.put("deleteAlertsRequest", (req, path, out) -> markAlerts(req, "deleted", out));
		OPS.put("calendarViews", PlatformServer::calendarViews);
		OPS.put("retrieveCalendar", PlatformServer::retrieveCalendar);
		OPS.put("getMyAttendanceCheckInsRequest", PlatformServer::attendanceCheckIns);
		OPS.put("checkInOutRequest", PlatformServer::checkIn);
		OPS.put("checkInProblemRequest", PlatformServer::checkInProblem);
		OPS.put("oAuthRefresh", PlatformServer::oAuthRefresh);
		OPS.put("setupCouncilAlerts", PlatformServer::setupCouncilAlerts);
		OPS.put("schoolfinderRequest", PlatformServer::schoolFinder);
		OPS.put("reportItOptionsRequest", PlatformServer::reportIt);
		OPS.put("attendanceCheckInRequest", PlatformServer::attendanceCheckIn);
		OPS.put("attendanceCheckInHistoryRequest", PlatformServer::attendanceCheckInHistory);
		OPS.put("retrieveLecturerStudentListRequest", PlatformServer::lecturerStudentList);
		OPS.put("insightCaptureServiceRequest", PlatformServer::insightCapture);
	}

	/** The exchange being answered, for the operations that read its headers. */
	static final ThreadLocal<HttpExchange> EXCHANGE = new ThreadLocal<>();
	/** Web sign-in state: SSO sessions (cookie ssoSession) and OAuth codes and access tokens, each -> {directory, username}. */
	static final Map<String, String[]> ssoSessions = new HashMap<>();
	static final Map<String, String[]> oauthCodes = new HashMap<>();
	static final Map<String, String[]> oauthTokens = new HashMap<>();
	/** HMAC-SHA256 key of the cmAuthToken JWTs the CMAUTH page hands out. */
	static final String JWT_KEY = "stub-cmauth-key";

	/** A 1x1 PNG, served for every path under /img/. */
	static final byte[] PNG = java.util.Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");

	static HttpServer server;
	static String base;
	static Element data;
	/** personId -> fields (email, password, firstname, surname, profileId, org, ...). */
	static final Map<String, Map<String, String>> people = new LinkedHashMap<>();
	/** "operation path profileId" of each POST answered since the data was loaded, oldest first. */
	public static final List<String> calls = new ArrayList<>();
	static int nextPersonId = 7001;
	/** personId -> the positions element of that person's last updateFavourites. */
	static final Map<String, Element> favourites = new HashMap<>();
	/** What the stand-in keeps, by operation (feedback, problem and idea reports, Moodle uploads): the fields sent. */
	static final Map<String, List<Map<String, String>>> kept = new LinkedHashMap<>();

	public static int port() {
		String p = System.getProperty("platform.port", System.getenv("PLATFORM_PORT"));
		return p == null || p.isEmpty() ? DEFAULT_PORT : Integer.parseInt(p.trim());
	}

	public static synchronized void start() throws Exception {
		start(port());
	}

	/** Starts on 127.0.0.1:port with a fresh copy of the data file (people added before are gone). */
	public static synchronized void start(int port) throws Exception {
		if (server != null) {
			return;
		}
		load();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", PlatformServer::serve);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		System.out.println("[platform] stand-in listening on " + base);
	}

	/** Starts again after stop() with the state kept (people set up, what was kept): a server that was down for a while. */
	public static synchronized void resume() throws Exception {
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port()), 0);
			server.createContext("/", PlatformServer::serve);
			server.start();
		}
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? Integer.parseInt(args[0]) : port());
	}

	/** stubs/platform-data.xml (or system property platform.data), else platform-data.xml on the classpath. */
	static void load() throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		File file = new File(System.getProperty("platform.data", "stubs/platform-data.xml"));
		data = (file.exists() ? f.newDocumentBuilder().parse(file)
				: f.newDocumentBuilder().parse(PlatformServer.class.getResourceAsStream("/platform-data.xml"))).getDocumentElement();
		people.clear();
		favourites.clear();
		calls.clear();
		kept.clear();
		students.clear();
		for (Element s : kids(data, "student")) {
			students.add(new LinkedHashMap<>(Map.of("firstName", s.getAttribute("firstName"), "lastName", s.getAttribute("lastName"), "emailAddress", s.getAttribute("emailAddress"))));
		}
		ssoSessions.clear();
		oauthCodes.clear();
		oauthTokens.clear();
		oauthRefreshTokens.clear();
		alertState.clear();
		beaconVisits.clear();
		nextPersonId = 7001;
		for (Element org : kids(data, "org")) {
			for (Element p : kids(org, "person")) {
				Map<String, String> person = new LinkedHashMap<>();
				NamedNodeMap at = p.getAttributes();
				for (int i = 0; i < at.getLength(); i++) {
					person.put(at.item(i).getNodeName(), at.item(i).getNodeValue());
				}
				person.put("org", org.getAttribute("code"));
				people.put(person.get("personId"), person);
			}
		}
	}

	static void serve(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath();
			byte[] body;
			String type = "text/xml; charset=utf-8";
			int status = 200;
			if (path.startsWith("/sso/") || path.startsWith("/cmauth/") || path.startsWith("/oauth/")) {
				signInPage(ex, path);
				return;
			}
			String[] routed = route(ex, path);
			if (routed != null) {
				System.out.println("[platform] " + ex.getRequestMethod() + " " + path + " -> " + routed[0]);
				body = routed[1].getBytes(StandardCharsets.UTF_8);
				ex.getResponseHeaders().set("Content-Type", routed[0]);
				ex.sendResponseHeaders(200, body.length);
				try (OutputStream os = ex.getResponseBody()) {
					os.write(body);
				}
				return;
			}
			EXCHANGE.set(ex);
			// A form a web page posts (postURL) is answered by the page at its path.
			if ("POST".equals(ex.getRequestMethod()) && page(path) == null) {
				body = answer(ex.getRequestBody(), path).getBytes(StandardCharsets.UTF_8);
			} else if (path.startsWith("/img/")) {
				// every image the data names (icons, splash, menu images): one small PNG
				body = PNG;
				type = "image/png";
			} else {
				String page = page(path, ex.getRequestURI().getRawQuery());
				status = page == null ? 404 : 200;
				type = "text/html; charset=utf-8";
				body = (page == null ? "<html><body>Not found</body></html>" : page).getBytes(StandardCharsets.UTF_8);
				if (page == null && path.endsWith(".png")) {
					// Images (map images, icons): a plain 256x256 picture, its colour taken from the path.
					java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(256, 256, java.awt.image.BufferedImage.TYPE_INT_RGB);
					java.awt.Graphics2D g = img.createGraphics();
					g.setColor(new java.awt.Color(path.hashCode() & 0xFFFFFF));
					g.fillRect(0, 0, 256, 256);
					g.dispose();
					java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
					javax.imageio.ImageIO.write(img, "png", png);
					status = 200;
					type = "image/png";
					body = png.toByteArray();
				}
				System.out.println("[platform] GET " + path + " -> " + status);
			}
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(status, body.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(body);
			}
		} catch (Exception e) {
			e.printStackTrace();
			ex.close();
		}
	}

	/** Answers one POSTed document (bare, or inside a SOAP envelope) with the reply's XML text. */
	static synchronized String answer(InputStream in, String path) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		Document out = f.newDocumentBuilder().newDocument();
		String opName = "?";
		Element reply;
		try {
			Element req = f.newDocumentBuilder().parse(in).getDocumentElement();
			if ("Envelope".equals(req.getLocalName())) {
				req = kids(kid(req, "Body"), null).get(0);
			}
			opName = req.getLocalName();
			calls.add((opName + " " + path + " " + text(req, "profileId")).trim());
			Op op = OPS.get(opName);
			reply = op == null ? fault(out, "Unknown operation " + opName) : op.answer(req, path, out);
		} catch (Exception e) {
			e.printStackTrace();
			reply = fault(out, "Server error: " + e);
		}
		System.out.println("[platform] " + opName + " " + path + " -> " + reply.getNodeName()
				+ ("returnStatus".equals(reply.getNodeName()) ? " " + text(reply, "type") + " " + text(reply, "desc") : ""));
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		if ("returnStatus".equals(reply.getNodeName())) {
			write(reply, sb);
		} else {
			sb.append("<soap:Envelope xmlns:soap=\"").append(SOAP).append("\"><soap:Body>");
			write(reply, sb);
			sb.append("</soap:Body></soap:Envelope>");
		}
		return sb.toString();
	}

	static String page(String path) {
		for (Element p : kids(data, "page")) {
			String at = p.getAttribute("path");
			if (path.equals(at) || (at.endsWith("/") && path.startsWith(at))) {
				return p.getTextContent().replace("${base}", base);
			}
		}
		return null;
	}

	/**
	 * A page with user and password attributes (a web app of a service with credentials) answers a
	 * request without them, or with others, by the service's returnStatus.
	 */
	static String page(String path, String query) {
		for (Element p : kids(data, "page")) {
			String q = "&" + query + "&";
			if (p.hasAttribute("user") && path.equals(p.getAttribute("path")) && (!q.contains("&username=" + p.getAttribute("user") + "&")
					|| !q.contains("&password=" + p.getAttribute("password") + "&"))) {
				return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><returnStatus><type>E</type><desc>Not authorised</desc></returnStatus>";
			}
		}
		return page(path);
	}

	// ---- operations ----

	static Element listOrganisations(Element req, String path, Document out) {
		Element org = org(text(req, "orgCode"), text(req, "password"));
		if (org == null) {
			return badOrg(out);
		}
		Element r = response(out, "listAvailableOrganisationsResponse");
		copy(kid(data, "labels"), add(r, "labels", null));
		if (kid(data, "appSelection") != null) {
			add(r, "appSelection", text(data, "appSelection"));
		}
		Element orgs = add(r, "organisations", null);
		for (Element o : kids(data, "org")) {
			if (o.hasAttribute("dcUrl")) {
				Element e = add(orgs, "organisation", null);
				add(e, "orgCode", o.getAttribute("code"));
				add(e, "orgMobilePassword", o.getAttribute("password"));
				add(e, "appName", o.getAttribute("name"));
				add(e, "appIcon", o.getAttribute("icon"));
				add(e, "dcUrl", o.getAttribute("dcUrl"));
			}
		}
		return r;
	}

	static Element listProfiles(Element req, String path, Document out) {
		Element org = org(text(req, "orgCode"), text(req, "orgMobilePassword"));
		if (org == null) {
			return badOrg(out);
		}
		Element r = response(out, "listAvailableProfilesResponse");
		copy(kid(org, "profiles"), r);
		return r;
	}

	static Element currentProfile(Element req, String path, Document out) {
		Element org = org(text(req, "orgCode"), text(req, "orgMobilePassword"));
		if (org == null) {
			return badOrg(out);
		}
		Map<String, String> p = person(org, text(req, "personId"));
		if (p == null) {
			return status(out, "E", "Person not found");
		}
		Element r = response(out, "getCurrentProfileResponse");
		add(r, "profileId", p.get("profileId"));
		return r;
	}

	static Element startup(Element req, String path, Document out) {
		Element org = org(text(req, "orgCode"), null);
		if (org == null) {
			return badOrg(out);
		}
		Map<String, String> p = person(org, text(req, "personId"));
		if (p == null || !p.get("password").equals(text(req, "password"))) {
			return status(out, "E", "Not authorised.");
		}
		Element sd = startupData(org, text(req, "profileId"));
		if (sd == null) {
			return status(out, "E", "Unknown profile " + text(req, "profileId"));
		}
		p.put("profileId", text(req, "profileId"));
		Element details = add(response(out, "startupResponse"), "personDetails", null);
		copy(sd, details);
		// The menu is left out when the app already holds this version of it.
		if (kid(details, "menu") != null && text(sd, "menuUpd").equals(text(req, "menuLastUpdated"))) {
			details.removeChild(kid(details, "menu"));
		}
		// The content dates follow the org's map and pocket guide data, the favourites date the person's last update.
		Element maps = kid(org, "cachedMapPositionResponse");
		if (maps != null) {
			add(details, "mapsUpd", text(maps, "mapsLastUpdated"));
			add(details, "locationsLastUpdated", text(maps, "locationsLastUpdated"));
		}
		if (kid(org, "cachedGuideItems") != null) {
			add(details, "pocketGuideLastUpdated", text(kid(org, "cachedGuideItems"), "pocketGuideLastUpdated"));
		}
		add(details, "favouritesLastUpdated", p.getOrDefault("favouritesLastUpdated", "2024-01-01T00:00:00+0000"));
		if (p.containsKey("distanceSetting")) {
			Element d = kid(details, "distanceSetting");
			(d != null ? d : add(details, "distanceSetting", null)).setTextContent(p.get("distanceSetting"));
		}
		if (p.containsKey("feeds") || sd.hasAttribute("feeds")) {
			subscribedFeeds(org, p.containsKey("feeds") ? p.get("feeds") : sd.getAttribute("feeds"), details);
		}
		// A person's flags (data attributes) and kept home page personalisation (setPersonalisationConfig).
		for (String f : new String[] {"forceUpgrade", "forceLogout", "useBiometrics", "biometricsTimeout", "logLevel"}) {
			if (p.containsKey(f)) {
				add(details, f, p.get(f));
			}
		}
		if (kid(details, "personalisation") != null && p.containsKey("personConfigJson")) {
			add(kid(details, "personalisation"), "personConfigJson", p.get("personConfigJson"));
			add(details, "personalisationLastUpdated", p.get("personalisationLastUpdated"));
		}
		return (Element) details.getParentNode();
	}

	/** Keeps the home page personalisation of a person, with the time it was kept. */
	static Element setPersonalisationConfig(Element req, String path, Document out) {
		Map<String, String> p = people.get(text(req, "personId"));
		if (p == null || !p.get("password").equals(text(req, "password"))) {
			return status(out, "E", "Not authorised.");
		}
		p.put("personConfigJson", text(req, "personConfigJson"));
		p.put("personalisationLastUpdated", new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", java.util.Locale.UK).format(new java.util.Date()));
		Element r = response(out, "setPersonalisationConfigResponse");
		add(r, "userPersonalisationLastUpdated", p.get("personalisationLastUpdated"));
		return r;
	}

	static Element setupUser(Element req, String path, Document out) {
		Element org = org(text(req, "orgCode"), text(req, "orgMobilePassword"));
		if (org == null) {
			return badOrg(out);
		}
		String profileId = text(req, "profileId");
		Element group = groupOf(org, profileId);
		if (group == null) {
			return status(out, "E", "Unknown profile " + profileId);
		}
		String email = text(req, "emailAddress");
		String password = text(req, "password");
		Map<String, String> p = person(org, text(req, "personId"));
		Map<String, String> owner = email.isEmpty() ? null : byEmail(org, email);
		if (p != null && owner != null && owner != p) {
			return status(out, "E", email + " is registered to another person.");
		}
		if (p == null && owner != null) {
			// A group that signs in elsewhere (LDAP, SSO, CMAUTH, OAuth) links the account again; others may not.
			if (kid(group, "authAccess") == null && !"OAUTH".equals(text(group, "type"))) {
				return status(out, "E", "This email address is already registered. Please sign in.");
			}
			p = owner;
		}
		if (p == null) {
			p = new LinkedHashMap<>();
			p.put("personId", String.valueOf(nextPersonId++));
			p.put("org", org.getAttribute("code"));
			p.put("optOut", "N");
			people.put(p.get("personId"), p);
		}
		if (email.isEmpty()) {
			// the app knows a guest by this domain (DataHelper.isAnonEmail)
			email = p.containsKey("email") ? p.get("email") : "guest" + p.get("personId") + "@anonymous_campusm.com";
		}
		if (password.isEmpty() || "x".equals(password)) {
			password = UUID.randomUUID().toString().substring(0, 8);
		}
		p.put("email", email);
		p.put("password", password);
		p.put("profileId", profileId);
		for (String[] f : new String[][] {{"firstName", "firstname"}, {"surname", "surname"}}) {
			if (kid(req, f[0]) != null || !p.containsKey(f[1])) {
				p.put(f[1], text(req, f[0]));
			}
		}
		Element r = response(out, "setupUserResponse");
		add(r, "personId", p.get("personId"));
		add(r, "password", password);
		add(r, "generatedEmailAddress", email);
		return r;
	}

	static Element userLogin(Element req, String path, Document out) {
		Element org = org(text(req, "orgCode"), null);
		if (org == null) {
			return badOrg(out);
		}
		Map<String, String> p = byEmail(org, text(req, "emailAddress"));
		if (p == null || text(req, "password").isEmpty() || !p.get("password").equals(text(req, "password"))) {
			return status(out, "E", "The email address or password is not correct.");
		}
		Element r = response(out, "userLoginResponse");
		add(r, "personId", p.get("personId"));
		add(r, "firstname", p.get("firstname"));
		add(r, "surname", p.get("surname"));
		add(r, "optOut", p.get("optOut"));
		return r;
	}

	static Element forgottenPassword(Element req, String path, Document out) {
		Element org = org(text(req, "orgCode"), text(req, "orgMobilePassword"));
		if (org == null) {
			return badOrg(out);
		}
		Map<String, String> p = byEmail(org, text(req, "emailAddress"));
		if (p == null) {
			return status(out, "E", "No account uses this email address.");
		}
		System.out.println("[platform] password reminder for " + p.get("email") + ": " + p.get("password"));
		return status(out, "S", "Your password has been sent to " + p.get("email"));
	}

	static Element updatePerson(Element req, String path, Document out) {
		Map<String, String> p = people.get(text(req, "personId"));
		if (p == null || !p.get("password").equals(text(req, "currentPassword"))) {
			return status(out, "E", "Not authorised");
		}
		String email = text(req, "emailAddress");
		Map<String, String> other = email.isEmpty() ? null : byEmail(org(p.get("org"), null), email);
		if (other != null && other != p) {
			return status(out, "E", "This email address is already registered.");
		}
		String[][] fields = {{"newPassword", "password"}, {"emailAddress", "email"}, {"firstName", "firstname"}, {"surname", "surname"}};
		for (String[] f : fields) {
			if (!text(req, f[0]).isEmpty()) {
				p.put(f[1], text(req, f[0]));
			}
		}
		return status(out, "S", "Your details have been updated.");
	}

	/** A profile group's authEndpoint (/auth/<groupId>/login): username and password (or the CMAUTH page's token in X-CM-Authorization) in, attributes and roles out. */
	static Element groupLogin(Element req, String path, Document out) {
		String username = text(req, "username");
		String password = text(req, "password");
		String token = EXCHANGE.get() == null ? null : EXCHANGE.get().getRequestHeaders().getFirst("X-CM-Authorization");
		boolean tokenOk = token != null && username.equalsIgnoreCase(claims(token).get("username"));
		if (password.isEmpty() && !tokenOk) {
			return status(out, "E", "password is empty");
		}
		for (Element org : kids(data, "org")) {
			for (Element dir : kids(org, "directory")) {
				if (!path.contains("/auth/") || path.contains("/auth/" + dir.getAttribute("group") + "/")) {
					for (Element u : kids(dir, "user")) {
						if (u.getAttribute("username").equalsIgnoreCase(username) && (tokenOk || u.getAttribute("password").equals(password))) {
							return loginResponse(u, out);
						}
					}
				}
			}
		}
		return status(out, "E", "Not authorised");
	}

	/** loginResponse{attrs.attributeitem[], roleNames.roleName[], rolesLoadFailed} of a directory user. */
	static Element loginResponse(Element u, Document out) {
		Element r = response(out, "loginResponse");
		Element attrs = add(r, "attrs", null);
		for (Element a : kids(u, "attr")) {
			Element item = add(attrs, "attributeitem", null);
			add(item, "attributeDisplayName", a.getAttribute("name"));
			add(item, "attributeValue", a.getTextContent());
		}
		Element roles = add(r, "roleNames", null);
		for (String role : u.getAttribute("roles").split("[ ,]+")) {
			add(roles, "roleName", role);
		}
		add(r, "rolesLoadFailed", "false");
		return r;
	}

	/** An ADDRESS group's attribute selector (its authEndpoint path): the addresses there with this postcode, all for an empty one. */
	static Element properties(Element req, String path, Document out) {
		String postcode = text(req, "postcode").replace(" ", "");
		Element r = response(out, "propertiesResponse");
		Element locations = add(r, "locations", null);
		for (Element org : kids(data, "org")) {
			for (Element a : kids(org, "addresses")) {
				for (Element l : path.equals(a.getAttribute("path")) ? kids(a, "location") : new ArrayList<Element>()) {
					if (postcode.isEmpty() || text(l, "postcode").replace(" ", "").equalsIgnoreCase(postcode)) {
						locations.appendChild(out.importNode(l, true));
					}
				}
			}
		}
		if (!locations.hasChildNodes()) {
			out.removeChild(r);
			return status(out, "E", "No addresses found for " + text(req, "postcode"));
		}
		return r;
	}

	/** The OAuth sign-in: a code from the authorize page (or a token issued here) names a directory user, whose platform account is found by email or made. */
	static Element userLoginOAuth(Element req, String path, Document out) {
		Element org = org(text(req, "orgCode"), text(req, "orgMobilePassword"));
		if (org == null) {
			return badOrg(out);
		}
		String[] who = oauthCodes.remove(text(req, "authorizationCode"));
		who = who != null ? who : oauthTokens.get(text(req, "accessToken"));
		Element group = null;
		for (Element g : kids(kid(kid(org, "profiles"), "profileGroups"), "profileGroup")) {
			group = text(g, "groupId").equals(text(req, "profileGroupId")) ? g : group;
		}
		Element u = who == null || group == null ? null : user(who[0], who[1], null);
		if (u == null) {
			return oAuthStatus(out, "The authorisation code is not valid.");
		}
		Map<String, String> p = byEmail(org, attr(u, "mail"));
		if (p == null) {
			p = new LinkedHashMap<>();
			p.put("personId", String.valueOf(nextPersonId++));
			p.put("org", org.getAttribute("code"));
			p.put("optOut", "N");
			p.put("email", attr(u, "mail"));
			p.put("password", UUID.randomUUID().toString().substring(0, 8));
			people.put(p.get("personId"), p);
		}
		p.put("firstname", attr(u, "first_name"));
		p.put("surname", attr(u, "last_name"));
		Element r = tokens(response(out, "userLoginOAuthResponse"), who);
		add(r, "personId", p.get("personId"));
		add(r, "emailAddress", p.get("email"));
		add(r, "firstName", p.get("firstname"));
		add(r, "surname", p.get("surname"));
		add(r, "password", p.get("password"));
		Element ids = add(r, "authedProfileIds", null);
		for (Element pr : kids(kid(group, "profiles"), "profile")) {
			add(ids, "profileId", text(pr, "profileId"));
		}
		return r;
	}

	/** A service's OAuth code (from the authorize page) exchanged for tokens. */
	static Element oAuthToken(Element req, String path, Document out) {
		if (org(text(req, "orgCode"), text(req, "orgMobilePassword")) == null) {
			return badOrg(out);
		}
		String[] who = oauthCodes.remove(text(req, "authorizationCode"));
		return who == null ? oAuthStatus(out, "The authorisation code is not valid.") : tokens(response(out, "oAuthTokenResponse"), who);
	}

	static Element tokens(Element r, String[] who) {
		String access = "at-" + UUID.randomUUID();
		oauthTokens.put(access, who);
		add(r, "accessToken", access);
		String refresh = "rt-" + UUID.randomUUID();
		oauthRefreshTokens.put(refresh, who);
		add(r, "refreshToken", refresh);
		add(r, "expiresIn", "3600");
		add(r, "tokenType", "Bearer");
		return r;
	}

	static Element oAuthStatus(Document out, String desc) {
		Element r = add(out, "oAuthReturnStatus", null);
		add(r, "type", "E");
		add(r, "oAuthErrorDesc", desc);
		return r;
	}

	/**
	 * The web sign-ins, plain pages with a username/password form checked against the directory in the path:
	 * SSO /sso/<dir>/login (the group's authEndpoint: XML loginResponse with the ssoSession cookie, else the form,
	 * which posts to /sso/<dir>/signin and comes back with the cookie), CMAUTH /cmauth/login/<dir>?redirect=
	 * (sets cookie cmAuthToken, a JWT, and goes to redirect) and OAuth /oauth/<dir>/authorize?redirect_uri=&state=
	 * (goes to redirect_uri with a code and the state).
	 */
	static void signInPage(HttpExchange ex, String path) throws Exception {
		String[] part = path.split("/");
		String dir = part["cmauth".equals(part[1]) ? 3 : 2];
		Map<String, String> q = form(ex.getRequestURI().getRawQuery());
		Map<String, String> f = "POST".equals(ex.getRequestMethod()) ? form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)) : q;
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		Element u = f.containsKey("password") ? user(dir, f.get("username"), f.get("password")) : null;
		String location = null;
		String body = null;
		synchronized (PlatformServer.class) {
			String[] session = cookie == null ? null : ssoSessions.get(cookie.replaceAll(".*ssoSession=([^;]*).*", "$1"));
			if (path.endsWith("/login") && "sso".equals(part[1]) && "POST".equals(ex.getRequestMethod()) && session != null && session[0].equals(dir)) {
				StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:soap=\"").append(SOAP).append("\"><soap:Body>");
				write(loginResponse(user(dir, session[1], null), DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument()), sb);
				body = sb.append("</soap:Body></soap:Envelope>").toString();
			} else if (u != null && path.endsWith("/signin")) {
				String sid = UUID.randomUUID().toString();
				ssoSessions.put(sid, new String[] {dir, u.getAttribute("username")});
				ex.getResponseHeaders().add("Set-Cookie", "ssoSession=" + sid + "; Path=/");
				location = base + "/sso/" + dir + "/login";
			} else if (u != null && "cmauth".equals(part[1]) && q.containsKey("redirect")) {
				Map<String, String> claims = new LinkedHashMap<>();
				claims.put("username", u.getAttribute("username"));
				claims.put("mail", attr(u, "mail"));
				claims.put("firstName", attr(u, "first_name"));
				claims.put("lastName", attr(u, "last_name"));
				for (Element org : kids(data, "org")) {
					Map<String, String> p = byEmail(org, attr(u, "mail"));
					if (p != null) {
						claims.put("cmPersonId", p.get("personId"));
					}
				}
				claims.put("exp", String.valueOf(System.currentTimeMillis() / 1000 + 3600));
				ex.getResponseHeaders().add("Set-Cookie", "cmAuthToken=" + jwt(claims) + "; Path=/");
				location = q.get("redirect");
			} else if (u != null && path.endsWith("/authorize") && q.containsKey("redirect_uri") && "code".equals(q.get("response_type"))) {
				String code = UUID.randomUUID().toString().replace("-", "");
				oauthCodes.put(code, new String[] {dir, u.getAttribute("username")});
				location = q.get("redirect_uri") + (q.get("redirect_uri").contains("?") ? "&" : "?") + "code=" + code + "&state=" + q.getOrDefault("state", "");
			} else {
				String action = path.endsWith("/login") && "sso".equals(part[1]) ? "/sso/" + dir + "/signin" : path + (q.isEmpty() ? "" : "?" + ex.getRequestURI().getRawQuery());
				body = "<!DOCTYPE html><html><head><title>Sign in</title></head><body><h1>Sign in</h1>"
						+ (f.containsKey("password") ? "<p id=\"error\">Your username or password is not correct.</p>" : "")
						+ "<form method=\"post\" action=\"" + escape(action) + "\"><input name=\"username\"><input name=\"password\" type=\"password\">"
						+ "<button type=\"submit\">Sign in</button></form></body></html>";
			}
		}
		System.out.println("[platform] " + ex.getRequestMethod() + " " + path + " -> " + (location != null ? "302 " + location.replaceAll("[?].*", "") : "200"));
		byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", body != null && body.startsWith("<?xml") ? "text/xml; charset=utf-8" : "text/html; charset=utf-8");
		if (location != null) {
			ex.getResponseHeaders().set("Location", location);
		}
		ex.sendResponseHeaders(location != null ? 302 : 200, location != null ? -1 : bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}

	/** The directory user of this group (checking the password unless it is null). */
	static Element user(String dir, String username, String password) {
		for (Element org : kids(data, "org")) {
			for (Element d : kids(org, "directory")) {
				for (Element u : d.getAttribute("group").equals(dir) ? kids(d, "user") : new ArrayList<Element>()) {
					if (u.getAttribute("username").equalsIgnoreCase(username) && (password == null || u.getAttribute("password").equals(password))) {
						return u;
					}
				}
			}
		}
		return null;
	}

	static String attr(Element user, String name) {
		for (Element a : kids(user, "attr")) {
			if (a.getAttribute("name").equals(name)) {
				return a.getTextContent().trim();
			}
		}
		return "";
	}

	/** name=value pairs of a query string or form body, decoded. */
	static Map<String, String> form(String s) throws Exception {
		Map<String, String> m = new HashMap<>();
		for (String pair : s == null || s.isEmpty() ? new String[0] : s.split("&")) {
			String[] kv = pair.split("=", 2);
			m.put(java.net.URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? java.net.URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		return m;
	}

	static String jwt(Map<String, String> claims) throws Exception {
		StringBuilder json = new StringBuilder();
		for (Map.Entry<String, String> c : claims.entrySet()) {
			json.append(json.length() == 0 ? "{" : ",").append('"').append(c.getKey()).append("\":")
					.append("exp".equals(c.getKey()) ? c.getValue() : "\"" + c.getValue() + "\"");
		}
		String signed = b64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "." + b64(json.append('}').toString().getBytes(StandardCharsets.UTF_8));
		return signed + "." + sign(signed);
	}

	/** The claims of a token signed here that has not expired; empty otherwise. */
	static Map<String, String> claims(String token) {
		Map<String, String> m = new HashMap<>();
		try {
			String[] part = token.split("\\.");
			if (part.length == 3 && sign(part[0] + "." + part[1]).equals(part[2])) {
				java.util.regex.Matcher c = java.util.regex.Pattern.compile("\"(\\w+)\":\"?([^\",}]*)")
						.matcher(new String(java.util.Base64.getUrlDecoder().decode(part[1]), StandardCharsets.UTF_8));
				while (c.find()) {
					m.put(c.group(1), c.group(2));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return m.containsKey("exp") && Long.parseLong(m.get("exp")) > System.currentTimeMillis() / 1000 ? m : new HashMap<>();
	}

	static String sign(String s) throws Exception {
		javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
		mac.init(new javax.crypto.spec.SecretKeySpec(JWT_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		return b64(mac.doFinal(s.getBytes(StandardCharsets.UTF_8)));
	}

	static String b64(byte[] b) {
		return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(b);
	}

	/** The org's touchpoint actions (positionActions/paitem in the data), all or those of one locRef. */
	static Element positionActions(Element req, String path, Document out) {
		Map<String, String> p = people.get(text(req, "personId"));
		if (p == null || !p.get("password").equals(text(req, "password"))) {
			return status(out, "E", "Not authorised");
		}
		Element actions = kid(org(p.get("org"), null), "positionActions");
		Element r = response(out, "positionActionResponse");
		add(r, "positionActionLastUpdated", actions == null ? "" : actions.getAttribute("lastUpdated"));
		Element list = add(r, "positionActions", null);
		for (Element a : kids(actions, "paitem")) {
			if (text(req, "locRef").isEmpty() || text(a, "locRef").equals(text(req, "locRef"))) {
				list.appendChild(out.importNode(a, true));
			}
		}
		return r;
	}

	/** Visits per locRef reported by the ENTERBEACONREGION service. */
	public static final Map<String, Integer> beaconVisits = new HashMap<>();

	/** A beacon region entered (service ENTERBEACONREGION): the visit is counted for its locRef, whatever the username holds. */
	static Element enterBeaconRegion(Element req, String path, Document out) {
		if (text(req, "locRef").isEmpty()) {
			return status(out, "E", "locRef is required");
		}
		Element r = response(out, "enterBeaconRegionResponse");
		add(r, "locRef", text(req, "locRef"));
		add(r, "visits", String.valueOf(beaconVisits.merge(text(req, "locRef"), 1, Integer::sum)));
		return r;
	}

	/** A person's alert subscriptions: the org's groups, with the person's own choices kept by updateAlertSubscriptions. */
	static Element alertSubscriptions(Element req, String path, Document out) {
		Map<String, String> p = signedIn(req);
		if (p == null) {
			return status(out, "E", "Not authorised");
		}
		Element r = response(out, "retrieveAlertSubscriptionsResponse");
		Element groups = (Element) r.appendChild(out.importNode(kid(org(p.get("org"), null), "alertSubscriptionGroups"), true));
		for (Element g : kids(groups, "alertSubscriptionGroup")) {
			for (Element s : kids(kid(g, "alertSubscriptions"), "alertSubscription")) {
				if (p.containsKey("alert:" + text(s, "id"))) {
					kid(s, "subscribed").setTextContent(p.get("alert:" + text(s, "id")));
				}
			}
		}
		return r;
	}

	static Element updateAlertSubscriptions(Element req, String path, Document out) {
		Map<String, String> p = signedIn(req);
		if (p == null) {
			return status(out, "E", "Not authorised");
		}
		for (Element s : kids(kid(req, "alertSubscriptions"), "alertSubscription")) {
			p.put("alert:" + text(s, "id"), text(s, "subscribed"));
		}
		return status(out, "S", "Your alert subscriptions have been updated.");
	}

	/** Kept for the person; /startup sends it back as personDetails.distanceSetting. */
	static Element updateDistanceSetting(Element req, String path, Document out) {
		Map<String, String> p = signedIn(req);
		if (p == null) {
			return status(out, "E", "Not authorised");
		}
		if (!text(req, "setting").matches("Miles|Kilometers")) {
			return status(out, "E", "Unknown distance setting " + text(req, "setting"));
		}
		p.put("distanceSetting", text(req, "setting"));
		keep(name(req), fields(req));
		return status(out, "S", "Your distance setting has been updated.");
	}

	/** submitUserFeedback, submitUserProblem (valueId one of the PROBLEM_CATEGORY valid values /startup sends) and submitUserIdea: kept. */
	static Element userSubmission(Element req, String path, Document out) {
		Map<String, String> p = signedIn(req);
		if (p == null) {
			return status(out, "E", "Not authorised");
		}
		if ("submitUserProblem".equals(name(req))) {
			boolean known = false;
			for (Element v : kids(kid(startupData(org(p.get("org"), null), text(req, "profileId")), "validValues"), "validValue")) {
				known |= text(v, "valueType").startsWith("PROBLEM_CATEGORY") && text(v, "valueId").equals(text(req, "valueId"));
			}
			if (!known) {
				return fault(out, "Unknown problem category " + text(req, "valueId"));
			}
		}
		keep(name(req), fields(req));
		return status(out, "S", "Thank you, your message has been sent.");
	}

	/** The request's fields: child element name to text. */
	static Map<String, String> fields(Element req) {
		Map<String, String> fields = new LinkedHashMap<>();
		for (Element e : kids(req, null)) {
			fields.put(name(e), e.getTextContent().trim());
		}
		return fields;
	}

	/** What the stand-in kept for an operation, oldest first. */
	public static synchronized List<Map<String, String>> kept(String op) {
		return new ArrayList<>(kept.getOrDefault(op, new ArrayList<>()));
	}

	static synchronized void keep(String op, Map<String, String> fields) {
		kept.computeIfAbsent(op, k -> new ArrayList<>()).add(fields);
	}

	/** insightCaptureService: each hit (ps/p{pid}/us/ud) is kept with the person (id) and the profile (pid) it came from. */
	static Element insightCapture(Element req, String path, Document out) {
		if (org(text(req, "org"), null) == null) {
			return badOrg(out);
		}
		for (Element p : kids(kid(req, "ps"), "p")) {
			for (Element ud : kids(kid(p, "us"), "ud")) {
				Map<String, String> hit = fields(ud);
				hit.put("id", text(req, "id"));
				hit.put("pid", text(p, "pid"));
				keep("insightCaptureService", hit);
			}
		}
		return status(out, "S", "Success");
	}

	/** How the org list is searched ("app_name", else by org code), sent with the organisations (tests). */
	public static synchronized void setAppSelection(String selection) {
		add(data, "appSelection", selection);
	}

	/** Adds a menu item to a profile's /startup data and dates the menu now, as the platform's administrators would (tests). */
	public static synchronized void addMenuItem(String profileId, String code, String menuRefCode, String desc) {
		Element sd = startupData(kids(data, "org").get(0), profileId);
		Element item = add(kid(sd, "menu"), "mitem", null);
		add(item, "code", code);
		add(item, "menuRefCode", menuRefCode);
		add(item, "desc", desc);
		add(item, "order", "99");
		kid(sd, "menuUpd").setTextContent(new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", java.util.Locale.UK).format(new java.util.Date()));
	}

	// ---- plain HTTP endpoints: file downloads, the Moodle token and upload services ----

	/** Content type and body for a path answered outside the XML operations, or null. */
	static String[] route(HttpExchange ex, String path) throws Exception {
		if (path.startsWith("/files/")) {
			for (Element f : kids(data, "file")) {
				if (f.getAttribute("path").equals(path)) {
					return new String[] {f.getAttribute("type"), f.getTextContent()};
				}
			}
		} else if (path.equals("/moodle/login/token.php") && "POST".equals(ex.getRequestMethod())) {
			Map<String, String> q = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			for (Element u : kids(kid(data, "moodle"), "user")) {
				if (u.getAttribute("username").equals(q.get("username")) && u.getAttribute("password").equals(q.get("password"))
						&& "moodle_mobile_app".equals(q.get("service"))) {
					return new String[] {"application/json", "{\"token\":\"" + u.getAttribute("token") + "\"}"};
				}
			}
			return new String[] {"application/json", "{\"error\":\"Invalid login, please try again\",\"errorcode\":\"invalidlogin\"}"};
		} else if (path.startsWith("/campusm/debuglog/") && "POST".equals(ex.getRequestMethod())) {
			// The JSON debug event log (TrackEventsHelper, on while /startup or the profiles send a logLevel of 1-3): kept per post.
			String org = path.substring("/campusm/debuglog/".length());
			if (org(org, null) == null) {
				return new String[] {"application/json", "{\"success\":false,\"message\":\"\",\"errorMsg\":\"Unknown organisation " + org + "\"}"};
			}
			Map<String, String> log = new LinkedHashMap<>();
			log.put("org", org);
			log.put("json", new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			keep("debuglog", log);
			return new String[] {"application/json", "{\"success\":true,\"message\":\"Logged\",\"errorMsg\":\"\"}"};
		} else if (path.equals("/moodle/webservice/upload.php") && "POST".equals(ex.getRequestMethod())) {
			String token = form(ex.getRequestURI().getRawQuery()).get("token");
			if (kids(kid(data, "moodle"), "user").stream().noneMatch(u -> u.getAttribute("token").equals(token))) {
				return new String[] {"application/json", "{\"error\":\"Invalid token - token not found\",\"errorcode\":\"invalidtoken\"}"};
			}
			String content = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Map<String, String> upload = new LinkedHashMap<>();
			upload.put("content", content);
			keep("moodleUpload", upload);
			return new String[] {"application/json", "[{\"component\":\"user\",\"filearea\":\"draft\",\"itemid\":" + kept("moodleUpload").size()
					+ ",\"filepath\":\"/\",\"filesize\":" + content.length() + "}]"};
		}
		return null;
	}

	/** The people of every org's directorySearch list whose name holds the searched text, at most maxList of them. */
	static Element directorySearch(Element req, String path, Document out) {
		String q = text(req, "searchPerson").toLowerCase();
		int max = text(req, "maxList").isEmpty() ? Integer.MAX_VALUE : Integer.parseInt(text(req, "maxList"));
		Element r = response(out, "directorySearchResponse");
		Element found = add(r, "people", null);
		for (Element org : kids(data, "org")) {
			for (Element p : kids(kid(org, "directorySearch"), "person")) {
				if (kids(found, null).size() < max && (text(p, "firstName") + " " + text(p, "lastName")).toLowerCase().contains(q)) {
					found.appendChild(out.importNode(p, true));
				}
			}
		}
		return r;
	}

	/** The person's org's feed catalogue (rssCategories). */
	static Element listFeeds(Element req, String path, Document out) {
		Map<String, String> p = people.get(text(req, "personId"));
		if (p == null || !p.get("password").equals(text(req, "password"))) {
			return status(out, "E", "Not authorised.");
		}
		Element r = response(out, "listAvailableFeedsResponse");
		r.appendChild(out.importNode(kid(org(p.get("org"), null), "rssCategories"), true));
		return r;
	}

	/** Keeps the codes of the person's subscribed feeds in their order; /startup sends those feeds. */
	static Element updateRssSubs(Element req, String path, Document out) {
		Map<String, String> p = people.get(text(req, "personId"));
		if (p == null || !p.get("password").equals(text(req, "password"))) {
			return status(out, "E", "Not authorised.");
		}
		StringBuilder codes = new StringBuilder();
		for (Element f : kids(kid(req, "feeds"), "feed")) {
			codes.append(text(f, "code")).append(' ');
		}
		p.put("feeds", codes.toString().trim());
		return status(out, "S", "Your news feeds have been updated.");
	}

	/** The startup's feeds: the catalogue's feeds with these codes (space-separated), in that order. */
	static void subscribedFeeds(Element org, String codes, Element details) {
		if (kid(details, "feeds") != null) {
			details.removeChild(kid(details, "feeds"));
		}
		Element feeds = add(details, "feeds", null);
		for (String code : codes.split(" ")) {
			for (Element cat : kids(kid(org, "rssCategories"), "rssCategory")) {
				for (Element f : kids(kid(cat, "feeds"), "feed")) {
					if (text(f, "code").equals(code)) {
						feeds.appendChild(details.getOwnerDocument().importNode(f, true));
					}
				}
			}
		}
	}

	/** Students staff entered (createStudent), with those of the data file. */
	public static final List<Map<String, String>> students = new ArrayList<>();

	/** A member of staff enters a student (SENTRY): kept, unless one with this email address is already held. */
	static Element createStudent(Element req, String path, Document out) {
		Map<String, String> p = people.get(text(req, "personId"));
		if (p == null || !p.get("password").equals(text(req, "personPassword"))) {
			return status(out, "E", "Not authorised");
		}
		Element s = kid(kid(req, "students"), "student");
		for (Map<String, String> known : students) {
			if (known.get("emailAddress").equalsIgnoreCase(text(s, "emailAddress"))) {
				return status(out, "E", "A student with the email address " + text(s, "emailAddress") + " is already registered.");
			}
		}
		Map<String, String> student = new LinkedHashMap<>();
		for (Element f : kids(s, null)) {
			student.put(name(f), f.getTextContent().trim());
		}
		student.put("enteredBy", p.get("personId"));
		students.add(student);
		return status(out, "S", "Student details saved.");
	}

	// ---- alerts ----

	/** "email code" -> "read" or "deleted": what people did to the data file's alerts. */
	static final Map<String, String> alertState = new HashMap<>();

	/** The person's alerts (data file alert for=email), without the deleted ones. */
	static Element viewAlerts(Element req, String path, Document out) {
		Map<String, String> p = signedIn(req);
		if (p == null) {
			return status(out, "E", "Not authorised.");
		}
		Element r = response(out, "viewAlertsResponse");
		Element list = add(r, "alerts", null);
		for (Element a : kids(org(p.get("org"), null), "alert")) {
			String state = alertState.get(p.get("email") + " " + a.getAttribute("code"));
			if (a.getAttribute("for").equalsIgnoreCase(p.get("email")) && !"deleted".equals(state)) {
				Element e = add(list, "alert", null);
				add(e, "code", a.getAttribute("code"));
				add(e, "dt", a.getAttribute("dt"));
				copy(a, e);
				add(e, "read", "read".equals(state) || "Y".equals(a.getAttribute("read")) ? "Y" : "N");
			}
		}
		return r;
	}

	/** readAlertsRequest and deleteAlertsRequest: the person's listed alerts become read or deleted. */
	static Element markAlerts(Element req, String state, Document out) {
		Map<String, String> p = signedIn(req);
		if (p == null) {
			return status(out, "E", "Not authorised.");
		}
		for (Element a : kids(kid(req, "alerts"), "alert")) {
			alertState.put(p.get("email") + " " + text(a, "code"), state);
		}
		Element r = status(out, "S", "");
		add(r, "timestamp", text(req, "updt"));
		return r;
	}

	// ---- timetable (the CAL service and its calendars) ----

	/** OAuth refresh tokens handed out with access tokens -> {directory, username}. */
	static final Map<String, String[]> oauthRefreshTokens = new HashMap<>();
	/** Dates the app sends, and the ones calendar items carry (with milliseconds). */
	static final String SERVICE_DATE = "yyyy-MM-dd'T'HH:mm:ssZ";
	static final String ITEM_DATE = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

	/**
	 * The timetable (data file timetable for=email) a calendar request reads: the platform person's,
	 * or the directory user's who signed in with the request's username and password, OAuth access
	 * token, CMAUTH token (X-CM-Authorization) or SSO session cookie; null when none matches.
	 */
	static Element timetable(Element req, Map<String, String> person) {
		HttpExchange ex = EXCHANGE.get();
		String cmauth = ex == null ? null : ex.getRequestHeaders().getFirst("X-CM-Authorization");
		String cookie = ex == null ? null : ex.getRequestHeaders().getFirst("Cookie");
		String[] who = oauthTokens.get(text(req, "accessToken"));
		who = who != null || cookie == null ? who : ssoSessions.get(cookie.replaceAll(".*ssoSession=([^;]*).*", "$1"));
		String email = person != null ? person.get("email") : cmauth != null ? claims(cmauth).get("mail") : null;
		email = email != null || who == null ? email : attr(user(who[0], who[1], null), "mail");
		for (Element org : kids(data, "org")) {
			for (Element dir : email != null || text(req, "password").isEmpty() ? new ArrayList<Element>() : kids(org, "directory")) {
				Element u = user(dir.getAttribute("group"), text(req, "username"), text(req, "password"));
				email = u != null ? attr(u, "mail") : email;
			}
		}
		for (Element org : kids(data, "org")) {
			for (Element t : kids(org, "timetable")) {
				if (t.getAttribute("for").equalsIgnoreCase(email)) {
					return t;
				}
			}
		}
		return null;
	}

	static Element notAuthorised(Element req, Document out) {
		return status(out, "E", text(req, "password").isEmpty() && text(req, "accessToken").isEmpty() ? "password is empty" : "Not authorised");
	}

	/** calendarViewsResponse.calViews.vitem[]{calType,desc,order}: the timetable's calendars. */
	static Element calendarViews(Element req, String path, Document out) {
		Element tt = timetable(req, null);
		if (tt == null) {
			return notAuthorised(req, out);
		}
		Element r = response(out, "calendarViewsResponse");
		Element views = add(r, "calViews", null);
		for (Element v : kids(tt, "calView")) {
			Element e = add(views, "vitem", null);
			for (String f : new String[] {"calType", "desc", "order"}) {
				add(e, f, v.getAttribute(f));
			}
		}
		return r;
	}

	/** The events of the asked calendar (calType) that start in [start, end): retrieveCalendarResponse.calendar.calitem[]. */
	static Element retrieveCalendar(Element req, String path, Document out) throws Exception {
		if (!text(req, "locationRef").isEmpty()) {
			return roomCalendar(req, out);
		}
		Element tt = timetable(req, null);
		if (tt == null) {
			return notAuthorised(req, out);
		}
		java.text.SimpleDateFormat f = new java.text.SimpleDateFormat(ITEM_DATE, java.util.Locale.UK);
		java.util.Date start = new java.text.SimpleDateFormat(SERVICE_DATE, java.util.Locale.UK).parse(text(req, "start"));
		java.util.Date end = new java.text.SimpleDateFormat(SERVICE_DATE, java.util.Locale.UK).parse(text(req, "end"));
		Element cal = add(response(out, "retrieveCalendarResponse"), "calendar", null);
		for (Element ev : kids(tt, "event")) {
			java.util.Calendar at = eventStart(ev);
			if (ev.getAttribute("calType").equals(text(req, "calType")) && !at.getTime().before(start) && at.getTime().before(end)) {
				Element item = add(cal, "calitem", null);
				add(item, "calDate", f.format(at.getTime()));
				add(item, "start", f.format(at.getTime()));
				at.add(java.util.Calendar.MINUTE, Integer.parseInt(ev.getAttribute("minutes")));
				add(item, "end", f.format(at.getTime()));
				add(item, "duration", ev.getAttribute("minutes"));
				add(item, "durationUnit", "minutes");
				copy(ev, item);
			}
		}
		return (Element) cal.getParentNode();
	}

	/**
	 * Service ROOMCAL (retrieveCalendar with a locationRef): the events of every timetable held
	 * in that room that run from "start" to "end" (the app sends now plus and minus its padding).
	 */
	static Element roomCalendar(Element req, Document out) throws Exception {
		if (timetable(req, null) == null) {
			return notAuthorised(req, out);
		}
		java.util.Date from = java.util.Date.from(java.time.OffsetDateTime.parse(text(req, "start")).toInstant());
		java.util.Date to = java.util.Date.from(java.time.OffsetDateTime.parse(text(req, "end")).toInstant());
		java.text.SimpleDateFormat f = new java.text.SimpleDateFormat(ITEM_DATE, java.util.Locale.UK);
		Element cal = add(response(out, "roomCalendarResponse"), "calendar", null);
		for (Element org : kids(data, "org")) {
			for (Element t : kids(org, "timetable")) {
				for (Element ev : kids(t, "event")) {
					java.util.Calendar at = eventStart(ev);
					java.util.Calendar end = (java.util.Calendar) at.clone();
					end.add(java.util.Calendar.MINUTE, Integer.parseInt(ev.getAttribute("minutes")));
					if (text(ev, "locCode").equals(text(req, "locationRef")) && !at.getTime().after(from) && !end.getTime().before(to)) {
						Element item = add(cal, "calitem", null);
						add(item, "calDate", f.format(at.getTime()));
						add(item, "start", f.format(at.getTime()));
						add(item, "end", f.format(end.getTime()));
						add(item, "duration", ev.getAttribute("minutes"));
						add(item, "durationUnit", "minutes");
						copy(ev, item);
					}
				}
			}
		}
		return (Element) cal.getParentNode();
	}

	/**
	 * A check-in or check-out (checkInOutRequest, /checkIn) to one of the person's events: kept,
	 * and a check-in joins the timetable's check-ins that getMyAttendanceCheckIns reads back. desc
	 * "Error" (final for the app) when the person or the event is unknown.
	 */
	static Element checkIn(Element req, String path, Document out) {
		Map<String, String> p = signedIn(req);
		Element tt = p == null ? null : timetable(req, p);
		Element event = null;
		for (Element ev : kids(tt, "event")) {
			event = text(ev, "eventRef").equals(text(req, "eventReference")) ? ev : event;
		}
		if (event == null) {
			return status(out, "E", "Error");
		}
		keep(name(req), fields(req));
		if (!"true".equals(text(req, "isCheckOut"))) {
			Element c = (Element) tt.appendChild(tt.getOwnerDocument().createElement("checkIn"));
			c.setAttribute("eventRef", text(req, "eventReference"));
			c.setAttribute("id", "CI" + kids(tt, "checkIn").size());
			c.setAttribute("type", text(req, "checkInOutType"));
			c.setAttribute("typeDesc", "Check-in");
		}
		return status(out, "S", "Success");
	}

	/** A check-in problem report (checkInProblemRequest, /checkInProblem): kept when its category is one the app offers. */
	static Element checkInProblem(Element req, String path, Document out) {
		if (signedIn(req) == null) {
			return status(out, "E", "Not authorised");
		}
		if (!List.of("NO_VISIBLE_EVENT", "NO_VISIBLE_BEACON", "NO_VISIBLE_EVENT_OR_BEACON", "OTHER").contains(text(req, "problemCategory"))) {
			return status(out, "E", "Unknown problem category " + text(req, "problemCategory"));
		}
		keep(name(req), fields(req));
		return status(out, "S", "Thank you, your report has been sent.");
	}

	/** An event starts "day" days from today at "time" (HH:mm), or "in" minutes from now. */
	static java.util.Calendar eventStart(Element ev) {
		java.util.Calendar at = java.util.Calendar.getInstance();
		at.set(java.util.Calendar.SECOND, 0);
		at.set(java.util.Calendar.MILLISECOND, 0);
		if (ev.hasAttribute("in")) {
			at.add(java.util.Calendar.MINUTE, Integer.parseInt(ev.getAttribute("in")));
		} else {
			at.add(java.util.Calendar.DAY_OF_MONTH, Integer.parseInt(ev.getAttribute("day")));
			at.set(java.util.Calendar.HOUR_OF_DAY, Integer.parseInt(ev.getAttribute("time").split(":")[0]));
			at.set(java.util.Calendar.MINUTE, Integer.parseInt(ev.getAttribute("time").split(":")[1]));
		}
		return at;
	}

	/** The person's check-ins (timetable checkIn) to events that start in [startDate, endDate]. */
	static Element attendanceCheckIns(Element req, String path, Document out) throws Exception {
		Map<String, String> p = signedIn(req);
		if (p == null) {
			return status(out, "E", "Not authorised.");
		}
		Element tt = timetable(req, p);
		java.text.SimpleDateFormat f = new java.text.SimpleDateFormat(ITEM_DATE, java.util.Locale.UK);
		java.util.Date start = new java.text.SimpleDateFormat(SERVICE_DATE, java.util.Locale.UK).parse(text(req, "startDate"));
		java.util.Date end = new java.text.SimpleDateFormat(SERVICE_DATE, java.util.Locale.UK).parse(text(req, "endDate"));
		Element r = response(out, "getAttendanceCheckInsResponse");
		Element list = add(r, "attendanceCheckIns", null);
		for (Element c : kids(tt, "checkIn")) {
			for (Element ev : kids(tt, "event")) {
				java.util.Calendar at = eventStart(ev);
				if (text(ev, "eventRef").equals(c.getAttribute("eventRef")) && !at.getTime().before(start) && !at.getTime().after(end)) {
					Element e = add(list, "attendanceCheckIns", null);
					add(e, "checkInId", c.getAttribute("id"));
					add(e, "personId", p.get("personId"));
					add(e, "orgCode", p.get("org"));
					add(e, "eventReference", c.getAttribute("eventRef"));
					add(e, "eventDescription", text(ev, "desc1"));
					add(e, "customerLocationReference", text(ev, "locCode"));
					add(e, "positionId", text(ev, "locCode"));
					add(e, "eventStartDate", f.format(at.getTime()));
					add(e, "dateRecorded", f.format(at.getTime()));
					add(e, "deviceTime", f.format(at.getTime()));
					at.add(java.util.Calendar.MINUTE, Integer.parseInt(ev.getAttribute("minutes")));
					add(e, "eventEndDate", f.format(at.getTime()));
					add(e, "isCheckOut", "N");
					add(e, "typeOfCheckIn", c.getAttribute("type"));
					add(e, "typeOfCheckInDescription", c.getAttribute("typeDesc"));
				}
			}
		}
		return r;
	}

	/**
	 * Attendance v2 check-in (attendanceCheckInRequest, /attendanceCheckIn): a student (checkInType 0) to an
	 * event of their timetable, with the event's one-time code when it has one (data attribute otc); a lecturer (1)
	 * checks in a student (userEmail) of an event of theirs. Kept, and read back by attendanceCheckInHistory. An
	 * unknown event or student, or a wrong code, is a returnStatus E (no CheckinReturnStatus).
	 */
	static Element attendanceCheckIn(Element req, String path, Document out) {
		Map<String, String> p = signedIn(req);
		Element tt = p == null ? null : timetable(req, p);
		Element event = timetableEvent(tt, text(req, "eventRef"));
		if (event == null) {
			return status(out, "E", "Unknown event " + text(req, "eventRef"));
		}
		Map<String, String> f = fields(req);
		if ("1".equals(f.get("checkInType"))) {
			f.remove("studentPersonId");
			for (Map<String, String> s : attendees(f.get("eventRef"), tt)) {
				if (s.get("email").equalsIgnoreCase(f.getOrDefault("userEmail", ""))) {
					f.put("studentPersonId", s.get("personId"));
				}
			}
			if (!f.containsKey("studentPersonId")) {
				return status(out, "E", "Not a student of this event");
			}
		} else if (event.hasAttribute("otc") && !event.getAttribute("otc").equals(f.get("otc"))) {
			return status(out, "E", "The check-in code is not correct.");
		}
		f.put("checkinStatus", f.getOrDefault("absenceReason", "").isEmpty() ? "present" : "absent");
		f.put("checkinTime", String.valueOf(System.currentTimeMillis()));
		keep(name(req), f);
		Element r = response(out, "CheckinReturnStatus");
		add(r, "type", "S");
		add(r, "desc", "Checked in");
		add(r, "checkinStatus", f.get("checkinStatus"));
		return r;
	}

	/** The person's kept attendance v2 check-ins, their own and those a lecturer made for them: AttCheckInHistoryResponse.checkInEntries.checkInEntry[]. */
	static Element attendanceCheckInHistory(Element req, String path, Document out) {
		Map<String, String> p = signedIn(req);
		if (p == null) {
			return status(out, "E", "Not authorised.");
		}
		Element r = response(out, "AttCheckInHistoryResponse");
		Element entries = add(r, "checkInEntries", null);
		for (Map<String, String> c : kept("attendanceCheckInRequest")) {
			if (p.get("personId").equals("1".equals(c.get("checkInType")) ? c.get("studentPersonId") : c.get("personId"))) {
				Element e = add(entries, "checkInEntry", null);
				for (String k : new String[] {"eventRef", "checkinStatus", "checkinTime"}) {
					add(e, k, c.get(k));
				}
			}
		}
		return r;
	}

	/** The students of an event of the lecturer's timetable (retrieveLecturerStudentListRequest). */
	static Element lecturerStudentList(Element req, String path, Document out) {
		Map<String, String> p = signedIn(req);
		Element tt = p == null ? null : timetable(req, p);
		if (timetableEvent(tt, text(req, "eventRef")) == null) {
			return status(out, "E", "Unknown event " + text(req, "eventRef"));
		}
		Element r = response(out, "retrieveLecturerStudentListResponse");
		Element students = add(r, "students", null);
		for (Map<String, String> s : attendees(text(req, "eventRef"), tt)) {
			Element e = add(students, "student", null);
			s.forEach((k, v) -> add(e, k, v));
		}
		return r;
	}

	static Element timetableEvent(Element tt, String eventRef) {
		for (Element ev : kids(tt, "event")) {
			if (text(ev, "eventRef").equals(eventRef)) {
				return ev;
			}
		}
		return null;
	}

	/** The holders of the other timetables with this event: email, names (directory), platform personId ("" before they sign in). */
	static List<Map<String, String>> attendees(String eventRef, Element own) {
		List<Map<String, String>> list = new ArrayList<>();
		for (Element org : kids(data, "org")) {
			for (Element t : kids(org, "timetable")) {
				if (t != own && timetableEvent(t, eventRef) != null) {
					Map<String, String> s = new LinkedHashMap<>();
					s.put("email", t.getAttribute("for"));
					for (Element d : kids(org, "directory")) {
						for (Element u : kids(d, "user")) {
							if (attr(u, "mail").equalsIgnoreCase(t.getAttribute("for"))) {
								s.put("firstName", attr(u, "first_name"));
								s.put("lastName", attr(u, "last_name"));
							}
						}
					}
					Map<String, String> person = byEmail(org, t.getAttribute("for"));
					s.put("personId", person == null ? "" : person.get("personId"));
					list.add(s);
				}
			}
		}
		return list;
	}

	/** A refresh token handed out with an access token gives new tokens for the same user. */
	static Element oAuthRefresh(Element req, String path, Document out) {
		if (org(text(req, "orgCode"), text(req, "orgMobilePassword")) == null) {
			return badOrg(out);
		}
		String[] who = oauthRefreshTokens.remove(text(req, "refreshToken"));
		return who == null ? oAuthStatus(out, "The sign-in has expired. Please sign in again.") : tokens(response(out, "oAuthRefreshResponse"), who);
	}

	/** The org's maps with their categories and positions (its cachedMapPositionResponse data). */
	static Element cachedMapPosition(Element req, String path, Document out) {
		Map<String, String> p = signedIn(req);
		if (p == null) {
			return status(out, "E", "Not authorised.");
		}
		Element r = response(out, "cachedMapPositionResponse");
		copy(kid(org(p.get("org"), null), "cachedMapPositionResponse"), r);
		return r;
	}

	/** The person's favourite positions as the last updateFavourites left them. */
	static Element retrieveFavourites(Element req, String path, Document out) {
		Map<String, String> p = signedIn(req);
		if (p == null) {
			return status(out, "E", "Not authorised.");
		}
		Element r = response(out, "retrieveFavouritesResponse");
		add(r, "favouritesLastUpdated", p.getOrDefault("favouritesLastUpdated", "2024-01-01T00:00:00+0000"));
		if (favourites.containsKey(p.get("personId"))) {
			r.appendChild(out.importNode(favourites.get(p.get("personId")), true));
		}
		return r;
	}

	/** Replaces the person's favourites with the positions sent (none sent: no favourites). */
	static Element updateFavourites(Element req, String path, Document out) {
		Map<String, String> p = signedIn(req);
		if (p == null) {
			return status(out, "E", "Not authorised.");
		}
		Element positions = kid(req, "positions");
		if (positions == null) {
			favourites.remove(p.get("personId"));
		} else {
			favourites.put(p.get("personId"), positions);
		}
		p.put("favouritesLastUpdated", new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(new java.util.Date()));
		Element r = response(out, "updateFavouritesResponse");
		add(r, "favouritesLastUpdated", p.get("favouritesLastUpdated"));
		return r;
	}

	/** The org's pocket guide: items (pages with HTML, menus of items), stylesheets and scripts. */
	static Element cachedPocketGuide(Element req, String path, Document out) {
		Map<String, String> p = signedIn(req);
		if (p == null) {
			return status(out, "E", "Not authorised.");
		}
		Element r = response(out, "cachedPocketGuideResponse");
		Element guide = kid(org(p.get("org"), null), "cachedGuideItems");
		if (guide != null) {
			r.appendChild(out.importNode(guide, true));
		}
		return r;
	}

	// ---- data look-ups ----

	/** The person the request's personId and password sign in as, or null. */
	// ---- council: start-up flow services, school finder, Report It ----

	/** Keeps what a resident's flows captured: the request's fields and, per flow (nativeComponent), its key=value pairs. */
	static Element setupCouncilAlerts(Element req, String path, Document out) {
		if (signedIn(req) == null) {
			return status(out, "E", "Not authorised");
		}
		Map<String, String> flows = fields(req);
		flows.remove("flowDetails");
		for (Element d : kids(kid(req, "flowDetails"), "flowDetail")) {
			List<String> data = new ArrayList<>();
			for (Element c : kids(kid(d, "capturedFlowDatasets"), "capturedFlowDataset")) {
				data.add(text(c, "key") + "=" + text(c, "value"));
			}
			flows.put(text(d, "nativeComponent"), String.join(",", data));
		}
		keep("setupCouncilAlerts", flows);
		return status(out, "S", "Your council services are set up.");
	}

	/** The org's schools nearest the given position first (at most 10), with their distance in miles. */
	static Element schoolFinder(Element req, String path, Document out) {
		Element org = org(text(req, "orgCode"), text(req, "orgMobilePassword"));
		if (org == null) {
			return badOrg(out);
		}
		double lat = Double.parseDouble(text(req, "latitude")), lon = Double.parseDouble(text(req, "longitude"));
		Map<Element, Double> miles = new HashMap<>();
		for (Element s : kids(kid(org, "schools"), "school")) {
			double dLat = Math.toRadians(Double.parseDouble(text(s, "latitude")) - lat), dLon = Math.toRadians(Double.parseDouble(text(s, "longitude")) - lon);
			double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(Double.parseDouble(text(s, "latitude")))) * Math.pow(Math.sin(dLon / 2), 2);
			miles.put(s, 3958.8 * 2 * Math.asin(Math.sqrt(a)));
		}
		Element schools = add(response(out, "schoolfinderResponse"), "schools", null);
		miles.entrySet().stream().sorted(Map.Entry.comparingByValue()).limit(10).forEach(m -> {
			Element s = add(schools, "school", null);
			copy(m.getKey(), s);
			add(s, "distance", String.format(java.util.Locale.UK, "%.2f", m.getValue()));
		});
		return (Element) schools.getParentNode();
	}

	/** Report It options of the person's profile: the org's reportIt categories for that profile, as they stand. */
	static Element reportIt(Element req, String path, Document out) {
		Map<String, String> p = signedIn(req);
		if (p == null) {
			return status(out, "E", "Not authorised");
		}
		Element r = response(out, "reportItOptionsResponse");
		for (Element s : kids(org(p.get("org"), null), "reportIt")) {
			if ((" " + s.getAttribute("profiles") + " ").contains(" " + text(req, "profileId") + " ")) {
				copy(s, r);
			}
		}
		return r;
	}

	static Map<String, String> signedIn(Element req) {
		Map<String, String> p = people.get(text(req, "personId"));
		return p != null && p.get("password").equals(text(req, "password")) ? p : null;
	}

	/** The org with this code, when the password matches (a null password is not checked). */
	static Element org(String code, String password) {
		for (Element o : kids(data, "org")) {
			if (o.getAttribute("code").equals(code) && (password == null || o.getAttribute("password").equals(password))) {
				return o;
			}
		}
		return null;
	}

	static Map<String, String> person(Element org, String personId) {
		Map<String, String> p = people.get(personId);
		return p != null && p.get("org").equals(org.getAttribute("code")) ? p : null;
	}

	static Map<String, String> byEmail(Element org, String email) {
		for (Map<String, String> p : people.values()) {
			if (p.get("org").equals(org.getAttribute("code")) && email.equalsIgnoreCase(p.get("email"))) {
				return p;
			}
		}
		return null;
	}

	static Element groupOf(Element org, String profileId) {
		for (Element g : kids(kid(kid(org, "profiles"), "profileGroups"), "profileGroup")) {
			for (Element p : kids(kid(g, "profiles"), "profile")) {
				if (text(p, "profileId").equals(profileId)) {
					return g;
				}
			}
		}
		return null;
	}

	static Element startupData(Element org, String profileId) {
		for (Element s : kids(org, "startup")) {
			if ((" " + s.getAttribute("profiles") + " ").contains(" " + profileId + " ")) {
				return s;
			}
		}
		return null;
	}

	// ---- XML helpers ----

	static List<Element> kids(Element parent, String localName) {
		List<Element> list = new ArrayList<>();
		for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (localName == null || localName.equals(name(n)))) {
				list.add((Element) n);
			}
		}
		return list;
	}

	static Element kid(Element parent, String localName) {
		List<Element> list = kids(parent, localName);
		return list.isEmpty() ? null : list.get(0);
	}

	/** Text of the first child element with this local name, "" when there is none. */
	static String text(Element parent, String localName) {
		Element e = kid(parent, localName);
		return e == null ? "" : e.getTextContent().trim();
	}

	static Element add(Node parent, String name, String text) {
		Document d = parent instanceof Document ? (Document) parent : parent.getOwnerDocument();
		Element e = d.createElement(name);
		if (text != null) {
			e.setTextContent(text);
		}
		parent.appendChild(e);
		return e;
	}

	/** Copies the child elements of a data element into a reply element. */
	static void copy(Element from, Element to) {
		for (Element e : kids(from, null)) {
			to.appendChild(to.getOwnerDocument().importNode(e, true));
		}
	}

	static Element response(Document out, String name) {
		Element r = add(out, name, null);
		r.setAttribute("xmlns", NS);
		return r;
	}

	static Element status(Document out, String type, String desc) {
		Element r = add(out, "returnStatus", null);
		add(r, "type", type);
		add(r, "desc", desc);
		return r;
	}

	static Element fault(Document out, String message) {
		Element f = add(out, "soap:Fault", null);
		add(f, "faultcode", "soap:Server");
		add(f, "faultstring", message);
		Element rs = add(add(f, "detail", null), "returnStatus", null);
		rs.setAttribute("xmlns", NS);
		add(rs, "type", "E");
		add(rs, "desc", message);
		return f;
	}

	static Element badOrg(Document out) {
		return fault(out, "Invalid organisation code or password");
	}

	/** Writes an element with its attributes, elements and non-blank text; ${base} becomes this server's address. */
	static void write(Node n, StringBuilder sb) {
		if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
			if (!n.getNodeValue().trim().isEmpty()) {
				sb.append(escape(n.getNodeValue().replace("${base}", base)));
			}
			return;
		}
		if (!(n instanceof Element)) {
			return;
		}
		String name = name(n);
		sb.append('<').append(name);
		NamedNodeMap at = n.getAttributes();
		for (int i = 0; i < at.getLength(); i++) {
			sb.append(' ').append(at.item(i).getNodeName()).append("=\"").append(escape(at.item(i).getNodeValue())).append('"');
		}
		sb.append('>');
		for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
			write(c, sb);
		}
		sb.append("</").append(name).append('>');
	}

	/** Local name of a parsed node, the plain name of one made here. */
	static String name(Node n) {
		return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
