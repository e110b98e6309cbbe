/*
 * Wraps a JCE Cipher from the fixed provider "ZenveTia_advance" to encrypt or decrypt with a
 * symmetric block algorithm. The constructor picks the transformation string, either from
 * configuration or from the argument. It then creates the Cipher at once and caches its block
 * size, so a bad string fails at construction. engineInit turns raw key bytes into a provider key
 * and initializes that same Cipher, with or without an IV. The update and doFinal methods then
 * stream data through it, and checkState guards each use.
 */
package com.sg.welleza.api.crypto.impl;

import com.ellazo.log.Logger;
import com.ellazo.log.LogManager;
import com.ellazo.crypto.config.CryptoConfig;
import com.ellazo.km.KMSecretKey;
import com.sg.welleza.api.crypto.SGBlockCipher;
import com.sg.welleza.api.crypto.SGSecretKey;
import com.sg.welleza.api.exception.SGCryptoException;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;
import java.util.StringTokenizer;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * JCE를 이용한 블럭 암호화 구현<br/>
 * 생성시에 넘어오는 알고리즘은 algorithm/operationMode/paddingScheme과 같은 형태가
 * 되어야 한다.<br/>
 * 예를 들어, "SEED/ECB/PKCS5"와 같은 형태로 넘어와야 한다.<br/>
 * 
 */
public class JCEBlockCipher implements SGBlockCipher.SPI{
	public static final int ENCRYPT_MODE = 1;
    public static final int DECRYPT_MODE = 2;
	private static Logger log = LogManager.getInstance().getLogger(SGBlockCipher.class);
	protected String algorithm = null;
	protected Cipher cipher = null;
	protected int blockSize = 0;

	/**
	 * Starts from "SEED/CBC/PKCS5" and replaces it with the configured encryption algorithm name
	 * whenever a CryptoConfig instance exists.
	 */
	public JCEBlockCipher() {
		algorithm = "SEED/CBC/PKCS5";
		if (CryptoConfig.getInstance() != null) {
			algorithm = CryptoConfig.getInstance().getCryptoInfo().getEncryptionAlg().getName();
		}
		this.initBlockSize();
	}
	
	/**
	 * 생성시에 알고리즘을 넘겨준다.<br/>
	 * 생성시에 넘어오는 알고리즘은 algorithm/operationMode/paddingScheme과 같은 형태가
	 * 되어야 한다.<br/>
	 * 예를 들어, "SEED/ECB/PKCS5"와 같은 형태로 넘어와야 한다.<br/>
	 * 
	 * @param algorithm 블럭 암호화 알고리즘
	 */
	public JCEBlockCipher(String algorithm) {
		this.algorithm = algorithm;
		this.initBlockSize();
	}
	
	/**
	 * Wraps every lookup failure, such as an unknown algorithm, mode, padding or provider, in one
	 * RuntimeException carrying the cause.
	 */
	private void initBlockSize() {
		try {
			// The cipher is created here with the "ZenveTia_advance" provider. A bad algorithm
			// string therefore fails at construction with RuntimeException, not at init.
			cipher = Cipher.getInstance(algorithm, "ZenveTia_advance");
			this.blockSize = cipher.getBlockSize();
		} catch (Exception e) {
			throw new RuntimeException("Illegal Cipher Algorithm String", e);
		}
	}
	
	public void init(int mode, KMSecretKey key) throws SGCryptoException {

	}

	@Override
	public void engineInit(int mode, SGSecretKey key) throws SGCryptoException {
    		
    	byte[] secKey = key.getKey();
		// The key algorithm is the first '/'-separated token, so "SEED/CBC/PKCS5" gives "SEED" for
		// both the SecretKeySpec and the key factory.
		String defaultAlg = new StringTokenizer(algorithm, "/").nextToken();
		try {
			SecretKeySpec keySpec = new SecretKeySpec(secKey, defaultAlg);
			SecretKey scrtKey = null;

			// Converting the spec through the same provider's factory yields a key object that
			// provider's Cipher accepts.
			scrtKey = SecretKeyFactory.getInstance(defaultAlg, "ZenveTia_advance").generateSecret(keySpec);

			Object[] messageParam = new Object[1];

			// Only modes 1 and 2, matching Cipher.ENCRYPT_MODE and DECRYPT_MODE, get a message
			// label; the mode itself goes unchanged to cipher.init.
			if (mode == 1) {
				messageParam[0] = "Encryption";
			} else if (mode == 2) {
				messageParam[0] = "Decryption";
			}

			if (cipher == null) {
				throw new SGCryptoException("sg.blockcipher.failModuleInitialization", messageParam);
			}

			// A key without an IV suits modes such as ECB; when an IV is present it is wrapped in
			// an IvParameterSpec for modes such as CBC.
			byte[] irv = key.getIv();
			if (irv == null) {
				cipher.init(mode, scrtKey);
			} else {
				IvParameterSpec ivSpec = new IvParameterSpec(irv);
				cipher.init(mode, scrtKey, ivSpec);
			}
		} catch (NoSuchAlgorithmException ex) {
			throw new SGCryptoException("sg.common.noSuchAlgorithm", ex);
		} catch (NoSuchProviderException ex) {
			throw new SGCryptoException("sg.common.noSuchProvider", ex);
		} catch (InvalidKeySpecException ex) {
			throw new SGCryptoException("sg.common.invalidKeySpec", ex);
		} catch (Exception ex) {
			throw new SGCryptoException("sg.blockcipher.wrongSymmetricKey", ex);
		}
	}

	@Override
	public byte[] engineUpdate(byte[] input) throws SGCryptoException {
		// Passes the whole array; a null input throws NullPointerException here.
		return engineUpdate(input, 0, input.length);
	}

	@Override
	public byte[] engineUpdate(byte[] input, int offset, int len) throws SGCryptoException {
		this.checkState();
		// The JCE gives null while the input fills no block; the callers take an empty array.
		byte[] out = cipher.update(input, offset, len);
		return out == null ? new byte[0] : out;
	}

	@Override
	public byte[] engineDoFinal(byte[] input) throws SGCryptoException {
		return engineDoFinal(input, 0, input.length);
	}

	@Override
	public byte[] engineDoFinal(byte[] input, int offset, int len) throws SGCryptoException {
		this.checkState();
		try {
			// Processes any bytes buffered by earlier updates plus this slice, applies or strips
			// padding, and leaves the Cipher ready for another pass with the same key.
			return cipher.doFinal(input, offset, len);
		} catch (IllegalBlockSizeException ex) {
			throw new SGCryptoException("sg.blockcipher.wrongBlockSize", ex);
		} catch (BadPaddingException ex) {
			throw new SGCryptoException("sg.common.noSuchPadding", ex);
		} catch (Exception ex) {
			throw new SGCryptoException(ex);
		}
	}

	@Override
	public byte[] engineDoFinal() throws SGCryptoException {
		this.checkState();
		try {
			// Flushes only the bytes buffered by earlier updates.
			return cipher.doFinal();
		} catch (IllegalStateException ex) {
			throw new SGCryptoException("sg.blockcipher.wrongBlockSize", ex);
		} catch (IllegalBlockSizeException ex) {
			throw new SGCryptoException("sg.common.noSuchPadding", ex);
		} catch (BadPaddingException ex) {
			throw new SGCryptoException(ex);
		}
	}
	
    /**
     * 암호화 모듈을 reset시킨다.
     */
    @Override
    public void reset() {
        // Finishing with doFinal and discarding the output returns the Cipher to its state after
        // the last init; any failure is ignored.
        try {
        	if( cipher!=null ){
        		cipher.doFinal();
        	}
        } catch (Exception e) {
          
        }
    }

	@Override
	public int getBlockSize() {
		// Stream-style ciphers report 0, so only a positive cached size short-circuits; otherwise
		// the Cipher is asked again.
		if( blockSize>0 ){
			return blockSize;
		}
		this.checkState();
		return cipher.getBlockSize();
	}
	
	@Override
	public int getOutputSize(int iputSize) {
		this.checkState();
		// With a 16-byte block and PKCS5 padding, encrypting 20 bytes needs 32 bytes, so callers
		// can size output buffers from this.
		return cipher.getOutputSize(iputSize);
	}
	
    /**
     * 초기벡터가 알고리즘에 포함된 경우 초기벡터를 가져온다.
     * @return 현재 초기화된 파라미터 값
     */
	@Override
	public byte[] getIV() {
		this.checkState();
		return cipher.getIV();
	}
	

	public String getAlgorithm() {
		return this.algorithm;
	}
	
	private void checkState() {
		// This checks only that a Cipher object exists; using one that engineInit never
		// initialized makes the JCE Cipher throw IllegalStateException itself.
		if( cipher==null ){
			throw new IllegalStateException("not initialized!!");
		}
	}

}
