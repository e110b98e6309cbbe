/*
 * Checks SGMessageDigest and SGHMac against known outputs for fixed inputs. It also checks that
 * each one falls back to a default algorithm when none is named, through the no-argument
 * constructor or an empty name.
 */
package com.sg.welleza.api.crypto;

import static org.junit.Assert.assertEquals;

import com.ellazo.crypto.config.CryptoConfig;
import com.sg.welleza.api.SGAPI;

import com.sg.welleza.api.util.Hex;
import org.junit.BeforeClass;
import org.junit.Test;

public class SGMessageDigestTest {

    @BeforeClass
    public static void setUp() {
        SGAPI.init();
    }

    @Test
    public void digestsMatchKnownVectors() throws Exception {
        // Both names must resolve to their digests, and the hex strings are the standard outputs
        // for "abc".
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                Hex.encode(new SGMessageDigest("SHA-256").digest("abc".getBytes())));
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Hex.encode(new SGMessageDigest("SHA1").digest("abc".getBytes())));
        // the default: the configured digest once a crypto home is loaded (tests of other classes may load one), else SHA1
        CryptoConfig config = CryptoConfig.getInstance();
        String alg = config == null ? "SHA1" : config.getCryptoInfo().getMessageDigestAlg().getName();
        // The expected side is a digest computed by name rather than a fixed string, so the check
        // holds whichever default applies.
        assertEquals(Hex.encode(new SGMessageDigest(alg).digest("abc".getBytes())), Hex.encode(new SGMessageDigest().digest("abc".getBytes())));
    }

    @Test
    public void hmacMatchesRfc4231() throws Exception {
        SGHMac mac = new SGHMac("HMACwithSHA256");
        // A null IV is accepted for a key used only for HMAC.
        mac.init(new SGSecretKey("Jefe".getBytes(), null));
        mac.update("what do ya want for nothing?".getBytes());
        assertEquals("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843", Hex.encode(mac.digest()));
        // the default algorithm when none is named
        mac = new SGHMac("");
        mac.init(new SGSecretKey("Jefe".getBytes(), null));
        // Forty hex digits are 20 bytes, the size of a SHA-1 output. digest(bytes) takes the data
        // in one call, where the first MAC used update and then digest.
        assertEquals("effcdf6ae5eb2fa2d27416d5f184df9c259a7c79", Hex.encode(mac.digest("what do ya want for nothing?".getBytes())));
    }
}
