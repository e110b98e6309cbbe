/*
 * Configures RSAPSSSignature for PSS signatures over SHA-1 by setting the inherited digest OID,
 * scheme name, MessageDigest, EMSA_PSS encoder and salt length.
 */
package zenvetia.core.provider.rsa;

import java.security.MessageDigest;
import zenvetia.core.provider.ZenveTia;
import zenvetia.core.provider.rsa.sig.EMSA_PSS;
import zenvetia.core.provider.rsa.sig.RSAPSSSignature;

public class RSASSAwithSHA1 extends RSAPSSSignature {
    public RSASSAwithSHA1() {
        super();

        mdOid = "1.3.14.3.2.26";
        try {
            schemeName = "rsa-pss";
            md = MessageDigest.getInstance("SHA1", ZenveTia.getProviderName());
            pss = EMSA_PSS.getInstance("SHA1");
            // The 20-byte salt matches the SHA-1 output length.
            sLen = 20;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
