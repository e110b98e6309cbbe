/*
 * Picks a key-factory back end from a key-type name and forwards private-key creation to it. The
 * string constructor trims and upper-cases the name and maps it to an SPI instance, loading some
 * implementations by class name at run time. getInstance() with no argument uses the NPKI type.
 * The byte-and-password generatePrivate overloads build a KeySpec chosen by the stored type and
 * hand it to that SPI, while the int-keyed overloads skip the SPI and wrap a key fetched from
 * KMKeyFactory.
 */
package com.sg.welleza.api.key;

import com.ellazo.km.KMKeyFactory;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.impl.JCEWrapperKeyFactory;
import com.sg.welleza.api.key.impl.KMPrivateKeyWrapper;
import com.sg.welleza.api.key.impl.NPKIKeyFactory;
import com.sg.welleza.api.key.impl.RAWKeyFactory;
import com.sg.welleza.api.util.ClassUtil;

import java.security.Key;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

public class SGKeyFactory implements SupportKeyIdentification {

    private final Object lock = new Object();

    /**
     * Holds the normalized name when built from a string, but the SPI constructor stores it
     * exactly as given, which is why generatePrivate compares it ignoring case.
     */
    private final String keyType;

    private final KeyFactorySPI spi;

    /**
     * Lets subclasses inject an SPI directly; neither argument is checked or normalized here.
     */
    protected SGKeyFactory(KeyFactorySPI spi, String keyType) {
        this.spi = spi;
        this.keyType = keyType;
    }

    protected SGKeyFactory(String keyType) throws SGCryptoException {
        // A null keyType throws NullPointerException here, before any lookup; for example " npki "
        // becomes "NPKI" and selects the NPKI branch.
        this.keyType = keyType.trim().toUpperCase();

        if(this.keyType.equals(SGPrivateKey.NPKI_TYPE)) { // NPKI
            spi = new NPKIKeyFactory();
        } else if(this.keyType.equals(SGPrivateKey.EPKI_TYPE)) { // EPKI
            // EPKI shares the NPKI factory implementation; only the stored type name differs.
            spi = new NPKIKeyFactory(); // EPKI
        } else if(this.keyType.equals(SGPrivateKey.RAW_TYPE)) { // RAW
            spi = new RAWKeyFactory();
        } else if(this.keyType.equals(SGPrivateKey.HSM_TYPE)) { // HSM
            // HSM, GPKI and BIO implementations are loaded by class name instead of being
            // referenced directly; the cast throws ClassCastException if the loaded object is not
            // a KeyFactorySPI.
            spi = (KeyFactorySPI) ClassUtil.getInstance("com.sg.welleza.api.key.impl.HSMKeyFactory");
        } else if(this.keyType.equals(SGPrivateKey.GPKI_TYPE)) { // GPKI
            spi = (KeyFactorySPI) ClassUtil.getInstance("com.sg.welleza.api.key.impl.GPKIKeyFactory");
        } else if(this.keyType.equals(SGPrivateKey.BIO_TYPE)) {// BIO cert class
            spi = (KeyFactorySPI) ClassUtil.getInstance("com.sg.welleza.api.key.impl.BIOKeyFactory");
        } else if(this.keyType.equals("JCE")) { // JCE
            spi = new JCEWrapperKeyFactory();
        } else {
            // The message uses the caller's original string, not the trimmed and upper-cased one.
            throw new SGCryptoException(keyType + " KeyFactory not available");
        }

    }

    /**
     * @param keyType
     * @return
     * @throws SGCryptoException
     * @see SGKeyFactory#SGKeyFactory(String)
     */
    public static SGKeyFactory getInstance(String keyType) throws SGCryptoException {
        // Each call builds a new factory and a new SPI; nothing is cached.
        return new SGKeyFactory(keyType);
    }

    /**
     * @return SGKeyFactory
     * @throws com.sg.welleza.api.exception.SGCryptoException
     */
    public static SGKeyFactory getInstance() throws SGCryptoException {
        return getInstance(SGPrivateKey.NPKI_TYPE);
    }

    public final String getKeyType() {
        return keyType;
    }

    public final KeySpec getKeySpec(Key key, Class keySpec) throws InvalidKeySpecException, SGCryptoException {
        return spi.engineGetKeySpec(key, keySpec);
    }

    public final SGPrivateKey generatePrivate(KeySpec keySpec) throws SGCryptoException {
        return spi.engineGeneratePrivate(keySpec);
    }

    public final SGPrivateKey generatePrivate(String keyID, int keyType) throws SGCryptoException {
        // Ignores this factory's type and SPI: the key comes from the KMKeyFactory instance by ID
        // and int type, and the same int is stored in the wrapper.
        return new KMPrivateKeyWrapper(KMKeyFactory.getInstance().getPrivateKey(keyID, keyType), keyType);
    }

    public final SGPrivateKey generatePrivate(int keyType) throws SGCryptoException {
        return new KMPrivateKeyWrapper(KMKeyFactory.getInstance().getPrivateKey(keyType), keyType);
    }

    public final SGPrivateKey generatePrivate(byte[] key, String password) throws SGCryptoException {
        // Passes 0 as the biotype argument.
        return generatePrivate(0, key, password);
    }

    /**
     * private key 생성, 별도 pass 추가
     * 
     * @param biotype
     * @param key
     * @param password
     * @return
     * @throws SGCryptoException
     */
    public final SGPrivateKey generatePrivate(int biotype, byte[] key, String password)
            throws SGCryptoException {
        KeySpec keySpec = null;

        // NPKI, EPKI
        if(keyType.equalsIgnoreCase(SGPrivateKey.NPKI_TYPE)
                || keyType.equalsIgnoreCase(SGPrivateKey.EPKI_TYPE)) {
            // NPKI and EPKI both get an NpkiKeySpec, matching the shared NPKI SPI chosen in the
            // constructor.
            keySpec = SGKeySpecFactory.getInstance().getNPKIPrivateKeySpec(biotype, key, password);
        }
        // RAW
        else if(keyType.equalsIgnoreCase(SGPrivateKey.RAW_TYPE)) {
            keySpec = SGKeySpecFactory.getInstance().getPrivateKeySpec(biotype, key, password);
        }
        // GPKI
        else if(keyType.equalsIgnoreCase(SGPrivateKey.GPKI_TYPE)) {
            keySpec = SGKeySpecFactory.getInstance().getGPKIPrivateKeySpec(biotype, key, password);
        } else {
            // Only NPKI, EPKI, RAW and GPKI have a byte-and-password path, so factories for HSM,
            // BIO or JCE end here.
            throw new SGCryptoException("notSupportedFunc");
        }

        // The spec then goes through this factory's SPI; for example, a GPKI factory passes a
        // GpkiKeySpec to the SPI it loaded for GPKI.
        return generatePrivate(keySpec);
    }
}
