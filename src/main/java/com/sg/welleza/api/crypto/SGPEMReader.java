package com.sg.welleza.api.crypto;

import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;

import java.io.IOException;
import java.io.Reader;

/**
 * Reads the content of the next PEM block ("-----BEGIN ...-----").
 */
public class SGPEMReader extends PemReader {

    public SGPEMReader(Reader reader) {
        super(reader);
    }

    /** The decoded content of the next block, or null at the end of the input. */
    public byte[] readBytes() throws IOException {
        PemObject o = readPemObject();
        // The BEGIN label and any headers are dropped, so a block of any type is returned.
        return o == null ? null : o.getContent();
    }
}
