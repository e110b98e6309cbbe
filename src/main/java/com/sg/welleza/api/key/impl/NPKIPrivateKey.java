/*
 * Keeps an NPKI private key as password-protected PKCS#8 bytes together with a PKCS8Util that does
 * the cryptographic work. The byte-array and file constructors store the encoded key and call
 * doDecode, which decrypts it with the password, so a wrong password fails construction. The
 * PrivateKey constructor goes the other way, and getEncoded encrypts on demand; getPrivateKey and
 * getRandom read from the shared PKCS8Util.
 */
package com.sg.welleza.api.key.impl;

import com.ellazo.security.provider.PKCS8Util;
import com.sg.welleza.api.crypto.SGFile;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.api.util.SGUtil;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;

public class NPKIPrivateKey implements SGPrivateKey {

    private PKCS8Util pkcs8 = null;
    private boolean isEncPassword = false;
    private byte[] keyValue;
    private int useType;
    private String password;

    /**
     * Leaves keyValue null and useType 0; the encrypted form is produced lazily by getEncoded.
     */
    public NPKIPrivateKey(PrivateKey pkey, String password, byte[] random) {
        pkcs8 = new PKCS8Util(pkey);
        pkcs8.setRandom(random);

        this.password = password;
    }

    public NPKIPrivateKey(byte[] keyValue, int useType, String password) throws SGCryptoException {
        // PEM input is converted to DER here; the file constructors store the file bytes as read,
        // without this step.
        if (SGUtil.isDerKey(keyValue))
            this.keyValue = keyValue;
        else
            this.keyValue = SGUtil.pemToDerKey(keyValue);
        this.useType = useType;
        this.password = password;

        doDecode();
    }

    public NPKIPrivateKey(String fname, int useType, String password) throws SGCryptoException {
        byte[] keyValue = null;
        try {
            keyValue = SGFile.readBytes(fname);
        } catch (IOException ioe) {
            throw new SGCryptoException("sg.common.ioexception", ioe);
        }

        this.keyValue = keyValue;
        this.useType = useType;
        this.password = password;

        doDecode();
    }

    public NPKIPrivateKey(byte[] keyValue, int useType, String password, boolean isEncPassword)
            throws SGCryptoException {
        if (SGUtil.isDerKey(keyValue))
            this.keyValue = keyValue;
        else
            this.keyValue = SGUtil.pemToDerKey(keyValue);
        this.useType = useType;
        this.password = password;
        // Only stored and reported by getIsEncPassword; doDecode decrypts with the password
        // unchanged either way.
        this.isEncPassword = isEncPassword;

        doDecode();
    }

    public NPKIPrivateKey(String fname, int useType, String password, boolean isEncPassword)
            throws SGCryptoException {
        byte[] keyValue = null;
        try {
            keyValue = SGFile.readBytes(fname);
        } catch (IOException ioe) {
            throw new SGCryptoException("sg.common.ioexception", ioe);
        }

        this.keyValue = keyValue;
        this.useType = useType;
        this.password = password;
        this.isEncPassword = isEncPassword;

        doDecode();
    }

    @Override
    public byte[] getEncoded() {
        // Null only for a key built from a PrivateKey; the first call encrypts it and caches the
        // bytes, and every call returns the stored array itself rather than a copy.
        if (keyValue == null) {
            pkcs8.encrypt(password);
            keyValue = pkcs8.getEncoded();
        }

        return keyValue;
    }

    @Override
    public PrivateKey getPrivateKey() {
        return pkcs8.getPrivateKey();
    }

    @Override
    public int getUseType() {
        return useType;
    }

    @Override
    public String getPassword() {
        return password;
    }

    @Override
    public boolean getIsEncPassword() {
        return isEncPassword;
    }

    @Override
    public byte[] getRandom() {
        return pkcs8.getRandom();
    }

    /**
     * Both catches map to the invalid-password message key, so malformed key bytes are reported as
     * a bad password too.
     */
    private void doDecode() throws SGCryptoException {
        try {
            pkcs8 = new PKCS8Util(this.keyValue);
            pkcs8.decrypt(password);

        } catch (InvalidKeySpecException ike) {
            throw new SGCryptoException("sg.certificate.invalidPassword", ike);
        } catch (Exception e) {
            throw new SGCryptoException("sg.certificate.invalidPassword", e);
        }
    }

    @Override
    public String getKeyType() {
        return "NPKI";
    }
}
