/*
 * Value holder pairing a signer certificate with its signing time and optional time-stamp token
 * bytes.
 */
package com.sg.welleza.api.pkcs7;

import com.sg.welleza.api.key.SGCertificate;

/**
 * 서명자 인증서 정보와 서명시간 정보를 가진다.
 */
public class SGSignatureInfo {
	private SGCertificate sgCertificate;
	private String signTime = null;
	private byte[] timeStampTokenBytes = null;
	
	/**
	 * Leaves every field null, including the time-stamp token.
	 */
	public SGSignatureInfo() {
		sgCertificate = null;
		signTime = null;
	}
	
	/**
	 * The time-stamp token stays null until setUnAuthenticatedAttr is called.
	 */
	public SGSignatureInfo(SGCertificate sgCertificate, String signTime) {
		this.signTime = signTime;
		this.sgCertificate = sgCertificate;
	}
	
	public SGSignatureInfo(SGCertificate sgCertificate, String signTime, byte[] timeStampTokenBytes) {
		this.signTime = signTime;
		this.sgCertificate = sgCertificate;
		this.timeStampTokenBytes = timeStampTokenBytes;
	}
	

	public SGCertificate getSignCertificate() {
		return sgCertificate;
	}
	
	public String getSignTime() {
		return signTime;
	}
	
	/**
	 * Replaces any token given to the constructor; the array is stored as passed.
	 */
	public void setUnAuthenticatedAttr(byte[] timeStampTokenBytes) {
		this.timeStampTokenBytes = timeStampTokenBytes;
	}

	/**
	 * Null unless a token was supplied through the constructor or setUnAuthenticatedAttr.
	 */
	public byte[] getTimeStampToken() {
		return this.timeStampTokenBytes;
	}
}
