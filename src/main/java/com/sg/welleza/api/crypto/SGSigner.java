package com.sg.welleza.api.crypto;

import com.ellazo.crypto.config.CryptoConfig;
import com.sg.welleza.api.crypto.impl.GPKISigner;
import com.sg.welleza.api.crypto.impl.JCEWrapperSigner;
import com.sg.welleza.api.crypto.impl.NPKISigner;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.api.key.impl.GPKIPrivateKey;
import com.sg.welleza.api.key.impl.JCEWrapperPrivateKey;
import com.sg.welleza.api.key.impl.KMPrivateKeyWrapper;

import java.security.PrivateKey;

import zenvetia.core.provider.oid.OID;

/**
 * Signs data with a private key. The engine is chosen by the key: GPKI keys through the GPKI API,
 * JCE-wrapped keys through their provider, KM keys through the key-management store, the others
 * (NPKI, RAW) through the ZenveTia provider.
 */
public class SGSigner {

    private final String algorithm;
    private SignerSPI spi;

    /** The configured signature algorithm, else "SHA1withRSA". */
    public SGSigner() {
        this(CryptoConfig.getInstance() != null
                ? CryptoConfig.getInstance().getCryptoInfo().getSignatureAlg().getName() : "SHA1withRSA");
    }

    /**
     * Any name of the algorithm the OID table knows ("SHA256WITHRSA" as BouncyCastle's
     * getSigAlgName gives it, "SHA2withRSA", ...) is turned into the provider's name.
     */
    public SGSigner(String algorithm) {
        this.algorithm = normalize(algorithm);
    }

    static String normalize(String algorithm) {
        // A null name stays null, and a name the OID table does not know passes through unchanged.
        // A known one comes back as the table's name for its OID, so aliases collapse to one name.
        String oid = algorithm == null ? null : OID.getAlgOid(algorithm);
        return oid == null ? algorithm : OID.getAlgName(oid);
    }

    public void init(SGPrivateKey key) throws SGCryptoException {
        spi = getSPI(key);
        spi.engineInit(key);
    }

    public void init(SGPrivateKey key, SGCertificate cert) throws SGCryptoException {
        spi = getSPI(key);
        spi.engineInit(key, cert);
    }

    public void init(PrivateKey key) throws SGCryptoException {
        // A plain JCA key always uses the ZenveTia engine, whatever its type.
        spi = new NPKISigner(algorithm);
        spi.engineInit(key);
    }

    private SignerSPI getSPI(SGPrivateKey key) throws SGCryptoException {
        // The first test that matches wins: GPKI, then JCE-wrapped, then KM.
        if (key instanceof GPKIPrivateKey) return new GPKISigner(algorithm);
        if (key instanceof JCEWrapperPrivateKey) return new JCEWrapperSigner(algorithm);
        if (key instanceof KMPrivateKeyWrapper) {
            // The KM engine belongs to the key-management store, loaded when such a key is used.
            try {
                // Any reflective failure, including the constructor throwing, becomes
                // notSupportedFunc. The KM class is needed only when such a key is used.
                return (SignerSPI) Class.forName("com.sg.welleza.api.crypto.impl.KMSignerWrapper")
                        .getConstructor(String.class).newInstance(algorithm);
            } catch (ReflectiveOperationException e) {
                throw new SGCryptoException("notSupportedFunc", e);
            }
        }
        return new NPKISigner(algorithm);
    }

    public void update(byte[] data) throws SGCryptoException {
        checkState();
        spi.engineUpdate(data);
    }

    public void update(byte[] data, int offset, int length) throws SGCryptoException {
        checkState();
        spi.engineUpdate(data, offset, length);
    }

    public byte[] sign() throws SGCryptoException {
        checkState();
        return spi.engineSign();
    }

    public void doFinal() {
        // doFinal and reset do nothing before init, unlike update and sign, which throw.
        if (spi != null) spi.engineDoFinal();
    }

    public void reset() {
        if (spi != null) spi.engineReset();
    }

    public String getAlgorithm() {
        return algorithm;
    }

    private void checkState() throws SGCryptoException {
        if (spi == null) throw new SGCryptoException("sg.signer.failUpdate", new IllegalStateException("not initialized"));
    }
}
