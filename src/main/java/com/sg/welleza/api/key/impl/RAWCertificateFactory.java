/*
 * Builds a RAWCertificate from a DER-encoded SubjectPublicKeyInfo rather than a full certificate.
 * The bytes are parsed twice: once to read the algorithm OID and map it to a name, then again as
 * an X509EncodedKeySpec by a KeyFactory for that name, and each checked failure becomes an
 * SGCryptoException.
 */
package com.sg.welleza.api.key.impl;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import com.ellazo.security.util.OID;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.CertificateFactorySPI;
import com.sg.welleza.api.key.SGCertificate;

import java.io.IOException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public class RAWCertificateFactory implements CertificateFactorySPI {
    @Override
    public SGCertificate engineGenerateCertificate(byte[] binCert) throws SGCryptoException {
        // Initialised because the catch for an unknown algorithm reads it; after a successful OID
        // lookup it holds the mapped name.
        String algName = "RSA";
        try {
            algName = OID.getAlgName(SubjectPublicKeyInfo.getInstance(ASN1Object.fromByteArray(binCert))
                    .getAlgorithmId().getObjectId().getId());
            // Depends on the ZenveTia_advance provider being registered; if it is not, this
            // surfaces as an unsupported-provider error.
            KeyFactory kf = KeyFactory.getInstance(algName, "ZenveTia_advance");
            return new RAWCertificate(kf.generatePublic(new X509EncodedKeySpec(binCert)));
        } catch (InvalidKeySpecException ikse) {
            throw new SGCryptoException("invalid public key!", ikse);
        } catch (NoSuchAlgorithmException nsae) {
            throw new SGCryptoException("not supported Algorithm: " + algName, nsae);
        } catch (NoSuchProviderException nspe) {
            throw new SGCryptoException("not supported provider: ZenveTia_advance", nspe);
        } catch (IOException ioe) {
            // Raised by fromByteArray when the bytes are not valid DER, before any KeyFactory is
            // used.
            throw new SGCryptoException("public key decoding error!", ioe);
        }
    }
}
