package com.sg.welleza.api.crypto.impl;

import com.gpki.gpkiapi.GpkiApi;
import com.gpki.gpkiapi.crypto.Signature;
import com.gpki.gpkiapi.exception.GpkiApiException;
import com.ellazo.log.Logger;
import com.ellazo.log.LogManager;
import com.sg.welleza.api.crypto.SignerSPI;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.api.key.impl.GPKICertificate;
import com.sg.welleza.api.key.impl.GPKIPrivateKey;
import com.sg.welleza.common.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.PrivateKey;

/**
 * GPKI module을 이용한 전자서명 구현<br/>
 * 초기화 시 GpkiApi.init()를 수행한다.
 * 
 */
public class GPKISigner extends SignerSPI {

	private static Logger log = LogManager.getInstance().getLogger(GPKISigner.class);
    protected Signature sign = null;
    protected String algorithm = "HAS160withKCDSA";
    protected byte[] data = null;
    /**
     * Every update is collected here and the whole buffer is signed in one call in engineSign.
     * Memory use therefore grows with the total data size until a sign, reset or doFinal.
     */
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    
    
    public GPKISigner(String algorithm) {
    	this.algorithm = algorithm;
    }

	/**
	 * GPKI에서는 지원하지 않는다.
	 * @param key 개인키
	 */
	@Override
	public void engineInit(PrivateKey key) throws SGCryptoException {
		// Only the overload taking a GPKI key together with a certificate can initialize this
		// signer. This overload always throws.
		throw new IllegalStateException("not supported with GPKI");
	}
	
	/**
	 * GPKI에서는 지원하지 않는다.
	 * @param key 개인키
	 */
	@Override
	public void engineInit(SGPrivateKey key) throws SGCryptoException {
		// Only the overload taking a GPKI key together with a certificate can initialize this
		// signer. This overload always throws.
		throw new IllegalStateException("not supported with GPKI");
	}

	/**
	 * private key를 초기화한다. GPKI 인증서만 이용가능하다.
	 * 
	 * @param privKey GPKI 개인키
	 * @param certificate Signer에 의한 데이터가 검증될 수 있도록 하는 인증서
	 */
	@Override
	public void engineInit(SGPrivateKey privKey, SGCertificate certificate) throws SGCryptoException {

		// Both casts throw ClassCastException for non-GPKI key or certificate objects. This
		// happens before any GPKI call.
		GPKIPrivateKey gpkiPrivKey = (GPKIPrivateKey) privKey;
		GPKICertificate gpkiCertificate = (GPKICertificate) certificate;
		// The algorithm is checked against the key before the GPKI library is touched. A mismatch
		// fails with IllegalArgumentException, not SGCryptoException.
		this.checkAlgorithm(gpkiPrivKey);
		try {
			// GpkiApi.init is called with the current directory on every initialization, not once
			// per process.
			GpkiApi.init(".");
			sign = new Signature();
			// The GPKI call receives only a digest name taken from the algorithm string, e.g.
			// "HAS160withKCDSA" gives "HAS160".
			sign.initSign(gpkiPrivKey.getGPkiPrivateKey(), gpkiCertificate.getPublicKey(), toDigestAlgorithm(algorithm));
		} catch (GpkiApiException e) {
			throw new SGCryptoException(e);
		}

	}
	
	private void checkAlgorithm(GPKIPrivateKey gpkiPrivKey) {
		if( algorithm == null || algorithm.length()<=0 ){
			throw new IllegalArgumentException("illegal signature algorithm!");
		}
		// This is a substring test, not an exact match. "HAS160withKCDSA" passes for a key whose
		// algorithm is "KCDSA".
		if( algorithm.indexOf(gpkiPrivKey.getGPkiPrivateKey().getKeyAlg())==-1 ){
			throw new IllegalArgumentException("'"+algorithm+"' algorithm is not matched with private key algorithm '"+gpkiPrivKey.getGPkiPrivateKey().getKeyAlg()+"'.");
		}
	}

	private String toDigestAlgorithm(String algorithm2) {
		// The input is upper-cased first, so "sha256withRSA" maps to "SHA256". Any string without
		// one of the three digest names fails.
		String upperAlg = algorithm2.trim().toUpperCase();
		if( upperAlg.indexOf("HAS160")>=0 ){
			return "HAS160"; 
		}
		if( upperAlg.indexOf("SHA1")>=0 ){
			return "SHA1"; 
		}
		if( upperAlg.indexOf("SHA256")>=0 ){
			return "SHA256"; 
		}
		throw new IllegalArgumentException("not supported algorithm: "+algorithm2);
	}

	/**
	 * GPKI에서는 지원하지 않는다.
	 * 
	 * @param string 사용되지 않음
	 * @param gpkiPrivKey GPKI 개인키
	 */
	public void engineInit(String string, com.gpki.gpkiapi.crypto.PrivateKey gpkiPrivKey) throws SGCryptoException {
		throw new IllegalStateException("not supported with GPKI");
	}

	
	/**
	* Signer를 리셋한다.
	*/
	@Override
	public void engineReset() {
		// After a reset, sign is null. engineSign then fails until engineInit(key, certificate)
		// runs again.
		this.sign = null;
		buffer.reset();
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
			// The accumulated bytes are handed over in a single call. An empty buffer signs zero
			// bytes.
			signedData = this.sign.sign(buffer.toByteArray());
		} catch (GpkiApiException gex) {
			throw new SGCryptoException(gex);
		}

		// The buffer is cleared only after a successful sign. If signing throws, the buffered data
		// stays for the next attempt.
		buffer.reset();
		
		if (log.isDebugEnabled()) {
			log.debug("signedData : " + Base64.encode(signedData));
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
		if (log.isDebugEnabled()) {
			log.debug("Data Length : " + aData.length);
		}
		try {
			// This write overload is declared with IOException, hence the wrap. The three-argument
			// write below declares none.
			buffer.write(aData);
		} catch (IOException ioex) {
			throw new SGCryptoException(ioex);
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
		if (log.isDebugEnabled()) {
			log.debug("Data Length : " + aLength);
		}
		buffer.write(aData, aOffset, aLength);
	}
	
	@Override
	public void engineDoFinal() {
		// doFinal discards the buffered data without producing a signature.
		buffer.reset();
	}
}
