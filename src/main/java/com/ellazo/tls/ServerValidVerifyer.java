package com.ellazo.tls;

import com.ellazo.crypto.config.CryptoConfig;
import com.sg.welleza.api.key.SGCertificate;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * <pre>
 * 서버 인증서가 설정된 신뢰 기관(crypto-config CertValidation, TrustAnchor)까지 경로를 이루는지 검증한다.
 * 설정이 없으면 어떤 서버도 신뢰하지 않는다. 폐지 여부(CRL)는 확인하지 않는다.
 * </pre>
 */
public class ServerValidVerifyer implements CertificateVerifyer {

    public boolean isValid(SGCertificate[] path) {
        CryptoConfig config = CryptoConfig.getInstance();
        if (config == null || config.getCertValidation() == null) {
            return false;
        }
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            Set anchors = new HashSet();
            List files = config.getCertValidation().getTrustAnchors();
            for (int i = 0; i < files.size(); i++) {
                try (InputStream in = new FileInputStream((String) files.get(i))) {
                    anchors.add(new TrustAnchor((X509Certificate) cf.generateCertificate(in), null));
                }
            }
            List chain = new ArrayList();
            for (int i = 0; i < path.length; i++) {
                chain.add(cf.generateCertificate(new ByteArrayInputStream(path[i].getEncoded())));
            }
            PKIXParameters params = new PKIXParameters(anchors);
            params.setRevocationEnabled(false);
            CertPathValidator.getInstance("PKIX").validate(cf.generateCertPath(chain), params);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

}
