/*
 * Shared base for PKCS#7 handling that holds decoded content bytes and the unprotected attributes
 * collected from a message. It offers static helpers that parse a ContentInfo from PEM or raw DER
 * input. Other helpers turn an ASN.1 certificate set into SGCertificate objects and map an
 * algorithm name to a digest name. The attribute lookups read only what setUnprotectedAttributes
 * has added.
 */
package com.sg.welleza.api.pkcs7;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DEREncodableVector;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.ContentInfo;
import com.sg.welleza.api.crypto.SGPEMReader;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGPkcs7Exception;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateFactory;
import com.sg.welleza.common.util.ByteUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class SGPKCS7Data {
	public static final int P7_TYPE_DATA = 0;
	public static final int P7_TYPE_SIGNED_DATA = 1;
	public static final int P7_TYPE_ENVELOPED_DATA = 2;
	public static final int P7_TYPE_SIGNEDANDENVELOPED_DATA = 3;

    public static final int ATTACHED = 0;
    public static final int DETACHED = 1;	
    public static final int ATTACHED_NO_ATTRIBUTE = 2;	
    public static final int DETACHED_NO_ATTRIBUTE = 3;	
    
    /**
     * Only ever appended to. Calling setUnprotectedAttributes twice keeps both sets, so lookups
     * can return duplicate values.
     */
    protected DEREncodableVector unprotectedAttrs = new DEREncodableVector();
    protected byte[] contentData;
    
	protected static final String P7_HEADER = "-----BEGIN PKCS7-----";
	protected static final String p7_FOOTER = "-----END PKCS7-----";
	
	public byte[] getContentData() {
		return contentData;
	}
	
    /**
     * Decodes the whole message through getContentInfo and returns the content type OID in dotted
     * form.
     */
    public String getContentType(byte[] pkcs7Data) throws SGPkcs7Exception {
    	return getContentInfo(pkcs7Data).getContentType().getId();
    }

    /**
     * 비보호(unprotected) attribute 중 지정한 oid의 첫 번째 값을 얻는다.
     * 
     * @param oid attribute oid
     */	
	public byte[] getAttrubuteValue(String oid) {
		// Null when no attribute has the oid; otherwise the first value of the first matching
		// attribute in stored order.
		byte[] value = null;
		List values = getAttrubuteValues(oid);
		
		if (values.size() > 0) {
			value = (byte[])values.get(0);
		}
		return value;
	}
	
	/**
	 * Collects values from every attribute whose type equals oid, in stored order, giving an empty
	 * list when none match. Each value must be an OCTET STRING, or DEROctetString.getInstance
	 * throws.
	 */
	public List getAttrubuteValues(String oid) {
		List values = new ArrayList();
		DERObjectIdentifier oidAttr = new DERObjectIdentifier(oid);
		
		for (int i = 0; i < unprotectedAttrs.size(); i++) {
			Attribute attr = Attribute.getInstance(unprotectedAttrs.get(i));
			
			if (attr.getAttrType().equals(oidAttr)) {
				for (int j = 0; j < attr.getAttrValues().size(); j++) {
					values.add(DEROctetString.getInstance(attr.getAttrValues().getObjectAt(j)).getOctets());
				}
			}
		}
		
		return values;
	}
	
	protected void setUnprotectedAttributes(ASN1Set unauthAttrs) {
		// A null set is ignored, so messages without unprotected attributes leave the vector
		// unchanged.
		if (unauthAttrs != null) {
			for (Enumeration e = unauthAttrs.getObjects(); e.hasMoreElements();) {
				unprotectedAttrs.add((DEREncodable)e.nextElement());
			}
		}
	}
	
	/**
	 * Throws for a null set. Otherwise each element is re-encoded as DER and parsed into the same
	 * array slot; the first parse failure aborts and is wrapped.
	 */
	static SGCertificate[] getCertificate(ASN1Set encodableSet) throws SGPkcs7Exception {
		if (encodableSet == null)
		    throw new SGPkcs7Exception("sg.pkcs7.certNotInitialized", new Object[]{"SGSignedData"});
		    
	    SGCertificate[] certs = new SGCertificate[encodableSet.size()];
	    int i = 0;
	    
		for (Enumeration e = encodableSet.getObjects(); e.hasMoreElements();)
			try {
				certs[i++] = SGCertificateFactory.getInstance().generateCertificate(((ASN1Object)e.nextElement()).getDEREncoded());
			} catch (SGCryptoException e1) {
				throw new SGPkcs7Exception(e1);
			}
		
		return certs;
	}
	
	public static ContentInfo getContentInfo(byte[] pkcs7Data) 
			throws SGPkcs7Exception {
		
		// Compares the first 21 bytes (the length of P7_HEADER) to choose between PEM and DER.
		// Input shorter than that makes arraycopy throw before the try, so that error is not
		// wrapped in SGPkcs7Exception.
		byte[] begin = new byte[SGPKCS7Data.P7_HEADER.length()];
		System.arraycopy(pkcs7Data, 0, begin, 0, begin.length);
		
		try {
			// A PEM header means the Base64 body is read through SGPEMReader before DER parsing;
			// anything else is parsed directly as DER.
			if (ByteUtils.equals(begin, SGPKCS7Data.P7_HEADER.getBytes())) {
				SGPEMReader reader = null;
				
				try {
					reader = new SGPEMReader(new InputStreamReader(new ByteArrayInputStream(pkcs7Data)));
					
					return ContentInfo.getInstance(ASN1Object.fromByteArray(reader.readBytes()));
				} catch (Exception e) {
					throw new SGPkcs7Exception("decodeingFailInComponent", e);
				} finally {
					if (reader != null)
						try { reader.close(); } catch (IOException e) {}
				}
			} else {
				return ContentInfo.getInstance(ASN1Object.fromByteArray(pkcs7Data));
			}
		} catch (Exception e) {
			throw new SGPkcs7Exception("decodeingFailInComponent", e);
		}
	}
	
	/**
	 * Matches by substring after trimming and upper-casing, checking HAS160, then SHA1, then
	 * SHA256. For example "sha256withRSA" yields "SHA256", but "SHA-256" contains no "SHA256" and
	 * throws IllegalArgumentException.
	 */
	static String toDigestAlgorithm(String algorithm) {
		String alg = algorithm.trim().toUpperCase();
		
		if (alg.indexOf("HAS160") >= 0) {
			return "HAS160";
		} else if (alg.indexOf("SHA1") >= 0) {
			return "SHA1";
		} else if (alg.indexOf("SHA256") >= 0) {
			return "SHA256";
		} else {
			throw new IllegalArgumentException("not supported algorithm: " + algorithm);
		}
	}
}
