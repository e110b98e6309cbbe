/*
 * Decrypts a file whose first four bytes give the length of a PKCS#7 envelope stored next. The
 * envelope is passed to the DataParser through setDetachedData; the input position is then set
 * from the inherited empty array, and the rest of the file is streamed through update, followed by
 * doFinal, with each result written to the output file. readFully and decode share the inherited
 * readBuffer and writeBuffer, so each leaves them cleared or limited for the next read. decode
 * returns the output size, or -1 if any step throws.
 */
package com.sg.welleza.api.pkcs7;

import com.sg.welleza.api.SGAPI;
import com.sg.welleza.api.crypto.SGFile;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGCertificateFactory;
import com.sg.welleza.api.key.SGCertificateSet;
import com.sg.welleza.api.key.SGKeyFactory;
import com.sg.welleza.common.util.ByteUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.channels.FileChannel;
import java.security.AccessController;
import java.security.PrivilegedAction;

public class SGP7FileDecoder extends FileCommon {
    private DataParser parser;

    public SGP7FileDecoder(DataParser parser)
    {
        this.parser = parser;
    }

    /**
     * Fills buff by repeated channel reads, capping the buffer limit at what is still needed; each
     * read must fill the whole limit or an IOException is raised, so a short read fails at once.
     * With offset 0, as decode passes it, exactly len bytes are read.
     */
    private int readFully(FileChannel inChannel, byte[] buff, int offset, int len) throws IOException {
        int totalReadCount = 0;
        int remaining = len - offset;

        while (remaining > 0) {
            ((Buffer) readBuffer).clear();

            if (readBuffer.capacity() > remaining)
                ((Buffer) readBuffer).limit(remaining);

            int readCount = inChannel.read(readBuffer);


            if (readCount < readBuffer.limit()) {
                System.out.println("readCount = " + readCount);
                System.out.println("readBuffer.limit() = " + readBuffer.limit());
                throw new IOException("Fail to read the full buffer!");
            }

            remaining -= readCount;
            totalReadCount += readValue(readBuffer, buff, totalReadCount, readCount);
        }

        ((Buffer) readBuffer).clear();
        return totalReadCount;
    }

    /**
     * Errors never reach the caller as exceptions: they are printed and -1 is returned, so callers
     * must check for a negative result.
     */
    public long decode(final String inputFile_f, final String outputFile_f) throws IOException, SGException {

        return (Long) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                int size = 10000;
                int writeSize = 0;
                int readSize = 0;

                FileChannel outChannel = null;
                FileChannel inChannel = null;

                try {
                    RandomAccessFile outputFile = new RandomAccessFile(outputFile_f, "rw");
                    outChannel = outputFile.getChannel();
                    // Truncates any existing output so a shorter result leaves no old bytes at the
                    // end.
                    outputFile.setLength(0);
                    inChannel = new RandomAccessFile(inputFile_f, "r").getChannel();

                    // the input starts with a 4-byte size field followed by the PKCS#7 data
                    ((Buffer) readBuffer).limit(4);
                    if(inChannel.read(readBuffer) < readBuffer.limit()){
                        throw new IOException("Failed to read the size field!");
                    }

                    byte[] tempSize = new byte[4];
                    readValue(readBuffer, tempSize);

                    int pkcs7Size = ByteUtils.bytesToInt(tempSize);

                    // The length must fit in what remains after the size field; for example, in a
                    // 1000-byte file the position is 4, so 996 passes and 997 fails.
                    if (pkcs7Size < 0 || pkcs7Size > inChannel.size() - inChannel.position()) {
                        throw new IOException("Invalid size field!");
                    }

                    byte[] pkcs7Data = new byte[pkcs7Size];
                    readFully(inChannel, pkcs7Data, 0, pkcs7Size);

                    System.out.println("pkcs7Data.length = " + pkcs7Size);
                    // The parser gets the whole envelope before any streamed bytes, which is the
                    // order SGEnvelopedData's detached mode needs to set up its cipher.
                    parser.setDetachedData(pkcs7Data);

                    inChannel.position(empty.length);

                    byte[] temp = new byte[size];
                    int inReadSize = 0;
                    // Each chunk is copied out of readBuffer, decrypted, and written through
                    // writeBuffer; both buffers are cleared afterwards so the next read and copy
                    // start from position zero.
                    while ((inReadSize = inChannel.read(readBuffer)) > 0) {

                        readValue(readBuffer, temp,0, inReadSize);

                        byte[] result = parser.update(temp, 0, inReadSize);
                        writeSize += result.length;

                        copyValue(result, writeBuffer);

                        outChannel.write(writeBuffer);

                        readSize += inReadSize;

                        ((Buffer) readBuffer).clear();
                        ((Buffer) writeBuffer).clear();
                    }

                    System.out.println("readSize = " + readSize);

                    // Writes the parser's last block after the input is exhausted.
                    byte[] result = parser.doFinal();
                    copyValue(result, writeBuffer);
                    outChannel.write(writeBuffer);

                    writeSize += result.length;
                    System.out.println("writeSize = " + writeSize);
                    System.out.println("decrypted.length = " + outputFile.length());

                    return new Long(outChannel.size());

                } catch (Exception e) {
                    e.printStackTrace();
                    return new Long(-1L);

                } finally {
                    if (outChannel != null) {
                        try {
                            outChannel.close();
                        } catch (IOException ioe) {
                        }
                    }
                    if (inChannel != null) {
                        try {
                            inChannel.close();
                        } catch (IOException ioe) {
                        }
                    }
                }
            }
        });
    }

    /**
     * Demonstration: loads signing and key-management certificates and keys, deletes any earlier
     * output, and decodes an input file with an SGSignedAndEnvelopedData parser set to detached
     * mode with the key-management pair.
     */
    public static void main(String[] args) throws Exception {
        SGAPI.init();

        SGCertificateSet certs = new SGCertificateSet();
        certs.setSignCertificate(SGCertificateFactory.getInstance().generateCertificate(new File("myCert/signCert.der")));

        byte[] signPri = SGFile.readBytes("myCert/signPri.key");
        certs.setSignPrivateKey(SGKeyFactory.getInstance().generatePrivate(signPri, "PRIVATE_KEY_PASSWORD"));

        certs.setKmCertificate(SGCertificateFactory.getInstance().generateCertificate(new File("myCert/kmCert.der")));
        byte[] kmPri = SGFile.readBytes("myCert/kmPri.key");
        certs.setKmPrivateKey(SGKeyFactory.getInstance().generatePrivate(kmPri, "PRIVATE_KEY_PASSWORD"));

        String inputFileName = "p7.out";
        String outputFileName = "BerReader";
        outputFileName += ".exe";

        (new File(outputFileName)).delete();

        SGSignedAndEnvelopedData parser = new SGSignedAndEnvelopedData();
        parser.init(1, certs.getKmCertificate(), certs.getKmPrivateKey());

        SGP7FileDecoder decoder = new SGP7FileDecoder(parser);
        long decodedFileSize = decoder.decode(inputFileName, outputFileName);

        System.out.println("Decoded fileSize = " + decodedFileSize);

    }
}
