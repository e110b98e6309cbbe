/*
 * Configures RSAPSSSignature for PSS signatures over SHA-256 by setting the inherited digest OID,
 * scheme name, MessageDigest, EMSA_PSS encoder and salt length.
 */
package zenvetia.core.provider.rsa;

import java.security.MessageDigest;
import zenvetia.core.provider.ZenveTia;
import zenvetia.core.provider.rsa.sig.EMSA_PSS;
import zenvetia.core.provider.rsa.sig.RSAPSSSignature;

public class RSASSAwithSHA2 extends RSAPSSSignature {
    public RSASSAwithSHA2() {
        super();

        mdOid = "2.16.840.1.101.3.4.2.1";
        try {
            schemeName = "rsa-pss";
            md = MessageDigest.getInstance("SHA-256", ZenveTia.getProviderName());
            pss = EMSA_PSS.getInstance("SHA-256");
            // The 32-byte salt matches the SHA-256 output length.
            sLen = 32;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
