/*
 * Decrypts a PKCS#7 enveloped-data message in one of two modes held in type. In mode 0 (attached)
 * every update only buffers the encoded message; doFinal then parses it, recovers the session key
 * and decrypts the embedded content in one step. In mode 1 (detached) the envelope is parsed up
 * front by setDetachedData or initDetached, the cipher is prepared then, and update and doFinal
 * feed ciphertext straight through it. In both modes the session key is either an RSA-wrapped key
 * found by matching the recipient certificate, or a secret key supplied directly.
 */
package com.sg.welleza.api.pkcs7;

import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.ellazo.security.util.OID;
import com.sg.welleza.api.crypto.SGBlockCipher;
import com.sg.welleza.api.crypto.SGRsaCipher;
import com.sg.welleza.api.crypto.SGSecretKey;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.exception.SGPkcs7Exception;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGPrivateKey;

import java.io.ByteArrayOutputStream;
import java.security.AlgorithmParameters;
import java.util.Enumeration;

public class SGEnvelopedData extends SGPKCS7Data implements DataParser
{
    /**
     * 0 selects attached (buffer then decrypt at doFinal), 1 selects detached (decrypt while
     * streaming); update and doFinal branch on it.
     */
    private int type = 0;

    ContentInfo contentInfo;
    EncryptedContentInfo encryptedContentInfo;
    ASN1Set recipientInfos;
    private AlgorithmIdentifier encAlg;

    /**
     * Created by initBlockCipher; update and doFinal in mode 1 need it set first, so a detached
     * instance must have its envelope decoded before any data is passed.
     */
    private SGBlockCipher cipher = null;

    private SGCertificate recipientCert;
    private SGPrivateKey recipientKey;

    private SGSecretKey secretKey;

    /**
     * Mode 0 only: collects the whole encoded message until doFinal; reset after decoding so the
     * instance can be fed again.
     */
    private ByteArrayOutputStream contents = new ByteArrayOutputStream();

    /**
     * Only stores the values; unlike initDetached it decodes nothing, so in mode 1 setDetachedData
     * must follow before any update.
     */
    public void init(int type, SGCertificate recipientCert, SGPrivateKey recipientKey) throws SGPkcs7Exception {
        this.type = type;
        this.recipientCert = recipientCert;
        this.recipientKey = recipientKey;
    }

    /**
     * Both checks run before decoding: the instance must be in mode 1 and have a recipient key, so
     * init(1, ...) must come first.
     */
    public void setDetachedData(byte[] envelopedData) throws SGPkcs7Exception {
        if(type != 1)
            throw new IllegalStateException("Not detached type!");

        if(recipientKey == null) {
            throw new IllegalStateException("Not initialized. call the init() function");
        }

        doDecode(envelopedData);
        initBlockCipher();
    }

    public void initDetached(SGCertificate recipientCert, SGPrivateKey recipientKey, byte[] envelopedData) throws SGPkcs7Exception {
        this.type = 1;
        this.recipientCert = recipientCert;
        this.recipientKey = recipientKey;

        doDecode(envelopedData);
        initBlockCipher();
    }

    public void initAttached(SGCertificate recipientCert, SGPrivateKey recipientKey) {
        this.type = 0;
        this.recipientCert = recipientCert;
        this.recipientKey = recipientKey;
    }

    /**
     * Leaves recipientCert and recipientKey as they were; if an earlier call set either one,
     * initBlockCipher takes the RSA path rather than this key.
     */
    public void initAttached(SGSecretKey secretKey) {
        this.type = 0;
        this.secretKey = secretKey;
    }

    /**
     * Fills contentInfo, encryptedContentInfo, encAlg and recipientInfos from the encoded message;
     * every getter and initBlockCipher reads these fields, so they stay null until this has run.
     */
    public void doDecode(byte[] envelopedData) throws SGPkcs7Exception {
        contentInfo = getContentInfo(envelopedData);
        EnvelopedData d;

        try {
            d = EnvelopedData.getInstance(contentInfo.getContent());
        } catch (Exception e) {
            throw new SGPkcs7Exception("sg.pkcs7.decodeingFail", new Object[]{"SGEnvelopedData"}, e);
        }
        encryptedContentInfo = d.getEncryptedContentInfo();
        encAlg = encryptedContentInfo.getContentEncryptionAlgorithm();

        recipientInfos = d.getRecipientInfos();
    }

    /**
     * Turns the decoded envelope into a decrypting cipher: it picks the key source, builds the
     * cipher name from the content algorithm OID plus "/PKCS5", and initialises it in mode 2, the
     * counterpart of the 1 the generator passes when encrypting.
     */
    private void initBlockCipher() throws SGPkcs7Exception {
        byte[] dk = null;

        // a bare secret key decrypts the content directly, without a recipient key
        if(recipientCert == null && recipientKey == null && secretKey != null) {
            // On this path the IV stored in the algorithm parameters is not read, so the supplied
            // key must already carry the IV that was used to encrypt.
            String algName = OID.getAlgName(encAlg.getObjectId().getId()) + "/PKCS5";
            cipher = new SGBlockCipher(algName);
            try {
                cipher.init(2, secretKey);
            } catch (SGException e) {
                throw new SGPkcs7Exception("sg.pkcs7.contentDecryptionFail", new Object[]{"SGEnvelopedData"}, e);
            }
            return;
        }

        // RSA path: the recipient private key unwraps the session key stored for the entry whose
        // issuer and serial number match recipientCert; any failure in lookup or unwrapping is
        // rethrown as one key-decryption error.
        SGRsaCipher rsa = new SGRsaCipher("RSA");
        try {
            rsa.init(recipientKey);
            byte[] encsk = getEncryptedSessionKey(recipientCert);
            dk = rsa.doFinal(encsk);
        } catch (Exception e) {
            throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyDecryptionFail", e);
        }

        if (dk == null)
            throw new SGPkcs7Exception("sg.pkcs7.decryptedSysmetricKeyIsNull");

        String algName = OID.getAlgName(encAlg.getObjectId().getId()) + "/PKCS5";
        cipher = new SGBlockCipher(algName);
        try {
            // The IV is read from the algorithm parameters as a DER octet string, the form the
            // generator writes in getEncoded, and is paired with the unwrapped key bytes.
            byte[] iv = DEROctetString.getInstance(encryptedContentInfo.getContentEncryptionAlgorithm().getParameters()).getOctets();
            cipher.init(2, new SGSecretKey(dk, iv));
        } catch (SGException e) {
            throw new SGPkcs7Exception("sg.pkcs7.contentDecryptionFail", new Object[]{"SGEnvelopedData"}, e);
        }
    }

    public byte[] update(byte[] buff) throws SGPkcs7Exception {
        return update(buff, 0, buff.length);
    }

    /**
     * In mode 0 the bytes are only buffered and an empty array is returned, so a caller gets no
     * plaintext until doFinal; in mode 1 each call returns whatever the cipher releases for this
     * chunk.
     */
    public byte[] update(byte[] buff, int offset, int len) throws SGPkcs7Exception {
        if (type == 0) {
            contents.write(buff, offset, len);
            return new byte[0];
        } else {
            try {
                return cipher.update(buff, offset, len);
            } catch (SGCryptoException e) {
                throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
            } catch (SGException e) {
                throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
            }
        }
    }

    /**
     * Mode 0 does all the work here: decode the buffered bytes, clear the buffer, build the
     * cipher, then decrypt the embedded content in one call. The result is also kept in
     * contentData.
     */
    public byte[] doFinal() throws SGPkcs7Exception {
        if (type == 0) {
            doDecode(contents.toByteArray());
            contents.reset();
            initBlockCipher();

            byte[] content = encryptedContentInfo.getEncryptedContent().getOctets();

            // An envelope with no embedded content, as the generator writes in detached mode,
            // cannot be decrypted this way and is rejected here.
            if (content == null)
                throw new IllegalArgumentException("Invalid EnvelopedData: Content is null!!");

            try {
                contentData = cipher.doFinal(content);
            } catch (SGCryptoException e) {
                throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
            }
            return contentData;
        } else {
            try {
                return cipher.doFinal();
            } catch (SGCryptoException e) {
                throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
            } catch (SGException e) {
                throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
            }
        }
    }

    public byte[] doFinal(byte[] buff) throws SGPkcs7Exception {
        return doFinal(buff, 0, buff.length);
    }

    /**
     * In mode 0 the last chunk is appended to the buffer before the whole message is processed, so
     * the chunk counts as part of the encoded envelope and not as ciphertext.
     */
    public byte[] doFinal(byte[] buff, int offset, int len) throws SGPkcs7Exception {
        if (type == 0) {
            contents.write(buff, offset, len);
            return doFinal();
        } else {
            try {
                return cipher.doFinal(buff, offset, len);
            } catch (SGCryptoException e) {
                throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
            } catch (SGException e) {
                throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
            }
        }
    }

    public String getEncryptionAlgOID() {
        return encAlg.getObjectId().getId();
    }

    public EncryptedContentInfo getEncryptedContentInfo() {
        return encryptedContentInfo;
    }

    /**
     * Needs the provider registered as "ZenveTia_advance"; any failure is rethrown unchecked.
     */
    public AlgorithmParameters getEncryptionAlgParams() {
        try {
            AlgorithmParameters parys = AlgorithmParameters.getInstance(OID.getAlgName(getEncryptionAlgOID()), "ZenveTia_advance");
            // The parameter object is filled from the DER encoding of the parameters carried in
            // the decoded content-encryption algorithm.
            parys.init(encAlg.getParameters().getDERObject().getDEREncoded());

            return parys;
        } catch (Exception e) {
            throw new RuntimeException("exception getting encryption parameters " + e);
        }
    }

    public ASN1Set getRecipientInfos() {
        return recipientInfos;
    }

    public ContentInfo getContentInfo() {
        return contentInfo;
    }

    /**
     * Re-encodes the parsed ContentInfo; doDecode must have run first or contentInfo is null.
     */
    public byte[] getEncoded() {
        return contentInfo.getDEREncoded();
    }

    public String toString() {
        return P7Utillities.toPEM(getEncoded());
    }

    /**
     * Walks the recipient set in order and returns the wrapped key of the first entry whose issuer
     * and serial number equal the certificate's; each entry is cast to KeyTransRecipientInfo, and
     * no match raises an exception.
     */
    private byte[] getEncryptedSessionKey(SGCertificate cert) throws SGPkcs7Exception {
        Enumeration e = recipientInfos.getObjects();

        IssuerAndSerialNumber ias = P7Utillities.getIssuerAndSerialNumber(cert);

        while (e.hasMoreElements()) {
            RecipientInfo info = RecipientInfo.getInstance(e.nextElement());
            IssuerAndSerialNumber issuerAndSerialNumber =
                    IssuerAndSerialNumber.getInstance(((KeyTransRecipientInfo) info.getInfo()).getRecipientIdentifier().getId());

            if(issuerAndSerialNumber.equals(ias)) {
                return KeyTransRecipientInfo.getInstance(info.getInfo()).getEncryptedKey().getOctets();
            }
        }

        throw new SGPkcs7Exception("sg.pkcs7.decryptedSysmetricKeyIsNull");
    }
}
