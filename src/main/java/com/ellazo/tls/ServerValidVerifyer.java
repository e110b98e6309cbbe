package com.ellazo.tls;

import com.sg.welleza.api.key.SGCertificate;

/**
 * <pre>
 * 서버 인증서를 검증하지 않을 경우 사용한다.
 * </pre>
 */
public class ServerValidVerifyer implements CertificateVerifyer {

    /**
     * Accepts every path. The certificates are never inspected.
     */
    public boolean isValid(SGCertificate[] path) {


        return true;
    }

}
