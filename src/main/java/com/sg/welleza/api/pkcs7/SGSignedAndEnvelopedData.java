/*
 * Decrypts and verifies a PKCS#7 signed-and-enveloped message for one recipient. The recipient
 * certificate selects a recipient entry, whose RSA-wrapped session key is unwrapped with the
 * recipient private key. That key, with the IV from the content-encryption parameters, sets up a
 * block cipher. Decrypted content goes to per-algorithm digesters for signers with authenticated
 * attributes and to signature verifiers for the others, and doFinal hands both maps to the
 * inherited verifySign. In attached mode (type 0) update only buffers the encoded message and
 * doFinal does the work; in detached mode (type 1) setDetachedData decodes first and update
 * streams ciphertext through the cipher.
 */
package com.sg.welleza.api.pkcs7;

import com.ellazo.log.Logger;
import com.ellazo.log.LogManager;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientInfo;
import com.ellazo.security.asn1.cms.SignedAndEnvelopedData;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.crmf.AttributeTypeAndValue;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.ellazo.security.util.OID;
import com.sg.welleza.api.crypto.SGBlockCipher;
import com.sg.welleza.api.crypto.SGMessageDigest;
import com.sg.welleza.api.crypto.SGRsaCipher;
import com.sg.welleza.api.crypto.SGSecretKey;
import com.sg.welleza.api.crypto.SGSignVerifier;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.exception.SGPkcs7Exception;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGPrivateKey;

import java.io.ByteArrayOutputStream;
import java.security.AlgorithmParameters;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

public class SGSignedAndEnvelopedData
  extends SignedDataCommon
  implements DataParser
{
  private static Logger log = LogManager.getInstance().getLogger(SGSignedAndEnvelopedData.class);
  /**
   * Decoded structure; null until doDecode runs, and getSignatureInfos, doFinal and initDigesters
   * all read it.
   */
  SignedAndEnvelopedData saeData;
  private SGCertificate recipientCert;
  private SGPrivateKey recipientKey;
  private AlgorithmIdentifier encAlg;
  EncryptedContentInfo encryptedContentInfo;
  ASN1Set recipientInfos;
  ContentInfo contentInfo;
  /**
   * 0 selects attached handling (buffer, then decrypt in doFinal) and 1 detached handling (decrypt
   * as update is called); update and doFinal treat any value other than 0 as the streaming case.
   */
  private int type = 0;
  private SGBlockCipher cipher = null;
  /**
   * Holds the raw encoded message in attached mode until doFinal decodes it and resets the buffer.
   */
  private ByteArrayOutputStream contents = new ByteArrayOutputStream();
  private SGMessageDigest[] digesters = null;
  /**
   * Keyed by digest algorithm name; the digesters array holds its values, built in initDigesters.
   */
  private HashMap digestMap = null;
  /**
   * Keyed by signer identifier; the signVerifiers array mirrors its values.
   */
  private HashMap verifierMap = null;
  private SGSignVerifier[] signVerifiers = null;
  
  /**
   * Sets detached mode and decodes at once, so the recipient key must be non-null here or
   * setDetachedData throws IllegalStateException.
   */
  public void initDetached(byte[] unsignedData, SGCertificate recipientCert, SGPrivateKey recipientKey)
    throws SGPkcs7Exception
  {
    this.type = 1;
    this.recipientCert = recipientCert;
    this.recipientKey = recipientKey;
    setDetachedData(unsignedData);
  }
   
  /**
   * Same as the four-argument form with no signer certificates.
   */
  public void init(int type, SGCertificate recipientCert, SGPrivateKey recipientKey)
  {
    init(type, recipientCert, recipientKey, null);
  }
  
  /**
   * Stores settings only and decodes nothing; with type 1, setDetachedData must still run before
   * update.
   */
  public void init(int type, SGCertificate recipientCert, SGPrivateKey recipientKey, SGCertificate[] signerCerts)
  {
    this.type = type;
    this.recipientCert = recipientCert;
    this.recipientKey = recipientKey;
    this.customSignerCerts = signerCerts;
  }
  
  @Override
  public void setDetachedData(byte[] unsignedData)
    throws SGPkcs7Exception
  {
    // Both checks come before decoding, so a wrong mode or missing key fails before any field
    // changes.
    if (this.type != 1) {
      throw new IllegalStateException("Not detached type!");
    }
    if (this.recipientKey == null) {
      throw new IllegalStateException("Not initialized. call the init() function");
    }
    // Order matters: initBlockCipher and initDigesters both read the structure that doDecode
    // stores.
    doDecode(unsignedData);
    initBlockCipher();
    initDigesters();
  }

   
  /**
   * Stores the keys only; the encoded message itself arrives through update.
   */
  public void initAttached(SGCertificate recipientCert, SGPrivateKey recipientKey)
  {
    this.type = 0;
    this.recipientCert = recipientCert;
    this.recipientKey = recipientKey;
  }
   
  /**
   * Requires a decoded message and returns one entry per signer, in signer order; if the
   * authenticated attributes hold several signing-time entries the last one wins, and with none
   * the time is null.
   */
  public List getSignatureInfos()
    throws SGPkcs7Exception
  {
    Enumeration signInfo = this.saeData.getSignerInfos().getObjects();
    List l = new ArrayList();
    while (signInfo.hasMoreElements())
    {
      SignerInfo info = SignerInfo.getInstance(signInfo.nextElement());
      // A tagged identifier is the subject-key-identifier choice; only the
      // issuer-and-serial-number form is accepted.
      if (info.getSID().isTagged()) {
        throw new SGPkcs7Exception("not supported signed message because SignerIdentifier is not IssuerAndSerialNumber!");
      }
      SGCertificate cert;
      try
      {
        cert = findCertificate(this.saeData.getCertificates(), info);
      } catch (SGCryptoException sce) {
        throw new SGPkcs7Exception("Failed to find the certificate to have signed.", sce);
      }
      SGSignatureInfo signatureInfo = null;
      if (info.getAuthenticatedAttributes() != null)
      {
        Enumeration authenticatedAttributes = info.getAuthenticatedAttributes().getObjects();
        while (authenticatedAttributes.hasMoreElements())
        {
          AttributeTypeAndValue value = AttributeTypeAndValue.getInstance(authenticatedAttributes.nextElement());
          if (value.getType().equals(PKCSObjectIdentifiers.pkcs_9_at_signingTime))
          {
            // The attribute value is a SET whose first element is read as the UTC signing time.
            ASN1Set set = DERSet.getInstance(value.getValue());
            DERUTCTime time = DERUTCTime.getInstance(set.getObjectAt(0));
            signatureInfo = new SGSignatureInfo(cert, time.getTime());
          }
        }
      }
      if (signatureInfo == null) {
        signatureInfo = new SGSignatureInfo(cert, null);
      }
      l.add(signatureInfo);
    }
    return l;
  }
   
  @Override
  public byte[] update(byte[] endata)
    throws SGPkcs7Exception
  {
    return update(endata, 0, endata.length);
  }
   
  @Override
  public byte[] update(byte[] endata, int offset, int length)
    throws SGPkcs7Exception
  {
    // Attached content cannot be decrypted until the whole structure is parsed, so bytes are
    // buffered and an empty array is returned.
    if (this.type == 0)
    {
      this.contents.write(endata, offset, length);
      return new byte[0];
    }
    try
    {
      // Needs the cipher built by setDetachedData; each plaintext piece reaches every digester and
      // verifier in the order it is returned.
      byte[] decrypted = this.cipher.update(endata, offset, length);
      if (this.digesters != null) {
        for (int i = 0; i < this.digesters.length; i++) {
          this.digesters[i].update(decrypted);
        }
      }
      if (this.signVerifiers != null) {
        try
        {
          for (int i = 0; i < this.signVerifiers.length; i++) {
            this.signVerifiers[i].update(decrypted);
          }
        }
        catch (SGCryptoException e)
        {
          throw new SGPkcs7Exception(e);
        }
        catch (SGException e)
        {
          throw new SGPkcs7Exception(e);
        }
      }
      return decrypted;
    }
    catch (SGCryptoException e)
    {
      throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
    }
    catch (SGException e) {
      throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
    }
  }
   
  @Override
  public byte[] doFinal()
    throws SGPkcs7Exception
  {
    byte[] ret;
    if (this.type == 0)
    {
      // Decoding the buffered bytes yields the encrypted content, session key and signer set; the
      // buffer is then cleared, so a second call would decode an empty array.
      doDecode(this.contents.toByteArray());
      this.contents.reset();
      initBlockCipher();
      initDigesters();
      
      // Attached content sits whole inside the structure and is decrypted in one cipher call.
      byte[] decrypted = this.encryptedContentInfo.getEncryptedContent().getOctets();
      if (decrypted == null) {
        throw new IllegalArgumentException("Invalid EnvelopedData: Content is null!!");
      }
      try
      {
        // The plaintext is also kept in the inherited contentData field.
        this.contentData = this.cipher.doFinal(decrypted);
        ret = this.contentData;
        if (this.digesters != null) {
          for (int i = 0; i < this.digesters.length; i++) {
            this.digesters[i].update(this.contentData);
          }
        }
        if (this.signVerifiers != null) {
          try
          {
            for (int i = 0; i < this.signVerifiers.length; i++) {
              this.signVerifiers[i].update(this.contentData);
            }
          }
          catch (SGCryptoException e)
          {
            throw new SGPkcs7Exception(e);
          }
          catch (SGException e)
          {
            throw new SGPkcs7Exception(e);
          }
        }
      }
      catch (SGCryptoException e)
      {
        throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
      }
      catch (SGException e) {
        throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
      }
    }
    else {
      try
      {
        // Flushes the last cipher block; earlier plaintext already reached the digesters during
        // update.
        ret = this.cipher.doFinal();
        if (this.digesters != null) {
          for (int i = 0; i < this.digesters.length; i++) {
            this.digesters[i].update(ret);
          }
        }
        if (this.signVerifiers != null) {
          try
          {
            for (int i = 0; i < this.signVerifiers.length; i++) {
              this.signVerifiers[i].update(ret);
            }
          }
          catch (SGCryptoException e)
          {
            throw new SGPkcs7Exception(e);
          }
          catch (SGException e)
          {
            throw new SGPkcs7Exception(e);
          }
        }
      }
      catch (SGCryptoException e)
      {
        throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
      }
      catch (SGException e) {
        throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
      }
    }
    // Runs only after all plaintext has been fed to the digesters and verifiers.
    verifySign(this.cipher, this.digestMap, this.verifierMap, this.saeData.getCertificates(), this.saeData.getSignerInfos());
    return ret;
  }
   
  @Override
  public byte[] doFinal(byte[] endata)
    throws SGPkcs7Exception
  {
    return doFinal(endata, 0, endata.length);
  }
   
  @Override
  public byte[] doFinal(byte[] endata, int offset, int length)
    throws SGPkcs7Exception
  {
    // Joins the update output and the final output: if update gives 32 bytes and doFinal 16, the
    // result is 48 bytes with update's bytes first; in attached mode update contributes 0 bytes.
    byte[] enc1 = update(endata, offset, length);
    byte[] enc2 = doFinal();
    byte[] en = new byte[enc1.length + enc2.length];
    System.arraycopy(enc1, 0, en, 0, enc1.length);
    System.arraycopy(enc2, 0, en, enc1.length, enc2.length);
    return en;
  }
  
  /**
   * Valid only after doDecode has set encAlg.
   */
  public String getEncryptionAlgOID()
  {
    return this.encAlg.getObjectId().getId();
  }
  
  public EncryptedContentInfo getEncryptedContentInfo()
  {
    return this.encryptedContentInfo;
  }
  
  public AlgorithmParameters getEncryptionAlgParams()
  {
    try
    {
      // Parameters are looked up under the "ZenveTia_advance" provider. Any failure, including
      // missing parameters, surfaces as a RuntimeException.
      AlgorithmParameters params = AlgorithmParameters.getInstance(OID.getAlgName(getEncryptionAlgOID()), "ZenveTia_advance");
      
      // The DER of the algorithm parameters, the same field initBlockCipher reads as the IV octet
      // string, initializes the parameter object.
      params.init(this.encAlg.getParameters().getDERObject().getDEREncoded());
      return params;
    }
    catch (Exception e)
    {
      throw new RuntimeException("exception getting encryption parameters " + e);
    }
  }
   
  public ASN1Set getCertifiateSet()
  {
    return this.saeData.getCertificates();
  }
   
  public ASN1Set getRecipientInfos()
  {
    return this.recipientInfos;
  }
  
  @Override
  public byte[] getEncoded()
  {
    return this.contentInfo.getDEREncoded();
  }
  
  @Override
  public String toString()
  {
    return P7Utillities.toPEM(getEncoded());
  }
  
  /**
   * Matches the given certificate's issuer and serial number against each recipient and returns
   * the encrypted key of the first match; with no match it throws.
   */
  private byte[] getEncryptedSessionKey(SGCertificate recipientCert)
    throws SGPkcs7Exception
  {
    Enumeration enum0 = this.recipientInfos.getObjects();
    IssuerAndSerialNumber iasn = P7Utillities.getIssuerAndSerialNumber(recipientCert);
    while (enum0.hasMoreElements())
    {
      RecipientInfo recipientInfo = RecipientInfo.getInstance(enum0.nextElement());
      // Each recipient entry is read as key-transport info.
      IssuerAndSerialNumber serialNumber = IssuerAndSerialNumber.getInstance(((KeyTransRecipientInfo) recipientInfo.getInfo()).getRecipientIdentifier().getId());
      if (serialNumber.equals(iasn)) {
        return KeyTransRecipientInfo.getInstance(recipientInfo.getInfo()).getEncryptedKey().getOctets();
      }
    }
    throw new SGPkcs7Exception("sg.pkcs7.decryptedSysmetricKeyIsNull");
  }
  
  public void doDecode(byte[] in)
    throws SGPkcs7Exception
  {
    this.saeData = SignedAndEnvelopedData.getInstance(getContentInfo(in).getContent());
    this.encryptedContentInfo = this.saeData.getEncryptedContentInfo();
    this.encAlg = this.encryptedContentInfo.getContentEncryptionAlgorithm();
    this.recipientInfos = this.saeData.getRecipientInfos();
  }
 
  private void initBlockCipher()
    throws SGPkcs7Exception
  {
    // The session key is unwrapped with the recipient private key; any failure here, including no
    // matching recipient, becomes a decryption-failure exception.
    SGRsaCipher rsaCipher = new SGRsaCipher("RSA");
    byte[] sessionKey;
    try
    {
      rsaCipher.init(this.recipientKey);
      sessionKey = rsaCipher.doFinal(getEncryptedSessionKey(this.recipientCert));
    } catch (Exception e) {
      throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyDecryptionFail", e);
    }
    if (sessionKey == null) {
      throw new SGPkcs7Exception("sg.pkcs7.decryptedSysmetricKeyIsNull");
    }
    // The cipher name is the algorithm name for the content OID plus a PKCS5 suffix; the IV is the
    // OCTET STRING held in the algorithm parameters.
    this.cipher = new SGBlockCipher(OID.getAlgName(this.encAlg.getObjectId().getId()) + "/PKCS5");
    byte[] iv = DEROctetString.getInstance(this.encryptedContentInfo.getContentEncryptionAlgorithm().getParameters()).getOctets();
    try
    {
      this.cipher.init(2, new SGSecretKey(sessionKey, iv));
    } catch (SGException e) {
      Object[] arguments = { "SGEnvelopedData" };
      throw new SGPkcs7Exception("sg.pkcs7.contentDecryptionFail", arguments, e);
    }
  }
  
  /**
   * Signers with authenticated attributes get one digester per digest algorithm name. Two signers
   * that share an algorithm share one digester, because the map is keyed by algorithm name.
   * Signers without attributes get a verifier fed the raw content, keyed by the signer identifier,
   * so a duplicate signer replaces the earlier verifier.
   */
  private void initDigesters()
    throws SGPkcs7Exception
  {
    // Both maps are rebuilt on each call, so a fresh decode starts without earlier digesters or
    // verifiers.
    this.verifierMap = new HashMap();
    this.digestMap = new HashMap();
    Enumeration enum0 = this.saeData.getSignerInfos().getObjects();
    try
    {
      while (enum0.hasMoreElements())
      {
        SignerInfo signInfo = SignerInfo.getInstance(enum0.nextElement());
        if (signInfo.getAuthenticatedAttributes() != null) {
          SGMessageDigest digester = new SGMessageDigest(OID.getAlgName(signInfo.getDigestAlgorithm().getObjectId().getId()));
          
          this.digestMap.put(OID.getAlgName(signInfo.getDigestAlgorithm().getObjectId().getId()), digester);
        }
        else
        {
          SGCertificate signerCert = findCertificate(this.saeData.getCertificates(), signInfo);
          
          // A signer without attributes needs its certificate now, because its verifier is bound
          // to that certificate before any content arrives.
          if (signerCert == null) {
            throw new SGPkcs7Exception("cannot find certificate with (issuer = " + IssuerAndSerialNumber.getInstance(signInfo.getSID().getId()).getName().toString() + ", sn = " + IssuerAndSerialNumber.getInstance(signInfo.getSID().getId()).getSerialNumber().getValue().intValue());
          }
          // A digest name SHA256 and key algorithm RSA, for example, give the verifier name
          // SHA256withRSA.
          SGSignVerifier verifier = new SGSignVerifier(OID.getAlgName(signInfo.getDigestAlgorithm().getObjectId().getId()) + "with" + signerCert.getKeyAlgorithm());
          
          try
          {
            verifier.init(signerCert);
          } catch (SGException e) {
            throw new SGPkcs7Exception(e);
          }
          this.verifierMap.put(signInfo.getSID(), verifier);
        }
      }
    } catch (SGCryptoException e) {
      throw new SGPkcs7Exception("sg.pkcs7.verifyFail", e);
    }
    // Arrays are filled from the maps so update and doFinal can loop over them; doFinal still
    // passes the maps themselves to verifySign.
    this.digesters = new SGMessageDigest[this.digestMap.size()];
    this.digestMap.values().toArray(this.digesters);
    this.signVerifiers = new SGSignVerifier[this.verifierMap.size()];
    this.verifierMap.values().toArray(this.signVerifiers);
  }
}
