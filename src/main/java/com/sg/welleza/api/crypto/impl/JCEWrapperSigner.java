package com.sg.welleza.api.crypto.impl;

import com.ellazo.log.Logger;
import com.ellazo.log.LogManager;
import com.sg.welleza.api.crypto.SignerSPI;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.api.key.impl.JCEWrapperPrivateKey;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;

/**
 * JCE Wrapper Signer 전자서명 구현<br/>
 * JCE Wrapper 인증서의 전자서명을 수행하는 기능을 수행한다<br/>
 * 
 */
public class JCEWrapperSigner extends SignerSPI {

	private static Logger log = LogManager.getInstance().getLogger(JCEWrapperSigner.class);
    protected Signature sign = null;
    protected String algorithm = null;
    String providerName = null;

    /**
     * JCE wrapper로 전자서명 생성 알고리즘을 지정하여 Signer를 생성한다.
     * @param algorithm 서명하고자 하는 전자서명 알고리즘.
     */
    public JCEWrapperSigner(String algorithm) {
    	this.algorithm = algorithm;
    }

    /**
     * private key를 초기화 한다.<br/>
     * JCEWrapperPrivateKey만을 사용가능하며, 해당 키의 Provider Name을 이용한다.
     *
     * @param key Signer에 의한 데이터 서명을 생성하기 위한 개인 키
     */
	@Override
	public void engineInit(SGPrivateKey key) throws SGCryptoException {	
		
		// Only JCEWrapperPrivateKey is supported. A null key fails with NullPointerException when
		// getKeyType is called.
		if( !(key instanceof JCEWrapperPrivateKey) ){
			throw new SGCryptoException("invalid PrivateKey Object keyType: "+key.getKeyType());
		}
		JCEWrapperPrivateKey jceKey = ((JCEWrapperPrivateKey)key);
		// The provider must be stored before delegating, because engineInit(PrivateKey) picks its
		// provider from this field.
		this.providerName = jceKey.getProviderName();
		this.engineInit(jceKey.getPrivateKey());
	}
	
    /**
     * private key를 초기화 한다.<br/>
     * JCEWrapperPrivateKey만을 사용가능하다. 이때 Certificate 값은 사용되지 않는다.
     *
     * @param key Signer에 의한 데이터 서명을 생성하기 위한 개인 키
     * @param aCertificate 사용되지 않음
     */
	@Override
	public void engineInit(SGPrivateKey key, SGCertificate aCertificate) throws SGCryptoException {
		// The certificate is ignored. Initialization depends only on the key.
		this.engineInit(key);
	}

    /**
     * private key를 초기화 한다.<br/>
     * Provider Name이 지정되어 있으면 해당 Provider를 이용한다.
     *
     * @param privKey Signer에 의한 데이터 서명을 생성하기 위한 개인 키
     */
	@Override
	public void engineInit(PrivateKey privKey) throws SGCryptoException {
		
		// The algorithm check is a substring test, e.g. "SHA256withRSA" passes for an "RSA" key. A
		// mismatch throws IllegalArgumentException.
		this.checkAlgorithm(privKey);
		try {
			// A provider name stored by an earlier init stays in effect for direct PrivateKey
			// inits on this instance.
			if( providerName==null ){
				sign = Signature.getInstance(algorithm);
			} else {
				sign = Signature.getInstance(algorithm, Security.getProvider(providerName));
			}
		} catch (Exception ex) {
			// provider를 찾다가 실패하면, default provider에서 다시 찾는다.
			try {
				// If the named provider is missing or lacks the algorithm, the default provider is
				// tried. Only a failure there is reported.
				sign = Signature.getInstance(this.algorithm);
			}
			catch (NoSuchAlgorithmException nsae) {
				throw new SGCryptoException("sg.common.noSuchAlgorithm", new NoSuchProviderException("cannot find algorithm '"+algorithm+"' with provider '"+providerName+"'."));
			}
		}
		try {
			sign.initSign(privKey);
		} catch (InvalidKeyException ex) {
			throw new SGCryptoException("sg.common.invalidKey", ex);
		}
	}
	
	private void checkAlgorithm(PrivateKey privKey) {
		if( algorithm == null || algorithm.length()<=0 ){
			throw new IllegalArgumentException("illegal signature algorithm!");
		}
		if( algorithm.indexOf(privKey.getAlgorithm())==-1 ){
			throw new IllegalArgumentException("'"+algorithm+"' algorithm is not matched with private key algorithm '"+privKey.getAlgorithm()+"'.");
		}
	}

    /**
     * Signer를 리셋한다.
     */
	@Override
	public void engineReset() {
		// After a reset, sign is null. Update and sign calls then fail until engineInit runs
		// again.
		this.sign = null;
	}
	

    /**
     * 현재까지 처리된 byte 배열에 대하여 전자 서명을 생성한다.
     *
     * @return 전자서명 결과
     */
	@Override
	public byte[] engineSign() throws SGCryptoException {
        byte[] signedData = null;

        try {
            signedData = sign.sign();
        } catch (SignatureException ex) {
            throw new SGCryptoException("sg.signer.failSign", ex);
        } catch (Exception ex) {
            throw new SGCryptoException(ex);
        }

        return signedData;
	}
	



	/**
    * 주어진 byte 배열을 서명 대상에 추가한다.
    *
    * @param aData 서명 대상 데이터 추가를 위한 데이터
    */
	@Override
	public void engineUpdate(byte[] aData) throws SGCryptoException {
		try {
			sign.update(aData);
		} catch (SignatureException ex) {
			throw new SGCryptoException("sg.signer.failUpdate", ex);
		} catch (Exception ex) {
			throw new SGCryptoException(ex);
		}
	}
	


    /**
    * 주어진 byte 배열에서 offset위치 부터 len만큼을 서명 대상에 추가한다.
    *
    * @param aData 서명 대상 데이터 추가를 위한 데이터
    * @param aOffset 주어진 바이트 배열의 시작 위치
    * @param aLength 주어진 바이트 배열의 길이
    */
	@Override
	public void engineUpdate(byte[] aData, int aOffset, int aLength) throws SGCryptoException {
		try {
			sign.update(aData, aOffset, aLength);
		} catch (SignatureException ex) {
			throw new SGCryptoException("sg.signer.failUpdate", ex);
		} catch (Exception ex) {
			throw new SGCryptoException(ex);
		}
	}
	
	@Override
	public void engineDoFinal() {
		try {
			// Calling sign() clears the accumulated data. The resulting signature and any error
			// are discarded.
			sign.sign();
		} catch (Exception e) {
		}
	}
}
