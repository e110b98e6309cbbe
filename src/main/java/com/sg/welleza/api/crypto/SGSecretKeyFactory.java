package com.sg.welleza.api.crypto;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;

import java.io.IOException;

/**
 * Makes SGSecretKeys: random ones, from given bytes, or from SGSecretKey.getEncoded().
 */
public class SGSecretKeyFactory {

    /** The IV the app and the OPP relay send beside a key made by generate(int). */
    static final byte[] DEFAULT_IV = "0123456789012345".getBytes();

    private static final SGSecretKeyFactory instance = new SGSecretKeyFactory();

    public static SGSecretKeyFactory getInstance() {
        return instance;
    }

    /** A random key with the fixed IV "0123456789012345". */
    public SGSecretKey generate(int keyLen) {
        // Cloned so a caller changing the key's IV cannot alter the shared default.
        return new SGSecretKey(SGRandom.generateRandom(keyLen), DEFAULT_IV.clone());
    }

    /** A random key and a random IV. */
    public SGSecretKey generate(int keyLen, int ivLen) {
        return new SGSecretKey(SGRandom.generateRandom(keyLen), SGRandom.generateRandom(ivLen));
    }

    public SGSecretKey generate(byte[] key, byte[] iv) {
        return new SGSecretKey(key, iv);
    }

    /** The key is len bytes of data from off; it has no IV. */
    public SGSecretKey generate(byte[] data, int off, int len) {
        byte[] key = new byte[len];
        // Copied, so later changes to data do not reach the key. An off or len past the end of
        // data throws IndexOutOfBoundsException.
        System.arraycopy(data, off, key, 0, len);
        return new SGSecretKey(key, null);
    }

    public SGSecretKey translate(byte[] encoded) {
        try {
            ASN1Sequence seq = ASN1Sequence.getInstance(ASN1Object.fromByteArray(encoded));
            byte[] key = ASN1OctetString.getInstance(seq.getObjectAt(0)).getOctets();
            // Elements after the second are ignored.
            byte[] iv = seq.size() > 1 ? ASN1OctetString.getInstance(seq.getObjectAt(1)).getOctets() : null;
            return new SGSecretKey(key, iv);
        } catch (IOException e) {
            // Only parse errors are wrapped here. A sequence whose elements are not octet strings
            // fails in getInstance instead.
            throw new IllegalArgumentException("invalid encoded secret key", e);
        }
    }
}
