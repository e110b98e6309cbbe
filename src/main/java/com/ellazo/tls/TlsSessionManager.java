package com.ellazo.tls;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.util.encoders.Hex;

/**
 * The sessions a server has opened, by id, for resumption.
 */
public class TlsSessionManager {

	/**
	 * Keyed by hex string, because byte arrays as map keys compare by identity.
	 */
	private Map sessions = new HashMap();

	private SecureRandom random = new SecureRandom();

	/** The session of this id, or null when the id is empty or unknown. */
	public synchronized TlsSession getSession(byte[] id) {
		if (id == null || id.length == 0) {
			return null;
		}
		return (TlsSession) sessions.get(new String(Hex.encode(id)));
	}

	/** A new session with a fresh random 32-byte id, kept for resumption. */
	public synchronized TlsSession newSession() {
		// 32 bytes is the longest id a TLS session can have.
		byte[] id = new byte[32];
		random.nextBytes(id);
		TlsSession session = new TlsSession(id, null);
		// Sessions are only added here; size reports how many are held.
		sessions.put(new String(Hex.encode(id)), session);
		return session;
	}

	public synchronized int size() {
		return sessions.size();
	}
}
