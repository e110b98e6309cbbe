/*
 * Wraps a GPKI certificate that is decoded twice from the same DER bytes: once by the GPKI API and
 * once by a JCA certificate factory from the KICA provider. Names, serial, dates, key usage,
 * public key, policy and VID checks go to the GPKI object, while version, signature algorithm and
 * the extension view use the JCA object. In getters, checked GPKI API errors become
 * IllegalStateException carrying only the message. The validation methods wrap them in
 * SGCertificateException instead.
 */
package com.sg.welleza.api.key.impl;

import com.gpki.gpkiapi.cert.X509Certificate;
import com.gpki.gpkiapi.crypto.PublicKey;
import com.gpki.gpkiapi.exception.GpkiApiException;
import com.ellazo.security.KICAProvider;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import com.sg.welleza.api.pem.PemOutputStream;
import com.sg.welleza.api.exception.SGCertificateException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateExtension;
import com.sg.welleza.common.util.Base64;
import com.sg.welleza.common.util.StringUtils;
import com.sg.welleza.common.util.TimeUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.KeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Date;
import java.util.StringTokenizer;

public class GPKICertificate implements SGCertificate {

	/**
	 * GPKI API certificate
	 */
	protected X509Certificate gpkiCert = null;

	/**
	 * JCA X509Certificate
	 */
	private java.security.cert.X509Certificate x509Cert = null;

	/**
	 * DER encoded certificate
	 */
	private byte[] encodedBytes = null;
	
	/**
	 * Lazily created certificate extension view
	 */
	private SGCertificateExtension sgCertExtension = null;

	protected boolean mpki = false;
	
	public GPKICertificate(byte[] certificateBytes) throws SGCertificateException {
		doDecode(certificateBytes);
	}

	/**
	 * PEM input is reduced to DER before either parse. A GPKI parse failure maps to the
	 * failCertificateDecoding code, while JCA and provider failures are wrapped without a code.
	 */
	private void doDecode(byte[] certificate) throws SGCertificateException {
		if(isDER(certificate)) {
			this.encodedBytes = certificate;
		} else {
			this.encodedBytes = Base64.decode(StringUtils.substring(StringUtils.delCRLF(new String(certificate)),"-----BEGIN CERTIFICATE-----","-----END CERTIFICATE-----"));
		}
		try {
			// 1. GPKI certificate
			gpkiCert = new X509Certificate(this.encodedBytes);
			// 2. X509Certificate
			x509Cert = (java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509", KICAProvider.PROVIDER_NAME)
					.generateCertificate(new ByteArrayInputStream(this.encodedBytes));
		} catch (GpkiApiException e) {
			throw new SGCertificateException("sg.certificate.failCertificateDecoding", e);
		} catch (CertificateException e) {
			throw new SGCertificateException(e);
		} catch (NoSuchProviderException e) {
			throw new SGCertificateException(e);
		}
	}
	
	/**
	 * Same 27-byte marker test used for detecting PEM; input shorter than the marker makes
	 * arraycopy throw.
	 */
	private boolean isDER(byte[] certificate) {
		int pos = 0;
		byte[] message = new byte[27];
		System.arraycopy(certificate, pos, message, 0, message.length);
		return !StringUtils.equalsBinData(message, "-----BEGIN CERTIFICATE-----".getBytes());
	}

	public int getVersion() {
		return x509Cert.getVersion();
	}

	public String getSubjectDN() {
		try {
			return gpkiCert.getSubjectDN();
		} catch (GpkiApiException e) {
			throw new IllegalStateException(e.getMessage());
		}
	}

	public String getIssuerDN() {
		try {
			return gpkiCert.getIssuerDN();
		} catch (GpkiApiException e) {
			throw new IllegalStateException(e.getMessage());
		}
	}

	public String getSerialNumber() {
		try {
			return gpkiCert.getSerialNumber().toString();
		} catch (GpkiApiException e) {
			throw new IllegalStateException(e.getMessage());
		}
	}

	public String getStartDate() {
		try {
			return TimeUtil.getTime(gpkiCert.getNotBefore());
		} catch (GpkiApiException e) {
			throw new IllegalStateException(e.getMessage());
		}
	}

	public String getEndDate() {
		try {
			return TimeUtil.getTime(gpkiCert.getNotAfter());
		} catch (GpkiApiException e) {
			throw new IllegalStateException(e.getMessage());
		}
	}
	
	public boolean[] getKeyUsage() {
		String usage = null;
		try {
			usage = gpkiCert.getKeyUsage();
		} catch (GpkiApiException e) {
			throw new IllegalStateException(e.getMessage());
		}	
		// The nine slots follow X.509 KeyUsage bit order: for "digitalSignature, keyCertSign",
		// slots 0 and 5 become true and the rest stay false.
		boolean[] keyUsage = new boolean[9];
		StringTokenizer tokenizer = new StringTokenizer(usage, ",");
		String key = null;
		while(tokenizer.hasMoreTokens()){
			// Trim allows spaces after commas; names are matched case-sensitively, and unknown
			// names are ignored.
			key = tokenizer.nextToken().trim();
			if(key.equals("digitalSignature")) {
				keyUsage[0] = true;
			} else if(key.equals("nonRepudiation")) {
				keyUsage[1] = true;
			} else if(key.equals("keyEncipherment")){
				keyUsage[2] = true;
			} else if(key.equals("dataEncipherment")){
				keyUsage[3] = true;
			} else if(key.equals("keyAgreement")){
				keyUsage[4] = true;
			} else if(key.equals("keyCertSign")){
				keyUsage[5] = true;
			} else if(key.equals("cRLSign")){
				keyUsage[6] = true;
			} else if(key.equals("encipherOnly")){
				keyUsage[7] = true;
			} else if(key.equals("decipherOnly")){
				keyUsage[8] = true;
			} 
		}	
		return keyUsage;
	}

	
	/**
	 * Returns the stored array itself, so a caller that changes it also changes this certificate's
	 * bytes and PEM output.
	 */
	public byte[] getEncoded() {
		return this.encodedBytes;
	}

	public String getSigAlgName() {
		return x509Cert.getSigAlgName();
	}

	public java.security.cert.X509Certificate getX509Certificate() {
		return this.x509Cert;
	}

	@Override
	public SGCertificateExtension getExtension() {
		// Built from the JCA certificate on the first call and reused after that.
		if (sgCertExtension == null)
		sgCertExtension = new GPKICertificateExtension(x509Cert);
		return sgCertExtension;
	}

	public String toString() {
		return getPEMString(encodedBytes);
	}

	public String getKeyAlgorithm() {
		return getPublicKey().getKeyAlg();
	}

	/**
	 * The bounds are inclusive: a current time equal to notBefore or notAfter still counts as
	 * valid, because after and before are strict comparisons.
	 */
	public boolean checkValidity() {
		Date now = new Date();
		try {
			if (now.after(gpkiCert.getNotAfter())) {
				return false;
			}
			if (now.before(gpkiCert.getNotBefore())) {
				return false;
			}
		} catch (GpkiApiException e) {
			throw new IllegalStateException(e.getMessage());
		}
		return true;
	}

	/**
	 * Every key-related method, including getKeyAlgorithm and getPublicKeySpec, goes through this
	 * GPKI public key object.
	 */
	public PublicKey getPublicKey() {
		try {
			return gpkiCert.getSubjectPublicKeyInfo();
		} catch (GpkiApiException e) {
			throw new IllegalStateException(e.getMessage());
		}
	}
	
	public KeySpec getPublicKeySpec() throws SGCertificateException {
		try {
			// Re-parses the GPKI key bytes as ASN.1 subject public key info to read the algorithm
			// and the key material.
			SubjectPublicKeyInfo key = SubjectPublicKeyInfo.getInstance((ASN1Object.fromByteArray(getPublicKey().getKey())));
			// For kcdsa keys the algorithm parameters are a sequence p, q, g and the key is an
			// INTEGER y, which together fill a DSAPublicKeySpec.
			if (key.getAlgorithmId().getObjectId().equals(id_kcdsa)) {
				ASN1Sequence params = ASN1Sequence.getInstance(key.getAlgorithmId().getParameters());

				DERInteger p = DERInteger.getInstance(params.getObjectAt(0));
				DERInteger q = DERInteger.getInstance(params.getObjectAt(1));
				DERInteger g = DERInteger.getInstance(params.getObjectAt(2));

				DERInteger y = DERInteger.getInstance(key.getPublicKey());

				return new DSAPublicKeySpec(y.getValue(), p.getValue(), q.getValue(), g.getValue());
			} else {
				// Any other algorithm is read as a sequence of modulus, then public exponent.
				ASN1Sequence rsaKey = ASN1Sequence.getInstance(key.getPublicKey());

				DERInteger mod = DERInteger.getInstance(rsaKey.getObjectAt(0));
				DERInteger exp = DERInteger.getInstance(rsaKey.getObjectAt(1));

				return new RSAPublicKeySpec(mod.getValue(), exp.getValue());
			}
		} catch (IOException e) {
			throw new SGCertificateException(e);
		}
	}
	
	public X509Certificate getCertificateObject() {
		return this.gpkiCert;
	}

	public static final DERObjectIdentifier id_kcdsa = new DERObjectIdentifier("1.2.410.200004.1.21");
	
	/**
	 * Wraps the given bytes between the certificate begin and end markers through PemOutputStream;
	 * flush runs before the buffer is turned into a string.
	 */
	public String getPEMString(byte[] obj) {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		PemOutputStream pWrt = new PemOutputStream(bout,"-----BEGIN CERTIFICATE-----","-----END CERTIFICATE-----");
		try {
			pWrt.write(obj);
			pWrt.flush();
		} catch (IOException ex) {
			throw new IllegalStateException(ex.getMessage());
		}
		return bout.toString();
	}

	/**
	 * Verifies the user's VID against a Base64 encoded random value.
	 */
	public void validateUser(String vid, String b64_challenge) throws SGCertificateException {
		byte[] decRandom = null;
		try {
			decRandom = Base64.decode(b64_challenge);
		} catch (Exception e) {
			// Only a Base64 decoding failure of the challenge reaches this branch.
			throw new SGCertificateException("Error_0031 : random\uac12 Base64 \ub514\ucf54\ub529\uc5d0 \uc2e4\ud328\ud588\uc2b5\ub2c8\ub2e4.");
		}
		// The prompt is passed as null, and the three-argument form does not read it.
		validateUser(vid, decRandom, null);
	}

	public void validateUser(String vid, byte[] random, String prompt) throws SGCertificateException {
		try {
			// Returns normally unless verifyVID throws; that exception is rethrown as
			// SGCertificateException.
			gpkiCert.verifyVID(vid, random);
		} catch (GpkiApiException e) {
			throw new SGCertificateException(e);
		}
	}

	public boolean validatePolicy(String oid) throws SGCertificateException {
		try {
			// Exact, case-sensitive string equality against the single policy value the GPKI API
			// returns.
			return gpkiCert.getCertPolicy().equals(oid);
		} catch (GpkiApiException e) {
			throw new SGCertificateException(e);
		}
	}

	public boolean validatePolicy(String[] oids) throws SGCertificateException {
		String certOid = "";
		try {
			certOid = gpkiCert.getCertPolicy();
		} catch (GpkiApiException e) {
			throw new SGCertificateException(e);
		}
		// Returns true at the first match; an empty array yields false.
		for (int i = 0; i < oids.length; i++) {
			if (certOid.equals(oids[i])) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Not supported; always returns null.
	 */	
	@Deprecated
	public byte[] getCertVID() throws SGCertificateException, java.io.IOException{
		return null;
	}
	
	public String getType() {
		return "GPKI";
	}
}
