/*
 * Re-encodes and decrypts password-protected private keys. changePassword and mergeRandom both
 * decode the input with an NPKI-type SGKeyFactory and the old password, then rebuild it through
 * SGPrivateKeyGenerator; they differ only in which password and random go into the new encoding.
 * getPrivateKey returns a JCA key, either directly for RAW keys or by decrypting the key's encoded
 * bytes. getPrivateKeyInfo rewrites a key's PKCS#8 structure so it carries one random-number
 * attribute.
 */
package com.sg.welleza.api.key;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSet;
import com.ellazo.security.asn1.kisa.KISAObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import com.ellazo.security.provider.PKCS8Util;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.impl.RAWPrivateKey;
import com.sg.welleza.api.util.SGUtil;

import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.util.Enumeration;

public class SGPrivateKeyUtils {

    public static byte[] changePassword ( byte[] encryptedKey, String oldPassword, String newPassword) throws SGCryptoException {
        // getInstance() with no argument is the NPKI factory, so encryptedKey is parsed as an NPKI
        // key.
        SGPrivateKey privateKey = SGKeyFactory.getInstance().generatePrivate(encryptedKey, oldPassword);

        // generate(newPassword) reuses the random taken from the decoded key, so that value
        // survives the password change.
        return new SGPrivateKeyGenerator (privateKey).generate(newPassword).getEncoded();
    }
    
    /**
     * @param encryptedKey
     * @param oldPassword
     * @param random
     * @return
     * @throws SGCryptoException
     */
    public static byte[] mergeRandom (byte[] encryptedKey, String oldPassword, byte[] random) throws SGCryptoException {
        SGPrivateKey privateKey = SGKeyFactory.getInstance().generatePrivate(encryptedKey, oldPassword);

        // Keeps oldPassword and replaces the key's random with the caller's.
        return new SGPrivateKeyGenerator (privateKey).generate(oldPassword, random).getEncoded();
    }

    /**
     * @param privateKey
     * @param password
     * @return
     */
    public static PrivateKey getPrivateKey (SGPrivateKey privateKey, String password) throws SGCryptoException {

        // The type check ignores case, and a RAW-type key is cast to RAWPrivateKey, so any other
        // class reporting RAW throws ClassCastException.
        if ( privateKey.getKeyType().toUpperCase().equals( SGPrivateKey.RAW_TYPE ) ) {
            return ( (RAWPrivateKey) privateKey ).getPrivateKey();
        } else {
            byte[] priv = privateKey.getEncoded();
            String curPassword = privateKey.getPassword();

            // PEM key bytes are converted to DER before the PKCS#8 decryption.
            if (!SGUtil.isDerKey(priv)) {
                priv = SGUtil.pemToDerKey(priv);
            }

            try {
                PKCS8Util pk8 = new PKCS8Util(priv);
                // Decryption uses the password stored on the key object, taken from getPassword().
                pk8.decrypt(curPassword);
                return pk8.getPrivateKey();
            } catch (InvalidKeySpecException e) {
                // Invalid key specs get the sg.common.invalidKeySpec message key; any other
                // exception is wrapped as it is.
                throw new SGCryptoException("sg.common.invalidKeySpec", e);
            } catch (Exception e) {
                throw new SGCryptoException(e);
            }
        }
    }

    public static byte[] getPrivateKeyInfo(final PrivateKey privateKey, final byte[] random) {
        PrivateKeyInfo privateKeyInfo;

        try {
            // Re-parses the key's encoding as PrivateKeyInfo, so a key encoded in another format
            // ends in the catch below.
            privateKeyInfo = PrivateKeyInfo.getInstance( ASN1Object.fromByteArray(privateKey.getEncoded()) );

            ASN1EncodableVector newAttributes = new ASN1EncodableVector();
            ASN1Set oldAttrs = privateKeyInfo.getAttributes();
             if ( oldAttrs != null ) {
                 for ( Enumeration enumeration = oldAttrs.getObjects(); enumeration.hasMoreElements(); ) {
                     DEREncodable obj = (DEREncodable)enumeration.nextElement();
                     DERObjectIdentifier type = Attribute.getInstance(obj).getAttrType();

                     // Copies every existing attribute except earlier random-number attributes and
                     // any without a type, so repeated calls leave just one random; for example,
                     // {A, random} plus a new random gives {A, random'}.
                     if ( type != null && !type.equals( KISAObjectIdentifiers.id_randomNum ) ) {
                         newAttributes.add(obj);
                     }
                 }
             }

            // The random bytes are wrapped as a BIT STRING inside a one-element SET.
            newAttributes.add(new Attribute(KISAObjectIdentifiers.id_randomNum, new DERSet(new DERBitString(random))));
            // The algorithm identifier and key material are kept and only the attribute set is
            // replaced. The set is always emitted, even when the new random is its only entry.
            privateKeyInfo = new PrivateKeyInfo(privateKeyInfo.getAlgorithmId(), privateKeyInfo.getPrivateKey(), new DERSet(newAttributes));

            return privateKeyInfo.getEncoded();
        } catch (Exception e) {
            // Any parsing or encoding failure becomes IllegalArgumentException, with the original
            // exception as its cause.
            IllegalArgumentException e2 =  new IllegalArgumentException("Failed to encode the private key.");
            e2.initCause(e);
            throw e2;
        }
    }
}
