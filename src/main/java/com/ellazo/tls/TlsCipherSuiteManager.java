/*
 * Maps TLS cipher suite numbers to block-cipher suites built from SEED or triple-DES in CBC mode
 * with SHA-1 digests. writeCipherSuites emits the offered list in 16-bit wire form, while the two
 * getCipherSuite overloads pick a suite either from a list of numbers or from a single number.
 * Both overloads report a handshake failure through the given TlsProtocol when nothing matches.
 * Each created suite gets separate cipher and digest objects per direction, built by one of two
 * factory methods that turn crypto errors into unchecked exceptions.
 */
package com.ellazo.tls;

import com.ellazo.log.Logger;
import com.ellazo.log.LogManager;
import com.sg.welleza.api.crypto.SGBlockCipher;
import com.sg.welleza.api.crypto.SGMessageDigest;
import com.sg.welleza.api.exception.SGCryptoException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Manages the protocols for all supported <code>TlsCipherSuite</code>s.
 */
public class TlsCipherSuiteManager
{
    private static final int TLS_RSA_WITH_3DES_EDE_CBC_SHA = 0x0A;
    private static final int TLS_DHE_DSS_WITH_3DES_EDE_CBC_SHA = 0x13;
    private static final int TLS_DHE_RSA_WITH_3DES_EDE_CBC_SHA = 0x16;
    private static final int TLS_RSA_WITH_AES_128_CBC_SHA      = 0x2F;
    private static final int TLS_DHE_DSS_WITH_AES_128_CBC_SHA  = 0x32;
    private static final int TLS_DHE_RSA_WITH_AES_128_CBC_SHA  = 0x33;
    private static final int TLS_RSA_WITH_AES_256_CBC_SHA      = 0x35;
    private static final int TLS_DHE_DSS_WITH_AES_256_CBC_SHA  = 0x38;
    private static final int TLS_DHE_RSA_WITH_AES_256_CBC_SHA  = 0x39;

    /**
     * The SEED suite numbers form the contiguous range 0x96 to 0x9B.
     */
    private static final int TLS_RSA_WITH_SEED_CBC_SHA          = 0x96;
    private static final int TLS_DH_DSS_WITH_SEED_CBC_SHA       = 0x97;
    private static final int TLS_DH_RSA_WITH_SEED_CBC_SHA       = 0x98;
    private static final int TLS_DHE_DSS_WITH_SEED_CBC_SHA      = 0x99;
    private static final int TLS_DHE_RSA_WITH_SEED_CBC_SHA      = 0x9A;
    private static final int TLS_DH_anon_WITH_SEED_CBC_SHA      = 0x9B;

    static final Logger log = LogManager.getInstance().getLogger(TlsProtocol.class);

    /**
     * Write a list of our supported <code>TlsCipherSuite</code>s to an <code>OutputStream</code>.
     * @param output The <code>OutputStream</code> to write to.
     * @throws IOException If an I/O error occurs.
     */
    protected static void writeCipherSuites(OutputStream output) throws IOException
    {
        // The order here is the order offered; it holds the 3DES RSA suite and the six SEED suites
        // but none of the AES constants.
        int[] suites = new int[] {
                TLS_RSA_WITH_3DES_EDE_CBC_SHA,
                TLS_RSA_WITH_SEED_CBC_SHA, 
                TLS_DH_DSS_WITH_SEED_CBC_SHA,
                TLS_DH_RSA_WITH_SEED_CBC_SHA,
                TLS_DHE_DSS_WITH_SEED_CBC_SHA,
                TLS_DHE_RSA_WITH_SEED_CBC_SHA,
                TLS_DH_anon_WITH_SEED_CBC_SHA
        };
        
        // The prefix counts bytes, not suites: seven suites give 14, so 16 bytes are written in
        // all.
        TlsUtils.writeUint16(2 * suites.length, output);
        for (int i = 0; i < suites.length; ++i)
        {
            TlsUtils.writeUint16(suites[i], output);
        } ;
    }

    /**
     * Get a suitable <code>TlsCipherSuite</code> for the given suite choice.
     * @param suites The suite choice.
     * @param author The <code>TlsProtocol</code> that wants to do this.
     * @return A <code>TlsCipherSuite</code> to use if successful.
     * @throws IOException If an I/O error occurs.
     */
    protected static TlsCipherSuite getCipherSuite(int[] suites, TlsProtocol author) throws IOException
    {
        // Walks the peer's list in its own order and returns the first accepted entry; only
        // TLS_RSA_WITH_SEED_CBC_SHA is accepted, so every other entry is skipped.
        for (int i = 0; i < suites.length; i++)
        {
            switch (suites[i])
            {
            case TLS_RSA_WITH_SEED_CBC_SHA:
                return createSEEDCipherSuite(16, (short)1, (short)suites[i]);
            default:
                break;
            }
        
        }

        // fatal alert, handshake failure
        author.failWithError((short)2, (short)40);
        // Reached only if failWithError returns normally, in which case callers receive null.
        return null;
    }

    protected static TlsCipherSuite getCipherSuite(int algNo, TlsProtocol author) throws IOException
    {
    	Logger log = TlsCipherSuiteManager.log;
    	
    	// The check avoids building the message string when debug logging is off.
    	if ( log.isDebugEnabled() ) {
    		log.debug ("Request Algorithm Number: " + algNo );
    	}
    	
    	// Exactly four suite numbers are accepted; 3DES gets cipherKeySize 24 and the SEED suites
    	// 16, while the short values 5, 1 and 3 are passed through unchanged as macKeySize.
    	switch ( algNo ) {
    	case TLS_DHE_RSA_WITH_SEED_CBC_SHA:
            return createSEEDCipherSuite(16, (short)5, (short)algNo);

    	case TLS_RSA_WITH_3DES_EDE_CBC_SHA:
    		return createDESedeCipherSuite(24, (short)1, (short)algNo);

    	case TLS_RSA_WITH_SEED_CBC_SHA:
    		return createSEEDCipherSuite(16, (short)1, (short)algNo);

    	case TLS_DH_DSS_WITH_SEED_CBC_SHA:
    		return createSEEDCipherSuite(16, (short)3, (short)algNo);
    	}
    	
    	// fatal alert, handshake failure
    	author.failWithError((short)2, (short)40);
    	// As in the list overload, null comes back only if failWithError does not throw.
    	return null;
    }
    
    private static TlsCipherSuite createSEEDCipherSuite(int cipherKeySize, short macKeySize, short suiteNo)
    {
        try
        {
            // Client and server directions get their own cipher and digest instances, so the two
            // directions share no cipher or digest object.
            SGBlockCipher clientWrite = new SGBlockCipher("SEED/CBC/NoPadding");
            SGBlockCipher serverWrite = new SGBlockCipher("SEED/CBC/NoPadding");
            SGMessageDigest clientHash = new SGMessageDigest("SHA1");
            SGMessageDigest serverHash = new SGMessageDigest("SHA1");
            return new TlsBlockCipherCipherSuite(clientWrite, serverWrite, clientHash, serverHash, cipherKeySize, macKeySize, suiteNo);
        }
        catch (SGCryptoException e)
        {
            log.error("CreateSEEDCipherSuite error: ", e);
            // The checked SGCryptoException is logged and rethrown unchecked, so callers of
            // getCipherSuite need only declare IOException.
            throw new IllegalStateException("SGCryptoException: " + e.getMessage());
        }
    }
    
    private static TlsCipherSuite createDESedeCipherSuite(int cipherKeySize, short macKeySize, short suiteNo)
    {
        try
        {
            SGBlockCipher clientWrite = new SGBlockCipher("DESede/CBC/NoPadding");
            SGBlockCipher serverWrite = new SGBlockCipher("DESede/CBC/NoPadding");
            SGMessageDigest clientHash = new SGMessageDigest("SHA1");
            SGMessageDigest serverHash = new SGMessageDigest("SHA1");
            return new TlsBlockCipherCipherSuite(clientWrite, serverWrite, clientHash, serverHash, cipherKeySize, macKeySize, suiteNo);
        }
        catch (SGCryptoException e)
        {
            // Same unchecked rethrow as the SEED factory, but without logging first.
            throw new IllegalStateException("SGCryptoException: " + e.getMessage());
        }
    }
}
