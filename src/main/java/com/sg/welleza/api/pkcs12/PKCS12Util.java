/*
 * Collects certificate and key pairs by index, then encode builds the whole PKCS#12 in one pass:
 * for each pair in ascending index, a certificate bag and a re-encrypted key bag sharing one
 * attribute set; all bags in one unencrypted data ContentInfo; then a MAC with fresh salt over
 * that content. SGPKCS12 reads the result back, tying bags together through the shared localKeyId.
 */
package com.sg.welleza.api.pkcs12;

import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.api.key.impl.NPKIPrivateKey;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.AuthenticatedSafe;
import org.bouncycastle.asn1.pkcs.CertBag;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.MacData;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.Pfx;
import org.bouncycastle.asn1.pkcs.SafeBag;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.TreeMap;

/**
 * Writes a PKCS#12 of certificate and key pairs, each pair under an index (0 = sign, 1 = key
 * management). A key goes in a pkcs8ShroudedKeyBag, encrypted the NPKI way under the PKCS#12
 * password (the signPri.key form); cert and key bags are joined by a localKeyId (SHA-1 of the
 * certificate), the whole is under an HMAC-SHA1 (PKCS#12 key derivation).
 */
public class PKCS12Util {

    /**
     * Written into MacData, so SGPKCS12.load reads the count back from the file instead of
     * assuming it.
     */
    static final int MAC_ITERATIONS = 2048;

    /**
     * Sorted by index, so bags come out in ascending order; SGPKCS12 numbers keys by position, so
     * pairs set at indexes 0 and 2 read back as 0 and 1.
     */
    private final TreeMap<Integer, Object[]> pairs = new TreeMap<Integer, Object[]>();

    public PKCS12Util() {
    }

    public void setCertificate(int index, SGCertificate cert, SGPrivateKey key) {
        // A repeated index replaces the earlier pair; nulls are not checked here and only fail
        // later, inside encode.
        pairs.put(index, new Object[] {cert, key});
    }

    public byte[] encode(String password) throws SGPKCS12Exception {
        try {
            ASN1EncodableVector bags = new ASN1EncodableVector();
            for (Object[] pair : pairs.values()) {
                SGCertificate cert = (SGCertificate) pair[0];
                SGPrivateKey key = (SGPrivateKey) pair[1];
                // One attribute set serves both bags of the pair, so the certificate and its key
                // carry the same SHA-1 id.
                DERSet attrs = new DERSet(new Attribute(PKCSObjectIdentifiers.pkcs_9_at_localKeyId,
                        new DERSet(new DEROctetString(MessageDigest.getInstance("SHA-1").digest(cert.getEncoded())))));
                CertBag certBag = new CertBag(PKCSObjectIdentifiers.x509Certificate, new DEROctetString(cert.getEncoded()));
                bags.add(new SafeBag(PKCSObjectIdentifiers.certBag, certBag.getDERObject(), attrs));
                // Re-encrypts the key under the PKCS#12 password, reusing the key's own random.
                byte[] shrouded = new NPKIPrivateKey(key.getPrivateKey(), password, key.getRandom()).getEncoded();
                bags.add(new SafeBag(PKCSObjectIdentifiers.pkcs8ShroudedKeyBag, ASN1Object.fromByteArray(shrouded), attrs));
            }
            ContentInfo data = new ContentInfo(PKCSObjectIdentifiers.data,
                    new DEROctetString(new DERSequence(bags).getDEREncoded()));
            byte[] authSafe = new AuthenticatedSafe(new ContentInfo[] {data}).getDEREncoded();
            // A new 20-byte salt on every call, so two encodes of the same pairs differ in their
            // bytes.
            byte[] salt = new byte[20];
            new SecureRandom().nextBytes(salt);
            MacData mac = SGPKCS12.mac(authSafe, password, salt, MAC_ITERATIONS);
            // The MAC covers exactly the authSafe bytes placed in the outer octet string, which is
            // what load recomputes over.
            return new Pfx(new ContentInfo(PKCSObjectIdentifiers.data, new DEROctetString(authSafe)), mac).getDEREncoded();
        } catch (Exception e) {
            // Any failure, including a null certificate or key, becomes one SGPKCS12Exception with
            // the cause kept.
            throw new SGPKCS12Exception("sg.pkcs12.encodingFail", e);
        }
    }
}
