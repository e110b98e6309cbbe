package zenvetia.core.crypto.x509;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactorySpi;
import java.util.Collection;

import zenvetia.core.crypto.asn1.Asn1Exception;
import zenvetia.core.crypto.pkcs7.ContentInfo;
import zenvetia.core.crypto.pkcs7.SignedData;

/**
 * Provides the definition of X509CertificateFactory 
 *
 */
public class X509CertificateFactory extends CertificateFactorySpi {
    
    /**
     * A public no-argument constructor lets a JCA provider create this SPI by reflection.
     */
    public X509CertificateFactory() {
    }

    /**
     * Reads until end of stream, in 4096-byte chunks, so everything left in the stream becomes one
     * encoding. The stream is not closed here.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
    
    /**
     * Generates an X.509 certificate object and initializes it
     * with the data read from the passed in byte array.
     * 
     * @param encoded contains the ASN.1 encoding
     * of an X.509 certifcate.
     * @return an X.509 certificate object
     * created from the passed in byte array.
     * @exception CertificateException on parsing errors.
     */
    public Certificate engineGenerateCertificate(byte[] encoded) throws CertificateException {
        // Routes through the stream form so that both share the same reading and error wrapping.
        return engineGenerateCertificate(new ByteArrayInputStream(encoded));
    }

    /**
     * Generates an X.509 certificate object
     * using the data read from the supplied input stream.
     *
     * @param inStream the input <code>InputStream</code> with the encoding of an X.509 certifcate.
     * @return an X.509 certificate object initialized from the data obtained from the stream.
     * @exception CertificateException on parsing errors.
     */
    public Certificate engineGenerateCertificate(InputStream inStream) throws CertificateException {        
        try {
            // The whole remaining stream is passed to the decoder as one certificate. Any
            // exception, I/O included, becomes CertificateException with only its text.
            byte encoded[] = readAll(inStream);
            return  new X509CertImpl(encoded);
        } catch (Exception e) {
            throw new CertificateException(e.toString());
        }
    }
    
    /**
     * Generates a collection of X.509 certificates from
     * a {@link zenvetia.core.crypto.pkcs7.ContentInfo ContentInfo}
     * filled with a {@link zenvetia.core.crypto.pkcs7.SignedData SignedData}
     * using the data read from the input stream.
     *
     * @param inStream an input stream with an X.509 certificate list.
     * @return the certificates obtained from the stream.
     * @exception CertificateException if there's a parsing or decoding errors.
     */
    public Collection engineGenerateCertificates(InputStream inStream) 
                                                                    throws CertificateException {
        try {
            byte encoded[] = readAll(inStream);
            ContentInfo ci = new ContentInfo(encoded);
            // The PKCS#7 signedData content type is the only one accepted; any other is rejected.
            if (ci.getContentType().equals("1.2.840.113549.1.7.2")) {
                // The content is re-encoded so that SignedData can parse it from bytes.
                SignedData p7 = new SignedData(ci.getContent().encode());
                return p7.getCertificates();
            } else {
                throw new CertificateException("Not a PKCS#7 SignedData");
            }
        } catch (IOException e) {
            throw new CertificateException(e.toString());
        } catch (Asn1Exception e) {
            throw new CertificateException(e.toString());            
        }
    }
    
    /**
     * Generates a Certificate Revocation List (CRL) object and initializes it
     * with Asn1DER binary data from the Certificate Revocation List.
     * 
     * @param inStream the input stream with the CRL data.
     *
     * @return a CRL object initialized with the data from the inStream.
     * @exception CRLException on parsing errors.
     */ 
    public CRL engineGenerateCRL(InputStream inStream) throws CRLException {
        try {
            byte encoded[] = readAll(inStream);
            // The whole remaining stream is decoded as one CRL. I/O and ASN.1 errors become
            // CRLException with only their text.
            return  new X509CRLImpl(encoded);
        } catch (IOException e) {
            throw new CRLException(e.toString());
        } catch (Asn1Exception e) {
            throw new CRLException(e.toString());            
        }
    }
 
    /**
     * Generates Certificate Revocation List (CRL) objects and initializes them
     * with Asn1DER binary data from a SignedData PKCS#7 packed database of CRLs.
     *
     * @param inStream an input stream with the database of CRLs.
     *
     * @return A collection of CRL objects initialized with the data from the inStream.
     * @exception CRLException on parsing errors.
     */ 
    public Collection engineGenerateCRLs(InputStream inStream) throws CRLException {
        try {
            byte encoded[] = readAll(inStream);
            ContentInfo ci = new ContentInfo(encoded);
            // The same signedData check as for certificates; the CRLs are taken from the same
            // structure.
            if (ci.getContentType().equals("1.2.840.113549.1.7.2")) {
                SignedData p7 = new SignedData(ci.getContent().encode());
                return p7.getCRLs();
            } else {
                throw new CRLException("Not a PKCS#7 SignedData");
            }
        } catch (IOException e) {
            throw new CRLException(e.toString());
        } catch (Asn1Exception e) {
            throw new CRLException(e.toString());
        }
    }
    
}
