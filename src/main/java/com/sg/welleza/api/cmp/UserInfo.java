package com.sg.welleza.api.cmp;

import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGKeyPair;
import com.sg.welleza.api.key.SGPrivateKey;

/**
 * What a CMP command needs of the user: the reference number and auth code the RA handed out (initial
 * issue, recovery), the identity number and the random kept with the key (VID), the password that
 * protects the saved keys, the current certificates and their signing key (renewal, revocation), and
 * the key pairs to be certified.
 */
public class UserInfo {

	/**
	 * Getters return the stored objects themselves; nothing is copied, so later changes by the
	 * caller show through.
	 */
	private String referNumber;
	/**
	 * Keys the password-based MAC of both the requests and the replies.
	 */
	private String authCode;
	private String idn;
	private String password;
	private SGCertificate signCert;
	private SGCertificate kmCert;
	private SGKeyPair signKeyPair;
	private SGKeyPair kmKeyPair;
	private SGPrivateKey signPriKey;
	/**
	 * The key's random, which RegInfoBuilder.addIdentity encrypts to the CA with idn for the VID;
	 * it must be set before that call.
	 */
	private byte[] random;

	public String getReferNumber() { return referNumber; }
	public void setReferNumber(String referNumber) { this.referNumber = referNumber; }

	public String getAuthCode() { return authCode; }
	public void setAuthCode(String authCode) { this.authCode = authCode; }

	public String getIdn() { return idn; }
	public void setIdn(String idn) { this.idn = idn; }

	public String getPassword() { return password; }
	public void setPassword(String password) { this.password = password; }

	/** The current signing certificate (renewal, revocation); null for an initial issue. */
	public SGCertificate getSignCert() { return signCert; }
	public void setSignCert(SGCertificate signCert) { this.signCert = signCert; }

	public SGCertificate getKmCert() { return kmCert; }
	public void setKmCert(SGCertificate kmCert) { this.kmCert = kmCert; }

	/** The signing key pair to be certified. */
	public SGKeyPair getSignKeyPair() { return signKeyPair; }
	public void setSignKeyPair(SGKeyPair signKeyPair) { this.signKeyPair = signKeyPair; }

	/** The key-management key pair to be certified, or one the CA handed back. */
	public SGKeyPair getKmKeyPair() { return kmKeyPair; }
	public void setKmKeyPair(SGKeyPair kmKeyPair) { this.kmKeyPair = kmKeyPair; }

	/** The key of the current signing certificate, which signs the messages; null for an initial issue. */
	public SGPrivateKey getSignPriKey() { return signPriKey; }
	public void setSignPriKey(SGPrivateKey signPriKey) { this.signPriKey = signPriKey; }

	public byte[] getRandom() { return random; }
	public void setRandom(byte[] random) { this.random = random; }
}
