/*
 * Configures RSAwithAnyMD with a SHA-1 MessageDigest from the provider named by
 * ZenveTia.getProviderName(), and sets the inherited mdOid string first.
 */
package zenvetia.core.provider.rsa;

import java.security.MessageDigest;
import zenvetia.core.provider.ZenveTia;

public class RSAwithSHA1 extends RSAwithAnyMD {
    public RSAwithSHA1() {
        super();

        mdOid = "1.3.14.3.2.26";
        try {
            md = MessageDigest.getInstance("SHA1", ZenveTia.getProviderName());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
