/*
 * Reads a TLS Certificate message body from a stream into an array of certificates, turning each
 * DER blob into an object through the NPKI certificate factory. Instances come only from parse,
 * and getCerts hands out a copy of the array.
 */
package com.ellazo.tls;

import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Certificate (밑에 구분선 참조) 메세지를 바이트 배열로 부터 생성한다.
 *
 * 설계 및 특이 사항:
 * struct {
 *   ASN.1Cert certificate_list<1..2^24-1>;
 * } Certificate;
 */
public class CertificateParser {

    protected SGCertificate[] certs;

    protected static CertificateParser parse(InputStream is) throws IOException {

        //인증서들의 길이 합
        int len = TlsUtils.readUint24(is);

        //각각의 인증서를 바이트 배열로 얻어서 Certificate 객체로 생성한다.
        Vector cs = new Vector();
        // Each entry uses its own length plus its 3-byte length prefix; for example a 1003-byte
        // list holding one 1000-byte certificate drops to 0 after one pass. A total of 0 gives an
        // empty array.
        while (len > 0) {

            int c = TlsUtils.readUint24(is);
            len -= (c + 3);
            byte[] cert = new byte[c];
            TlsUtils.readFully(cert, is);
            try {
                SGCertificateFactory cf = SGCertificateFactory
                        .getInstance("NPKI");
                cs.add(cf.generateCertificate(cert));
            } catch (SGCryptoException e) {
                // Factory failures leave as an unchecked IllegalArgumentException, not an
                // IOException.
                throw new IllegalArgumentException(e.getMessage());
            }
        }
        SGCertificate[] certs = new SGCertificate[cs.size()];
        for (int i = 0; i < cs.size(); i++) {
            certs[i] = (SGCertificate) cs.elementAt(i);
        }
        return new CertificateParser(certs);
    }

    private CertificateParser(SGCertificate[] certs){
        this.certs = certs;
    }

    public SGCertificate[] getCerts(){
        SGCertificate[] result = new SGCertificate[certs.length];
        System.arraycopy(certs,0,result,0,certs.length);
        return result;
    }
}
