/*
 * Configures RSAwithAnyMD with a SHA-256 MessageDigest from the provider named by
 * ZenveTia.getProviderName(), and sets the inherited mdOid string first.
 */
package zenvetia.core.provider.rsa;

import java.security.MessageDigest;
import zenvetia.core.provider.ZenveTia;

public class RSAwithSHA2 extends RSAwithAnyMD {
    public RSAwithSHA2() {
        super();

        mdOid = "2.16.840.1.101.3.4.2.1";
        try {
            md = MessageDigest.getInstance("SHA-256", ZenveTia.getProviderName());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
