package com.ellazo.tls;

import com.sg.welleza.api.crypto.impl.DefaultTrustAnchor;
import com.sg.welleza.api.key.SGCertificate;

import java.io.ByteArrayInputStream;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.util.ArrayList;
import java.util.List;

/**
 * <pre>
 * 서버 인증서가 설정된 신뢰 기관(crypto-config CertValidation, TrustAnchor)까지 경로를 이루는지 검증한다.
 * 설정이 없으면 어떤 서버도 신뢰하지 않는다. 폐지 여부(CRL)는 확인하지 않는다.
 * </pre>
 */
public class ServerValidVerifyer implements CertificateVerifyer {

    public boolean isValid(SGCertificate[] path) {
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            List chain = new ArrayList();
            for (int i = 0; i < path.length; i++) {
                chain.add(cf.generateCertificate(new ByteArrayInputStream(path[i].getEncoded())));
            }
            // without a configured anchor the parameters can't be made, and no server is trusted
            PKIXParameters params = new PKIXParameters(DefaultTrustAnchor.getInstance().getTrustAnchors());
            params.setRevocationEnabled(false);
            CertPathValidator.getInstance("PKIX").validate(cf.generateCertPath(chain), params);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

}
