/*
 * Mutable holder that pairs a signer's certificate with the signing time; both can be replaced
 * after construction.
 */
package com.sg.welleza.api.asn1;

import com.sg.welleza.api.key.SGCertificate;

/**
 * SGSignedInfo class implemented to store the signature information.
 *
 *
 */
public class SGSignedInfo {
	
	private SGCertificate signCertificate;
	/**
	 * Kept exactly as given; no date format is parsed or checked here.
	 */
	private String signedTime;
	
	public SGSignedInfo(SGCertificate signCertificate, String signedTime) {
		this.signCertificate = signCertificate;
		this.signedTime = signedTime;
	}
	
	public SGCertificate getSignCertificate() {
		return signCertificate;
	}
	public void setSignCertificate(SGCertificate cert) {
		this.signCertificate = cert;
	}
	public String getSignedTime() {
		return signedTime;
	}
	public void setSignedTime(String signedTime) {
		this.signedTime = signedTime;
	}
}
