package com.sg.welleza.api.pem;

import com.sg.welleza.common.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the bytes written to it as PEM: on flush, the header line, the Base64 of the bytes in
 * lines of 64 characters, and the footer line.
 */
public class PemOutputStream extends FilterOutputStream {

    private final String header;
    private final String footer;
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    public PemOutputStream(OutputStream out, String header, String footer) {
        super(out);
        this.header = header;
        this.footer = footer;
    }

    @Override
    public void write(int b) {
        // Nothing reaches the underlying stream until flush; writes only fill the buffer.
        buffer.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) {
        buffer.write(b, off, len);
    }

    /**
     * FilterOutputStream.close calls flush, so closing the stream also writes what is buffered.
     */
    @Override
    public void flush() throws IOException {
        // An empty buffer writes no header or footer, so repeated flushes add nothing.
        if (buffer.size() > 0) {
            out.write((header + "\n" + Base64.encode(buffer.toByteArray(), true) + footer + "\n").getBytes());
            buffer.reset();
        }
        out.flush();
    }
}
