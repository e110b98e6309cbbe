package com.ellazo.tls;

import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;

/**
 * MD5 and SHA-1 of the handshake messages side by side (36 bytes), as TLS 1.0 Finished and
 * CertificateVerify use them. doFinal resets both.
 */
class CombinedHash {

	private MD5Digest md5 = new MD5Digest();

	private SHA1Digest sha1 = new SHA1Digest();

	void update(byte[] in, int inOff, int len) {
		md5.update(in, inOff, len);
		sha1.update(in, inOff, len);
	}

	int doFinal(byte[] out, int outOff) {
		// MD5's 16 bytes first, then SHA-1's 20 at outOff + 16; out needs 36 bytes from outOff.
		int i1 = md5.doFinal(out, outOff);
		int i2 = sha1.doFinal(out, outOff + i1);
		return i1 + i2;
	}

	byte[] doFinal() {
		// 16 + 20 = 36 bytes.
		byte[] out = new byte[md5.getDigestSize() + sha1.getDigestSize()];
		doFinal(out, 0);
		return out;
	}
}
