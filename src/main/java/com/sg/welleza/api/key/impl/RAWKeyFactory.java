/*
 * Turns an AllKeySpec holding unencrypted PKCS#8 bytes into a RAWPrivateKey and back. Decoding
 * parses the PrivateKeyInfo, pulls the optional random-number attribute out of its attribute set,
 * and loads the inner key as an RSA CRT key; encoding defers to RAWPrivateKey.getEncoded, which
 * writes the random number back as an attribute, so a key survives the round trip with its random
 * value.
 */
package com.sg.welleza.api.key.impl;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERBitString;
import com.ellazo.security.asn1.kisa.KISAObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.KeyFactorySPI;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.api.key.spec.AllKeySpec;

import java.io.IOException;
import java.security.Key;
import java.security.spec.KeySpec;
import java.util.Enumeration;

import zenvetia.core.provider.rsa.RSAPrivateCrtKey;

public class RAWKeyFactory implements KeyFactorySPI {

    @Override
    public KeySpec engineGetKeySpec(Key key, Class cls) throws SGCryptoException {

        if (!(key instanceof RAWPrivateKey)) {
            throw new SGCryptoException("not PrivateKeyImpl: " + key.toString());
        }

        RAWPrivateKey pKey = (RAWPrivateKey) key;

        // A RAW key is unencrypted and carries no password (its getter throws), so the spec has none.
        return new AllKeySpec(pKey.getUseType(), pKey.getEncoded(), null);
    }

    @Override
    public SGPrivateKey engineGeneratePrivate(KeySpec keySpec) throws SGCryptoException {
        if (!(keySpec instanceof AllKeySpec))
            throw new SGCryptoException("KeySpec is invalided: " + keySpec.toString());

        // The cast selects the AllKeySpec overload; without it this call would recurse.
        return engineGeneratePrivate((AllKeySpec) keySpec);
    }

    public SGPrivateKey engineGeneratePrivate(AllKeySpec allKeySpec) throws SGCryptoException {
        PrivateKeyInfo pki = null;
        try {
            pki = PrivateKeyInfo.getInstance(ASN1Object.fromByteArray(allKeySpec.getKeyBytes()));
        } catch (IOException ioe) {
            throw new SGCryptoException("PrivateKey Decoding Error", ioe);
        }

        // Stays null when the attribute set is absent or holds no random-number attribute with a
        // value; RAWPrivateKey then encodes no such attribute.
        byte[] random = null;

        // take the random number from the first usable random-number attribute
        if (pki.getAttributes() != null) {
            Enumeration e = pki.getAttributes().getObjects();
            while (e.hasMoreElements()) {
                Attribute attr = Attribute.getInstance(e.nextElement());
                if (attr.getAttrType().equals(KISAObjectIdentifiers.id_randomNum)) {
                    if (attr.getAttrValues() != null && attr.getAttrValues().getObjectAt(0) != null) {
                        random = DERBitString.getInstance(attr.getAttrValues().getObjectAt(0)).getBytes();
                        break;
                    }
                }
            }
        }

        try {
            // The use type is fixed at 0 whatever the spec holds, and the inner key must parse as
            // an RSA CRT key; any failure, such as a non-RSA key, is rewrapped with the cause's
            // message.
            return new RAWPrivateKey(0, new RSAPrivateCrtKey(pki.getPrivateKey().getDEREncoded()), random);

        } catch (Exception e) {
            throw new SGCryptoException("private key is not rsa key: " + e.getMessage(), e);
        }
    }
}
