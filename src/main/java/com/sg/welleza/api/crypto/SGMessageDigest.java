package com.sg.welleza.api.crypto;

import com.ellazo.crypto.config.CryptoConfig;
import com.sg.welleza.api.exception.SGCryptoException;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import java.security.MessageDigest;

/**
 * 메시지 다이제스트 생성/관리 Class
 *
 * digest값의 생성을 위한 기본적인 초기화, 업데이트 및 완료함수의 기능을 제공한다.<br><br>
 *
 * - 디폴트 알고리즘 <br>
 * CryptoConfig 에 설정된 값을 기본으로 하고, <br>
 * 그렇지 않을 경우엔 SHA1 알고리즘이 선택된다. <br>
 *
 * 또한 메시지다이제스트 계산시 한번에 작업이 완료될 수 있도록
 * static메소드인 digestData()를 제공하고 있다.
 */


public class SGMessageDigest {
    byte[] data = null;
    String algorithm = "SHA1";  /**< 사용할 알고리즘 */
    private MessageDigest md = null;

    /**
     * 객체를 생성한다.
     * CryptoConfig 에 설정되어 있는 메시지 다이제스트
     * 알고리즘을 사용한다.
     */
    public SGMessageDigest() throws SGCryptoException {
        if(CryptoConfig.getInstance() != null){
            // Replaces the SHA1 default only when a CryptoConfig instance exists.
            algorithm = CryptoConfig.getInstance().getCryptoInfo().getMessageDigestAlg().getName();
        }
        initAlgorithm(algorithm);
    }

    /**
     * 객체를 생성한다.
     * algstr을 알고리즘으로 사용한다.
     *  @param algstr      사용할 메시지다이제스트 알고리즘
     */
    public SGMessageDigest(String algstr) throws SGCryptoException {
        initAlgorithm(algstr);
    }

    private void initAlgorithm(String alg) throws SGCryptoException{
    	// Set before lookup, so the field holds the requested name even if lookup then throws.
    	this.algorithm = alg;
        try {
            // Requires the ZenveTia_advance provider. A missing provider is reported under the
            // sg.common.noSuchPadding key.
            md = MessageDigest.getInstance(algorithm,"ZenveTia_advance");
        }
        catch (NoSuchAlgorithmException alge) {
            Object[] objs = { algorithm };
            throw new SGCryptoException("sg.cipher.invalidAlgorithm",objs,alge);
        }
         catch (NoSuchProviderException noPve) {
                throw new SGCryptoException("sg.common.noSuchPadding",noPve);
        }
    }

    /**
     * 메시지 다이제스트를 위해 해당 데이터를 추가한다.
     */
    public void update(byte[] input){
    	// A null input throws NullPointerException here, unlike digest(byte[]), which checks
    	// first.
    	update(input, 0, input.length);
    }

    /**
     * 메시지 다이제스트를 위해 해당 데이터를 부분적으로 추가한다. 
     */
    public void update(byte[] input, int offset, int length){
    	md.update(input, offset, length);
    }

    /**
     * 메시지 다이제스트를 계산한다.
     */
    public byte[] digest(){
    	return md.digest();
    }


    /**
     * 메시지 다이제스트 데이터를 추가하면서 메시지 다이제스트를 계산한다. 
     */
    public byte[] digest(byte[] input){
    	// Rejected explicitly, so the caller gets IllegalArgumentException instead of a
    	// NullPointerException from input.length.
    	if(input == null) 
    		throw new IllegalArgumentException("Input data is null.");
    	
    	return digest(input, 0, input.length);
    }
    
    /**
     * 메시지 다이제스트 데이터를 부분적으로 추가하면서 메시지 다이제스트를 계산한다. 
     */
    public byte[] digest(byte[] input, int offset, int length){
    	update(input, offset, length);
    	return md.digest();
    }
    
    /**
     * 데이터, 알고리즘을 사용하지 않음으로 설정
     */
    public void doFinal() {
        // Clears only these fields. The underlying digest is untouched and still usable, but
        // getAlgorithm() returns null afterwards.
        data = null;
        algorithm = null;
    }

    /**
     * 데이터를 초기화한다.
     */
    public void reset(){
    	md.reset();
    }

    /**
     *  해당 메시지 다이제스트의 길이를 바이트 단위로 리턴한다. 
     */
    public int getDigestLength(){
        return md.getDigestLength();
    }

    /**
     *  현재 사용되는 메시지 다이제스트의 알고리즘을 리턴한다. 
     */
    public String getAlgorithm(){
    	return algorithm;
    }

    /**
     * 데이터의 메시지 다이제스트를 리턴한다. (static)
     */
    public static byte[] digestData(byte[] data) throws SGCryptoException {
    	// Builds a new instance per call with the configured default algorithm, so no state is
    	// shared between calls.
    	SGMessageDigest digest = new SGMessageDigest();
    	digest.update(data);
        return digest.digest();
    }

}
