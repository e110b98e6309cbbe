/*
 * Configures RSAwithAnyMD with a HAS160 MessageDigest from the provider named by
 * ZenveTia.getProviderName(); any exception from that lookup is caught and printed.
 */
package zenvetia.core.provider.rsa;

import java.security.MessageDigest;
import zenvetia.core.provider.ZenveTia;

public class RSAwithHAS160 extends RSAwithAnyMD {
    public RSAwithHAS160() {
        super();
        mdOid = "";
        try {
            md = MessageDigest.getInstance("HAS160", ZenveTia.getProviderName());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
