package com.sg.welleza.api.crypto.impl;

import com.ellazo.log.Logger;
import com.ellazo.log.LogManager;
import com.sg.welleza.api.crypto.SignVerifierSPI;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.impl.RAWCertificate;
import com.sg.welleza.common.util.Base64;

import java.security.InvalidKeyException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;

import java.security.Signature;

/**
 * JCE Wrapper SignVerifer구현<br/>
 * JCE Wrapper 인증서의 전자서명을 검증하는 기능을 수행한다<br/>
 * 
 */
public class JCEWrapperSignVerifier extends SignVerifierSPI {
	private static Logger log = LogManager.getInstance().getLogger(JCEWrapperSignVerifier.class);
	protected Signature sign = null;
	protected String algorithm = null;
	
	/**
	 * JCE wrapper로 검증 알고리즘을 지정하여 SignVerifier를 생성한다.
	 *
	 * @param algorithm 검증하고자 하는 전자서명 알고리즘
	 */
	public JCEWrapperSignVerifier(String algorithm) {
		this.algorithm = algorithm;
	}
	

	/**
	 * 인증서로 Initialization 한다.<br/>
	 *
	 * @param cert 인증서
	 */
	@Override
	public void engineInit(SGCertificate cert) throws SGCryptoException, SGException {

		// Only RAWCertificate is accepted, because the public key is taken from it.
		if (!(cert instanceof RAWCertificate)) {
			throw new SGCryptoException("sg.common.invalidKey");
		}

		try {

			PublicKey pub = ((RAWCertificate) cert).getPublicKey();

			// Certificate-based init uses the "ZenveTia_advance" provider. The public-key overload
			// below uses the default provider lookup.
			sign = Signature.getInstance(algorithm, "ZenveTia_advance");
			sign.initVerify(pub);
		} catch (NoSuchProviderException ex) {
			throw new SGCryptoException("sg.common.noSuchProvider", ex);
		} catch (InvalidKeyException ex) {
			throw new SGCryptoException("sg.common.invalidKey", ex);
		} catch (Exception ex) {
			throw new SGException("sg.verifier.failInit", ex);
		}
	}


	/**
	 * 공개키로 Verifier를 Initialization 한다.
	 *
	 * @param pk 공개키
	 */
	@Override
	public void engineInit(PublicKey pk) throws SGCryptoException, SGException {
		try {
			// Default provider lookup, unlike the certificate overload above.
			sign = Signature.getInstance(algorithm);
			sign.initVerify(pk);
		} catch (InvalidKeyException ex) {
			throw new SGCryptoException("sg.common.invalidKey", ex);
		} catch (Exception ex) {
			throw new SGException("sg.verifier.failInit", ex);
		}
	}



	/**
	 * 주어진 byte배열을 검증 대상에 추가한다.
	 * 
	 * @param aData 검증 대상에 추가할 데이터
	 */
	@Override
	public void engineUpdate(byte[] aData) throws SGCryptoException, SGException {
		// A null input is silently ignored. The three-argument update has no such check.
		if (aData == null) {
			return;
		}
		try {
			sign.update(aData);
		} catch (SignatureException ex) {
			throw new SGCryptoException("sg.verifier.failUpdate", ex);
		} catch (Exception ex) {
			throw new SGException(ex);
		}
	}
	



	/**
	 * 주어진 byte배열에서 offset위치에서 len길이만큼을 검증 대상에 추가한다.
	 * 
	 * @param aData 검증 대상에 추가할 데이터
	 * @param aOffset 주어진 배열 시작 위치
	 * @param aLength 주어진 배열 길이
	 */
	@Override
	public void engineUpdate(byte[] aData, int aOffset, int aLength) throws SGCryptoException, SGException {
		try {
			sign.update(aData, aOffset, aLength);
		} catch (SignatureException ex) {
			throw new SGCryptoException("sg.verifier.failUpdate", ex);
		} catch (Exception ex) {
			throw new SGException(ex);
		}
	}



	/**
	 * 주어진 서명 byte배열로 전자 서명을 검증한다.
	 * 
	 * @param aSignature 검증 대상 전자서명 결과 데이터
	 */
	@Override
	public boolean engineVerify(byte[] aSignature) throws SGCryptoException, SGException {
		boolean isVerified = false;
		try {
			// Any failure, including use before init, is reported as SGException, not as a false
			// result.
			isVerified = sign.verify(aSignature);
		} catch (Exception ex) {
			throw new SGException("sg.verifier.failVerify", ex);
		}
		
		if (log.isDebugEnabled()) {
			log.debug("signedData : " + Base64.encode(aSignature));
			log.debug("isVerified : " + isVerified);
		}
		
		return isVerified;
	}
	
	/**
	 * 검증 결과를 리셋한다.
	 */
	@Override
	public void engineReset() {
		try {
			// Verifying an empty signature forces the Signature object back to its initialized
			// state. The failure this causes is expected and ignored.
			sign.verify(("").getBytes());
		} catch (Exception e) {
			
		}
	}

	
}
