package com.sg.welleza.api.crypto.impl;

import com.ellazo.log.Logger;
import com.ellazo.log.LogManager;
import com.sg.welleza.api.crypto.SignerSPI;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.api.key.impl.NPKIPrivateKey;
import com.sg.welleza.api.key.impl.RAWPrivateKey;

import java.security.PrivateKey;

import java.security.Signature;

/**
 *
 * <p>Title: ZenveTia - 서명생성 모듈</p>
 *
 */

public class NPKISigner extends SignerSPI {
    /**
     * log
     */
    private static Logger log = LogManager.getInstance().getLogger(NPKISigner.class);

    /**
     * 서명생성에 사용할 알고리즘
     */
    protected String algorithm;

    /**
     * 서명생성을 수행하는 signature instance
     */
    protected Signature sign = null;

    /**
     * constructor
     *
     * @param p_algorithm 서명 알고리즘
     */
    public NPKISigner(String p_algorithm) {
        // The name must contain the key's algorithm name. engineInit checks this.
        algorithm = p_algorithm;
    }

    /**
     * 암호화에 사용할 알고리즘의 컴포넌트를 초기화한다.
     *
     * @param p_privateKey 컴포넌트 초기화에 사용할 개인/공개키
     * @exception SGCryptoException 컴포넌트 초기화 과정에 문제 발생한 경우
     */
    public void engineInit(SGPrivateKey p_privateKey) throws SGCryptoException {
        // Only NPKIPrivateKey and RAWPrivateKey are unwrapped. A null key throws
        // NullPointerException from getKeyType.
        if (p_privateKey instanceof NPKIPrivateKey) {
            engineInit(((NPKIPrivateKey) p_privateKey).getPrivateKey());
        } else if (p_privateKey instanceof RAWPrivateKey) {
            engineInit(((RAWPrivateKey) p_privateKey).getPrivateKey());
        } else {
            throw new SGCryptoException("invalid PrivateKey Object keyType: "
                + p_privateKey.getKeyType());
        }
    }

    /**
     * 암호화에 사용할 알고리즘의 컴포넌트를 초기화한다.
     *
     * @param p_privateKey 컴포넌트 초기화에 사용할 개인/공개키
     * @param sgCertificate 사용하지 않음
     * @exception SGCryptoException 컴포넌트 초기화 과정에 문제 발생한 경우
     */
    public void engineInit(SGPrivateKey p_privateKey, SGCertificate sgCertificate)
        throws SGCryptoException {
        // The certificate is ignored, so this behaves exactly like engineInit(SGPrivateKey).
        engineInit(p_privateKey);
    }

    /**
     * 암호화에 사용할 알고리즘의 컴포넌트를 초기화한다.
     *
     * @param p_privateKey 컴포넌트 초기화에 사용할 개인/공개키
     * @exception SGCryptoException 컴포넌트 초기화 과정에 문제 발생한 경우
     */
    public void engineInit(PrivateKey p_privateKey) throws SGCryptoException {
        // Runs before the provider lookup, so a mismatch throws IllegalArgumentException rather
        // than SGCryptoException.
        checkAlgorithm(p_privateKey);

        try {
            sign = Signature.getInstance(algorithm, "ZenveTia_advance");
        } catch (java.security.NoSuchProviderException e) {
            throw new SGCryptoException("sg.common.noSuchProvider", e);
        } catch (Exception e) {
            // Any other failure is reported as sg.common.noSuchAlgorithm with a new exception
            // naming the algorithm and provider. The original exception is not attached.
            throw new SGCryptoException("sg.common.noSuchAlgorithm",
                new java.security.NoSuchProviderException("cannot find algorithm '" + algorithm
                    + "' with provider 'ZenveTia_advance'."));
        }

        try {
            sign.initSign(p_privateKey);
        } catch (java.security.InvalidKeyException e) {
            throw new SGCryptoException("sg.common.invalidKey", e);
        }
    }

    private void checkAlgorithm(PrivateKey p_privateKey) {
        if (algorithm == null || algorithm.length() <= 0) {
            throw new IllegalArgumentException("illegal signature algorithm!");
        } else if (algorithm.indexOf(p_privateKey.getAlgorithm()) == -1) {
            throw new IllegalArgumentException("'" + algorithm
                + "' algorithm is not matched with private key algorithm '"
                + p_privateKey.getAlgorithm() + "'.");
        }
    }

    public void engineReset() {
        // After a reset, engineInit must run again before update or sign can be used.
        sign = null;
    }

    /**
     * 입력된 데이터의 서명을 생성한다.
     *
     * @return  서명 데이터
     * @exception SGCryptoException 서명 과정에서 문제가 발생한 경우
     */
    public byte[] engineSign() throws SGCryptoException {
        try {
            // sign resets the Signature to its state just after initSign, so the next update
            // starts a new message with the same key.
            return sign.sign();
        } catch (java.security.SignatureException e) {
            throw new SGCryptoException("sg.signer.failSign", e);
        } catch (Exception e) {
            throw new SGCryptoException(e);
        }
    }

    /**
     * 서명을 위한 데이터를 업데이트한다.
     *
     * @params p_message 서명 대상 데이터
     * @exception SGCryptoException 서명 대상 데이터를 업데이트하는 과정에 문제 발생한 경우
     */
    public void engineUpdate(byte[] p_message) throws SGCryptoException {
        try {
            sign.update(p_message);
        } catch (java.security.SignatureException e) {
            throw new SGCryptoException("sg.signer.failUpdate", e);
        } catch (Exception e) {
            throw new SGCryptoException(e);
        }
    }

    /**
     * 서명을 위한 데이터를 업데이트한다.
     *
     * @params p_message 서명 대상 데이터
     * @exception SGCryptoException 서명 대상 데이터를 업데이트하는 과정에 문제 발생한 경우
     */
    public void engineUpdate(byte[] p_message, int p_nOffset, int p_nLength)
        throws SGCryptoException {
        try {
            sign.update(p_message, p_nOffset, p_nLength);
        } catch (java.security.SignatureException e) {
            throw new SGCryptoException("sg.signer.failUpdate", e);
        } catch (Exception e) {
            throw new SGCryptoException(e);
        }
    }

    /**
     * 서명을 초기화하다.
     *
     */
    public void engineDoFinal() {
        try {
            // The signature is discarded, and this call only clears the data fed so far. All
            // exceptions are ignored, including the NullPointerException thrown before init or
            // after engineReset.
            sign.sign();
        } catch (Exception e) {
        }
    }
}
