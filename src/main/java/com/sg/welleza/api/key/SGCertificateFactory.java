/*
 * Wraps one CertificateFactorySPI engine chosen at construction and routes every input form to it:
 * a file is opened and read as a stream, a stream is read fully into a byte array, and the array
 * goes to engineGenerateCertificate. Certificates held by the key-management store bypass the
 * engine and come from KMCertificateFactory instead.
 */
package com.sg.welleza.api.key;

import com.ellazo.km.KMCertificateFactory;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.impl.CertificateFactoryFacade;
import com.sg.welleza.api.key.impl.GPKICertificateFactory;
import com.sg.welleza.api.key.impl.NPKICertificateFactory;
import com.sg.welleza.api.key.impl.RAWCertificateFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Makes SGCertificates. The default instance takes DER or PEM and picks NPKI or GPKI by content;
 * "NPKI", "GPKI" and "RAW" (a bare SubjectPublicKeyInfo) name one type.
 */
public class SGCertificateFactory {

    /**
     * Fixed for the life of the factory; every byte-array, stream and file call ends here.
     */
    private final CertificateFactorySPI spi;

    protected SGCertificateFactory(CertificateFactorySPI spi) {
        this.spi = spi;
    }

    public static SGCertificateFactory getInstance() {
        return new SGCertificateFactory(new CertificateFactoryFacade());
    }

    public static SGCertificateFactory getInstance(String type) throws SGCryptoException {
        // Trimming and upper-casing let " gpki " select the GPKI engine; a null type throws
        // NullPointerException here rather than SGCryptoException.
        String t = type.trim().toUpperCase();
        if (t.equals(SGPrivateKey.NPKI_TYPE)) return new SGCertificateFactory(new NPKICertificateFactory());
        if (t.equals(SGPrivateKey.GPKI_TYPE)) return new SGCertificateFactory(new GPKICertificateFactory());
        if (t.equals(SGPrivateKey.RAW_TYPE)) return new SGCertificateFactory(new RAWCertificateFactory());
        // The message quotes the type exactly as the caller gave it, before trimming.
        throw new SGCryptoException(type + " CertificateFactory not available");
    }

    public SGCertificate generateCertificate(byte[] encoding) throws SGCryptoException {
        return spi.engineGenerateCertificate(encoding);
    }

    /** The certificate of a key in the key store, as SGKeyFactory.generatePrivate(keyID, keyType) gives its key. */
    public SGCertificate generateCertificate(String keyID, int keyType) throws SGCryptoException {
        // A null answer from the store becomes an exception, so callers never receive a null
        // certificate.
        SGCertificate cert = KMCertificateFactory.getInstance().getCertificate(keyID, keyType);
        if (cert == null) throw new SGCryptoException("no certificate " + keyID + " in the key store");
        return cert;
    }

    public SGCertificate generateCertificate(File file) throws SGCryptoException {
        // Try-with-resources closes the file even when decoding fails; a missing file arrives as
        // an IOException and is wrapped like any other read error.
        try (InputStream in = new FileInputStream(file)) {
            return generateCertificate(in);
        } catch (IOException e) {
            throw new SGCryptoException("sg.common.ioexception", e);
        }
    }

    public SGCertificate generateCertificate(InputStream in) throws SGCryptoException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Reads until read returns -1 at end of stream; this method does not close the stream,
            // which stays the caller's to close.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return generateCertificate(out.toByteArray());
        } catch (IOException e) {
            throw new SGCryptoException("sg.common.ioexception", e);
        }
    }
}
