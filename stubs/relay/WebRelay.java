/*
 * Stand-in for the HTTPS web relay of the PC→phone certificate copy (host relay.lms.example, the app's strings
 * authCodeURL, certDownURL, certDownConfirmURL; the PC side's upload path is Conts.RELAY_PATH_EXPORT), which
 * can't be had. It is served by the LMS stand-in's HTTPS server (same port and certificate) for that host
 * name, under /web-relay/, and answers in the {key=value} form CertImport parses:
 *   cert/authcode.sg  (phone) issues a 12-digit auth code valid for VALID_SECONDS
 *   cert/cert_up.sg   (PC) authcode, signature, certificate, pkcs12: keeps the PKCS#12 under a valid code
 *                     once the signature over the pkcs12 text verifies with the certificate
 *   cert/cert_dn.sg   (phone) authcode: hands out the PKCS#12 kept under the code
 *   cert/confirm.sg   (phone) hash: the hex SHA-256 of a handed-out PKCS#12; records it and drops that code
 * Unknown or expired codes and missing uploads answer an error resultCode with a message.
 */
package relay;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WebRelay {

	public static final String HOST = "relay.lms.example";
	public static final int VALID_SECONDS = 300;

	/** What the relay keeps under one auth code. */
	public static class Entry {
		final long expires;
		byte[] pkcs12;

		Entry(long expires) {
			this.expires = expires;
		}
	}

	private final SecureRandom random = new SecureRandom();
	/** The auth codes issued and not yet expired or confirmed. */
	public final Map<String, Entry> codes = new HashMap<String, Entry>();
	/** The hashes the phones confirmed, in order. */
	public final List<String> confirmed = new ArrayList<String>();

	public void handle(HttpExchange ex) throws IOException {
		String body;
		String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
		if (!HOST.equals(host) || !"POST".equals(ex.getRequestMethod())) {
			body = reply("4040", "없는 페이지입니다.");
		} else {
			Map<String, String> f = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			synchronized (this) {
				body = answer(ex.getRequestURI().getPath().replaceFirst("^/+web-relay/", ""), f);
			}
		}
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		ex.sendResponseHeaders(200, b.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(b);
		}
	}

	String answer(String path, Map<String, String> f) {
		long now = System.currentTimeMillis();
		codes.values().removeIf(e -> e.expires < now);
		if (path.equals("cert/authcode.sg")) {
			String code;
			do {
				code = String.format("%06d%06d", random.nextInt(1000000), random.nextInt(1000000));
			} while (codes.containsKey(code));
			codes.put(code, new Entry(now + VALID_SECONDS * 1000L));
			return "{resultCode=2000}{authcode=" + code + "}{validTime=" + VALID_SECONDS + "}";
		}
		if (path.equals("cert/confirm.sg")) {
			for (Map.Entry<String, Entry> e : codes.entrySet()) {
				if (e.getValue().pkcs12 != null && sha256(e.getValue().pkcs12).equalsIgnoreCase(f.getOrDefault("hash", ""))) {
					confirmed.add(f.get("hash"));
					codes.remove(e.getKey());
					return "{resultCode=2000}";
				}
			}
			return reply("4004", "확인할 인증서가 없습니다.");
		}
		Entry e = codes.get(f.getOrDefault("authcode", ""));
		if (!path.equals("cert/cert_up.sg") && !path.equals("cert/cert_dn.sg")) return reply("4040", "없는 페이지입니다.");
		if (e == null) return reply("4001", "인증번호가 올바르지 않거나 유효시간이 지났습니다.");
		if (path.equals("cert/cert_dn.sg")) {
			return e.pkcs12 == null ? reply("4002", "PC에서 인증서를 전송하지 않았습니다.")
					: "{resultCode=2000}{pkcs12=" + Base64.getEncoder().encodeToString(e.pkcs12) + "}";
		}
		try {
			X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(f.get("certificate"))));
			Signature s = Signature.getInstance(cert.getSigAlgName());
			s.initVerify(cert);
			s.update(f.get("pkcs12").getBytes(StandardCharsets.UTF_8));
			if (!s.verify(Base64.getMimeDecoder().decode(f.get("signature")))) return reply("4003", "전자서명 검증에 실패하였습니다.");
			e.pkcs12 = Base64.getMimeDecoder().decode(f.get("pkcs12"));
		} catch (Exception x) {
			return reply("4003", "전송한 인증서를 확인할 수 없습니다.");
		}
		return "{resultCode=2000}";
	}

	static String reply(String code, String message) {
		return "{resultCode=" + code + "}{message=" + message + "}";
	}

	static String sha256(byte[] b) {
		try {
			StringBuilder s = new StringBuilder();
			for (byte x : MessageDigest.getInstance("SHA-256").digest(b)) s.append(String.format("%02x", x));
			return s.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static Map<String, String> form(String s) throws IOException {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
		}
		return m;
	}
}
