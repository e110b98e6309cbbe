/*
 * Builds a PKCS#7 SignedAndEnvelopedData message. Content passed through update and doFinal is
 * encrypted with one symmetric key, that key is RSA-encrypted for every recipient certificate, and
 * a SignerInfo is produced for every signer certificate. Callers add recipients and signer
 * certificates, call init to choose the message type and key, feed the data, and then call
 * getEncoded, which assembles and DER-encodes the ContentInfo once and caches it. The block
 * cipher, the digester or signers, and the ciphertext buffer are shared state that init sets up
 * and the update methods fill. Types 1 and 3 hand the ciphertext back to the caller instead of
 * embedding it.
 */
package com.sg.welleza.api.pkcs7;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientIdentifier;
import org.bouncycastle.asn1.cms.RecipientInfo;
import com.ellazo.security.asn1.cms.SignedAndEnvelopedData;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.ellazo.security.util.OID;
import com.sg.welleza.api.crypto.SGBlockCipher;
import com.sg.welleza.api.crypto.SGMessageDigest;
import com.sg.welleza.api.crypto.SGRsaCipher;
import com.sg.welleza.api.crypto.SGSecretKey;
import com.sg.welleza.api.crypto.SGSecretKeyFactory;
import com.sg.welleza.api.crypto.SGSigner;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.exception.SGPkcs7Exception;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateSet;
import com.sg.welleza.api.key.SGPrivateKey;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SGSignedAndEnvelopedDataGenerator extends SignedDataCommon implements DataGenerator
{
	// 0, 1: digest only; 2, 3: signers; 0, 2: encrypted content kept inside the message
	private int type = 0;
	/**
	 * Built by doEncode and read back through the public getters; null until getEncoded has run.
	 */
	private EncryptedContentInfo encryptedContentInfo;
	private ASN1Set recipientInfos;
	private SGSecretKey secretKey;
	
	private String encAlgorithm;
	/**
	 * Holds the ciphertext for types 0 and 2 until doEncode places it in the EncryptedContentInfo;
	 * reset empties it.
	 */
	private ByteArrayOutputStream contents = new ByteArrayOutputStream();
	private SGBlockCipher cipher = null;
	
	/**
	 * For types 2 and 3, kept parallel to signers by index once init has run; doEncode pairs
	 * signerCerts.get(i) with signers.get(i).
	 */
	private List signerCerts = new ArrayList();	//SGCertificateSet
	private String digestAlgorithm;
	/**
	 * Created by init only for types 0 and 1. It stays null for types 2 and 3, so doEncode passes
	 * a null digest to getSignerInfo for those types.
	 */
	private SGMessageDigest digester = null;
	private List signers = null;	//SGSigner

	private List recipients; // SGCertificate List
	private boolean initialized = false;
	
	/**
	 * Cache filled by the first getEncoded call and cleared only by reset.
	 */
	private byte[] encodedBytes = null;
	
	public SGSignedAndEnvelopedDataGenerator(String encAlgorithm, String digestAlgorithm)
	{
		this.encAlgorithm = encAlgorithm;
		this.digestAlgorithm = digestAlgorithm;
		this.cipher = new SGBlockCipher(encAlgorithm);
		this.recipients = new ArrayList();
	}
	
	/**
	 * Returns to the pre-init state so a new message can be built. Signer certificates, signers,
	 * the digester and both algorithm names are left as they are.
	 */
	public void reset()
	{
		this.type = 0;
		this.recipients = new ArrayList();
		this.contents.reset();
		this.cipher.reset();
		this.secretKey = null;
		this.encryptedContentInfo = null;
		this.recipientInfos = null;
		this.encodedBytes = null;
		this.initialized = false;
	}
	
	public SGSignedAndEnvelopedDataGenerator()
	{
		// Uses the algorithm that a default-constructed SGBlockCipher reports, and SHA1 for
		// digests through the one-argument constructor.
		this(new SGBlockCipher().getAlgorithm());
	}
	
	public SGSignedAndEnvelopedDataGenerator(String encAlgorithm)
	{
		this(encAlgorithm, "SHA1");
	}
	
	public void setEncAlgorithm(String encAlgorithm)
	{
		// The cipher is bound to the key in init, so replacing it afterwards is refused.
		if(this.initialized)
			throw new IllegalStateException("Already Initialized!");
		
		this.encAlgorithm = encAlgorithm;
		this.cipher = new SGBlockCipher(encAlgorithm);
	}
	
	public void setDigestAlgorithm(String digestAlgorithm)
	{
		// Changing the digest after init is refused, because init has already built the digester
		// or the signers from it.
		if(this.initialized)
			throw new IllegalStateException("Already Initialized!");
		
		this.digestAlgorithm = digestAlgorithm;
	}
	
	public void addSignerCertificate(SGCertificate signCert, SGPrivateKey signKey) throws SGCryptoException
	{
		SGCertificateSet certSet = new SGCertificateSet();
		
		certSet.setSignCertificate(signCert);
		certSet.setSignPrivateKey(signKey);
		
		// The certificate is always recorded. A signer is built only once init has chosen type 2
		// or 3; before init the type is still 0, and init builds signers for the certificates
		// already recorded.
		signerCerts.add(certSet);
		
		if(type == 2 || type == 3)
		{
			if(signers == null)
				signers = new ArrayList();
			
			// The signature algorithm name joins the digest and key algorithm names, so SHA1 with
			// a key reporting RSA gives SHA1withRSA.
			SGSigner signer = new SGSigner(this.digestAlgorithm + "with" + signCert.getKeyAlgorithm());
			signer.init(signKey, signCert);
			signers.add(signer);
		}
	}
	
	public void addSignerCertificate(SGCertificateSet certSet) throws SGCryptoException
	{
		addSignerCertificate(certSet.getSignCertificate(), certSet.getSignPrivateKey());
	}
	
	public void addRecipient(SGCertificate recipient) throws IllegalArgumentException
	{
		recipients.add(recipient);
	}
	
	/**
	 * Returns the list itself, so changes made through it affect the recipients encoded later.
	 */
	public List getRecipientList()
	{
		return this.recipients;
	}
	
	public SGCertificate getRecipient(int i)
	{
		return (SGCertificate)recipients.get(i);
	}
	
	/**
	 * Selects the message type and binds the content key. For types 2 and 3, signer certificates
	 * added before this call get their signers here, and those added later when they are added.
	 */
	public void init(int type, SGSecretKey secretKey) throws SGPkcs7Exception
	{
		this.type = type;
		this.secretKey = secretKey;
		
        try
        {
        	//
        	// build the content block
        	//
			cipher.init(1, secretKey);
			
            // Types 0 and 1 hash the plain content once for all signers, while for types 2 and 3
            // each signer processes the data itself.
            if (type == 0 || type == 1)
                digester = new SGMessageDigest(this.digestAlgorithm);
            if (type == 2 || type == 3)
            {
                // the signer certificates added before this call are added again, in their order,
                // so that each gets its signer
                List added = signerCerts;
                // Both lists are replaced before re-adding because addSignerCertificate appends to
                // them. Without this, each certificate would be recorded twice and signer indexes
                // would drift from certificate indexes.
                signerCerts = new ArrayList();
                signers = new ArrayList();
                for(int i = 0; i < added.size(); i++)
                    addSignerCertificate((SGCertificateSet)added.get(i));
            }
        }
        catch (SGCryptoException e)
        {
            throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
        }
        catch (SGException e)
        {
            throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
        }
        
        // Set only after setup succeeds, so the setters still work after a failed init.
        this.initialized = true;
	}
	
	public void init(int type) throws SGPkcs7Exception
	{
		// Uses a freshly generated content key from the factory.
		init(type, SGSecretKeyFactory.getInstance().generate(16, 16));
	}
	
	public void init() throws SGPkcs7Exception
	{
		// Defaults to type 0: digest only, with the ciphertext embedded.
		init(0);
	}
	
	public byte[] update(byte[] in) throws SGPkcs7Exception
	{
		return update(in, 0, in.length);
	}
	
	/**
	 * init must run first, because the digester (types 0 and 1) or the signers (types 2 and 3) are
	 * created there. The plain input is hashed or signed, then encrypted. Types 0 and 2 buffer the
	 * ciphertext and return null, while types 1 and 3 return it to the caller.
	 */
	public byte[] update(byte[] in, int offset, int len) throws SGPkcs7Exception
	{
        try
        {
            if (this.type == 2 || this.type == 3)
			{
				try
				{
					for(int i = 0; i < signers.size(); i++)
						((SGSigner)signers.get(i)).update(in, offset, len);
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
            else
            	this.digester.update(in, offset, len);
            
            byte[] temp = this.cipher.update(in, offset, len);
            
            if (this.type == 0 || this.type == 2)
                contents.write(temp);
            else
                return temp;
        }
        catch (SGCryptoException e)
        {
            throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
        }
        catch (SGException e)
        {
            throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
        }
        catch (IOException e)
        {
            throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
        }
        
        return null;
	}
	
	/**
	 * Only flushes the cipher's remaining output; no new plaintext reaches the digester or the
	 * signers here.
	 */
	public byte[] doFinal() throws SGPkcs7Exception
	{
 		try
		{
			byte[] temp = this.cipher.doFinal();
			
			if (this.type == 0 || this.type == 2)
			    contents.write(temp);
			else
			    return temp;
		}
		catch (SGCryptoException e)
		{
		    throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
		}
		catch (SGException e)
		{
		    throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
		}
		catch (IOException e)
		{
		    throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
		}
		
		return null;
	}
	
	public byte[] doFinal(byte[] in) throws SGPkcs7Exception
	{
		return doFinal(in, 0, in.length);
	}
	
	/**
	 * Works like update but finishes the cipher, so the cipher's last output comes out with this
	 * input; afterwards the data is complete for getEncoded.
	 */
	public byte[] doFinal(byte[] in, int offset, int len) throws SGPkcs7Exception
	{
        try
        {
            if (this.type == 2 || this.type == 3)
			{
				try
				{
					for(int i = 0; i < signers.size(); i++)
						((SGSigner)signers.get(i)).update(in, offset, len);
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
            else
            	this.digester.update(in, offset, len);
            
            byte[] temp = this.cipher.doFinal(in, offset, len);
            
            if (this.type == 0 || this.type == 2)
                contents.write(temp);
            else
                return temp;
        }
        catch (SGCryptoException e)
        {
            throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
        }
        catch (SGException e)
        {
            throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
        }
        catch (IOException e)
        {
            throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", e);
        }
        
        return null;
	}
	
	/**
	 * Encodes once and returns the same array on later calls, so content fed after the first call
	 * is not reflected until reset.
	 */
	public byte[] getEncoded() throws SGPkcs7Exception
	{
		if(encodedBytes == null)
			encodedBytes = doEncode();
		return encodedBytes;
	}
	
	byte[] doEncode() throws SGPkcs7Exception
	{
		AlgorithmIdentifier algId = null;

		try
		{
			// The content key's IV is carried as the cipher's algorithm parameters next to its
			// OID.
			algId = new AlgorithmIdentifier(
					new DERObjectIdentifier(cipher.getAlgorithmOID()),
					new DEROctetString(secretKey.getIv()));
		}
		catch (Exception e)
		{
			throw new SGPkcs7Exception("sg.pkcs7.encodeingFail", new Object[]{"SGEnvelopedData"}, e);
		}
		
		// For types 1 and 3 the encrypted content is left out, since the caller already received
		// that ciphertext from update and doFinal.
		this.encryptedContentInfo = new EncryptedContentInfo(
				CMSObjectIdentifiers.data, algId,
				(type == 0 || type == 2) ? 
						new DEROctetString(contents.toByteArray()) : null);
		
		this.recipientInfos = getRecipientInfos(secretKey.getKey());
		
		// Computed once and shared by every SignerInfo; null for types 2 and 3.
		byte[] digest = (digester == null) ? null: digester.digest();
		
		ASN1EncodableVector certVec = new ASN1EncodableVector();
		ASN1EncodableVector signerInfoVec = new ASN1EncodableVector();
		
		for(int i = 0; i < signerCerts.size(); i++)
		{
			SGCertificateSet certSet = (SGCertificateSet)signerCerts.get(i);
			
			// Certificates of type RAW are left out of the certificate set but still get a
			// SignerInfo.
			if(!certSet.getSignCertificate().getType().equals("RAW"))
			{
				try
				{
					certVec.add(ASN1Object.fromByteArray(
						certSet.getSignCertificate().getEncoded()));
				}
				catch (IOException e)
				{
					throw new SGPkcs7Exception(e);
		        }
			}
	        
			try
			{
				// Relies on signers being index-aligned with signerCerts, which init and
				// addSignerCertificate keep in step for types 2 and 3.
				byte[] signedAttributes = (type == 2 || type == 3) ? 
						((SGSigner)signers.get(i)).sign() : null;
				
				// signing SignerInfo
				SGBlockCipher kSpecCipher = new SGBlockCipher(this.encAlgorithm);
				// Each signer gets a new cipher under the same content key for getSignerInfo, so
				// the content cipher's running state is not touched.
				kSpecCipher.init(1, secretKey);
				
				signerInfoVec.add(getSignerInfo(kSpecCipher, certSet.getSignCertificate(), 
						certSet.getSignPrivateKey(), this.digestAlgorithm, digest, signedAttributes));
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
		
		// AlgorithmIdentifier
		ASN1EncodableVector digAlgIdVec = new ASN1EncodableVector();
		// Only one digest algorithm is listed, because every signer uses digestAlgorithm.
		digAlgIdVec.add(new AlgorithmIdentifier(
				new DERObjectIdentifier(OID.getAlgOid(this.digestAlgorithm))));
		
		SignedAndEnvelopedData pkcs7EnvelopedData = null;
		
		// It cannot handle the CRLs
		pkcs7EnvelopedData = new SignedAndEnvelopedData(
				recipientInfos,
				new DERSet(digAlgIdVec),
				encryptedContentInfo,
				new DERSet(certVec),
				null,
				new DERSet(signerInfoVec));
		
        // The SignedAndEnvelopedData is wrapped in a ContentInfo tagged signedAndEnvelopedData and
        // then DER-encoded.
        return new ContentInfo(CMSObjectIdentifiers.signedAndEnvelopedData, 
        		pkcs7EnvelopedData).getDEREncoded();
	}
	
	public String getEncodedString() throws SGPkcs7Exception
	{
		// Text form of getEncoded, so it shares the same cache.
		return P7Utillities.toPEM(this.getEncoded());
	}

	public EncryptedContentInfo getEncryptedContentInfo() {
		return encryptedContentInfo;
	}

	/**
	 * Null until getEncoded has built the message.
	 */
	public ASN1Set getRecipientInfos() {
		return recipientInfos;
	}
	
	/**
	 * Each recipient gets a key-transport RecipientInfo that is identified by issuer and serial
	 * number and carries the raw content key RSA-encrypted under the recipient's certificate. An
	 * empty recipient list yields an empty set.
	 */
	private ASN1Set getRecipientInfos(byte[] keyData) throws SGPkcs7Exception
	{
		ASN1EncodableVector vec = new ASN1EncodableVector();
		
		try
        {
	        // One RSA cipher is reused, and init rebinds it to each recipient's certificate in
	        // turn.
	        SGRsaCipher envCipher = new SGRsaCipher("RSA");		
		    
			for(int i = 0; i < this.recipients.size(); i++)
			{
				SGCertificate rec = (SGCertificate)recipients.get(i);

				// Recipient identifier
			    IssuerAndSerialNumber iss = P7Utillities.
			    	getIssuerAndSerialNumber(rec);
				
			    AlgorithmIdentifier encID = null;
	
			    encID = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption);
				// Encrypt the content key with the recipient's public key
				envCipher.init(rec);
				byte[] tmpKey = envCipher.doFinal(keyData);
				
				// A null result from the RSA cipher is treated as a failed key encryption.
				if(tmpKey == null)
					throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail");
				
				vec.add(new RecipientInfo(new KeyTransRecipientInfo(
	                    new RecipientIdentifier(iss), encID,
	                    new DEROctetString(tmpKey))));
				
			}
        }
        catch (SGCryptoException e)
        {
        	e.printStackTrace();
            throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail");
        }
        
        return new DERSet(vec);
	}
}
