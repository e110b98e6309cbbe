/*
 * Static helpers for the TLS classes: big-endian 8-, 16- and 24-bit integers and length-prefixed
 * byte strings in both directions, the version check, the TLS 1.0 PRF built from two HMAC
 * expansions, and message names for logging.
 */
package com.ellazo.tls;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Encoding and decoding of the TLS wire types, the TLS 1.0 PRF and debug names.
 */
public class TlsUtils {

	protected static void writeUint8(short i, OutputStream os) throws IOException {
		os.write(i);
	}

	/**
	 * Big-endian. OutputStream.write keeps only the low 8 bits, so 0x1234 is written as 12 34 and
	 * any higher bits are dropped.
	 */
	protected static void writeUint16(int i, OutputStream os) throws IOException {
		os.write(i >> 8);
		os.write(i);
	}

	/**
	 * E.g. 0x012345 is written as 01 23 45.
	 */
	protected static void writeUint24(int i, OutputStream os) throws IOException {
		os.write(i >> 16);
		writeUint16(i, os);
	}

	/**
	 * The length goes out as a single byte, so callers keep buf at most 255 bytes long.
	 */
	protected static void writeOpaque8(byte[] buf, OutputStream os) throws IOException {
		writeUint8((short) buf.length, os);
		os.write(buf);
	}

	protected static void writeOpaque16(byte[] buf, OutputStream os) throws IOException {
		writeUint16(buf.length, os);
		os.write(buf);
	}

	/** TLS 1.0 is protocol version 3.1. */
	protected static void writeVersion(OutputStream os) throws IOException {
		os.write(3);
		os.write(1);
	}

	protected static short readUint8(InputStream is) throws IOException {
		int i = is.read();
		if (i < 0) {
			throw new EOFException();
		}
		return (short) i;
	}

	protected static int readUint16(InputStream is) throws IOException {
		// Java evaluates the left operand first, so the first byte read is the high one: 01 02
		// gives 258.
		return (readUint8(is) << 8) | readUint8(is);
	}

	protected static int readUint24(InputStream is) throws IOException {
		return (readUint8(is) << 16) | readUint16(is);
	}

	protected static byte[] readOpaque8(InputStream is) throws IOException {
		byte[] buf = new byte[readUint8(is)];
		readFully(buf, is);
		return buf;
	}

	protected static byte[] readOpaque16(InputStream is) throws IOException {
		byte[] buf = new byte[readUint16(is)];
		readFully(buf, is);
		return buf;
	}

	protected static void readFully(byte[] buf, InputStream is) throws IOException {
		int read = 0;
		while (read < buf.length) {
			// A stream may return fewer bytes than asked, so reading repeats until buf is full;
			// end of stream part-way throws EOFException.
			int n = is.read(buf, read, buf.length - read);
			if (n < 0) {
				throw new EOFException();
			}
			read += n;
		}
	}

	/** Anything but version 3.1 is answered with the fatal alert protocol_version. */
	protected static void checkVersion(InputStream is, TlsProtocol handler) throws IOException {
		int major = readUint8(is);
		int minor = readUint8(is);
		if (major != 3 || minor != 1) {
			handler.failWithError((short) 2, (short) 70);
		}
	}

	/**
	 * P_hash: A(1) = HMAC(secret, seed), A(i) = HMAC(secret, A(i-1)); block i is HMAC(secret, A(i)
	 * + seed), the last cut to fit. For 48 bytes, MD5 (16) takes 3 rounds and SHA-1 (20) takes 3,
	 * copying 8 bytes in the last.
	 */
	private static void hmac_hash(Digest digest, byte[] secret, byte[] seed, byte[] out) {
		HMac mac = new HMac(digest);
		KeyParameter param = new KeyParameter(secret);
		byte[] a = seed;
		int size = digest.getDigestSize();
		byte[] buf = new byte[size];
		byte[] buf2 = new byte[size];
		for (int pos = 0; pos < out.length; pos += size) {
			mac.init(param);
			mac.update(a, 0, a.length);
			mac.doFinal(buf, 0);
			// a may share buf, because update consumes a before the next doFinal overwrites buf.
			a = buf;
			mac.init(param);
			mac.update(a, 0, a.length);
			mac.update(seed, 0, seed.length);
			mac.doFinal(buf2, 0);
			System.arraycopy(buf2, 0, out, pos, Math.min(size, out.length - pos));
		}
	}

	/** The TLS 1.0 PRF: P_MD5 over the secret's first half XOR P_SHA1 over its second half. */
	protected static void PRF(byte[] secret, byte[] label, byte[] seed, byte[] buf) {
		// Halves round up, so an odd-length secret shares its middle byte: 48 bytes split 24 and
		// 24, while 5 bytes give bytes 0-2 and 2-4.
		int s_half = (secret.length + 1) / 2;
		byte[] s1 = new byte[s_half];
		byte[] s2 = new byte[s_half];
		System.arraycopy(secret, 0, s1, 0, s_half);
		System.arraycopy(secret, secret.length - s_half, s2, 0, s_half);

		byte[] ls = new byte[label.length + seed.length];
		System.arraycopy(label, 0, ls, 0, label.length);
		System.arraycopy(seed, 0, ls, label.length, seed.length);

		byte[] prf = new byte[buf.length];
		hmac_hash(new MD5Digest(), s1, ls, prf);
		// The SHA-1 stream is written straight into buf, then the MD5 stream is XORed into it.
		hmac_hash(new SHA1Digest(), s2, ls, buf);
		for (int i = 0; i < buf.length; i++) {
			buf[i] ^= prf[i];
		}
	}

	protected static byte[] toByteArray(String str) {
		byte[] b = new byte[str.length()];
		for (int i = 0; i < b.length; i++) {
			// Each char keeps only its low 8 bits, which is enough for the ASCII labels passed in.
			b[i] = (byte) str.charAt(i);
		}
		return b;
	}

	/** The name of a handshake message type, for the debug log. */
	protected static String toTypeString(short type) {
		switch (type) {
		case HandShakeProtocol.HP_HELLO_REQUEST: return "HelloRequest";
		case HandShakeProtocol.HP_CLIENT_HELLO: return "ClientHello";
		case HandShakeProtocol.HP_SERVER_HELLO: return "ServerHello";
		case HandShakeProtocol.HP_CERTIFICATE: return "Certificate";
		case HandShakeProtocol.HP_SERVER_KEY_EXCHANGE: return "ServerKeyExchange";
		case HandShakeProtocol.HP_CERTIFICATE_REQUEST: return "CertificateRequest";
		case HandShakeProtocol.HP_SERVER_HELLO_DONE: return "ServerHelloDone";
		case HandShakeProtocol.HP_CERTIFICATE_VERIFY: return "CertificateVerify";
		case HandShakeProtocol.HP_CLIENT_KEY_EXCHANGE: return "ClientKeyExchange";
		case HandShakeProtocol.HP_FINISHED: return "Finished";
		default: return "Unknown(" + type + ")";
		}
	}
}
