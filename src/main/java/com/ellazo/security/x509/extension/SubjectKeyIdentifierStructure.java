package com.ellazo.security.x509.extension;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.x509.extension.X509ExtensionUtil;

import java.io.IOException;
import java.security.PublicKey;
import java.security.cert.CertificateParsingException;

/**
 * A high level subject key identifier.
 * @see com.ellazo.security.asn1.x509.SubjectKeyIdentifier
 */
public class SubjectKeyIdentifierStructure extends SubjectKeyIdentifier
{
    private AuthorityKeyIdentifier                authKeyID;

    public SubjectKeyIdentifierStructure(
        byte[] encodedValue)
        throws IOException
    {
        // The encoded value is the extension's OCTET STRING wrapper; its unwrapped content must
        // itself be an OCTET STRING, or the cast throws ClassCastException.
        super((ASN1OctetString)X509ExtensionUtil.fromExtensionValue(encodedValue));
    }

    /**
     * 
     * Return the subject key identifier octet string computed from the
     * SubjectPublicKeyInfo structure of the passed in key.
     * 
     * @param pubKey the key of interest.
     * @return an ASN1OctetString.
     * @exception CertificateParsingException if there's something wrong with the key.
     */
    private static ASN1OctetString fromPublicKey(
        PublicKey           pubKey)
        throws CertificateParsingException
    {
        try
        {
        	// The key's encoding must be a DER SubjectPublicKeyInfo SEQUENCE; any parse or cast
        	// failure is reported below as CertificateParsingException.
        	SubjectPublicKeyInfo info = new SubjectPublicKeyInfo((ASN1Sequence)new ASN1InputStream(pubKey.getEncoded()).readObject());

            SubjectKeyIdentifier   skid = new SubjectKeyIdentifier(info);

            return (ASN1OctetString)skid.toASN1Object();
        }
        catch (Exception e)
        {
            // Only the cause's text is kept; the original exception is not chained.
            throw new CertificateParsingException("Exception extracting certificate details: " + e.toString());
        }
    }

    public SubjectKeyIdentifierStructure(
        PublicKey           pubKey)
        throws CertificateParsingException
    {
        // The identifier is computed from the key here, not read from a certificate extension.
        super(fromPublicKey(pubKey));
    }
}
