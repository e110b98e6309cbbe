package com.ellazo.security.util;

/**
 * The object identifier table under the name this tree imports; it is the ZenveTia provider's
 * table, zenvetia.core.provider.oid.OID.
 */
public final class OID
{
	private OID()
	{
	}

	public static String getAlgName(String oid)
	{
		// Plain delegation, so unknown names and OIDs behave exactly as the provider's table does.
		return zenvetia.core.provider.oid.OID.getAlgName(oid);
	}

	public static String getAlgOid(String name)
	{
		return zenvetia.core.provider.oid.OID.getAlgOid(name);
	}
}
