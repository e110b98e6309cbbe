/*
 * Holds RSA and symmetric encryption helpers for subclasses. The RSA methods rethrow library
 * crypto errors as IllegalArgumentException. The symmetric pair frames data as a SHA-1 digest
 * followed by the plaintext, so encrypt and decrypt must be used together. A wrong key or altered
 * ciphertext then shows up as a digest mismatch.
 */
package com.ellazo.km;

import com.sg.welleza.api.crypto.SGBlockCipher;
import com.sg.welleza.api.crypto.SGRsaCipher;
import com.sg.welleza.api.crypto.SGSecretKey;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateFactory;
import com.sg.welleza.api.key.SGPrivateKey;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Arrays;

import javax.crypto.Cipher;

import java.security.MessageDigest;

class CipherFunctions {

	//RSA 방식으로 암호화 되어져 있는 데이터를 복호화시킨다
	protected byte[] decryptRSA(SGPrivateKey priKey,byte[] data) {
		try {
			//RSA 복호화 객체 생성
			SGRsaCipher cipher = new SGRsaCipher();
			//복호화 객체 초기화(키 설정)
			cipher.init(priKey);
			//복호화 수행
			return cipher.doFinal(data);
			
		} catch (SGCryptoException e) {
			// Callers see library decryption failures, such as a key that does not match, as an
			// unchecked IllegalArgumentException.
			throw new IllegalArgumentException("NoSuchAlgorithmException: " + e.getMessage());
		}
	}
	
	//RSA 방식으로 데이터를 암호화시킨다 
	protected byte[] encryptRSA(SGCertificate cert,byte[] data) {
		try {
			//RSA Cipher 객체 생성
			SGRsaCipher cipher = new SGRsaCipher();
			//RSA Cipher 객체를 암호화 모드로 초기화
			cipher.init(cert);
			//RSA 암호화
			return cipher.doFinal(data);
			
		} catch (SGCryptoException e) {
			IllegalArgumentException iae = new IllegalArgumentException("RSA Encryption Error");
			// The library exception is kept as the cause.
			iae.initCause(e);
			throw iae;
		}
	}
	
	//RSA 방식으로 데이터를 암호화시킨다 
	protected byte[] encryptRSA(byte[] bcert,byte[] data) {
		try {
			SGCertificateFactory certFact = SGCertificateFactory.getInstance();
			// The bytes are parsed as a certificate first, so a parse failure is reported as
			// IllegalArgumentException before any encryption takes place.
			SGCertificate cert = certFact.generateCertificate(bcert);
			return encryptRSA(cert, data);
		} catch (SGCryptoException e) {
			throw new IllegalArgumentException("CertificateException: " + e.getMessage());
		}
	}

	//SHA1 해쉬를 생성한다
	protected byte[] getSHA1Digest(byte[] plain) {
		MessageDigest md;
		try {
			// Needs the ZenveTia_advance provider registered; otherwise IllegalStateException.
			md = MessageDigest.getInstance("SHA1", "ZenveTia_advance");
			md.update(plain);
			return md.digest();
		} catch (NoSuchAlgorithmException e) {
			// Both lookup failures become unchecked, so hashing never passes a checked exception
			// to callers.
			throw new IllegalStateException("NoSuchAlgorithmException: " + e.getMessage());
		} catch (NoSuchProviderException e) {
			throw new IllegalStateException("IllegalStateException: " + e.getMessage());
		}
	}
	
	//대칭키로 데이터를 암호화시킨다 
	protected byte[] encrypt(SGSecretKey secretKey,byte[] data) throws SGCryptoException {
		SGBlockCipher cipher = new SGBlockCipher();
		cipher.init(Cipher.ENCRYPT_MODE,secretKey);
		return encrypt(cipher,data);
	}
	
	protected byte[] encrypt(SGBlockCipher cipher,byte[] data) throws SGCryptoException {
		
		// For example, 5 bytes of data give a 25-byte buffer, the 20-byte digest followed by the
		// data, and that buffer is what the cipher encrypts.
		byte[] hash = getSHA1Digest(data);
		
		byte[] enctarget = new byte[hash.length+data.length];
		
		System.arraycopy(hash,0,enctarget,0,hash.length);
		System.arraycopy(data,0,enctarget,hash.length,data.length);
		
		return cipher.doFinal(enctarget);
	}
	
	//대칭키로 데이터를 복호화시킨다
	protected byte[] decrypt(SGSecretKey secretKey,byte[] data) throws SGCryptoException {
		SGBlockCipher cipher = new SGBlockCipher();
		cipher.init(Cipher.DECRYPT_MODE,secretKey);
		return decrypt(cipher,data);
	}
	
	protected byte[] decrypt(SGBlockCipher cipher,byte[] data) throws SGCryptoException {
		
		// The decrypted buffer must be at least 20 bytes long; a shorter one makes the plain array
		// size negative and throws.
		byte[] decrypted = cipher.doFinal(data);

		byte[] hash = new byte[20];			//20 is size of SHA-1 digest length
		byte[] plain = new byte[decrypted.length - hash.length];
			
		System.arraycopy(decrypted,0,hash,0,hash.length);
		System.arraycopy(decrypted,hash.length,plain,0,plain.length);
			
		// The digest is recomputed over the recovered plaintext and compared with the first 20
		// bytes. A mismatch throws instead of returning data.
		if (!Arrays.equals(hash,getSHA1Digest(plain))) {
			throw new SGCryptoException("Decryption Failure: hash is not matched!");
		}
			
		return plain;
	}
	
	
	
}
