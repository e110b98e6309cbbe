/*
 * Performs RSA encryption and decryption through a JCE Cipher that each init call replaces.
 * Public-key initialization, direct or from a RAWCertificate, always sets encrypt mode.
 * Private-key initialization accepts only a JCEWrapperPrivateKey, stores that key's provider name
 * in providerName and obtains the Cipher through getCipher. getCipher falls back to the default
 * provider lookup when the named provider cannot supply the algorithm. The stored provider name
 * persists, so a later public-key init asks that same provider. engineUpdate and engineDoFinal act
 * on whichever Cipher the latest init produced.
 */
package com.sg.welleza.api.crypto.impl;

import com.sg.welleza.api.crypto.RsaCipherSPI;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.api.key.impl.JCEWrapperPrivateKey;
import com.sg.welleza.api.key.impl.RAWCertificate;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * JCE Wrapper Cipher RSA구현<br/>
 *
 */
public class JCEWrapperRsaCipher extends RsaCipherSPI{
	protected Cipher cipher = null;
	protected String providerName = null;
    protected String algorithm = "RSA";

    private final static String[] asCipherAlgo = {"RSA", "RSA-OAEPv2_1"};

    /**
     * "RSA" 알고리즘으로 JCEWrapperRSACipher를 생성한다.
     */
    public JCEWrapperRsaCipher() {
    	
        // Keeps the field default "RSA" as the algorithm.
        super();
    }
    
    /**
     * 지정된 알고리즘으로 RSA JCEWrapperRSACipher를 생성한다.
     * @param algorithm 알고리즘 명칭. Provider에서 구현된 알고리즘만 지정할 수 있다.
     */
    public JCEWrapperRsaCipher(String algorithm) {
    	super();
        this.algorithm = algorithm;
    }

    /**
     * 인증서를 이용한 공개키 생성 및 해당 공개키로 RSA Cipher를 초기화한다.
     * @param cert 인증서
     */
    @Override
    public void engineInit(SGCertificate cert) throws SGCryptoException {
        try {
            // Only RAWCertificate is handled; another certificate type ends in a
            // ClassCastException, which the SGException clause does not catch.
            this.engineInit(((RAWCertificate)cert).getPublicKey());
        } catch (SGException se){
            SGCryptoException ex = new SGCryptoException("sg.cipher.encryptInitFail", se);
            throw ex;
        }
    }

    /**
     * 주어진 공개키를 이용해 RSA Cipher를 초기화한다.
     * @param pk 공개키
     */
    @Override
    public void engineInit(PublicKey pk) throws SGCryptoException {
        try {
			// providerName stays null until a private-key init sets it; after that this path asks
			// that provider directly, without a fallback, so a missing provider surfaces as
			// noSuchProvider.
			if (this.providerName == null) {
				this.cipher = Cipher.getInstance(this.algorithm);
			} else {
				this.cipher = Cipher.getInstance(this.algorithm, this.providerName);
			}
            // Public keys always set encrypt mode.
            this.cipher.init(Cipher.ENCRYPT_MODE, pk);
        } catch (NoSuchAlgorithmException ex) {
        	Object[] messageParam = new Object[1];
        	messageParam[0] = this.algorithm;
            throw new SGCryptoException("sg.cipher.invalidAlgorithm", messageParam, ex);
        } catch (NoSuchProviderException ex) {
            throw new SGCryptoException("sg.common.noSuchProvider", ex);
        } catch (InvalidKeyException ex) {
            throw new SGCryptoException("sg.common.invalidPublicKey", ex);
        } catch (Exception ex) {
            throw new SGCryptoException("sg.cipher.encryptInitFail", ex);
        }
    }

    /**
     * 개인키로 RSA Cipher를 초기화한다.
     * @param key 개인키
     */
    @Override
    public void engineInit(SGPrivateKey key) throws SGCryptoException {
      this.engineInit(Cipher.DECRYPT_MODE, key);
    }

    /**
     * 개인키로 RSA Cipher를 초기화하다.
     * @param opmode Cipher 동작모드 설정
     * @param key 개인키
     */
    @Override
    public void engineInit(int opmode, SGPrivateKey key) throws SGCryptoException {
        try {
        	// The SGCryptoException thrown here is caught by the general clause below and surfaces
        	// with the decryptInitFail key.
        	if( !(key instanceof JCEWrapperPrivateKey) ){
        		throw new SGCryptoException("invalid PrivateKey Object keyType: "+key.getKeyType());
			}
			JCEWrapperPrivateKey jceKey = ((JCEWrapperPrivateKey)key);
            // The stored provider name is kept for later inits of this instance, including
            // public-key ones.
            this.providerName = jceKey.getProviderName();
            PrivateKey privKey = jceKey.getPrivateKey();
			this.cipher = getCipher(this.algorithm, this.providerName);
            // An opmode of 1 encrypts; any other value, such as 2 or 3, decrypts.
            this.cipher.init((opmode==1)? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, privKey);
        } catch (NoSuchAlgorithmException ex) {
			Object[] messageParam = new Object[1];
			messageParam[0] = this.algorithm;
			throw new SGCryptoException("sg.cipher.invalidAlgorithm", messageParam, ex);
        } catch (NoSuchPaddingException ex) {
            throw new SGCryptoException("sg.common.noSuchPadding", ex);
        } catch (InvalidKeyException ex) {
            throw new SGCryptoException("sg.cipher.invalidPrivateKey", ex);
        } catch (Exception ex) {
            throw new SGCryptoException("sg.cipher.decryptInitFail", ex);
        }
    }

    /**
     * 지정된 Provider에서 알고리즘 구동 클래스를 얻는다. 요청된 Provider가 존재하지 않거나
     * 알고리즘을 지원하지 않을 경우 기본 Provider에서 얻는다.
     * @param algo 알고리즘 명칭
     * @param provider Provider 명칭
     * @return 알고리즘 구동 개체
     * @throws NoSuchAlgorithmException
     * @throws NoSuchPaddingException
     */
	Cipher getCipher(String algo, String provider) throws NoSuchAlgorithmException, NoSuchPaddingException {
		// Tries the named provider first. If that provider does not exist or lacks the algorithm,
		// it repeats once with null, which uses the default lookup. With a null provider,
		// NoSuchAlgorithmException propagates, so the recursion goes at most one level deep.
		try {
			if (provider == null) {
				return Cipher.getInstance(algo);
			}
			else {
				return Cipher.getInstance(algo, provider);
			}
		} catch (NoSuchAlgorithmException e) {
			if (provider == null) {
				throw e;
			}
			else {
				return getCipher(algo, null);
			}
		} catch (NoSuchProviderException e) {
			return getCipher(algo, null);
		}
	}

    @Override
    public byte[] engineUpdate(byte[] input, int offset, int len) throws SGCryptoException {
        if (this.cipher == null) {
            throw new SGCryptoException("sg.cipher.moduleInitFail");
        }
        try {
            // A bad offset or length is reported under its own message key; every other failure is
            // reported as updateFail.
            return this.cipher.update(input, offset, len);
        } catch (ArrayIndexOutOfBoundsException ex) {
            throw new SGCryptoException("sg.common.arrayIndexOutOfBounds", ex);
        } catch (Exception ex) {
            throw new SGCryptoException("sg.cipher.updateFail", ex);
        }
    }

    @Override
    public byte[] engineDoFinal(byte[] input, int offset, int len) throws SGCryptoException {

        try {
			// RSA treats buffered and given bytes as one block; a 2048-bit key with PKCS#1 v1.5
			// padding takes at most 256 - 11 = 245 bytes, and more gives wrongBlockSize.
			return this.cipher.doFinal(input, offset, len);
		} catch (IllegalBlockSizeException ex) {
			throw new SGCryptoException("sg.cipher.wrongBlockSize", ex);
        } catch (BadPaddingException ex) {
            throw new SGCryptoException("sg.common.noSuchPadding", ex);
        }

    }

}
