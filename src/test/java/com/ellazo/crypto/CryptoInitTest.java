/*
 * Checks what KMTestHome.init leaves behind: the crypto configuration, the key store's
 * certificates and the startup log. It also checks that a malformed configuration file makes
 * CryptoInit.init throw ConfigException. The second test edits the private static fields that keep
 * CryptoInit to one load per process, and puts them back afterwards.
 */
package com.ellazo.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ellazo.crypto.config.ConfigException;
import com.ellazo.crypto.config.CryptoConfig;
import com.ellazo.crypto.config.GlobalProperties;
import com.ellazo.km.KMTestHome;
import com.ellazo.km.KeyStore;
import com.sg.welleza.api.SGAPI;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Test;

public class CryptoInitTest {

    @Test
    public void initLoadsConfigurationStoreAndLoggers() throws Exception {
        KMTestHome.init();

        assertEquals("SEED/CBC/PKCS5", CryptoConfig.getInstance().getCryptoInfo().getEncryptionAlg().getName());
        // Index 0 holds the server's signing certificate, and id server with index 1 holds its KM
        // certificate.
        assertArrayEquals(KMTestHome.server.signCert.getEncoded(), KeyStore.getInstance().getCertificate(0).getEncoded());
        assertArrayEquals(KMTestHome.server.kmCert.getEncoded(), KeyStore.getInstance().getCertificate("server", 1).getEncoded());
        StringBuilder log = new StringBuilder();
        // Every file in logs is concatenated, so the checks see the text whichever file it went
        // to.
        for (File f : new File(KMTestHome.home, "logs").listFiles()) log.append(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
        assertTrue(log.toString(), log.toString().startsWith("[INFO] \r\n****"));
        assertTrue(log.toString(), log.toString().contains("Loaded Successfully. version: " + SGAPI.getVersion()));
    }

    /** CryptoInit loads once per process: the loaded configuration is set aside and put back. */
    @Test
    public void badConfigFileGivesConfigException() throws Exception {
        KMTestHome.init();
        File home = Files.createTempDirectory("bad-home").toFile();
        new File(home, "conf").mkdirs();
        // The elements are left unclosed, so the XML cannot parse.
        Files.write(new File(home, "conf/crypto-config.xml").toPath(), "<CryptoConfig><Crypto>".getBytes());
        Field config = CryptoConfig.class.getDeclaredField("configInstance");
        Field initialized = CryptoInit.class.getDeclaredField("initialized");
        config.setAccessible(true);
        initialized.setAccessible(true);
        Object loaded = config.get(null);
        // Clearing the config and the flag makes init load again instead of returning at once.
        config.set(null, null);
        initialized.setBoolean(null, false);
        try {
            CryptoInit.init(home.getPath());
            fail("a malformed crypto-config.xml was loaded");
        } catch (ConfigException expected) {
        } finally {
            config.set(null, loaded);
            initialized.setBoolean(null, true);
            // home.dir is pointed back at the test home along with the restored configuration and
            // flag.
            GlobalProperties.getInstance().setVariable("home.dir", KMTestHome.home.getPath());
        }
    }
}
