package com.ellazo.security.util;

/**
 * The provider's table of object identifiers and algorithm names, zenvetia.core.provider.oid.OID.
 */
public class OID {

    public static String getAlgName(String oid) {
        return zenvetia.core.provider.oid.OID.getAlgName(oid);
    }

    public static String getAlgOid(String name) {
        return zenvetia.core.provider.oid.OID.getAlgOid(name);
    }
}
