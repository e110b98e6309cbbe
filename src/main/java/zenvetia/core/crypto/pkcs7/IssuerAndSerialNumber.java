package zenvetia.core.crypto.pkcs7;

import java.math.BigInteger;
import java.security.cert.X509Certificate;

import zenvetia.core.crypto.asn1.Asn1Exception;
import zenvetia.core.crypto.asn1.Asn1Integer;
import zenvetia.core.crypto.asn1.Asn1Object;
import zenvetia.core.crypto.asn1.Sequence;
import zenvetia.core.crypto.x509.X500Name;
import zenvetia.core.crypto.x509.X509CertImpl;

/**
 * IssuerAndSerialNumber ::= Sequence { issuer Name, serialNumber
 * CertificateSerialNumber }
 */
public final class IssuerAndSerialNumber extends Sequence {

    private X500Name issuer;

    private BigInteger serialNumber;

    /**
     * Create IssuerAndSerialNumber from the signer's certificate
     */
    public IssuerAndSerialNumber(X509Certificate c) {
        try {
            // The certificate is re-parsed so the issuer is this package's X500Name type.
            X509CertImpl _c = new X509CertImpl(c.getEncoded());
            issuer = (X500Name) _c.getIssuerDN();
        } catch (Exception _e) {
            throw new IllegalArgumentException(_e);
        }

        // The issuer parsed above is added here.
        addComponent(issuer);
        serialNumber = c.getSerialNumber();
        Asn1Integer _i = new Asn1Integer(serialNumber);
        addComponent(_i);
        
    }

    /**
     * Create IssuerAndSerialNumber
     */
    public IssuerAndSerialNumber(byte[] content)
            throws Asn1Exception {
        doDecode(content);
        // The issuer is rebuilt from the first component's encoding; the serial is the second
        // component.
        issuer = new X500Name(
                ((Asn1Object) getComponents().elementAt(0)).encode());
        serialNumber = ((Asn1Integer) getComponents().elementAt(1)).getBigInteger();
        
    }

    /**
     * Get the serial number.
     * 
     * @return The serial number
     */
    public final BigInteger getSerialNumber() {
        return serialNumber;
        
    }

    /**
     * Get the issuer.
     * 
     * @return The issuer
     */
    public final X500Name getIssuer() {
        return issuer;
        
    }

    /**
     * Check for equality
     */
    @Override
    public final boolean equals(Object o) {
        if (o == null)
            return false;
        // Any non-null object that is not an IssuerAndSerialNumber throws ClassCastException here
        // rather than returning false.
        IssuerAndSerialNumber _o = (IssuerAndSerialNumber) o;

        BigInteger _OSerial = _o.getSerialNumber();
        // Two values are equal only when both serial number and issuer match.
        if (serialNumber.equals(_OSerial)) {
            if (issuer.equals(_o.getIssuer()))
                return true;
            return false;
        }
        return false;
        
    }

    /**
     * Return the object hash code.
     * 
     * @return The object hash code
     */
    @Override
    public final int hashCode() {
        // A constant hash keeps equal objects in the same bucket, but every instance collides in
        // hash sets.
        return 42;
        
    }
}
