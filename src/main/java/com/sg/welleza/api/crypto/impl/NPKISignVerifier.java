package com.sg.welleza.api.crypto.impl;

import com.ellazo.log.Logger;
import com.ellazo.log.LogManager;
import com.sg.welleza.api.crypto.SignVerifierSPI;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.impl.NPKICertificate;
import com.sg.welleza.common.util.Base64;

import java.security.PublicKey;

import java.security.Signature;

/**
 *
 * <p>Title: ZenveTia - 서명검증 모듈</p>
 *
 * <p>Description: OPENWorks의 메시지 서명검증에 사용되는 알고리즘 모듈</p>
 *
 */

public class NPKISignVerifier extends SignVerifierSPI {
    /**
     * log
     */
    private static Logger log = LogManager.getInstance().getLogger(NPKISignVerifier.class);

    /**
     * 서명검증에 사용할 알고리즘
     */
    protected String algorithm;

    /**
     * 알고리즘에 사용할 signature instance
     */
    protected Signature sign = null;

    /**
     * constructor
     *
     * @param algorithm 초기화하고자 하는 알고리즘
     */
    public NPKISignVerifier(String algorithm) {
        super();
        this.algorithm = algorithm;
    }

    /**
     * 알고리즘을 초기화한다.
     *
     * @params p_certificate 초기화 할 인증서
     * @exception SGException 알고리즘을 생성할 때 문제가 발생한 경우
     */
    public void engineInit(SGCertificate p_certificate) throws SGCryptoException, SGException {
        try {
            // Only NPKICertificate is accepted. Other types fail the cast and are reported as
            // SGException sg.verifier.failInit.
            NPKICertificate npkiCertificate = (NPKICertificate) p_certificate;
            PublicKey publicKey = npkiCertificate.getPublicKey();

            // A new Signature is created on each init, which drops any data fed earlier.
            sign = Signature.getInstance(algorithm, "ZenveTia_advance");
            sign.initVerify(publicKey);
        } catch (java.security.NoSuchProviderException ex) {
            throw new SGCryptoException("sg.common.noSuchProvider", ex);
        } catch (java.security.InvalidKeyException ex) {
            throw new SGCryptoException("sg.common.invalidKey", ex);
        } catch (Exception ex) {
            throw new SGException("sg.verifier.failInit", ex);
        }
    }

    /**
     * 알고리즘을 초기화한다.
     *
     * @params p_publicKey 초기화 할 공개키
     * @exception SGException 알고리즘을 생성할 때 문제가 발생한 경우
     */
    public void engineInit(PublicKey p_publicKey) throws SGCryptoException, SGException {
        try {
            sign = Signature.getInstance(algorithm, "ZenveTia_advance");
            sign.initVerify(p_publicKey);
        } catch (java.security.NoSuchProviderException ex) {
            throw new SGCryptoException("sg.common.noSuchProvider", ex);
        } catch (java.security.InvalidKeyException ex) {
            throw new SGCryptoException("sg.common.invalidKey", ex);
        } catch (Exception ex) {
            throw new SGException("sg.verifier.failInit", ex);
        }
    }

    /**
     * 서명 대상 데이터를 업데이트한다.
     *
     * @params p_message 서명 대상 데이터
     * @exception SGException 서명 대상 데이터 설정과정에서 오류 발생한 경우
     */
    public void engineUpdate(byte[] p_message) throws SGCryptoException, SGException {
        // A null message is ignored and the data fed so far is left as is. The ranged overload
        // below has no such check.
        if (p_message == null) {
            return;
        }

        try {
            sign.update(p_message);
        } catch (java.security.SignatureException ex) {
            throw new SGCryptoException("sg.verifier.failUpdate", ex);
        } catch (Exception ex) {
            throw new SGException(ex);
        }
    }

    /**
     * 서명 대상 데이터를 업데이트한다.
     *
     * @params p_message 서명 대상 데이터
     * @exception SGException 서명 대상 데이터 설정과정에서 오류 발생한 경우
     */
    public void engineUpdate(byte[] p_message, int p_nOffset, int p_nLength)
        throws SGCryptoException, SGException {
        try {
            sign.update(p_message, p_nOffset, p_nLength);
        } catch (java.security.SignatureException ex) {
            throw new SGCryptoException("sg.verifier.failUpdate", ex);
        } catch (Exception ex) {
            throw new SGException(ex);
        }
    }

    /**
     * 입력된 데이터의 서명을 검증한다.
     *
     * @param p_signedData 서명값
     * @return 서명의 인증 유효성
     * @exception SGException 서명 값을 이용한 서명인증 과정에서 문제가 발생한 경우
     */
    public boolean engineVerify(byte[] p_signedData) throws SGCryptoException, SGException {
        boolean isVerified = false;

        try {
            // verify also resets the Signature for the next message with the same key. Errors,
            // including a malformed signature value, are thrown instead of returned as false.
            isVerified = sign.verify(p_signedData);
        } catch (Exception ex) {
            throw new SGException("sg.verifier.failVerify", ex);
        }

        // The full signature value is logged in Base64, but only at debug level.
        if (log.isDebugEnabled()) {
            log.debug("signedData : " + Base64.encode(p_signedData));
            log.debug("isVerified : " + isVerified);
        }

        return isVerified;
    }

    public void engineReset() {
        // verify() resets the signature state; the result is ignored
        try {
            sign.verify("".getBytes());
        } catch (Exception e) {
        }
    }
}
