/*
 * RSAwithAnyMD subclass whose constructor sets only mdOid and obtains no MessageDigest.
 */
package zenvetia.core.provider.rsa;

public class RawRSA extends RSAwithAnyMD {
    public RawRSA() {
        super();

        mdOid = "";
    }
}
