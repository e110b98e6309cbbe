/*
 * Protects records with a block cipher: on send it appends a MAC and padding and then encrypts; on
 * receive it decrypts, checks padding and MAC, and reports bad_record_mac through the protocol.
 * initClient or initServer must run first, expanding the master secret into MAC keys, cipher keys
 * and IVs. The two differ in which slot of each key pair feeds the write side and which the read
 * side. Key exchange and suite codes are only stored for callers.
 */
package com.ellazo.tls;

import com.ellazo.log.Logger;
import com.ellazo.log.LogManager;
import com.sg.welleza.api.crypto.SGBlockCipher;
import com.sg.welleza.api.crypto.SGMessageDigest;
import com.sg.welleza.api.crypto.SGSecretKeyFactory;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGException;

import java.io.IOException;

/**
 * Block cipher suite: MAC-then-encrypt record protection with padding.
 */

public class TlsBlockCipherCipherSuite extends TlsCipherSuite {
    /** The logger. */
    static final Logger log = LogManager.getInstance().getLogger(
    TlsProtocol.class);

    private SGBlockCipher encryptCipher;

    private SGBlockCipher decryptCipher;

    private SGMessageDigest writeDigest;

    private SGMessageDigest readDigest;

    /**
     * Both MAC helpers stay null until initClient or initServer builds them, so encoding or
     * decoding before that fails.
     */
    private TlsMac2        writeMac;

    private TlsMac2        readMac;

    private short keyExchange;

    private short cipherSuite;

    /**
     * Length in bytes of each cipher key; it also sizes the key block.
     */
    private int            cipherKeySize;

    protected TlsBlockCipherCipherSuite (SGBlockCipher encryptCipher,
                                         SGBlockCipher decryptCipher,
                                         SGMessageDigest writeDigest,
                                         SGMessageDigest readDigest,
                                         int cipherKeySize,
                                         short keyExchange,
                                         short cipherSuite) {
        this.encryptCipher = encryptCipher;
        this.decryptCipher = decryptCipher;

        this.writeDigest   = writeDigest;
        this.readDigest    = readDigest;
        this.cipherKeySize = cipherKeySize;

        this.keyExchange = keyExchange;
        this.cipherSuite = cipherSuite;
    }

    protected void initClient(byte[] masterSecret, byte[] clientRandom,
                              byte[] serverRandom){
        // Key block holds two MAC keys, two cipher keys and two IVs; with a 16-byte key, 20-byte
        // digest and 16-byte block that is 32 + 40 + 32 = 104 bytes.
        byte[] keyBlock = new byte[
              (cipherKeySize * 2) +
              (writeDigest.getDigestLength() * 2) +
              (encryptCipher.getBlockSize() * 2)];
        // Seed is server random followed by client random; with 32-byte randoms the server part
        // fills 0 to 31 and the client part 32 to 63.
        byte[] seed = new byte[clientRandom.length + serverRandom.length];
        System.arraycopy(clientRandom, 0, seed
               , serverRandom.length, clientRandom.length);
        System.arraycopy(serverRandom, 0, seed, 0, serverRandom.length);
        TlsUtils.PRF(masterSecret, TlsUtils.toByteArray("key expansion"),
              seed, keyBlock);

        try {
            int pos = 0;

            // Client side takes the first MAC key for writing and the second for reading, each one
            // digest length long.
            writeMac = new TlsMac2(writeDigest, keyBlock, pos,
                    writeDigest.getDigestLength());
            pos += writeDigest.getDigestLength();
            readMac  = new TlsMac2(readDigest, keyBlock, pos,
                    readDigest.getDigestLength());
            pos += readDigest.getDigestLength();

            // With the example sizes, pos is 40 here: the encrypt key is bytes 40 to 55 and its IV
            // starts after both keys, at 72.
            initCipher(true, encryptCipher, keyBlock, cipherKeySize, pos,
                    pos+cipherKeySize*2);
            pos += cipherKeySize;
            // pos is now 56: the decrypt key is bytes 56 to 71 and its IV is 88 to 103, which ends
            // exactly at the 104-byte key block.
            initCipher(false, decryptCipher, keyBlock, cipherKeySize, pos,
                    pos+cipherKeySize+decryptCipher.getBlockSize());
        } catch (SGException e) {
            throw new IllegalStateException("SGException: " + e.getMessage());
        }

    }

    protected void initServer(byte[] masterSecret, byte[] clientRandom, byte[] serverRandom) {
        byte[] keyBlock = new byte[
              (cipherKeySize * 2) +
              (writeDigest.getDigestLength() * 2) +
              (encryptCipher.getBlockSize() * 2)];
        byte[] seed = new byte[clientRandom.length + serverRandom.length];
        System.arraycopy(clientRandom, 0, seed
               , serverRandom.length, clientRandom.length);
        System.arraycopy(serverRandom, 0, seed, 0, serverRandom.length);
        TlsUtils.PRF(masterSecret, TlsUtils.toByteArray("key expansion"),
              seed, keyBlock);
        try {
            int pos = 0;

            // Server mirrors the client layout, reading with the first MAC key and writing with
            // the second, so its read side matches the client's write side.
            readMac  = new TlsMac2(writeDigest, keyBlock, pos, writeDigest.getDigestLength());
            pos += writeDigest.getDigestLength();
            writeMac = new TlsMac2(readDigest, keyBlock, pos, readDigest.getDigestLength());
            pos += readDigest.getDigestLength();
            initCipher(false, decryptCipher, keyBlock, cipherKeySize, pos,
                    pos+cipherKeySize*2);
            pos += cipherKeySize;
            initCipher(true, encryptCipher, keyBlock, cipherKeySize, pos,
                    pos+cipherKeySize+encryptCipher.getBlockSize());
        } catch (SGException e) {
             throw new IllegalStateException("SGException: " + e.getMessage());
        }
    }

    /**
     * Copies keySize bytes at keyPos and one block at ivPos; both ranges must fit inside keyBlock
     * or the copy throws.
     */
    private void initCipher(boolean forEncryption, SGBlockCipher cipher,
                            byte[] keyBlock,
                            int keySize,
                            int keyPos, int ivPos
         ) throws SGCryptoException , SGException{

        byte[] ki = new byte[keySize];
        System.arraycopy(keyBlock, keyPos, ki, 0, ki.length);
        byte[] iv = new byte[cipher.getBlockSize()];
        System.arraycopy(keyBlock, ivPos, iv,
                0, iv.length);
        // mode 1 = encrypt, 2 = decrypt
        cipher.init(
          (forEncryption ? 1 : 2),
           SGSecretKeyFactory.getInstance().generate(ki, iv));
    }

    protected byte[] encodePlaintext(short type, byte[] plaintext, int offset,
            int len) {
        int bs = encryptCipher.getBlockSize();
        // Padding brings MAC, data and the length byte to a whole number of blocks; with block 16,
        // MAC 20 and len 5, 26 % 16 = 10 gives paddingLen 6 and a 32-byte buffer. A sum already on
        // a block boundary adds a full block.
        int paddingLen = bs - (writeMac.getSize() + len + 1) % bs;
        byte[] buf = new byte[writeMac.getSize() + len + paddingLen + 1];

        System.arraycopy(plaintext, offset, buf, 0, len);
        byte[] mac = writeMac.calculateMac(type, plaintext, offset, len);
        System.arraycopy(mac, 0, buf, len, mac.length);

        int pos = len + mac.length;
        // Writes paddingLen + 1 bytes of value paddingLen, the last one serving as the length
        // byte.
        for (int i = 0; i <= paddingLen; i++) {
            buf[i + pos] = (byte) paddingLen;
        }
        try {
            return encryptCipher.doFinal(buf);
        } catch (SGCryptoException e) {
            throw new IllegalArgumentException("SGCryptoException: " + e.getMessage());
        } catch (SGException e) {
            throw new IllegalArgumentException("SGException: " + e.getMessage());
        }
    }

    protected byte[] decodeCiphertext(short type, byte[] ciphertext, int offset,
            int len,
            TlsProtocol protocol) throws IOException {

        int bs = decryptCipher.getBlockSize();
        byte[] buf = null;
        try {
            // The whole ciphertext array is decrypted; offset and len then index into the
            // decrypted buffer.
            buf = decryptCipher.doFinal(ciphertext);
        } catch (SGCryptoException e) {
            throw new IOException("SGCryptoException: " + e.getMessage());
    }

        boolean badMac = false;
        int lastPos = offset + len - 1;
        int paddingLen = buf[lastPos] & 0xff;
        // Padding is checked only when the record has room for the MAC, padding and length byte;
        // otherwise padding is taken as 0 and the record is marked bad.
        if  ((len - readMac.getSize() - paddingLen - 1) >= 0) {
            for (int i = 0; i <= paddingLen; i++) {
                if ((buf[lastPos - i] & 0xff) != paddingLen) {
                    badMac = true;
                }
            }
        } else {
            paddingLen = 0;
            badMac = true;
        }
        // Example: len 32, MAC 20 and last byte 6 give macPos 32 - 20 - 6 - 1 = 5 plaintext bytes.
        int macPos = len - readMac.getSize() - paddingLen - 1;
        byte[] mac = readMac.calculateMac(type, buf, offset, macPos);
        // Each differing byte only sets the flag, so every byte is compared before the result is
        // acted on.
        for (int i = 0; i < mac.length; i++) {
            if (buf[offset + macPos + i] != mac[i]) {
                badMac = true;
            }
        }
        if (badMac){
            protocol.failWithError(Alert.AL_fatal, Alert.AP_bad_record_mac);
        }
        // Returns the plaintext bytes before the MAC, with the MAC and padding stripped.
        byte res[] = new byte[macPos];
        System.arraycopy(buf, offset, res, 0, macPos);

        return res;
    }

    protected short getKeyExchangeAlgorithm() {
        return keyExchange;
    }

    protected short getCipherSuiteAlgorithm() {
        return cipherSuite;
    }
}
