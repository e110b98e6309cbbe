/*
 * Reads the extensions of one X.509 certificate and returns them in simple forms: OID strings, key
 * identifier bytes, location strings and a table of subject alternative names. Each reader goes
 * through getExtensionObject, which fetches the extension by OID, strips its OCTET STRING wrapper
 * and parses the contents, so a missing extension ends in IllegalArgumentException unless the
 * reader checks for it first. getIssuerCert and getCrlDP instead pass the certificate to helper
 * classes that fetch the issuer certificate or read the CRL distribution points.
 */
package com.sg.welleza.api.key.impl;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.crmf.AttributeTypeAndValue;
import com.ellazo.security.asn1.kisa.KISAObjectIdentifiers;
import com.ellazo.security.asn1.vid.IdentityData;
import com.ellazo.security.asn1.vid.VID;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.PolicyQualifierId;
import org.bouncycastle.asn1.x509.PolicyQualifierInfo;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.X509Extensions;
import com.ellazo.security.certpath.CRLDistPointUtillities;
import com.ellazo.security.certpath.CertPathCollector;
import com.sg.welleza.api.exception.SGCertificateException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateExtension;
import com.sg.welleza.api.key.SGCertificateFactory;

import java.io.IOException;
import java.security.cert.CertPathBuilderException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class NPKICertificateExtension implements SGCertificateExtension {

	protected X509Certificate x509Cert;

	public NPKICertificateExtension(X509Certificate cert) {
		x509Cert = cert;
	}
	
	@Override
	public SGCertificate getIssuerCert() throws SGCertificateException {
		try {
	        // The helper downloads the issuer certificate, which is then re-parsed through the
	        // NPKI factory so that callers receive the same wrapper type.
	        CertPathCollector certPathCollector = new CertPathCollector();
	        X509Certificate x509cert = certPathCollector.downloadIssuerCert(x509Cert);
	        SGCertificateFactory cf = SGCertificateFactory.getInstance("NPKI");
	        return (SGCertificate)cf.generateCertificate(x509cert.getEncoded());
	    } catch(Exception e) {
	    	Object[] msgarg = {"IssuerCert"};
	    	// Every failure here, including download and parse errors, is wrapped as
	    	// sg.certificate.attrGetting with "IssuerCert" as the argument.
	    	throw new SGCertificateException("sg.certificate.attrGetting", msgarg, e);
	    }
	}
	
	@Override
	public String getCrlDP() {
		try {
			CRLDistPointUtillities crlDistPointUtillities = new CRLDistPointUtillities(x509Cert);
			// Returns the LDAP distribution-point location, and a helper failure is rethrown
			// unchecked.
			return crlDistPointUtillities.getLdapLocation();
		} catch (CertPathBuilderException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
	}
	
	@Override
	public String getPolicyOid() {
		// Takes the first policy OID, so an empty policy sequence throws an index exception.
		return getPolicyIdentifier()[0];
	}
	
	public String[] getPolicyIdentifier() {
		ASN1Sequence certificatePolicies = DERSequence.getInstance(getExtensionObject(X509Extensions.CertificatePolicies));
		String[] oid = new String[certificatePolicies.size()];
		for(int i=0; i < certificatePolicies.size(); i++)
			oid[i] = PolicyInformation.getInstance(certificatePolicies.getObjectAt(i)).getPolicyIdentifier().getId();
		return oid;
	}
	
	@Override
	public byte[] getAuthorityKeyIdentifier() {
		// Returns null when the authority key identifier has only issuer and serial fields and no
		// keyIdentifier.
		return AuthorityKeyIdentifier.getInstance(getExtensionObject(X509Extensions.AuthorityKeyIdentifier)).getKeyIdentifier();
	}
	
	/**
	 * Returns only the first access location, or null when the extension is absent or the sequence is
	 * empty (the OCSP validators then look further). The loop body returns on its first pass.
	 */
	@Override
	public String getAuthorityInfoAccess() {
		if (x509Cert.getExtensionValue(X509Extensions.AuthorityInfoAccess.getId()) == null) return null;
		AuthorityInformationAccess aia = AuthorityInformationAccess.getInstance(getExtensionObject(X509Extensions.AuthorityInfoAccess));
		AccessDescription[] accessDescription = aia.getAccessDescriptions();
		for(int i=0; i < accessDescription.length; i++) {
			return accessDescription[i].getAccessLocation().getName().toString();
		}
		return null;
	}
	
	@Override
	public String getExtKeyUsage() throws SGCertificateException {
		ExtendedKeyUsage extendedKeyUsage = ExtendedKeyUsage.getInstance(getExtensionObject(X509Extensions.ExtendedKeyUsage));
		Vector vect = extendedKeyUsage.getUsages();
		for(int i=0; i < vect.size(); i++) {
			// Returns the first extended key usage OID only, or null for an empty sequence; a
			// missing extension throws IllegalArgumentException.
			return ((DERObjectIdentifier)vect.get(i)).getId();
		}
		return null;
		
	}
	
	
	@Override
	public Hashtable getSubjectAltName() {
		// Keys are "name", "hashAlgo", "VID" (raw bytes), "email" and "rname"; a later entry of
		// the same kind overwrites an earlier one.
		Hashtable table = new Hashtable();
		GeneralNames generalNames = GeneralNames.getInstance(getExtensionObject(X509Extensions.SubjectAlternativeName));
		GeneralName[] generalName = generalNames.getNames();
		for (int i = 0; i < generalName.length; i++) {
			switch (generalName[i].getTagNo()) {
	            case 0:
	                AttributeTypeAndValue attributeTypeAndValue = AttributeTypeAndValue.getInstance(generalName[i].getName());
	                // Here continue moves on to the next GeneralName, skipping otherNames that are
	                // not identity data or are not tagged 0.
	                if (!attributeTypeAndValue.getType().equals(KISAObjectIdentifiers.id_kisa_identifyData)) continue;
	                ASN1TaggedObject time = DERTaggedObject.getInstance(attributeTypeAndValue.getValue());
	                if(time.getTagNo() != 0) continue;
	                IdentityData identifyData = IdentityData.getInstance(time.getObject());
	                table.put("name", identifyData.getRealName().getString());
	                // The real name is stored even when userInfo is absent, so "name" can be
	                // present without "VID".
	                if (identifyData.getUserInfo() == null) continue;
	                AttributeTypeAndValue[] userInfo = identifyData.getUserInfo();
	                for(int j=0; j < userInfo.length; j++) {
	                	if (userInfo[j].getType().equals(KISAObjectIdentifiers.id_VID)) {
	                		VID vid = VID.getInstance(userInfo[j].getValue());
	                		table.put("hashAlgo", ((DERObjectIdentifier)vid.getHashAlg().getObjectId()).getId());
	                		table.put("VID", vid.getVirtualID().getOctets());
	                	}
	                }
	                break;
	            // Tag 1 is an rfc822Name, stored as its string form.
	            case 1:
	            	table.put("email", generalName[i].getName().toString());
	            	break;
	            // Tag 4 is a directoryName, stored as the DN string.
	            case 4:
	                table.put("rname", generalName[i].getName().toString());
	                break;
	        }
		}
		return table;
	}
	
	
	@Override
	public String[] getNotice() {
		// Collects the user-notice qualifiers from every policy.
		return getQualifier(PolicyQualifierId.id_qt_unotice);
	}
	
	@Override
	public String[] getCPS() {
		// Collects the CPS qualifiers from every policy; these are read as IA5 strings.
		return getQualifier(PolicyQualifierId.id_qt_cps);
	}
	
	/**
	 * Walks all policies and all of their qualifiers in order, keeping those whose qualifier id
	 * equals oid; policies without qualifiers are skipped.
	 */
	String[] getQualifier(DERObjectIdentifier oid) {
		ASN1Sequence certificatePolicies = DERSequence.getInstance(getExtensionObject(X509Extensions.CertificatePolicies));
		ArrayList arrayList = new ArrayList();
		for(int i=0; i < certificatePolicies.size(); i++) {
			ASN1Sequence os = PolicyInformation.getInstance(certificatePolicies.getObjectAt(i)).getPolicyQualifiers();
		    if (os == null) continue;
			for(int j=0; j < os.size(); j++){
				PolicyQualifierInfo po = PolicyQualifierInfo.getInstance(ASN1Sequence.getInstance(os.getObjectAt(j)));
		        if (!po.getPolicyQualifierId().equals(oid)) continue;
	        	// A sequence qualifier has each of its elements read as a BMPString, while any
	        	// other qualifier is read as an IA5String; an element of a different type makes
	        	// getInstance throw.
	        	if (po.getQualifier() instanceof ASN1Sequence) {
	        		Enumeration s = ASN1Sequence.getInstance(po.getQualifier()).getObjects();
	        		while (s.hasMoreElements()) {
	        			arrayList.add(DERBMPString.getInstance(s.nextElement()).getString());
					}
	        	}
				else arrayList.add(DERIA5String.getInstance(po.getQualifier()).getString());
			}
		}
		// Returns an empty array when nothing matches.
		String[] notice = new String[arrayList.size()];
		arrayList.toArray(notice);
		return notice;
	}

	@Override
	public byte[] getExtensionValue(String oid) {
		// Returns the unwrapped extension contents for any OID, or throws IllegalArgumentException
		// if the certificate lacks it.
		return  getExtensionBytes(oid);
	}

	
	@Override
	public byte[] getSubjectKeyIdentifier() {
		// A missing SubjectKeyIdentifier extension throws IllegalArgumentException, not null.
		return SubjectKeyIdentifier.getInstance(getExtensionObject(X509Extensions.SubjectKeyIdentifier)).getKeyIdentifier();
	}
	

	private ASN1Encodable getExtensionObject(DERObjectIdentifier oid) {
		return getExtensionObject(oid.getId());
	}
	
	private ASN1Encodable getExtensionObject(String oid) {
		try {
			return ASN1Object.fromByteArray(getExtensionBytes(oid));
		} catch (IOException e) {
			throw new IllegalArgumentException("unknown extension data(" + oid + ") in certificate: " + e.getMessage());
		}
	}
	
	private byte[] getExtensionBytes(DERObjectIdentifier oid) {
		return getExtensionBytes(oid.getId());
	}
	
	private byte[] getExtensionBytes(String oid) {
		// The JDK gives the value still in its OCTET STRING wrapper, or null when the extension is
		// absent.
		byte[] data = x509Cert.getExtensionValue(oid);
		
		if (data == null) {
			throw new IllegalArgumentException("the extension value is not existed in certificate: " + oid);
		}
		
		try {
			return DEROctetString.getInstance(ASN1Object.fromByteArray(data)).getOctets();
		}catch (IOException e) {
			throw new IllegalArgumentException("unknown extension data in certificate: " + e.getMessage());
		}
	}
}
