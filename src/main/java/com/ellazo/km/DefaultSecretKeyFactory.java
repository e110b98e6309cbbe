/*
 * Implements KMSecretKeyFactory by moving keys between the KM types and the library types through
 * the shared KeyStore's transform. Wrapping RSA-encrypts the encoded key for a certificate.
 * Unwrapping RSA-decrypts with a private key from the store and rebuilds the key. Generation
 * either draws a random key or derives one from a password and salt.
 */
package com.ellazo.km;

import com.ellazo.log.LogManager;
import com.ellazo.log.Logger;
import com.sg.welleza.api.crypto.SGMessageDigest;
import com.sg.welleza.api.crypto.SGSecretKeyFactory;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGCertificate;

class DefaultSecretKeyFactory extends KMSecretKeyFactory {
	
	public static Logger log = LogManager.getInstance().getLogger(DefaultSecretKeyFactory.class);
	KeyStore store = KeyStore.getInstance();

	//생성자...
	public DefaultSecretKeyFactory() {
		super();
	}
	
	//비대칭키로 암호화 되어져 있는 데이터를 복호화 시켜 대칭키로 반환시킨다 
	@Override
	public KMSecretKey unwrapSecretKey(byte[] encdata,String altName) {
		// The private key is looked up in the store by alternate name. The decrypted bytes are
		// rebuilt into a library key and then converted back into a KM key.
		byte[] decdata = decryptRSA(store.transform(store.getPrivateKey(altName, 1)),encdata);
		return store.transform(SGSecretKeyFactory.getInstance().translate(decdata));
	}

	@Override
	public KMSecretKey unwrapSecretKey(byte[] encdata) {
		byte[] decdata = decryptRSA(store.transform(store.getPrivateKey(1)),encdata);
		return store.transform(SGSecretKeyFactory.getInstance().translate(decdata));
	}
	
	//대칭키를 비대칭키 방식으로 암호화한다
	@Override
	public byte[] wrapSecretKey(SGCertificate cert,KMSecretKey secretKey) {
		return encryptRSA(cert,store.transform(secretKey).getEncoded());
	}
	
	public byte[] wrapSecretKey(byte[] bcert,KMSecretKey secretKey) {
		return encryptRSA(bcert,store.transform(secretKey).getEncoded());
	}
	
	//대칭키를 생성한다 
	@Override
	public KMSecretKey generateSecretKey() {
		return store.transform(SGSecretKeyFactory.getInstance().generate(16,16));
	}
	
	@Override
	public KMSecretKey generateSecretKey(int length) {
		return store.transform(SGSecretKeyFactory.getInstance().generate(length,16));
	}

	// 패스워드와 salt 로부터 반복 해쉬로 대칭키를 유도한다
	@Override
	public KMSecretKey generateSecretKey(byte[] password, byte[] salt, int length) throws SGCryptoException {
		
		try {

			SGMessageDigest md = new SGMessageDigest();
			md.update(password);
			md.update(salt);

			byte[] dig = md.digest();
			md.reset();
			// Together with the first digest, this loop makes 1024 digest rounds in total.
			for (int i = 0; i < (1024 - 1); i++) {
				dig = md.digest(dig);
				md.reset();
			}

			// The first 16 bytes of the last round start the key, and the next four bytes seed the
			// following digest, so the digest output must be at least 20 bytes long.
			byte[] dkey = new byte[length + 16];
			byte[] T1 = new byte[4];
			System.arraycopy(dig, 0, dkey, 0, 16);
			System.arraycopy(dig,16,T1, 0, 4);
			dig = md.digest(T1);
			md.reset();
			
			int offset = 16;
			// Length 24 takes 8 more bytes and carries 12 forward as the next seed, and length 32
			// takes 16 and carries 4. Any other length keeps offset 16 and the old seed.
			if (length == 24) {
				System.arraycopy(dig, 0, dkey, 16, 8); // 24바이트까지 키 확장
				offset = 24;
				T1 = new byte[12];
				System.arraycopy(dig, 8, T1, 0, 12);
			} else if (length == 32) {
				System.arraycopy(dig, 0, dkey, 16, 16);
				offset = 32;
				T1 = new byte[4];
				System.arraycopy(dig, 16, T1, 0, 4);
			}
			
			dig = md.digest(T1);
			md.reset();
			// dkey is length plus 16 bytes long, so this copy always fits. Only the first length
			// bytes become the key, so for length 16 this block is discarded.
			System.arraycopy(dig, 0, dkey, offset, 16); // 생성된 16바이트를 offset 위치에 붙인다
			return store.transform(SGSecretKeyFactory.getInstance().generate(dkey,0,length));

		} catch (Exception ex) {
			throw new SGCryptoException(ex);
		}
	}
	
	
	@Override
	public KMSecretKey generateSecretKey(KDFParameters kdfParameters) throws SGCryptoException{
		throw new IllegalStateException("not supported!!");
	}

}
