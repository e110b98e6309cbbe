/*
 * Stand-in for the LMS server the app talks to through adapter.Api (hosts lms.example and api.lms.example),
 * which can't be had. An HTTPS server on this machine that answers every Api path as a POST form request
 * with the JSON the container classes read, from the data file beside it (lms-data.json): it checks
 * passwords, keeps sessions by the login cookies, stores push flags and study progress, and records what
 * play_status and lecProgress_reg_ok_v1 are sent. GET download/... (the URLs play_download.asp gives) serves a
 * part's lecture file, made from its data; GET mypage/myclass.asp lists the session user's courses; any other GET
 * path gets a small HTML page.
 * It also serves CertLoginASP's certificate login (cert/server_cert.jsp, cert/cert_login.jsp; the CA and the
 * server's encryption certificate and key are given with certLogin) and, for the host relay.lms.example, the
 * certificate web relay of stubs/relay.
 *
 * Settings (system properties):
 *   lms.port                         port, default 443 (the app's URLs name no port)
 *   lms.data                         data file, default stubs/lms/lms-data.json
 *   javax.net.ssl.trustStore         where the server's certificate is written at start as a PKCS12 trust
 *                                    store (default target/lms-truststore.p12); the app's JVM reads it
 *   lms.keystore                     the server's key and certificate, default lms-keystore.p12 beside it
 *   javax.net.ssl.trustStorePassword its password, default changeit
 * The app's JVM also needs -Djdk.net.hosts.file=stubs/lms/hosts (the host names → 127.0.0.1).
 */
package lms;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import relay.WebRelay;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.x509.X509V3CertificateGenerator;

import com.sg.welleza.api.crypto.SGBlockCipher;
import com.sg.welleza.api.crypto.SGSecretKeyFactory;
import com.sg.welleza.api.key.SGCertificateFactory;

public class LmsServer {

	/**
	 * Every name here goes into the certificate's alternative names; keys makes a new certificate
	 * if one is missing.
	 */
	static final String[] HOSTS = { "lms.example", "api.lms.example", WebRelay.HOST };
	/**
	 * With Domain=lms.example the browser also sends the cookies to api.lms.example and the relay
	 * host.
	 */
	static final String COOKIE_ATTRS = "; Domain=lms.example; Path=/";
	private static LmsServer running;

	final ObjectMapper json = new ObjectMapper();
	final ObjectNode data;
	final Map<String, ObjectNode> users = new LinkedHashMap<String, ObjectNode>();
	final Map<String, ObjectNode> courses = new LinkedHashMap<String, ObjectNode>();
	/** "userid|mno" of each logged-in user → udid of the device of its latest login */
	final Map<String, String> sessions = new HashMap<String, String>();
	/** userid → "classkey|part|page" of the lecture page the user opened last */
	final Map<String, String> openPage = new HashMap<String, String>();
	HttpsServer server;
	X509Certificate certCA, certServer;
	PrivateKey certKey;
	/** The certificate relay (stubs/relay), served on this server for its own host name. */
	public final WebRelay relay = new WebRelay();

	/** Starts the stand-in once per JVM from the settings above; later calls return the running one. */
	public static synchronized LmsServer start() throws Exception {
		if (running == null) {
			// The static field is per class loader, but a system property is per JVM, so a second
			// copy loaded elsewhere sees it.
			if (System.getProperty("lms.running") != null) {
				throw new IllegalStateException("LMS stand-in already runs in this JVM under another class loader");
			}
			LmsServer s = new LmsServer(new File(System.getProperty("lms.data", "stubs/lms/lms-data.json")));
			s.listen(Integer.parseInt(System.getProperty("lms.port", "443")),
					new File(System.getProperty("javax.net.ssl.trustStore", "target/lms-truststore.p12")),
					System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray());
			System.setProperty("lms.running", String.valueOf(s.server.getAddress().getPort()));
			running = s;
		}
		return running;
	}

	/** Starts the server; with --certificate only writes its certificate to the trust store (the build does, before tests). */
	public static void main(String[] args) throws Exception {
		if (args.length > 0 && args[0].equals("--certificate")) {
			keys(new File(System.getProperty("javax.net.ssl.trustStore", "target/lms-truststore.p12")),
					System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray());
			return;
		}
		LmsServer s = start();
		System.out.println("LMS stand-in on https://" + HOSTS[0] + ":" + s.server.getAddress().getPort() + "/");
		// The server threads are daemons, so main must block forever to keep the process alive.
		Thread.currentThread().join();
	}

	LmsServer(File dataFile) throws IOException {
		data = (ObjectNode) json.readTree(dataFile);
		// Users are keyed by userid and courses by classkey; a later duplicate in the file
		// replaces the earlier one.
		for (JsonNode u : data.withArray("users")) users.put(u.path("userid").asText(), (ObjectNode) u);
		for (JsonNode c : data.withArray("courses")) courses.put(c.path("classkey").asText(), (ObjectNode) c);
	}

	/** The data the server answers from; its state (push flags, progress, records) is kept in it. */
	public ObjectNode data() {
		return data;
	}

	void listen(int port, File trustStore, char[] password) throws Exception {
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		// The key and the key store share the trust store's password.
		kmf.init(keys(trustStore, password), password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		// Binds to the address lms.example resolves to, so this JVM needs the same hosts file as
		// the app.
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("lms.example"), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", this::handle);
		// HttpServer picks the longest matching context, so /web-relay/ paths go to the relay on
		// every host name and all others go to handle.
		server.createContext("/web-relay/", relay::handle);
		// Daemon threads keep a server started from tests from holding the JVM open.
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "lms");
			t.setDaemon(true);
			return t;
		}));
		server.start();
	}

	/**
	 * The server's key and certificate, kept in lms.keystore (default lms-keystore.p12 beside the trust store):
	 * made on the first start and reused while valid, so a trust store that a JVM read before this start still
	 * holds the certificate. The certificate goes into the trust store; other stand-ins may share it, so only
	 * this server's entry is replaced.
	 */
	static KeyStore keys(File trustStore, char[] password) throws Exception {
		File keyStore = new File(System.getProperty("lms.keystore",
				new File(trustStore.getAbsoluteFile().getParentFile(), "lms-keystore.p12").getPath()));
		// Any failure below (no file, wrong password, expired, a host missing) makes a new key and
		// certificate.
		keyStore.getAbsoluteFile().getParentFile().mkdirs();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore)) {
			ks.load(in, password);
			((X509Certificate) ks.getCertificate("lms")).checkValidity();
			String names = String.valueOf(((X509Certificate) ks.getCertificate("lms")).getSubjectAlternativeNames());
			for (String h : HOSTS) if (!names.contains(h)) throw new IllegalStateException("made before " + h + " was served");
		} catch (Exception e) {
			KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
			kpg.initialize(2048);
			KeyPair kp = kpg.generateKeyPair();
			// Empties whatever the failed load may have left.
			ks.load(null, null);
			ks.setKeyEntry("lms", kp.getPrivate(), password, new Certificate[] { certificate(kp) });
			try (OutputStream out = new FileOutputStream(keyStore)) {
				ks.store(out, password);
			}
		}
		KeyStore ts = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(trustStore)) {
			ts.load(in, password);
		} catch (Exception e) {
			ts.load(null, null);
		}
		// Only the "lms" entry is replaced.
		ts.setCertificateEntry("lms", ks.getCertificate("lms"));
		try (OutputStream out = new FileOutputStream(trustStore)) {
			ts.store(out, password);
		}
		return ks;
	}

	/** A self-signed certificate for the host names, made with BouncyCastle 1.46. */
	static X509Certificate certificate(KeyPair kp) throws Exception {
		X509V3CertificateGenerator g = new X509V3CertificateGenerator();
		X509Principal dn = new X509Principal("CN=" + HOSTS[0] + ", O=LMS stand-in");
		long now = System.currentTimeMillis();
		// The serial is the current time in milliseconds.
		g.setSerialNumber(BigInteger.valueOf(now));
		g.setIssuerDN(dn);
		g.setSubjectDN(dn);
		// Valid from a day back, so small clock differences don't reject it.
		g.setNotBefore(new Date(now - 86400000L));
		// 365 * 86400000L = 31,536,000,000 ms must stay long; as an int it would overflow.
		g.setNotAfter(new Date(now + 365 * 86400000L));
		g.setPublicKey(kp.getPublic());
		g.setSignatureAlgorithm("SHA256WithRSA");
		ASN1Encodable[] names = new ASN1Encodable[HOSTS.length];
		for (int i = 0; i < HOSTS.length; i++) names[i] = new GeneralName(GeneralName.dNSName, HOSTS[i]);
		// TLS clients match the host name against these DNS names.
		g.addExtension(X509Extensions.SubjectAlternativeName, false, new GeneralNames(new DERSequence(names)));
		byte[] der = g.generate(kp.getPrivate()).getEncoded();
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
	}

	void handle(HttpExchange ex) throws IOException {
		int status = 200;
		String type = "application/json; charset=utf-8";
		byte[] body;
		try {
			// Leading slashes are dropped, so "/login.asp" and "//login.asp" both match
			// "login.asp".
			String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
			Map<String, String> form = form(ex.getRequestURI().getRawQuery());
			// Body fields are added after the query, so the body wins when a name appears in both.
			form.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			Map<String, String> cookies = cookies(ex);
			// All state lives in unsynchronized maps and JSON nodes, while requests run on a
			// thread pool, so requests are handled one at a time.
			synchronized (this) {
				if ("GET".equals(ex.getRequestMethod()) && path.startsWith("download/")) {
					type = "video/mp4";
					// 9 is the length of "download/".
					body = file(path.substring(9), cookies);
					if (body == null) {
						status = 404;
						body = new byte[0];
					}
				} else if ("GET".equals(ex.getRequestMethod())) {
					type = "text/html; charset=utf-8";
					body = page(path, cookies).getBytes(StandardCharsets.UTF_8);
				} else {
					Object reply = api(path, form, cookies, ex);
					if (reply instanceof Fault) {
						status = ((Fault) reply).status;
						reply = fail(((Fault) reply).message);
					}
					// server_cert.jsp and cert_login.jsp answer plain text rather than JSON.
					if (reply instanceof String) type = "text/plain; charset=utf-8";
					body = reply instanceof String ? ((String) reply).getBytes(StandardCharsets.UTF_8) : json.writeValueAsBytes(reply);
				}
			}
		} catch (Exception e) {
			// Any exception becomes a 500 with a FAIL body, so the client always gets an answer.
			status = 500;
			body = json.writeValueAsBytes(fail(String.valueOf(e)));
		}
		ex.getResponseHeaders().set("Content-Type", type);
		// For HttpServer a length of 0 means chunked transfer, so the empty 404 body ends when the
		// stream closes; -1 would mean no body.
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** An error answered with an HTTP status other than 200, which the app shows as "message\ncode". */
	static class Fault {
		final int status;
		final String message;

		Fault(int status, String message) {
			this.status = status;
			this.message = message;
		}
	}

	Object api(String path, Map<String, String> f, Map<String, String> cookies, HttpExchange ex) throws Exception {
		switch (path) {
		case "login.asp": {
			ObjectNode u = users.get(f.getOrDefault("userid", ""));
			// A user that doesn't exist and a wrong password give the same answer.
			if (u == null || !u.path("userpw").asText().equals(f.get("userpw"))) {
				return fail("아이디 또는 비밀번호가 일치하지 않습니다.");
			}
			session(u, f, ex);
			return ok();
		}
		case "cert/server_cert.jsp":
			return certKey == null ? new Fault(503, "인증서 로그인을 준비하지 않았습니다.")
					: java.util.Base64.getEncoder().encodeToString(certServer.getEncoded());
		case "cert/cert_login.jsp":
			return certLogin(f, ex);
		case "mypage/useridchk.asp": {
			ObjectNode u = users.get(f.getOrDefault("userid", ""));
			return u == null ? fail("등록되지 않은 아이디입니다.") : ok().put("mem_ssn", u.path("mem_ssn").asText());
		}
		case "ver5.0/version.asp": {
			JsonNode v = data.path("versions").path(f.getOrDefault("platform", ""));
			return v.isMissingNode() ? new Fault(404, "지원하지 않는 플랫폼입니다.") : v;
		}
		case "otinfo.asp":
			return data.path("otinfo");
		case "public_code.asp":
			return data.path("publiccode");
		case "logout.asp": {
			ObjectNode u = user(cookies);
			// The expired cookies carry the same Domain and Path as when they were set; otherwise
			// the browser would keep them.
			if (u != null) sessions.remove(key(u));
			for (String c : new String[] { "COOKIENAME", "COOKIEUID", "COOKIEIDX", "COOKIEUSERAUTH" }) {
				ex.getResponseHeaders().add("Set-Cookie", c + "=" + COOKIE_ATTRS + "; Expires=Thu, 01 Jan 1970 00:00:00 GMT");
			}
			return ok();
		}
		}
		// Unknown paths get 404 before the session check, but any mypage/ path passes through and
		// is checked for a session first.
		if (!path.equals("main.asp") && !path.equals("push.asp") && !path.equals("status.asp")
				&& !path.startsWith("mypage/") && !path.equals("lecProgress_reg_ok_v1.asp")) {
			return new Fault(404, "없는 페이지입니다: " + path);
		}
		// Everything below needs the session of a logged-in user.
		ObjectNode u = user(cookies);
		if (u == null) return new Fault(401, "로그인이 필요합니다.");
		String uid = u.path("userid").asText();
		// A userid in the form must be the session's own.
		if (f.containsKey("userid") && !uid.equals(f.get("userid"))) return new Fault(403, "다른 사용자의 요청입니다.");
		// "1" when the request's COOKIEUDID differs from the udid of the user's latest login, that
		// is, another device logged in since; "0" without that cookie.
		String dup = cookies.containsKey("COOKIEUDID") && !cookies.get("COOKIEUDID").equals(sessions.get(key(u))) ? "1" : "0";
		// URLs name the host the request came to, so they work through either host name.
		String host = "https://" + ex.getRequestHeaders().getFirst("Host") + "/";

		switch (path) {
		case "main.asp": {
			ObjectNode m = json.createObjectNode();
			m.put("push", u.path("push").asText());
			m.set("notice", data.path("notices"));
			m.set("planner", u.path("planner"));
			m.set("event", data.path("events"));
			return m;
		}
		case "push.asp": {
			String g = f.getOrDefault("gubun", "");
			if (!g.equals("Y") && !g.equals("N")) return fail("알림 설정 값이 올바르지 않습니다.");
			u.put("push", g);
			return ok();
		}
		case "status.asp": {
			ObjectNode s = json.createObjectNode();
			s.put("post", data.path("notices").size());
			s.put("push", "Y".equals(u.path("push").asText()) ? 1 : 0);
			return s;
		}
		case "mypage/curriculum.asp": {
			ArrayNode list = json.createArrayNode();
			ObjectNode c = course(u, f);
			// A course the user doesn't take gives an empty list, not an error.
			if (c == null) return list;
			for (JsonNode w : c.path("weeks")) {
				ObjectNode ci = list.addObject();
				ci.put("classkey", c.path("classkey").asText());
				for (String k : new String[] { "startdate", "enddate", "weekseq", "weekname", "attandance", "attonline" }) {
					ci.put(k, w.path(k).asText());
				}
				ci.put("kind", c.path("kind").asText());
				ci.put("fullenddate", c.path("enddate").asText());
				ci.put("planChkYN", c.path("planChkYN").asText());
				ci.put("planURL", c.path("planURL").asText());
				ci.put("bIs_login_dup", dup);
				ci.put("lec_tCode", c.path("lec_tCode").asText());
				ArrayNode parts = ci.putArray("curriculum");
				for (JsonNode p : w.path("parts")) {
					int[] t = studied(u, c, p);
					ObjectNode wi = parts.addObject();
					wi.put("attandance", w.path("attandance").asText());
					wi.put("part", p.path("part").asText());
					wi.put("fileurl", "");
					wi.put("leccount", String.valueOf(p.path("pages").size()));
					wi.put("studytime", String.valueOf(t[0]));
					wi.put("totaltime", String.valueOf(t[1]));
					wi.put("progress", String.valueOf(percent(t)));
					// Only a full 100 percent counts as attended.
					wi.put("attendok", percent(t) >= 100 ? "1" : "0");
					wi.put("subject", p.path("subject").asText());
					wi.put("startdate", w.path("startdate").asText());
					wi.put("enddate", w.path("enddate").asText());
					wi.put("attonline", w.path("attonline").asText());
				}
			}
			return list;
		}
		case "mypage/lecture.asp":
		case "mypage/play_download.asp": {
			ObjectNode c = course(u, f);
			JsonNode p = c == null ? null : part(c, f.get("part"));
			if (p == null) return new Fault(404, "수강 중인 강의가 아닙니다.");
			String ck = c.path("classkey").asText(), pn = p.path("part").asText();
			if (path.endsWith("play_download.asp")) {
				// file splits this name on "_", so none of classkey, gisuYear, gisuNum and part
				// may contain "_".
				return ok().put("url", host + "download/" + ck + "_" + c.path("gisuYear").asText() + "_"
						+ c.path("gisuNum").asText() + "_" + pn + ".mp4");
			}
			int[] t = studied(u, c, p);
			ObjectNode l = json.createObjectNode();
			l.put("bIs_login_dup", dup);
			l.put("htmlurl", "");
			l.put("kind", c.path("kind").asText());
			l.put("lec_lecname", c.path("title").asText());
			l.put("loadyn", "Y");
			l.put("part", pn);
			l.put("part_open_yn", p.path("open").asText());
			l.put("progress", String.valueOf(percent(t)));
			l.put("studytime", String.valueOf(t[0]));
			l.put("totaltime", String.valueOf(t[1]));
			l.put("subject", p.path("subject").asText());
			ArrayNode pages = l.putArray("lecture");
			for (JsonNode pg : p.path("pages")) {
				String url = host + "contents/" + ck + "/" + pn + "/" + pg.path("page").asText() + ".html";
				int total = pg.path("totaltime").asInt();
				int done = Math.min(total, u.path("progress").path(ck + "|" + pn + "|" + pg.path("page").asText()).asInt());
				// movieurl is the first page not yet studied in full.
				if (!l.has("movieurl") && done < total) {
					l.put("movieurl", url);
					l.put("page", pg.path("page").asText());
				}
				ObjectNode li = pages.addObject();
				li.put("part", pn);
				li.put("page", pg.path("page").asText());
				li.put("subject", pg.path("subject").asText());
				li.put("readflag", done > 0 ? "Y" : "N");
				li.put("movieurl", url);
				li.put("htmlurl", url);
				// A page with no time counts as done, as percent does for a part.
				li.put("progress", String.valueOf(total == 0 ? 100 : done * 100 / total));
				li.put("pagestudytime", String.valueOf(done));
				li.put("pagetotaltime", String.valueOf(total));
				li.put("kind", c.path("kind").asText());
				li.put("part_open_yn", p.path("open").asText());
			}
			// With every page done, playback starts again at the first page.
			if (!l.has("movieurl")) {
				l.put("movieurl", pages.size() > 0 ? pages.get(0).path("movieurl").asText() : "");
				l.put("page", pages.size() > 0 ? pages.get(0).path("page").asText() : "");
			}
			return l;
		}
		case "mypage/play_status.asp": {
			// Every request is recorded, including rejected ones, before the checks.
			u.withArray("play_status").add(json.valueToTree(f));
			ObjectNode c = course(u, f);
			JsonNode p = c == null ? null : part(c, f.get("part"));
			if (p == null) return fail("수강 중인 강의가 아닙니다.");
			// Without a page the key ends in "|", which matches no page of the data.
			study(u, c.path("classkey").asText() + "|" + p.path("part").asText() + "|" + f.getOrDefault("page", ""), f.get("playtime"));
			return ok();
		}
		case "lecProgress_reg_ok_v1.asp": {
			String param = f.getOrDefault("param", "");
			u.withArray("progress_reg").add(param);
			// The param is either a form (classkey, part, page, studytime) or the seconds studied on the
			// lecture page the user opened last.
			Map<String, String> pf = form(param);
			String k = pf.containsKey("classkey")
					? pf.get("classkey") + "|" + pf.get("part") + "|" + pf.get("page") : openPage.get(uid);
			String secs = pf.containsKey("classkey") ? pf.get("studytime") : param.trim();
			if (k == null || !study(u, k, secs)) return fail("진도 정보가 올바르지 않습니다.");
			return ok();
		}
		}
		return new Fault(404, "없는 페이지입니다: " + path);
	}

	/** GET: a tiny page; a lecture page also becomes the user's open page for lecProgress_reg_ok_v1. */
	String page(String path, Map<String, String> cookies) {
		String[] p = path.split("/");
		ObjectNode u = user(cookies);
		if (u != null && p.length == 4 && p[0].equals("contents") && p[3].endsWith(".html")) {
			// 5 is the length of ".html"; the key has the form classkey|part|page, as study
			// expects.
			openPage.put(u.path("userid").asText(), p[1] + "|" + p[2] + "|" + p[3].substring(0, p[3].length() - 5));
		}
		// The path is escaped before it goes into the HTML.
		String t = path.replace("&", "&amp;").replace("<", "&lt;");
		if (path.equals("mypage/myclass.asp")) {
			// the user's courses, each a link to the page bridge's go_study; without a session, the alert the app acts on
			t = u == null ? "<script>alert('Session expired. 다시 로그인해 주세요.');</script>" : "";
			for (JsonNode k : u == null ? json.createArrayNode() : u.path("courses")) {
				JsonNode c = courses.get(k.asText());
				String args = "'" + c.path("classkey").asText() + "','" + c.path("title").asText() + "','"
						+ c.path("gisuYear").asText() + "','" + c.path("gisuNum").asText() + "'";
				t += "<li><a href=\"javascript:android.go_study(" + args + ")\">" + c.path("title").asText() + "</a> "
						+ c.path("startdate").asText() + " ~ " + c.path("enddate").asText() + "</li>";
			}
		}
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>LMS</title></head><body><p>" + t
				+ "</p></body></html>";
	}

	/** The user's session on the device of f's udid, and its cookies. */
	void session(ObjectNode u, Map<String, String> f, HttpExchange ex) throws IOException {
		// Without a udid the session holds "", so a later COOKIEUDID of any value reads as a
		// duplicate login.
		sessions.put(key(u), f.getOrDefault("udid", ""));
		// The name is URL-encoded because cookie values can't carry non-ASCII text; cookies
		// decodes it again.
		String[][] set = { { "COOKIENAME", URLEncoder.encode(u.path("name").asText(), "UTF-8") },
				{ "COOKIEUID", u.path("userid").asText() }, { "COOKIEIDX", u.path("mno").asText() },
				{ "COOKIEUSERAUTH", u.path("userauth").asText() } };
		for (String[] c : set) ex.getResponseHeaders().add("Set-Cookie", c[0] + "=" + c[1] + COOKIE_ATTRS);
	}

	/** Certificate login: the CA that issues the users' certificates, and the server's encryption certificate and key. */
	public synchronized void certLogin(X509Certificate ca, X509Certificate cert, PrivateKey key) {
		certCA = ca;
		certServer = cert;
		certKey = key;
	}

	/**
	 * cert/cert_login.jsp (CertLoginASP): the user's certificate issued by the CA and valid, its signature over
	 * the challenge, the SEED key and IV decrypted with the server's key, the key's random decrypted with them
	 * and checked against the certificate's VID with the user's mem_ssn. "true" with the session, else the reason.
	 */
	String certLogin(Map<String, String> f, HttpExchange ex) throws Exception {
		ObjectNode u = users.get(f.getOrDefault("encUserID", ""));
		if (u == null) return "등록되지 않은 아이디입니다.";
		if (certKey == null) return "인증서 로그인을 준비하지 않았습니다.";
		// The MIME decoder skips line breaks in the base64 fields.
		java.util.Base64.Decoder b64 = java.util.Base64.getMimeDecoder();
		X509Certificate cert;
		try {
			cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
					new ByteArrayInputStream(f.getOrDefault("userSignCerthexsrc", "").getBytes(StandardCharsets.US_ASCII)));
			cert.verify(certCA.getPublicKey());
			cert.checkValidity();
		} catch (Exception e) {
			return "신뢰할 수 없거나 유효기간이 지난 인증서입니다.";
		}
		try {
			Signature s = Signature.getInstance(cert.getSigAlgName());
			s.initVerify(cert);
			// The signature is checked over the challenge text exactly as sent, taken as ASCII
			// bytes.
			s.update(f.getOrDefault("challengebytehexsrc", "").getBytes(StandardCharsets.US_ASCII));
			if (!s.verify(b64.decode(f.getOrDefault("signhexsrc", "")))) return "전자서명 검증에 실패하였습니다.";
		} catch (Exception e) {
			return "전자서명 검증에 실패하였습니다.";
		}
		String random;
		try {
			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa.init(Cipher.DECRYPT_MODE, certKey);
			byte[] key = rsa.doFinal(b64.decode(f.getOrDefault("enckeyhexsrc", "")));
			// doFinal leaves the cipher initialised, so the same one decrypts the IV.
			byte[] iv = rsa.doFinal(b64.decode(f.getOrDefault("encivhexsrc", "")));
			SGBlockCipher seed = new SGBlockCipher("SEED/CBC/PKCS5");
			seed.init(Cipher.DECRYPT_MODE, SGSecretKeyFactory.getInstance().generate(key, iv));
			random = new String(seed.doFinal(b64.decode(f.getOrDefault("encrandomhexsrc", ""))), StandardCharsets.US_ASCII);
		} catch (Exception e) {
			return "본인확인 정보를 복호화하지 못했습니다.";
		}
		try {
			// The random is checked against the certificate's VID together with the user's
			// mem_ssn; any failure means the certificate belongs to someone else.
			SGCertificateFactory.getInstance().generateCertificate(cert.getEncoded()).validateUser(u.path("mem_ssn").asText(), random);
		} catch (Exception e) {
			return "본인확인에 실패하였습니다: " + u.path("userid").asText() + "의 인증서가 아닙니다.";
		}
		session(u, f, ex);
		return "true";
	}

	/**
	 * GET download/classkey_gisuYear_gisuNum_part.mp4 (the URL play_download.asp gives): the part's file for a
	 * user who takes the course, made from its data, 64 bytes a second of its pages' study time; null if none.
	 */
	byte[] file(String name, Map<String, String> cookies) {
		String[] k = name.replaceFirst("\\.mp4$", "").split("_");
		ObjectNode u = user(cookies);
		// The name must split into exactly four parts, the same as the play_download.asp URL.
		if (u == null || k.length != 4) return null;
		Map<String, String> f = new HashMap<String, String>();
		f.put("classkey", k[0]);
		f.put("gisuYear", k[1]);
		f.put("gisuNum", k[2]);
		ObjectNode c = course(u, f);
		JsonNode p = c == null ? null : part(c, k[3]);
		if (p == null) return null;
		byte[] seed = (name + " " + p.path("subject").asText() + "\n").getBytes(StandardCharsets.UTF_8);
		// Total study time times 64 bytes: a part of 600 s gives 38,400 bytes.
		byte[] b = new byte[studied(u, c, p)[1] * 64];
		for (int i = 0; i < b.length; i++) b[i] = seed[i % seed.length];
		return b;
	}

	ObjectNode user(Map<String, String> cookies) {
		ObjectNode u = users.get(cookies.getOrDefault("COOKIEUID", ""));
		// The user needs a live session, and COOKIEIDX must equal the user's mno.
		return u != null && sessions.containsKey(key(u)) && u.path("mno").asText().equals(cookies.get("COOKIEIDX")) ? u : null;
	}

	static String key(JsonNode u) {
		return u.path("userid").asText() + "|" + u.path("mno").asText();
	}

	/** The course of classkey/gisuYear/gisuNum, if the user takes it. */
	ObjectNode course(ObjectNode u, Map<String, String> f) {
		ObjectNode c = courses.get(f.getOrDefault("classkey", ""));
		boolean takes = false;
		for (JsonNode k : u.path("courses")) takes |= k.asText().equals(f.get("classkey"));
		// The course is found only when the classkey is in the user's list and gisuYear and
		// gisuNum both match.
		return c != null && takes && c.path("gisuYear").asText().equals(f.get("gisuYear"))
				&& c.path("gisuNum").asText().equals(f.get("gisuNum")) ? c : null;
	}

	static JsonNode part(JsonNode c, String part) {
		for (JsonNode w : c.path("weeks")) {
			for (JsonNode p : w.path("parts")) {
				// The first part with that name in any week is taken.
				if (p.path("part").asText().equals(part)) return p;
			}
		}
		return null;
	}

	/** {seconds studied, seconds in total} of a part, from the user's stored progress. */
	static int[] studied(JsonNode u, JsonNode c, JsonNode p) {
		int[] t = new int[2];
		for (JsonNode pg : p.path("pages")) {
			int total = pg.path("totaltime").asInt();
			String k = c.path("classkey").asText() + "|" + p.path("part").asText() + "|" + pg.path("page").asText();
			// Time beyond a page's total is not counted.
			t[0] += Math.min(total, u.path("progress").path(k).asInt());
			t[1] += total;
		}
		return t;
	}

	static int percent(int[] t) {
		// Integer division rounds down: 299 of 300 s gives 99; a part with no time gives 100.
		return t[1] == 0 ? 100 : t[0] * 100 / t[1];
	}

	/** Adds the seconds to the user's progress on page key "classkey|part|page"; false if they aren't a number. */
	static boolean study(ObjectNode u, String key, String seconds) {
		double s;
		try {
			s = Double.parseDouble(seconds);
		} catch (Exception e) {
			return false;
		}
		if (s < 0) return false;
		ObjectNode progress = u.with("progress");
		// The cast drops the fraction: "12.9" adds 12 seconds to the page's stored total.
		progress.put(key, progress.path(key).asInt() + (int) s);
		return true;
	}

	ObjectNode ok() {
		return json.createObjectNode().put("result", "OK").put("message", "");
	}

	ObjectNode fail(String message) {
		return json.createObjectNode().put("result", "FAIL").put("message", message);
	}

	static Map<String, String> form(String s) throws IOException {
		Map<String, String> m = new LinkedHashMap<String, String>();
		if (s == null || s.isEmpty()) return m;
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			// Pairs without "=" or with an empty name are skipped; a repeated name keeps its last
			// value.
			if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
		}
		return m;
	}

	static Map<String, String> cookies(HttpExchange ex) throws IOException {
		Map<String, String> m = new HashMap<String, String>();
		for (String h : ex.getRequestHeaders().getOrDefault("Cookie", java.util.Collections.<String>emptyList())) {
			for (String c : h.split(";")) {
				int i = c.indexOf('=');
				// Values are URL-decoded, as session encodes them; a repeated cookie name keeps
				// the last value.
				if (i > 0) m.put(c.substring(0, i).trim(), URLDecoder.decode(c.substring(i + 1).trim(), "UTF-8"));
			}
		}
		return m;
	}
}
