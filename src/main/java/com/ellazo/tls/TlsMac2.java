package com.ellazo.tls;

import com.sg.welleza.api.crypto.SGMessageDigest;

import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.tls.TlsMac;

/**
 * The TLS 1.0 record MAC (HMAC over sequence number, type, version 3.1, length and fragment) with
 * the hash that the suite's SGMessageDigest names.
 */
class TlsMac2 extends TlsMac {

	TlsMac2(SGMessageDigest digest, byte[] keyBlock, int offset, int len) {
		// Only names starting with MD5 get MD5; every other name gets SHA-1.
		super(digest.getAlgorithm().toUpperCase().startsWith("MD5") ? new MD5Digest() : new SHA1Digest(),
				keyBlock, offset, len);
	}
}
