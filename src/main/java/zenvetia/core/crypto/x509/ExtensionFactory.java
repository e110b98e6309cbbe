/*
 * Turns one encoded or already decoded extension into the Extension subclass that matches its
 * identifier. Each entry point first parses the input as a plain Extension just to read extnID,
 * then compares it against fixed identifier strings and parses the same input again with the
 * matching class. An identifier with no match returns the plain Extension. The byte[] and Object
 * variants check different lists: only the byte[] one returns CRLNumber and
 * IssuingDistributionPoint, and only the Object one returns PolicyConstraints and
 * InhibitAnyPolicy. The certificate variant rebuilds the extension as a Sequence and passes its
 * encoding to the byte[] variant.
 */
package zenvetia.core.crypto.x509;

import java.security.cert.X509Certificate;

import zenvetia.core.crypto.asn1.Asn1Exception;
import zenvetia.core.crypto.asn1.Asn1Object;
import zenvetia.core.crypto.asn1.ObjectIdentifier;
import zenvetia.core.crypto.asn1.Sequence;
import zenvetia.core.crypto.x509.ext.AuthorityKeyIdentifier;
import zenvetia.core.crypto.x509.ext.BasicConstraints;
import zenvetia.core.crypto.x509.ext.CRLDistributionPoint;
import zenvetia.core.crypto.x509.ext.CRLNumber;
import zenvetia.core.crypto.x509.ext.CertificatePolicy;
import zenvetia.core.crypto.x509.ext.InhibitAnyPolicy;
import zenvetia.core.crypto.x509.ext.IssuerAltName;
import zenvetia.core.crypto.x509.ext.IssuingDistributionPoint;
import zenvetia.core.crypto.x509.ext.KeyUsage;
import zenvetia.core.crypto.x509.ext.NetscapeCertType;
import zenvetia.core.crypto.x509.ext.PolicyConstraints;
import zenvetia.core.crypto.x509.ext.SubjectAltName;
import zenvetia.core.crypto.x509.ext.SubjectKeyIdentifier;

public class ExtensionFactory {
	public ExtensionFactory() {
	}

	public static Extension getExtension(byte[] octs) throws Asn1Exception {
		try	{
			// The input is parsed twice, first generically and then by the chosen class; a
			// decoding error in either pass reaches the caller as the same Asn1Exception.
			Extension ext = new Extension(octs);
			if (ext.getExtnID().equals("2.16.840.1.113730.1.1"))
				return new NetscapeCertType(octs);
			if (ext.getExtnID().equals("2.5.29.19"))
				return new BasicConstraints(octs);
			if (ext.getExtnID().equals("2.5.29.35"))
        return new AuthorityKeyIdentifier(octs);
      if (ext.getExtnID().equals("2.5.29.14"))
        return new SubjectKeyIdentifier(octs);
      if (ext.getExtnID().equals("2.5.29.15"))
        return new KeyUsage(octs);
      if (ext.getExtnID().equals("2.5.29.18"))
        return new IssuerAltName(octs);
      if (ext.getExtnID().equals("2.5.29.17"))
        return new SubjectAltName(octs);
      if (ext.getExtnID().equals("2.5.29.32"))
        return new CertificatePolicy(octs);
      if (ext.getExtnID().equals("2.5.29.31"))
        return new CRLDistributionPoint(octs);
      if (ext.getExtnID().equals("2.5.29.20"))
        return new CRLNumber(octs);
      if (ext.getExtnID().equals("2.5.29.28"))
        return new IssuingDistributionPoint(octs);
      // An unmatched identifier returns the plain Extension already parsed.
      return ext;
		}catch(Asn1Exception  e) {
			throw e;
		}
	}

	public static Extension getExtension(Object bytes) throws Asn1Exception {
		try	{
			// Takes whatever Extension(Object) accepts, such as a decoded component from
			// Extensions; its list of identifiers differs from the byte[] variant.
			Extension ext = new Extension(bytes);
			if (ext.getExtnID().equals("2.16.840.1.113730.1.1"))
				return new NetscapeCertType(bytes);
			if (ext.getExtnID().equals("2.5.29.19"))
				return new BasicConstraints(bytes);
			if (ext.getExtnID().equals("2.5.29.35"))
        return new AuthorityKeyIdentifier(bytes);
      if (ext.getExtnID().equals("2.5.29.14"))
        return new SubjectKeyIdentifier(bytes);
      if (ext.getExtnID().equals("2.5.29.15"))
        return new KeyUsage(bytes);
      if (ext.getExtnID().equals("2.5.29.18"))
        return new IssuerAltName(bytes);
      if (ext.getExtnID().equals("2.5.29.17"))
        return new SubjectAltName(bytes);
      if (ext.getExtnID().equals("2.5.29.32"))
        return new CertificatePolicy(bytes);
      if (ext.getExtnID().equals("2.5.29.31"))
        return new CRLDistributionPoint(bytes);
      if (ext.getExtnID().equals("2.5.29.36"))
        return new PolicyConstraints(bytes);
      if (ext.getExtnID().equals("2.5.29.54"))
        return new InhibitAnyPolicy(bytes);
			return ext;
		}catch(Asn1Exception  e) {
			throw e;
		}
	}

	public static Extension getExtension(String oid, X509Certificate cert)
                                                            throws Asn1Exception {
     // getExtensionValue returns the DER-encoded OCTET STRING around the extension value, or null
     // when the certificate lacks that extension.
     byte[] octs =  cert.getExtensionValue(oid);
     if (octs == null) return null;
     // A SEQUENCE of the identifier and the decoded OCTET STRING is built, with no critical field
     // added, so the byte[] dispatch can parse it.
     Sequence seq = new Sequence();
     try
     {
       seq.addComponent(new ObjectIdentifier(oid));
       seq.addComponent(Asn1Object.decode(octs));
     }catch(Asn1Exception e)
     {
       // A decoding failure is printed and gives null, the same result as an absent extension.
       e.printStackTrace();
       return null;
     }

     return  getExtension(seq.encode());
  }


}
