/*
 * Holds a private key that is either decrypted from encrypted key bytes (read from a file, or
 * given as DER or PEM) or wrapped from a plain PrivateKey and encrypted on demand. Each decoding
 * constructor stores the bytes and password, then calls doDecode, which builds a PKCS8Util and
 * decrypts it, so a wrong password fails construction. The wrapping constructors leave keyValue
 * null, and getEncoded then encrypts with the password and an identifier chosen from useType.
 */
package com.sg.welleza.api.key.impl;

import org.bouncycastle.asn1.DERObjectIdentifier;
import com.ellazo.security.asn1.kisa.KISAObjectIdentifiers;
import com.ellazo.security.provider.PKCS8Util;
import com.sg.welleza.api.crypto.SGFile;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.api.util.SGUtil;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;

public class BioInfoPrivateKey implements SGPrivateKey {

	/**
	 * Set by doDecode after decryption or by the wrapping constructors; getPrivateKey and
	 * getRandom both read from it.
	 */
	private PKCS8Util pkcs8 = null;
	
	/**
	 * Only stored and returned by getIsEncPassword; nothing in this class acts on it.
	 */
	private boolean isEncPassword = false;
	
	
	// Reads the encrypted key from a file
	public BioInfoPrivateKey(String certFile, int useType, String password) throws SGCryptoException {
		byte[] bytes = null;
		try {
			bytes = SGFile.readBytes(certFile);
		} catch (IOException e) {
			throw new SGCryptoException("sg.common.ioexception",e);
		}
		keyValue = bytes;
		this.useType = useType;
		this.password = password;
		// Must run after keyValue and password are assigned, since doDecode reads both.
		doDecode();
	}
	// Reads the encrypted key from a file
	public BioInfoPrivateKey(String certFile, int useType, String password, boolean isEncPassword) throws SGCryptoException {
		byte[] bytes = null;
		try {
			bytes = SGFile.readBytes(certFile);
		} catch (IOException e) {
			throw new SGCryptoException("sg.common.ioexception",e);
		}
		keyValue = bytes;
		this.useType = useType;
		this.password = password;
		this.isEncPassword = isEncPassword;
		doDecode();
	}
	// Wraps a plain private key; it is encrypted on getEncoded()
	public BioInfoPrivateKey(PrivateKey privateKey, int useType, String password, byte[] random) {
		pkcs8 = new PKCS8Util(privateKey);
		// The random bytes stay with the PKCS8Util, and getRandom returns them from there.
		pkcs8.setRandom(random);
		this.useType = useType;
		this.password = password;
	}
	/**
	 * Leaves useType at 0, so getEncoded falls to the default case and uses the PIN identifier.
	 */
	public BioInfoPrivateKey(PrivateKey privateKey, String password, byte[] random) {
		pkcs8 = new PKCS8Util(privateKey);
		pkcs8.setRandom(random);
		this.password = password;
	}
	// Decodes an encrypted key given as DER or PEM bytes
	public BioInfoPrivateKey(byte[] keyValue, int useType, String password) throws SGCryptoException {
		// Bytes not recognised as DER are treated as PEM and converted before decoding.
		if(SGUtil.isDerKey(keyValue)) {
			this.keyValue = keyValue;
		} else {
			this.keyValue = SGUtil.pemToDerKey(keyValue);
		}
		this.useType = useType;
		this.password = password;
		doDecode();
	}
	// Decodes an encrypted key given as DER or PEM bytes
	public BioInfoPrivateKey(byte[] keyValue, int useType, String password, boolean isEncPassword) throws SGCryptoException {
		if(SGUtil.isDerKey(keyValue)) {
			this.keyValue = keyValue;
		} else {
			this.keyValue = SGUtil.pemToDerKey(keyValue);
		}
		this.useType = useType;
		this.password = password;
		this.isEncPassword = isEncPassword;
		doDecode();
	}


	public byte[] getEncoded() {
		// Null only after a wrapping constructor; the result is stored in keyValue, so later calls
		// return the same array and encryption runs once.
		if(keyValue == null) {
			DERObjectIdentifier DERoid = null;
			switch (this.useType) {
			case 2:
				DERoid = KISAObjectIdentifiers.id_FingerPrint;
				break;
			case 3:
				DERoid = KISAObjectIdentifiers.id_FacePrint;
				break;
			case 4:
				DERoid = KISAObjectIdentifiers.id_VoicePrint;
				break;
			case 5:
				DERoid = KISAObjectIdentifiers.id_EyePrint;
				break;
			case 6:
				DERoid = KISAObjectIdentifiers.id_IrisPrint;
				break;
			case 7:
				DERoid = KISAObjectIdentifiers.id_HandPrint;
				break;
			case 8:
				DERoid = KISAObjectIdentifiers.id_ActofSign;
				break;
			case 9:
				DERoid = KISAObjectIdentifiers.id_PIN;
				break;
			// Any other value, such as 0 from the three-argument constructor or 1, also maps to
			// the PIN identifier.
			default:
				DERoid = KISAObjectIdentifiers.id_PIN;
				break;
			}
			pkcs8.encrypt(password, DERoid);
			keyValue = pkcs8.getEncoded();
		}
		return keyValue;
	}
	
	public PrivateKey getPrivateKey() {
		return pkcs8.getPrivateKey();
	}
	
	public int getUseType() {
		return useType;
	}
	
	public String getPassword(){
		return this.password;
	}

	public String getKeyType() {
		return "NPKI";
	}
	
	public boolean getIsEncPassword() {
		return isEncPassword;
	}
	
	public byte[] getRandom(){
		return pkcs8.getRandom();
	}

	/**
	 * A key-spec failure and any other failure, such as malformed bytes, both surface as the same
	 * invalidPassword error.
	 */
	private void doDecode() throws SGCryptoException {
		try {
			pkcs8 = new PKCS8Util(keyValue);
			pkcs8.decrypt(password);
		} catch (InvalidKeySpecException e) {
			throw new SGCryptoException("sg.certificate.invalidPassword",e);
		}catch (Exception e) {
			throw new SGCryptoException("sg.certificate.invalidPassword",e);
		}
	}

	private byte[] keyValue;

	/**
	 * Selects the identifier in getEncoded: 2 through 9 each map to a specific one, and anything
	 * else maps to PIN.
	 */
	private int useType;

	private String password;

}
