/*
 * Parses a PKCS#12 in load into two lists of id and bytes pairs, one for shrouded key bags and one
 * for certificate bags, after checking its MAC; the getters then read only those lists. Keys are
 * found by position, certificates are tied to keys by equal localKeyId bytes, and certificates
 * tied to no key come back together from getCaPubs. load must run first: before it the lists are
 * empty, and after a load that failed partway they may be partly filled.
 */
package com.sg.welleza.api.pkcs12;

import com.sg.welleza.api.exception.SGCertificateException;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateFactory;
import com.sg.welleza.api.key.impl.NPKIPrivateKey;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.AuthenticatedSafe;
import org.bouncycastle.asn1.pkcs.CertBag;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.MacData;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.Pfx;
import org.bouncycastle.asn1.pkcs.SafeBag;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.generators.PKCS12ParametersGenerator;
import org.bouncycastle.crypto.macs.HMac;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads a PKCS#12 (as PKCS12Util writes it): the key bags in order give the indexes (0 = sign,
 * 1 = key management), each with the certificate of the same localKeyId; certificates without a
 * key are the CA certificates. Keys are kept in their encrypted (signPri.key) form.
 */
public class SGPKCS12 {

    /**
     * Each entry is {localKeyId, EncryptedPrivateKeyInfo DER}; the id is null when the bag has no
     * localKeyId.
     */
    private final List<byte[][]> keys = new ArrayList<byte[][]>();
    /**
     * Each entry is {localKeyId, certificate DER}, in file order across all data contents.
     */
    private final List<byte[][]> certs = new ArrayList<byte[][]>();

    public SGPKCS12() throws SGCryptoException {
    }

    /** Checks the MAC with the password and reads the bags; a wrong password is an IOException. */
    public void load(byte[] p12, String password) throws IOException {
        // Cleared first so a second load replaces the earlier contents instead of adding to them.
        keys.clear();
        certs.clear();
        Pfx pfx = new Pfx(ASN1Sequence.getInstance(ASN1Object.fromByteArray(p12)));
        byte[] authSafe = ASN1OctetString.getInstance(pfx.getAuthSafe().getContent()).getOctets();
        MacData macData = pfx.getMacData();
        // Salt and iteration count come from the file; a file without MacData is refused just as a
        // wrong password is, before any bag is read.
        if (macData == null || !Arrays.equals(macData.getMac().getDigest(),
                mac(authSafe, password, macData.getSalt(), macData.getIterationCount().intValue()).getMac().getDigest()))
            throw new IOException("PKCS#12 MAC check failed");
        // Only plain data contents are accepted; an encryptedData content stops the load with
        // IOException.
        for (ContentInfo info : new AuthenticatedSafe(ASN1Sequence.getInstance(ASN1Object.fromByteArray(authSafe))).getContentInfo()) {
            if (!info.getContentType().equals(PKCSObjectIdentifiers.data))
                throw new IOException("unsupported PKCS#12 content " + info.getContentType().getId());
            ASN1Sequence bags = ASN1Sequence.getInstance(ASN1Object.fromByteArray(ASN1OctetString.getInstance(info.getContent()).getOctets()));
            for (int i = 0; i < bags.size(); i++) {
                SafeBag bag = new SafeBag(ASN1Sequence.getInstance(bags.getObjectAt(i)));
                byte[] id = localKeyId(bag.getBagAttributes());
                // Bag types other than these two are skipped without error.
                if (bag.getBagId().equals(PKCSObjectIdentifiers.pkcs8ShroudedKeyBag))
                    keys.add(new byte[][] {id, bag.getBagValue().getDEREncoded()});
                else if (bag.getBagId().equals(PKCSObjectIdentifiers.certBag))
                    certs.add(new byte[][] {id, ASN1OctetString.getInstance(new CertBag(ASN1Sequence.getInstance(bag.getBagValue())).getCertValue()).getOctets()});
            }
        }
    }

    /** The encrypted key of the index (the signPri.key / kmPri.key bytes), checked with the password. */
    public byte[] getPrivateKeyBytes(int index, String password) throws SGCryptoException {
        // The index is a position among key bags in file order, not a number stored in the file.
        if (index < 0 || index >= keys.size()) throw new SGCryptoException("no private key at index " + index);
        byte[] key = keys.get(index)[1];
        // Builds and discards a key only to run the NPKIPrivateKey constructor's password check;
        // use type 0 is passed because the key is not kept.
        new NPKIPrivateKey(key, 0, password);
        return key;
    }

    public SGCertificate getCertificate(int index) throws SGCertificateException, SGPKCS12Exception {
        // The bounds are those of the key list: a certificate index counts keys, not certificates.
        if (index < 0 || index >= keys.size()) throw new SGPKCS12Exception("no key pair at index " + index);
        for (byte[][] cert : certs) {
            // The first certificate with the same id wins; a key without a localKeyId never
            // matches, because certificates with null ids are skipped.
            if (cert[0] != null && Arrays.equals(cert[0], keys.get(index)[0])) return generate(cert[1]);
        }
        throw new SGPKCS12Exception("no certificate for the key at index " + index);
    }

    /** The certificates no key refers to, DER SEQUENCE OF Certificate; null when there are none. */
    public byte[] getCaPubs() throws SGCertificateException {
        ASN1EncodableVector v = new ASN1EncodableVector();
        try {
            for (byte[][] cert : certs) {
                boolean ofKey = false;
                // A certificate belongs to a key when any key bag shares its id, and one with no
                // id never does; sign and km key bags with their two certificates plus one root
                // certificate give a sequence of one.
                for (byte[][] key : keys) ofKey |= cert[0] != null && Arrays.equals(cert[0], key[0]);
                // Each DER is parsed back into an object so the output is a proper SEQUENCE rather
                // than concatenated bytes.
                if (!ofKey) v.add(ASN1Object.fromByteArray(cert[1]));
            }
        } catch (IOException e) {
            throw new SGCertificateException("sg.certificate.failCertificateDecoding", e);
        }
        // Null, not an empty SEQUENCE, when every certificate belongs to a key.
        return v.size() == 0 ? null : new DERSequence(v).getDEREncoded();
    }

    private static SGCertificate generate(byte[] der) throws SGCertificateException {
        try {
            // Uses the content-detecting default factory, not a fixed certificate type.
            return SGCertificateFactory.getInstance().generateCertificate(der);
        } catch (SGCertificateException e) {
            // Rethrown as is so a certificate error is not wrapped twice; any other
            // SGCryptoException is wrapped below.
            throw e;
        } catch (SGCryptoException e) {
            throw new SGCertificateException("sg.certificate.failCertificateDecoding", e);
        }
    }

    private static byte[] localKeyId(ASN1Set attrs) {
        // Returns the first value of the first localKeyId attribute; null when attrs is null or
        // holds no such attribute.
        for (int i = 0; attrs != null && i < attrs.size(); i++) {
            Attribute a = Attribute.getInstance(attrs.getObjectAt(i));
            if (a.getAttrType().equals(PKCSObjectIdentifiers.pkcs_9_at_localKeyId))
                return ASN1OctetString.getInstance(a.getAttrValues().getObjectAt(0)).getOctets();
        }
        return null;
    }

    /** HMAC-SHA1 of the data under the PKCS#12 MAC key of the password (RFC 7292 B.2, ID 3). */
    static MacData mac(byte[] data, String password, byte[] salt, int iterations) {
        PKCS12ParametersGenerator gen = new PKCS12ParametersGenerator(new SHA1Digest());
        // The password becomes big-endian UTF-16 with two trailing zero bytes, the PKCS#12 form; a
        // null password throws NullPointerException.
        gen.init(PBEParametersGenerator.PKCS12PasswordToBytes(password.toCharArray()), salt, iterations);
        HMac hmac = new HMac(new SHA1Digest());
        // 160 bits matches the SHA-1 output size, so the derived MAC key is 20 bytes.
        hmac.init(gen.generateDerivedMacParameters(160));
        hmac.update(data, 0, data.length);
        byte[] out = new byte[hmac.getMacSize()];
        hmac.doFinal(out, 0);
        // Salt and iteration count are stored with the digest so load can repeat this computation;
        // load compares only the digest bytes, not the algorithm identifier.
        return new MacData(new DigestInfo(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1, DERNull.INSTANCE), out), salt, iterations);
    }
}
