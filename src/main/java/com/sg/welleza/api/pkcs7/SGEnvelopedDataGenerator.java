/*
 * Builds a PKCS#7 enveloped-data message: init fixes the mode and a session key and prepares an
 * encrypting block cipher, update and doFinal push plaintext through it, and getEncoded wraps the
 * session key for every recipient added so far and DER-encodes the result. In ATTACHED mode the
 * ciphertext is collected internally and placed in the message; in DETACHED mode it is returned to
 * the caller and the message carries none. Recipients and mode may be set in any order before
 * getEncoded, but init must come before any data. The message records the IV, which
 * SGEnvelopedData reads back to decrypt.
 */
package com.sg.welleza.api.pkcs7;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientIdentifier;
import org.bouncycastle.asn1.cms.RecipientInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509Name;
import com.sg.welleza.api.crypto.SGBlockCipher;
import com.sg.welleza.api.crypto.SGRsaCipher;
import com.sg.welleza.api.crypto.SGSecretKey;
import com.sg.welleza.api.crypto.SGSecretKeyFactory;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.exception.SGPkcs7Exception;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.impl.RAWCertificate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SGEnvelopedDataGenerator implements DataGenerator
{
    public static final int ATTACHED = 0;
    public static final int DETACHED = 1;

    /**
     * Decides whether ciphertext goes into contents for embedding (ATTACHED) or is handed back
     * from update and doFinal (DETACHED).
     */
    private int type = ATTACHED;
    /**
     * ATTACHED only: accumulates every ciphertext block the cipher produces; getEncoded copies it
     * into the encrypted-content field.
     */
    private ByteArrayOutputStream contents = new ByteArrayOutputStream();
    private SGBlockCipher cipher = null;
    /**
     * Holds SGCertificate objects; getRecipient casts each entry, so anything else added here
     * would fail there.
     */
    private List recipients;
    private SGSecretKey secretKey;
    private String algorithm;
    private EncryptedContentInfo encryptedContentInfo;
    private ASN1Set recipientInfos;

    /**
     * Uses the cipher's default algorithm and keeps its name.
     */
    public SGEnvelopedDataGenerator() {
        cipher = new SGBlockCipher();
        algorithm = cipher.getAlgorithm();
        recipients = new ArrayList();
    }

    public SGEnvelopedDataGenerator(String algorithm) {
        cipher = new SGBlockCipher(algorithm);
        this.algorithm = algorithm;
        recipients = new ArrayList();
    }

    /**
     * Clears mode, recipients, buffered ciphertext, cipher state, key and cached structures, so
     * init must be called again before reuse; the chosen algorithm is kept.
     */
    public void reset() {
        this.type = ATTACHED;
        recipients = new ArrayList();
        contents.reset();
        cipher.reset();

        this.secretKey = null;
        this.encryptedContentInfo = null;
        this.recipientInfos = null;
    }

    public void addRecipient(SGCertificate recipient) throws IllegalArgumentException {
        recipients.add(recipient);
    }

    /**
     * Returns the live list, so changes made through it affect the next getEncoded.
     */
    public List getRecipientList() {
        return recipients;
    }

    public SGCertificate getRecipient(int index) {
        return (SGCertificate) recipients.get(index);
    }

    /**
     * Cipher mode 1 is encryption here; the key is kept because getEncoded needs its raw bytes and
     * IV after all data is processed.
     */
    public void init(int type, SGSecretKey secretKey) throws SGPkcs7Exception {
        this.type = type;
        this.secretKey = secretKey;

        try {
            cipher.init(1, secretKey);
        } catch (SGCryptoException e) {
            throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
        } catch (SGException e) {
            throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
        }
    }

    /**
     * Each call takes a fresh key from the factory, called with 16 and 16, so separate messages
     * get separate session keys unless init(type, key) is used.
     */
    public void init(int type) throws SGPkcs7Exception {
        SGSecretKey secretKey = SGSecretKeyFactory.getInstance().generate(16, 16);
        init(type, secretKey);
    }

    public void init() throws SGPkcs7Exception {
        this.init(ATTACHED);
    }

    public byte[] update(byte[] buff) throws SGPkcs7Exception {
        return update(buff, 0, buff.length);
    }

    /**
     * In ATTACHED mode the ciphertext is stored and null is returned, not an empty array; in
     * DETACHED mode the caller receives it and must write it out in order.
     */
    public byte[] update(byte[] buff, int offset, int length) throws SGPkcs7Exception {
        try {
            byte[] byData = cipher.update(buff, offset, length);
            if(type == ATTACHED) {
                contents.write(byData);
                byData = null;
            }

            return byData;
        } catch (SGCryptoException e) {
            throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
        } catch (SGException e) {
            throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
        } catch (IOException e) {
            throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
        }
    }

    /**
     * Flushes the cipher's final padded block; in ATTACHED mode it must be called before
     * getEncoded, or the stored ciphertext lacks its last block.
     */
    public byte[] doFinal() throws SGPkcs7Exception {
        try {
            byte[] byData = cipher.doFinal();

            if(type == ATTACHED) {
                contents.write(byData);
                byData = null;
            }
            return byData;

        } catch (SGCryptoException e) {
            throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
        } catch (SGException e) {
            throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
        } catch (IOException e) {
            throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
        }
    }

    public byte[] doFinal(byte[] buff) throws SGPkcs7Exception {
        return doFinal(buff, 0, buff.length);
    }

    public byte[] doFinal(byte[] buff, int offset, int len) throws SGPkcs7Exception {
        try {
            byte[] byData = cipher.doFinal(buff, offset, len);

            if(type == ATTACHED) {
                contents.write(byData);
                byData = null;
            }
            return byData;

        } catch (SGCryptoException e) {
            throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
        } catch (SGException e) {
            throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
        } catch (IOException e) {
            throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
        }
    }

    /**
     * Rebuilds the message on every call: the RSA wrapping is redone for each recipient and the
     * cached encryptedContentInfo and recipientInfos are replaced. Without init, secretKey is null
     * and the first step fails as an SGPkcs7Exception.
     */
    public byte[] getEncoded() throws SGPkcs7Exception {
        AlgorithmIdentifier encAlgId;
        try {
            // The IV goes into the algorithm parameters as an octet string so the receiving side
            // can rebuild the same key and IV.
            encAlgId =
                    new AlgorithmIdentifier(new DERObjectIdentifier(this.cipher.getAlgorithmOID()), new DEROctetString(secretKey.getIv()));
        } catch (Exception e) {
            throw new SGPkcs7Exception("sg.pkcs7.encodeingFail", new Object[]{"SGEnvelopedData"}, e);
        }

        // DETACHED messages carry a null encrypted-content field; the receiver must get the
        // ciphertext separately.
        encryptedContentInfo =
                new EncryptedContentInfo(CMSObjectIdentifiers.data, encAlgId, type == ATTACHED ? new DEROctetString(contents.toByteArray()) : null);

        recipientInfos = getRecipientInfos(secretKey.getKey());
        // Originator info and unprotected attributes are left out; only recipients and encrypted
        // content are written.
        EnvelopedData d = new EnvelopedData(null, recipientInfos, encryptedContentInfo, null);

        ContentInfo contentInfo = new ContentInfo(CMSObjectIdentifiers.envelopedData, d);

        return contentInfo.getDEREncoded();
    }

    public String getEncodedString() throws SGPkcs7Exception {
        return P7Utillities.toPEM(getEncoded());
    }

    /**
     * A checked encoding failure is rethrown unchecked because toString cannot declare it.
     */
    public String toString() {
        try {
            return P7Utillities.toPEM(getEncoded());
        } catch (SGPkcs7Exception e) {
            throw new IllegalStateException(e.toString());
        }
    }

    public EncryptedContentInfo getEncryptedContentInfo() {
        return encryptedContentInfo;
    }

    public ASN1Set getRecipientInfos() {
        return recipientInfos;
    }

    /**
     * For each recipient in list order, the session key is RSA-encrypted with that certificate and
     * stored with the recipient's identifier. With no recipients an empty set results and nobody
     * can unwrap the key.
     */
    private ASN1Set getRecipientInfos(byte[] sk) throws SGPkcs7Exception {
        DERSet recipientInfos = new DERSet();

        try {
            SGRsaCipher rsa = new SGRsaCipher("RSA");

            for (int i = 0; i < recipients.size(); i++) {
                AlgorithmIdentifier encAlg = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption);

                rsa.init((SGCertificate) recipients.get(i));
                byte[] encryptedSecretKey = rsa.doFinal(sk);

                // A null result from the RSA cipher is treated as a failure so no recipient entry
                // is written without a wrapped key.
                if (encryptedSecretKey == null)
                    throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail");

                KeyTransRecipientInfo info = new KeyTransRecipientInfo(getRecipientIdentifier((SGCertificate) recipients.get(i)),
                        encAlg,
                        new DEROctetString(encryptedSecretKey));

                // addObject's return value is assigned back, so each iteration builds on the set
                // returned by the previous one.
                recipientInfos = SignedDataCommon.addObject(recipientInfos, new RecipientInfo(info));
            }
        }
        catch (SGCryptoException e) {
            throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail");
        }

        return recipientInfos;
    }

    /**
     * A RAWCertificate is read as bare public-key info and identified by a subject key identifier
     * derived from it; any other certificate is identified by issuer name and serial number.
     * SGEnvelopedData.getEncryptedSessionKey matches only the issuer-and-serial form.
     */
    RecipientIdentifier getRecipientIdentifier(SGCertificate cert) throws SGCryptoException {
        if (cert instanceof RAWCertificate) {
            try {
                SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(ASN1Object.fromByteArray(cert.getEncoded()));
                SubjectKeyIdentifier subKeyId = SubjectKeyIdentifier.getInstance(info);

                return RecipientIdentifier.getInstance(ASN1OctetString.getInstance(subKeyId.getDERObject()));

            } catch (IOException e) {
                throw new SGCryptoException("Failed to parse the certificate of recipient.", e);
            }
        } else {
            // The issuer DN object is cast to X509Name, so the certificate implementation must
            // return that type.
            IssuerAndSerialNumber ias = new IssuerAndSerialNumber(
                    (X509Name) cert.getX509Certificate().getIssuerDN(),
                    cert.getX509Certificate().getSerialNumber());

            return RecipientIdentifier.getInstance(ias);
        }
    }
}
