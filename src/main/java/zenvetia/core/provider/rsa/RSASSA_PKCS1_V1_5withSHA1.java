/*
 * Configures RSAPKCS1V1_5Signature for PKCS#1 v1.5 signatures over SHA-1 by setting the inherited
 * digest OID, scheme name, MessageDigest and EMSA encoder.
 */
package zenvetia.core.provider.rsa;

import java.security.MessageDigest;
import zenvetia.core.provider.ZenveTia;
import zenvetia.core.provider.rsa.sig.EMSA_PKCS1_V1_5;
import zenvetia.core.provider.rsa.sig.RSAPKCS1V1_5Signature;

/**
 * RSA sign SHA1.
 */
public class RSASSA_PKCS1_V1_5withSHA1 extends RSAPKCS1V1_5Signature {
    public RSASSA_PKCS1_V1_5withSHA1() {
        super();

        // mdOid is assigned outside the try, so it is set even if a lookup below throws.
        mdOid = "1.3.14.3.2.26";
        try {
            schemeName = "rsa-pkcs1-v1.5";
            md = MessageDigest.getInstance("SHA1", ZenveTia.getProviderName());
            pkcs1 = EMSA_PKCS1_V1_5.getInstance("SHA1");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
