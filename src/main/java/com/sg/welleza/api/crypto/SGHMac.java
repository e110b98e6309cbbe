package com.sg.welleza.api.crypto;

import com.ellazo.crypto.config.CryptoConfig;
import com.sg.welleza.api.exception.SGCryptoException;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.Mac;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC 생성 클래스<br><br>
 *
 * 기본 알고리즘은 CryptoConfig에 설정된 메시지 다이제스트 알고리즘을 사용하며,
 * 설정이 없을 경우 HMACwithSHA1 이 사용된다.
 */

public class SGHMac {

    private Mac mac = null;

    private String algorithm = "HMACwithSHA1";  /**< MAC 방식 */

    public SGHMac() throws SGCryptoException{
        if(CryptoConfig.getInstance() != null){
            // Derived from the configured digest name: a digest named SHA256 gives
            // "HMACwithSHA256".
            algorithm = "HMACwith" + CryptoConfig.getInstance().getCryptoInfo().getMessageDigestAlg().getName();
        }
        initAlgorithm(algorithm);
    }

    public SGHMac(String algstr) throws SGCryptoException{
        initAlgorithm(algstr);
    }

    private void initAlgorithm(String algstr) throws SGCryptoException {
        // isValidAlgorithm always returns true, so this branch never throws.
        boolean result = isValidAlgorithm(algstr);
        if(!result){
            Object[] objs = { algstr };
            throw new SGCryptoException("sg.cipher.invalidAlgorithm", objs);
        }
        // Null or empty input falls back to HMACwithSHA1.
        algorithm = (algstr==null || algstr.length()<=0)?"HMACwithSHA1":algstr;
        try {
            // Requires the ZenveTia_advance provider. A missing provider is reported under the
            // sg.common.noSuchPadding key.
            mac = Mac.getInstance(algorithm, "ZenveTia_advance");
        }
        catch (NoSuchAlgorithmException alge) {
            Object[] objs = { algstr };
            throw new SGCryptoException("sg.cipher.invalidAlgorithm",objs,alge);
        }
        catch (NoSuchProviderException noPve) {
            throw new SGCryptoException("sg.common.noSuchPadding",noPve);
        }
    }


    /**
     * MAC을 초기화 한다.
     * 이 메소드는 사용 이전에 반드시 호출되어야 한다.
     * @param key   MAC 연산을 위한 키
     * @exception   SGCryptoException 키가 유효하지 않을 경우
     */
    public void init(SGSecretKey key) throws SGCryptoException {

        // The raw key bytes are wrapped under the algorithm name "HMAC", whatever digest the Mac
        // uses.
        javax.crypto.spec.SecretKeySpec signkey = new javax.crypto.spec.SecretKeySpec(key.getKey(), "HMAC");
        try {
            mac.init((Key) signkey);
        }
        catch (InvalidKeyException inve) {
            throw new SGCryptoException("sg.common.invalidKey", inve);
        }
    }

    /**
     * MAC 대상 데이터를 갱신한다.
     * @param data      MAC 대상 데이터
     * @throws IllegalStateException  이 메소드가 호출되기 이전에 init() 메소드가 호출되지 않았을 때
     */
    public void update(byte[] data)
    {
        // A null array throws NullPointerException here.
        update( data, 0, data.length);
    }

    /**
     * 입력받은 데이터의 지정된 길이만큼을 MAC 대상 데이터로 갱신한다.
     * @param data          MAC 대상 데이터
     * @param offset        대상 데이터의 시작 위치
     * @param length        대상 데이터의 사용 길이
     * @throws IllegalStateException  이 메소드가 호출되기 이전에 init() 메소드가 호출되지 않았을 때
     */
    public void update(byte[] data, int offset, int length)
    {
        mac.update(data, offset, length);
    }

    /**
     * MAC 대상 데이터를 입력으로 MAC 연산 작업을 수행하고,
     * 그 결과를 반환한다.
     * @return  MAC 결과를 포함한 Byte 배열
     * @throws IllegalStateException  이 메소드가 호출되기 이전에 init() 메소드가 호출되지 않았을 때
     */
    public byte[] digest()
    {
        if(mac == null)
            throw new IllegalStateException("not initialized!!");

        return mac.doFinal();
    }

    /**
     * 입력받은 데이터의 지정된 길이만큼을 MAC 대상 데이터로 갱신하고,
     * 업데이트 된 대상 데이터를 입력으로 MAC 연산 작업을 수행하여
     * 그 결과를 반환한다.
     * @param data          MAC 대상 데이터
     * @param offset        대상 데이터의 시작 위치
     * @param length        대상 데이터의 사용 길이
     * @return  MAC 결과를 포함한 Byte 배열
     * @throws IllegalStateException  이 메소드가 호출되기 이전에 init() 메소드가 호출되지 않았을 때
     */
    public byte[] digest(byte[] data, int offset, int length)
    {
        update(data, offset, length);
        return digest();
    }

    /**
     * 입력받은 데이터를 MAC 대상 데이터로 갱신하고,
     * 업데이트 된 대상 데이터를 입력으로 MAC 연산 작업을 수행하여
     * 그 결과를 반환한다.
     * @param data          MAC 대상 데이터
     * @return  MAC 결과를 포함한 Byte 배열
     * @throws IllegalStateException  이 메소드가 호출되기 이전에 init() 메소드가 호출되지 않았을 때
     */
    public byte[] digest(byte[] data)
    {
        update(data);
        return digest();
    }

    /**
     * 갱신된 대상 데이터를 입력으로 MAC 연산 작업을 수행하여
     * 그 결과를 주어진 buffer에 저장한다.
     * @param buf          MAC 결과를 저장할 buffer
     * @param offset	   MAC 결과를 저장할 buffer의 시작 위치
     * @throws IllegalStateException  이 메소드가 호출되기 이전에 init() 메소드가 호출되지 않았을 때
     */
    public void digest(byte[] buf, int offset) throws SGCryptoException
    {
        if(mac == null)
            throw new IllegalStateException("not initialized!!");

        try {
	        // buf needs getMacLength() bytes free from offset. Otherwise the ShortBufferException
	        // is wrapped in SGCryptoException.
	        mac.doFinal(buf, offset);
        }
        catch (ShortBufferException shorte) {
            throw new SGCryptoException(shorte);
	}
    }

    /**
     * 내부적으로 유지되고 있는 MAC 대상 데이터를 삭제한다.
     * 따라서 MAC 대상 데이터를 모두 갱신한 이후에
     * 만일 다른 데이터에 대한 MAC 생성을 위해 MAC 객체를 다시 사용하려면
     * 이 방식을 호출해 주어야 한다.
     * @throws IllegalStateException  이 메소드가 호출되기 이전에 init() 메소드가 호출되지 않았을 때
     */
    public void reset()
    {
        if(mac == null)
            throw new java.lang.IllegalStateException("not initialized!!");

        mac.reset();
    }

    /**
     * 현재 인스타스 MAC에서 사용되고 있는 알고리즘을 반환한다.
     * @throws IllegalStateException  이 메소드가 호출되기 이전에 init() 메소드가 호출되지 않았을 때
     * @return 알고리즘의 명칭
     */
    public String getAlgorithm()
    {
        if(mac == null)
            throw new java.lang.IllegalStateException("not initialized!!");

        return mac.getAlgorithm();
    }

    /**
     * 현재 인스타스 MAC에서 사용되고 있는 길이를 반환한다.
     * @throws IllegalStateException  이 메소드가 호출되기 이전에 init() 메소드가 호출되지 않았을 때
     * @return MAC 결과의 바이트 길이
     */
    public int getMacLength()
    {
        if(mac == null)
            throw new java.lang.IllegalStateException("not initialized!!");

        return mac.getMacLength();
    }

    private boolean isValidAlgorithm(String algStr){
    return true;
    }
}
