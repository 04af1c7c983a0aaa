package com.pelnobex.campusm.stub;

// Stands in for the campusM platform server: the XML operations the app POSTs (answered by the local
// name of the request's root element), the web pages it loads, and the profile groups' sign-in
// endpoints. Plain JDK (com.sun.net.httpserver + DOM), data from stubs/platform-data.xml, state in memory.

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
	}

	static HttpServer server;
	static String base;
	static Element data;
	/** personId -> fields (email, password, firstname, surname, profileId, org, ...). */
	static final Map<String, Map<String, String>> people = new LinkedHashMap<>();
	static int nextPersonId = 7001;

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
			if ("POST".equals(ex.getRequestMethod())) {
				body = answer(ex.getRequestBody(), path).getBytes(StandardCharsets.UTF_8);
			} else {
				String page = page(path);
				status = page == null ? 404 : 200;
				type = "text/html; charset=utf-8";
				body = (page == null ? "<html><body>Not found</body></html>" : page).getBytes(StandardCharsets.UTF_8);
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

	// ---- operations ----

	static Element listOrganisations(Element req, String path, Document out) {
		Element org = org(text(req, "orgCode"), text(req, "password"));
		if (org == null) {
			return badOrg(out);
		}
		Element r = response(out, "listAvailableOrganisationsResponse");
		copy(kid(data, "labels"), add(r, "labels", null));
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
		if (p.containsKey("distanceSetting")) {
			Element d = kid(details, "distanceSetting");
			(d != null ? d : add(details, "distanceSetting", null)).setTextContent(p.get("distanceSetting"));
		}
		return (Element) details.getParentNode();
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
			email = p.containsKey("email") ? p.get("email") : "guest" + p.get("personId") + "@" + org.getAttribute("code").toLowerCase() + ".invalid";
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

	/** A profile group's authEndpoint (/auth/<groupId>/login): username and password in, attributes and roles out. */
	static Element groupLogin(Element req, String path, Document out) {
		String username = text(req, "username");
		String password = text(req, "password");
		if (password.isEmpty()) {
			return status(out, "E", "password is empty");
		}
		for (Element org : kids(data, "org")) {
			for (Element dir : kids(org, "directory")) {
				if (!path.contains("/auth/") || path.contains("/auth/" + dir.getAttribute("group") + "/")) {
					for (Element u : kids(dir, "user")) {
						if (u.getAttribute("username").equalsIgnoreCase(username) && u.getAttribute("password").equals(password)) {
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
					}
				}
			}
		}
		return status(out, "E", "Not authorised");
	}

	// ---- data look-ups ----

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
