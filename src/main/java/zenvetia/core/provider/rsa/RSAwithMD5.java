/*
 * Configures RSAwithAnyMD with an MD5 MessageDigest from the provider named by
 * ZenveTia.getProviderName(), and sets the inherited mdOid string first.
 */
package zenvetia.core.provider.rsa;

import java.security.MessageDigest;
import zenvetia.core.provider.ZenveTia;

public class RSAwithMD5 extends RSAwithAnyMD {
    public RSAwithMD5() {
        super();

        mdOid = "1.2.840.113549.2.5";
        try {
            md = MessageDigest.getInstance("MD5", ZenveTia.getProviderName());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
