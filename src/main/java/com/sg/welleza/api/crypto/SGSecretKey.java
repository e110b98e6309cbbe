package com.sg.welleza.api.crypto;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;

/**
 * A symmetric key and its initial vector (null when the mode needs none).
 */
public class SGSecretKey {

    private final byte[] key;
    private final byte[] iv;

    public SGSecretKey(byte[] key, byte[] iv) {
        // The arrays are kept and returned by reference, so a change by either side shows in the
        // key.
        this.key = key;
        this.iv = iv;
    }

    public byte[] getKey() {
        return key;
    }

    public byte[] getIv() {
        return iv;
    }

    /** SEQUENCE { OCTET STRING key, OCTET STRING iv OPTIONAL }; SGSecretKeyFactory.translate reads it. */
    public byte[] getEncoded() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new DEROctetString(key));
        // An empty IV is still written and reads back empty; only null is left out.
        if (iv != null) v.add(new DEROctetString(iv));
        return new DERSequence(v).getDEREncoded();
    }
}
