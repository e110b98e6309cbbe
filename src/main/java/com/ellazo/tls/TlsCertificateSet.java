/*
 * Holds a signing certificate and a key-management certificate, each with its encoded chain, and
 * performs the RSA decryption, encryption and signing a TLS handshake needs. Either constructor
 * loads both certificates, builds each chain through SGCertPath and encodes it once, so
 * getTlsCertificates only returns stored bytes. When a private key field is null, as after the
 * no-argument constructor, decrypt and sign fetch keys from the KM factories instead of using
 * stored keys. SIGN and KM select which certificate, key or chain a getter returns.
 */
package com.ellazo.tls;

import com.ellazo.km.KMCertificateFactory;
import com.ellazo.km.KMKeyFactory;
import com.ellazo.km.KMRsaCipher;
import com.ellazo.km.KMSigner;
import com.sg.welleza.api.crypto.SGCertPath;
import com.sg.welleza.api.crypto.SGRsaCipher;
import com.sg.welleza.api.crypto.SGSigner;
import com.sg.welleza.api.exception.CertValidatorException;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateFactory;
import com.sg.welleza.api.key.SGCertificateSet;
import com.sg.welleza.api.key.SGPrivateKey;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertificateException;
import java.util.List;

public class TlsCertificateSet {

	public static final int SIGN = 0;
	public static final int KM = 1;
	
	SGCertificate signCert, kmCert;
	SGPrivateKey signKey, kmKey;
	SGCertificate rootCert;
	
	static final SGCertificateFactory cf = SGCertificateFactory.getInstance();
	
	byte[] encodedSignCert = null, encodedKmCert = null;
	
	
	public TlsCertificateSet() throws CertificateException, CertValidatorException, IOException, SGCryptoException {
		// This path never assigns signKey or kmKey, so both stay null and later signing and
		// decryption go through the KM factories.
		KMKeyFactory.getInstance();
		
		// Indices 0 and 1 equal SIGN and KM, and doKMSigner and decryptKMCipher use the same
		// indices for the matching private keys.
		signCert = KMCertificateFactory.getInstance().getCertificate(0);
		kmCert = KMCertificateFactory.getInstance().getCertificate(1);
		encodedSignCert = doEncode(downloadCertChain(signCert));
		encodedKmCert = doEncode(downloadCertChain(kmCert));
	}
	
	public TlsCertificateSet(SGCertificateSet cs) throws CertificateException, CertValidatorException, IOException {
		signCert = cs.getSignCertificate();
		kmCert = cs.getKmCertificate();
		signKey = cs.getSignPrivateKey();
		kmKey = cs.getKmPrivateKey();
		
		encodedSignCert = doEncode(downloadCertChain(signCert));
		encodedKmCert = doEncode(downloadCertChain(kmCert));
	}
	
	/**
	 *  체인을포함하여 다운로드 한다. 
	 */
	List downloadCertChain(SGCertificate certificate) throws CertificateException, CertValidatorException {
		certificate.getX509Certificate();
		SGCertPath certPath = new SGCertPath();
		try {
			return certPath.getCetficiateChain(certificate);
		} catch (CertPathBuilderException e) {
			// Path-building failures are rewrapped, so callers of chain lookup see only
			// CertValidatorException.
			throw new CertValidatorException(e);
		}
	}
	
	// Each certificate and the whole list are prefixed with a 24-bit length, as in the TLS Certificate message.
	byte[] doEncode(List chain) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		
		// For a chain of two certificates of 300 and 500 bytes, buf ends at 3+300+3+500 = 806
		// bytes and the result is 809 bytes, the first three holding 806.
		for (int i = 0; i < chain.size(); i++) {
			byte[] certEncoding = ((SGCertificate)chain.get(i)).getEncoded();
			TlsUtils.writeUint24(certEncoding.length, buf);
			buf.write(certEncoding);
		}
		
		ByteArrayOutputStream buf2 = new ByteArrayOutputStream();
		TlsUtils.writeUint24(buf.toByteArray().length, buf2);
		buf2.write(buf.toByteArray());
		
		return buf2.toByteArray();
	}
	
	public SGCertificate getCertificate(int type) {
		// Any type other than SIGN, not only KM, yields the key-management certificate;
		// getPrivateKey behaves the same way.
		return type == SIGN ? signCert : kmCert;
	}
	
	public SGPrivateKey getPrivateKey(int type) {
		return type == SIGN ? signKey : kmKey;
	}
	
	public SGCertificate getRootCert() {
		return rootCert;
	}

	public byte[] decrypt(byte[] ciphertext) throws SGCryptoException {
		// A null kmKey means the set was built without an SGCertificateSet, so the KM cipher with
		// private key index 1 is used instead.
		if ( null == kmKey )
			return decryptKMCipher(ciphertext);
		else
			return decryptSGCipher(ciphertext);
	}
	
	byte[] decryptSGCipher(byte[] ciphertext) throws SGCryptoException {
		SGRsaCipher cipher = new SGRsaCipher();
		cipher.init(kmKey);
		return cipher.doFinal(ciphertext);
	}
	
	byte[] decryptKMCipher(byte[] ciphertext) throws SGCryptoException{

		KMRsaCipher cipher = new KMRsaCipher();
		cipher.init(KMKeyFactory.getInstance().getPrivateKey(1));
		return cipher.doFinal(ciphertext);
	}

	public byte[] encrypt(byte[] plaintext) throws SGCryptoException  {
		SGRsaCipher cipher = new SGRsaCipher();
		
		// Encryption needs only the public key, so it uses kmCert whichever constructor built the
		// set.
		cipher.init(kmCert);
		return cipher.doFinal(plaintext);
	}

	public byte[] sign(byte[] data) throws SGCryptoException, SGException {
		// Chooses a signer the same way decrypt chooses a cipher: the KM signer with key index 0
		// when signKey is null.
		if ( null == signKey )
			return doKMSigner(data);
		else
			return doSGSigner(data);
	}
	
	byte[] doSGSigner(byte[] data) throws SGCryptoException, SGException{
		// The signature algorithm name comes from signCert, so the algorithm and the key both
		// follow the signing certificate.
		SGSigner signer = new SGSigner(signCert.getSigAlgName());
		signer.init(signKey, signCert);

		signer.update(data);
		return signer.sign();
	}

	byte[] doKMSigner(byte[] data) throws SGCryptoException {
		KMSigner signer = new KMSigner( signCert.getSigAlgName());
		signer.init(KMKeyFactory.getInstance().getPrivateKey(0), KMCertificateFactory.getInstance().getCertificate(0) );
		
		return signer.sign(data);
	}
	
	public byte[] getTlsCertificates(int type) {
		// Unlike getCertificate, an unknown type is rejected here instead of falling back to the
		// KM certificate.
		if (type == SIGN)
			return encodedSignCert;
		else if (type == KM)
			return encodedKmCert;
		else
			throw new IllegalArgumentException("Unknown Certificate Type" + ", type=" + type);
	}

}
