package com.ellazo.tls;

import com.sg.welleza.api.key.SGCertificate;

/**
 * <pre>
 * TLS에서 사용되는 SGCertification 객체를 검증하기 위한 인터페이스이다.
 * </pre>
 */
public interface CertificateVerifyer {
    /**
     * Returns true when the given certificate path is accepted.
     */
    public boolean isValid(SGCertificate[] certs);
}
