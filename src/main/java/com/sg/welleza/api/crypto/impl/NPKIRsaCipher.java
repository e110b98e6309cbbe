package com.sg.welleza.api.crypto.impl;

import com.sg.welleza.api.crypto.RsaCipherSPI;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.api.key.impl.NPKIPrivateKey;
import com.sg.welleza.api.key.impl.RAWCertificate;
import com.sg.welleza.api.key.impl.RAWPrivateKey;
import com.sg.welleza.api.util.SGUtil;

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
 *
 * <p>Title: ZenveTia - 메시지 암호화 모듈</p>
 *
 * <p>Description: OPENWorks의 메시지 암호화에 사용되는 RSA 알고리즘 모듈</p>
 *
 */

public class NPKIRsaCipher extends RsaCipherSPI {
    /**
     * 현재 지원가능한 암호화 알고리즘 정의
     */
    private static final String[] asCipherAlgo = { "RSA", "RSA-OAEPv2_1" };

    /**
     * 알고리즘을 저장하는 변수
     */
    protected String algorithm = "RSA";

    /**
     * cipher entity
     */
    protected Cipher cipher;

    /**
     * constructor
     */
    public NPKIRsaCipher() {
    }

    /**
     * constructor
     *
     * @param p_algorithm String
     */
    public NPKIRsaCipher(String p_algorithm) {
        // The name is not checked here. An unsupported name fails only in engineInit, reported as
        // sg.cipher.invalidAlgorithm.
        algorithm = p_algorithm;
    }

    /**
     * RSA 알고리즘에서 사용할 컴포넌트를 초기화한다.
     *
     * @param p_certificate 알고리즘 초기화를 위한 사용한는 인증서
     * @exception SGCryptoException 암호화 초기화 과정에 문제 발생한 경우
     */
    public void engineInit(SGCertificate p_certificate) throws SGCryptoException {
        try {
            PublicKey publicKey;

            // A RAWCertificate carries its public key directly. Other certificates are decoded
            // from their encoding to get the key.
            if (p_certificate instanceof RAWCertificate) {
                publicKey = ((RAWCertificate) p_certificate).getPublicKey();
            } else {
                publicKey = SGUtil.getAsn1Decode(p_certificate.getEncoded()).getPublicKey();
            }
            this.engineInit(publicKey);
        } catch (SGException e) {
            SGCryptoException cryptoException = new SGCryptoException("sg.cipher.encryptInitFail", e);
            cryptoException.initCause(e);
            throw cryptoException;
        }
    }

    /**
     * RSA 알고리즘에서 사용할 컴포넌트를 초기화한다.
     *
     * @param p_publicKey 알고리즘 초기화를 위한 사용한는 공개키
     * @exception SGCryptoException 암호화 초기화 과정에 문제 발생한 경우
     */
    public void engineInit(PublicKey p_publicKey) throws SGCryptoException {
        try {
            // A new Cipher is created on each init, so reinitializing discards any buffered input.
            // If the named provider is not installed, the error is sg.common.noSuchProvider.
            cipher = Cipher.getInstance(algorithm, "ZenveTia_advance");

            // A public key is only ever used to encrypt.
            cipher.init(Cipher.ENCRYPT_MODE, p_publicKey);
        } catch (NoSuchAlgorithmException e) {
            Object arguments[] = { algorithm };

            throw new SGCryptoException("sg.cipher.invalidAlgorithm", arguments, e);
        } catch (NoSuchProviderException e) {
            throw new SGCryptoException("sg.common.noSuchProvider", e);
        } catch (NoSuchPaddingException e) {
            throw new SGCryptoException("sg.common.noSuchPadding", e);
        } catch (InvalidKeyException e) {
            throw new SGCryptoException("sg.common.invalidPublicKey", e);
        } catch (Exception e) {
            throw new SGCryptoException("sg.cipher.encryptInitFail", e);
        }
    }

    /**
     * RSA 알고리즘에서 사용할 컴포넌트를 초기화한다.
     *
     * @param p_privateKey 알고리즘 초기화를 위한 사용한는 개인키
     * @exception SGCryptoException 암호화 초기화 과정에 문제 발생한 경우
     */
    public void engineInit(SGPrivateKey p_privateKey) throws SGCryptoException {
        // 2: decrypt mode
        engineInit(2, p_privateKey);
    }

    /**
     * RSA 알고리즘에서 사용할 컴포넌트를 초기화한다.
     *
     * @param p_nMode 암호화를 위한 모드(encrypt, decrypt)
     * @param p_privateKey 알고리즘 초기화를 위한 사용한는 개인키
     * @exception SGCryptoException 암호화 초기화 과정에 문제 발생한 경우
     */
    public void engineInit(int p_nMode, SGPrivateKey p_privateKey) throws SGCryptoException {
        try {
            PrivateKey privateKey;

            // Only NPKIPrivateKey and RAWPrivateKey are unwrapped. A null key fails on getKeyType
            // and ends up as sg.cipher.decryptInitFail.
            if (p_privateKey instanceof NPKIPrivateKey) {
                privateKey = ((NPKIPrivateKey) p_privateKey).getPrivateKey();
            } else if (p_privateKey instanceof RAWPrivateKey) {
                privateKey = ((RAWPrivateKey) p_privateKey).getPrivateKey();
            } else {
                // This exception is caught by the final catch below and rethrown as
                // sg.cipher.decryptInitFail.
                throw new SGCryptoException("invalid PrivateKey Object keyType: "
                    + p_privateKey.getKeyType());
            }

            cipher = Cipher.getInstance(algorithm, "ZenveTia_advance");

            // p_nMode 1: encrypt mode, 2: decrypt mode
            cipher.init(p_nMode == 1 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, privateKey);
        } catch (NoSuchAlgorithmException e) {
            Object arguments[] = { algorithm };

            throw new SGCryptoException("sg.cipher.invalidAlgorithm", arguments, e);
        } catch (NoSuchProviderException e) {
            throw new SGCryptoException("sg.common.noSuchProvider", e);
        } catch (NoSuchPaddingException e) {
            throw new SGCryptoException("sg.common.noSuchPadding", e);
        } catch (InvalidKeyException e) {
            throw new SGCryptoException("sg.cipher.invalidPrivateKey", e);
        } catch (Exception e) {
            throw new SGCryptoException("sg.cipher.decryptInitFail", e);
        }
    }

    /**
     * RSA 알고리즘을 이용하여 메시지를 암호화한다.
     *
     * @param   p_abMessage 암호화할 대상 메시지
     * @return  암호화된 메시지
     * @exception SGCryptoException 암호화 과정에서 문제가 발생한 경우
     */
    public byte[] engineUpdate(byte[] p_abMessage, int p_nOffset, int p_nLength)
        throws SGCryptoException {
        // Guards against update being called before any engineInit.
        if (cipher == null) {
            throw new SGCryptoException("sg.cipher.moduleInitFail");
        }

        try {
            // May return null or an empty array while input is only buffered. The result comes
            // from engineDoFinal.
            return cipher.update(p_abMessage, p_nOffset, p_nLength);
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new SGCryptoException("sg.common.arrayIndexOutOfBounds", e);
        } catch (Exception e) {
            throw new SGCryptoException("sg.cipher.updateFail", e);
        }
    }

    /**
     * RSA 알고리즘을 이용하여 메시지를 암호화한다.
     *
     * @param   p_abMessage 암호화할 대상 메시지
     * @return  암호화된 메시지
     * @exception SGCryptoException 암호화 과정에서 문제가 발생한 경우
     */
    public byte[] engineDoFinal(byte[] p_abMessage, int p_nOffset, int p_nLength)
        throws SGCryptoException {
        try {
            // doFinal returns the cipher to its initialized state, so the same key can process the
            // next message without another init.
            return cipher.doFinal(p_abMessage, p_nOffset, p_nLength);
        } catch (IllegalBlockSizeException e) {
            throw new SGCryptoException("sg.cipher.wrongBlockSize", e);
        } catch (BadPaddingException e) {
            throw new SGCryptoException("sg.common.noSuchPadding", e);
        }
    }

    /**
     * 현재 설정된 암호화 알고리즘이 valid 한지 여부를 판단한다.
     *
     * @return 현재 알고리즘이 유효한 경우 true 유효하지 않은 경우 false
     */
    private boolean isValidAlgorithm(String p_sAlgorithm) {
        boolean bValid = false;

        for (int i = 0; i < asCipherAlgo.length; i++) {
            if (algorithm.equals(asCipherAlgo[i])) {
                bValid = true;
            }
        }

        return bValid;
    }
}
