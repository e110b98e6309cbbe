/*
 * Reads the Crypto XML element. It takes the JCE provider name, one algorithm each for encryption,
 * signature and message digest, and a CRL save path in which ${name} is resolved through
 * GlobalProperties. Each section contributes its first Algorithm child. That child's name
 * attribute becomes the algorithm name and its text becomes the OID.
 */
package com.ellazo.crypto.config;

import com.sg.welleza.common.util.XmlUtils;

import org.w3c.dom.Element;

public class CryptoInfo {

	/**
	 * This default is replaced by whatever the JCEProvider child yields as soon as init runs.
	 */
	private String	 providerName = "ZenveTia_advance";
	private AlgorithmName encryptionAlg;
	private AlgorithmName signatureAlg;
	private AlgorithmName messageDigestAlg;
	private String        crlSavePath = null;

	public static class AlgorithmName {

		private String name;
		private String oid;

		public AlgorithmName(String name, String oid) {
			this.name = name;
			this.oid = oid;
		}

		/**
		 * Rejects any element whose tag is not Algorithm.
		 */
		public AlgorithmName(Element element) {

			if (!element.getTagName().equals("Algorithm"))
				throw new IllegalArgumentException("Illegal Configuration Data, Not Algorithm Element ,TagName=" + element.getTagName());

			this.name = element.getAttribute("name");
			this.oid = XmlUtils.getNodeValue(element);

		}

		public String getName() {
			return name;
		}

		public String getOid() {
			return oid;
		}

	}

	public CryptoInfo(Element element) {

		init(element);

	}

	private void init(Element element) {

		if (!element.getTagName().equals("Crypto"))
			throw new IllegalArgumentException("Illegal Configuration Data, Not Crypto Element");

		providerName = XmlUtils.getChildElementValue(element, "JCEProvider");

		Element encryptionElement = XmlUtils.getFirstChildElement(element, "Encryption");
		Element algorithmElement = XmlUtils.getFirstChildElement(encryptionElement, "Algorithm");
		// Encryption, Signature and MessageDigest are handled the same way. The first Algorithm
		// child under each one is parsed.
		encryptionAlg = new AlgorithmName(algorithmElement);

		Element signatureElement = XmlUtils.getFirstChildElement(element, "Signature");
		algorithmElement = XmlUtils.getFirstChildElement(signatureElement, "Algorithm");
		signatureAlg = new AlgorithmName(algorithmElement);

		Element messageDigestElement = XmlUtils.getFirstChildElement(element, "MessageDigest");
		algorithmElement = XmlUtils.getFirstChildElement(messageDigestElement, "Algorithm");
		messageDigestAlg = new AlgorithmName(algorithmElement);
		
		// The value gets ${name} substitution. When CrlSavePath yields null, getGlobalValue
		// returns null.
		crlSavePath = GlobalProperties.getInstance().getGlobalValue(XmlUtils.getChildElementValue(element, "CrlSavePath"));
	}

	public String getProviderName() {
		return providerName;
	}

	public AlgorithmName getEncryptionAlg() {
		return encryptionAlg;
	}

	public AlgorithmName getSignatureAlg() {
		return signatureAlg;
	}

	public AlgorithmName getMessageDigestAlg() {
		return messageDigestAlg;
	}
	
	public String getCrlSavePath() {
		return crlSavePath;
	}
}
