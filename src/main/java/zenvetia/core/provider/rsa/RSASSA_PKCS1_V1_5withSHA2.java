/*
 * Configures RSAPKCS1V1_5Signature for PKCS#1 v1.5 signatures over SHA-256 by setting the
 * inherited digest OID, scheme name, MessageDigest and EMSA encoder.
 */
package zenvetia.core.provider.rsa;

import java.security.MessageDigest;
import zenvetia.core.provider.ZenveTia;
import zenvetia.core.provider.rsa.sig.EMSA_PKCS1_V1_5;
import zenvetia.core.provider.rsa.sig.RSAPKCS1V1_5Signature;

/**
 * RSA sign SHA256.
 */
public class RSASSA_PKCS1_V1_5withSHA2 extends RSAPKCS1V1_5Signature {
    public RSASSA_PKCS1_V1_5withSHA2() {
        super();

        // mdOid is assigned outside the try, so it is set even if a lookup below throws.
        mdOid = "2.16.840.1.101.3.4.2.1";
        try {
            schemeName = "rsa-pkcs1-v1.5";
            md = MessageDigest.getInstance("SHA-256", ZenveTia.getProviderName());
            pkcs1 = EMSA_PKCS1_V1_5.getInstance("SHA-256");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
