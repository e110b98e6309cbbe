/*
 * Generates RSA key pairs through a named JCA provider and wraps the private half as a RAW-type
 * key tagged with a usage value. getInstance maps an int type to a concrete generator. initialize
 * stores the size, random source and usage and returns this, so calls can be chained.
 * generateKeyPair keeps requesting pairs until the modulus has exactly the wanted bit length and
 * the private exponent is at most one bit shorter, then returns both halves as an SGKeyPair.
 */
package com.sg.welleza.api.key;

import com.sg.welleza.api.key.impl.RAWPrivateKey;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import zenvetia.core.provider.ZenveTia;
import zenvetia.core.provider.rsa.RSAPrivateCrtKey;
import zenvetia.core.provider.rsa.RSAPublicKey;

public abstract class SGKeyPairGenerator {

	public final static int          TYPE_NPKI = 0;

    public final static int          TYPE_HSM = 1;

    public final static int          TYPE_BIO = 2;

    private static SGKeyPairGenerator instance;

    /**
     * Stays at 2048 bits unless initialize(int, int, SecureRandom) sets another value.
     */
    protected int                      keysize   = 2048;

    protected SecureRandom             random;

	protected int                      keyUseage = 0; // NPKI Key

	protected SGKeyPairGenerator () {
		// NOP
	}

	/**
	 * Only TYPE_NPKI yields a generator; every other value, including TYPE_HSM and TYPE_BIO,
	 * throws IllegalArgumentException.
	 */
	public static SGKeyPairGenerator getInstance (int keyType) {

        switch (keyType) {
		case TYPE_NPKI :
			return new NPKIKeyPairGenerator();

        default : throw new IllegalArgumentException("Illegal key type! [TYPE=" + keyType + "]");

        }
	}

	public SGKeyPairGenerator initialize (int keyUseage, int keysize, SecureRandom random) {
        this.keysize = keysize;
        this.random = random;
		this.keyUseage = keyUseage;
        return this;
	}

	/**
	 * The spec-based overload always throws UnsupportedOperationException, so configuration has to
	 * go through the int overload.
	 */
	public void initialize (AlgorithmParameterSpec spec, SecureRandom random) throws InvalidAlgorithmParameterException {
		throw new UnsupportedOperationException ();
		}

	public abstract SGKeyPair generateKeyPair ();

	public static class NPKIKeyPairGenerator extends SGKeyPairGenerator {

		protected NPKIKeyPairGenerator () {
			// NOP
		}

		@Override
		public SGKeyPair generateKeyPair () {
			KeyPairGenerator keyPairGenerator = null;

			try {
				// Requires the ZenveTia_advance provider to be registered already; a missing
				// provider becomes IllegalStateException.
				keyPairGenerator = KeyPairGenerator.getInstance ("RSA", "ZenveTia_advance");
			} catch (NoSuchAlgorithmException e) {
				throw new IllegalStateException( e.toString() );
			} catch (NoSuchProviderException e) {
				throw new IllegalStateException( e.toString() );
			}

			// Only keysize is handed to the provider.
			keyPairGenerator.initialize(keysize);
			KeyPair keyPair = null;
            int genKeyPair = 0;
            // Lower bound for the private exponent length; for a 2048-bit key this is 2047 bits.
            int orgKeySize = keysize - 1;
			do {
				// 모듈러스와 개인 지수가 keysize 비트를 채울 때까지 다시 생성
				keyPair = keyPairGenerator.generateKeyPair ();
                // The loop rejects a pair whose modulus is not exactly keysize bits or whose
                // private exponent is shorter than keysize - 1. With keysize 2048, a 2046-bit
                // exponent forces another round. The casts require the provider's own RSA key
                // classes, or they throw ClassCastException.
                genKeyPair = ( (RSAPrivateCrtKey) keyPair.getPrivate() ).getPrivateExponent().bitLength();
			} while ( ( ( (RSAPublicKey) keyPair.getPublic() ).getModulus().bitLength() != keysize ) || genKeyPair < orgKeySize );

			// The private key becomes a RAWPrivateKey carrying keyUseage, with null as the third
			// argument.
			return new SGKeyPair (keyPair.getPublic(), new RAWPrivateKey (keyUseage, keyPair.getPrivate(), null));
		}
	}

    public static class HsmKeyPairGenerator extends SGKeyPairGenerator {

        protected HsmKeyPairGenerator () {
            // NOP
        }

        @Override
        public SGKeyPair generateKeyPair () {
            KeyPairGenerator keyPairGenerator = null;

            // Unlike the NPKI generator, this one registers the provider itself before the lookup.
            ZenveTia.addProvider();
            try {
                keyPairGenerator = KeyPairGenerator.getInstance ("RSA", "ZenveTia_advance");
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException( e.toString() );
            } catch (NoSuchProviderException e) {
                throw new IllegalStateException( e.toString() );
            }

            // Size is fixed at 2048 bits with a 2047-bit exponent floor; the keysize field set by
            // initialize is not consulted.
            keyPairGenerator.initialize(2048);
            KeyPair keyPair = null;
            int genKeyPair = 0;
            do {
                keyPair = keyPairGenerator.generateKeyPair ();
                genKeyPair = ( (RSAPrivateCrtKey) keyPair.getPrivate() ).getPrivateExponent().bitLength();
            } while ( ( ((RSAPublicKey) keyPair.getPublic()).getModulus().bitLength() != 2048 ) || genKeyPair < 2047 );

            return new SGKeyPair (keyPair.getPublic(), new RAWPrivateKey (keyUseage, keyPair.getPrivate(), null));
        }
    }




}
