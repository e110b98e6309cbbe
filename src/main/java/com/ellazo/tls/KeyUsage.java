package com.ellazo.tls;

import com.sg.welleza.api.key.SGCertificate;

/**
 * The key usage bits of a certificate (0 = digitalSignature, 2 = keyEncipherment, ...).
 */
class KeyUsage {

	/** True when the certificate has the bit, or has no key usage extension at all. */
	static boolean validateKeyUsage(SGCertificate cert, int bit) {
		boolean[] usage = cert.getX509Certificate().getKeyUsage();
		// A bit beyond the array counts as unset: bit 2 of a one-element array gives false.
		return usage == null || (usage.length > bit && usage[bit]);
	}
}
