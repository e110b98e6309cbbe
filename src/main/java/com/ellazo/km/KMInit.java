/*
 * Builds the process-wide key-management store from the configuration and installs it for
 * KeyStore.getInstance, which the KM classes read. initStore walks the configured certificate ids,
 * resolves each one's password, reads two certificates and two encrypted private keys from its
 * dir, and puts them into one KeyStore; password and read are its only helpers.
 */
package com.ellazo.km;

import com.ellazo.crypto.config.CertificateInfo;
import com.ellazo.crypto.config.ConfigException;
import com.ellazo.crypto.config.CryptoConfig;
import com.ellazo.crypto.config.GlobalProperties;
import com.sg.welleza.api.crypto.SGBase64;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateFactory;
import com.sg.welleza.api.key.SGKeyFactory;
import com.sg.welleza.api.key.SGPrivateKey;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Iterator;

/**
 * Loads the key-management store from the <Certificates> part of the crypto configuration: for each
 * <Certificate>, the sign and key-management certificates and their encrypted PKCS#8 private keys
 * under its dir, opened with its <Password> (TextData, or the first line of FileName; encode="base64"
 * when Base64-encoded).
 */
public class KMInit {

    /**
     * Synchronized so two loads cannot interleave. If anything throws before setInstance, the
     * store installed earlier (or none) stays in place, because the new store is published only
     * after every certificate has loaded.
     */
    public static synchronized void initStore(CryptoConfig config) throws IOException, ConfigException, SGException {
        CertificateInfo info = config.getCertificateInfo();
        if (info == null || info.getCertificateIds().isEmpty())
            throw new ConfigException("no <Certificates> in " + config.getConfigFile());

        KeyStore store = null;
        for (Iterator i = info.getCertificateIds().iterator(); i.hasNext();) {
            CertificateInfo.Certificate cert = info.getCertificate((String) i.next());
            if (!"pkcs8".equalsIgnoreCase(cert.getKeyStoreType()))
                throw new ConfigException("keystore '" + cert.getKeyStoreType() + "' not supported: " + cert.getId());
            String password = password(cert.getPassword());
            // Only the first certificate creates the store: its id becomes the default id, and the
            // UTF-8 bytes of its password become the key for KeyStore.digest.
            if (store == null) store = new KeyStore(cert.getId(), password.getBytes("UTF-8"));

            SGCertificateFactory certFactory = SGCertificateFactory.getInstance();
            SGKeyFactory keyFactory = SGKeyFactory.getInstance(cert.getType());
            // Index 0 of each array is the sign pair and index 1 the key-management pair. Both
            // private keys are opened with the same password.
            store.put(cert.getId(),
                    new SGCertificate[] { certFactory.generateCertificate(read(cert.getDir(), cert.getSignCertFileName())),
                            certFactory.generateCertificate(read(cert.getDir(), cert.getKmCertFileName())) },
                    new SGPrivateKey[] { keyFactory.generatePrivate(read(cert.getDir(), cert.getSignKeyFileName()), password),
                            keyFactory.generatePrivate(read(cert.getDir(), cert.getKmKeyFileName()), password) });
        }
        KeyStore.setInstance(store);
    }

    private static String password(CertificateInfo.Password p) throws IOException, ConfigException {
        String text = p.getTextData();
        if (text == null && p.getFileName() != null) {
            // A null dir makes File treat the resolved name as a path on its own.
            String content = new String(read(null, GlobalProperties.getInstance().getGlobalValue(p.getFileName())), "UTF-8");
            // Only the first line counts, with either line ending: a file holding "abc\r\nxyz"
            // gives "abc", and an empty file gives an empty password.
            text = content.split("\r?\n")[0];
        }
        if (text == null) throw new ConfigException("no <TextData> or <FileName> in <Password>");
        // Base64 text is trimmed before decoding and the bytes are read as UTF-8. Plain text is
        // returned untrimmed.
        return "base64".equalsIgnoreCase(p.getEncodeType()) ? new String(SGBase64.decode(text.trim()), "UTF-8") : text;
    }

    private static byte[] read(String dir, String name) throws IOException {
        return Files.readAllBytes(new File(dir, name).toPath());
    }
}
