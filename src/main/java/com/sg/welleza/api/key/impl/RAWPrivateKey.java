/*
 * Holds an unencrypted private key with a use type and an optional random value, for keys that
 * carry no password. getEncoded rebuilds the key's PKCS#8 PrivateKeyInfo so its attribute set
 * reflects the stored random value, which is how RAWKeyFactory later reads it back; the password
 * accessors throw IllegalStateException.
 */
package com.sg.welleza.api.key.impl;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSet;
import com.ellazo.security.asn1.kisa.KISAObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import com.sg.welleza.api.key.SGPrivateKey;

import java.security.PrivateKey;
import java.util.Enumeration;

public class RAWPrivateKey implements SGPrivateKey {

    private PrivateKey privKey = null;
    private int useType;
    private byte[] random;

    /**
     * Fields are stored as given; the random array is kept by reference.
     */
    public RAWPrivateKey(int useType, PrivateKey pkey, byte[] random) {

        this.privKey = pkey;
        this.useType = useType;
        this.random = random;
    }

    @Override
    public byte[] getEncoded() {
        try {
            PrivateKeyInfo pki = PrivateKeyInfo.getInstance(ASN1Object.fromByteArray(privKey.getEncoded()));

            // keep all attributes except the random number, then append the current random number
            ASN1EncodableVector vec = new ASN1EncodableVector();
            DERObjectIdentifier asn;
            ASN1Set oldAttrs = pki.getAttributes();
            if (oldAttrs != null) {
                Enumeration e = oldAttrs.getObjects();
                while (e.hasMoreElements()) {
                    DEREncodable element = (DEREncodable) e.nextElement();
                    Attribute attr = Attribute.getInstance(element);
                    asn = attr.getAttrType();
                    // Attributes with a null type are dropped as well.
                    if ((asn != null) && !(asn.equals(KISAObjectIdentifiers.id_randomNum))) {
                        vec.add(element);
                    }
                }
            }
            // Appended only when random is present; a failure here comes out as
            // IllegalArgumentException.
            if (this.random != null) {
                vec.add(new Attribute(KISAObjectIdentifiers.id_randomNum, new DERSet(new DERBitString(this.random))));
            }
            // The attribute set is always written, empty if nothing remains; for example,
            // attributes A and an old random value with random R become A plus a random-number
            // attribute holding R, and with random null just A.
            pki = new PrivateKeyInfo(pki.getAlgorithmId(), pki.getPrivateKey(), new DERSet(vec));

            return pki.getEncoded();

        } catch (Exception e) {
            // Any parse or encode failure is rethrown unchecked with the original as its cause,
            // since getEncoded declares no checked exception.
            IllegalArgumentException iae = new IllegalArgumentException("Failed to encode the private key.");
            iae.initCause(e);
            throw iae;
        }
    }

    @Override
    public int getUseType() {
        return this.useType;
    }

    @Override
    public String getPassword() {
        // Both password accessors throw unconditionally; RAWKeyFactory avoids them by writing a
        // null password into its spec.
        throw new IllegalStateException("not supported in RAWPrivateKey!");
    }

    @Override
    public boolean getIsEncPassword() {
        throw new IllegalStateException("not supported in RAWPrivateKey!");
    }

    @Override
    public byte[] getRandom() {
        return this.random;
    }

    @Override
    public PrivateKey getPrivateKey() {
        return this.privKey;
    }

    @Override
    public String getKeyType() {
        return "RAW";
    }

}
