package zenvetia.core.provider.oid;

import java.util.HashMap;
import java.util.Map;

/**
 * One table of object identifiers and the names the ZenveTia provider registers them under
 * (digests, signatures, ciphers "ALG/MODE", PBE schemes, key algorithms) and the X.500 attribute
 * types.
 */
public final class OID
{
	/**
	 * names maps an identifier to its primary name. oids maps an upper-cased name or alias to its
	 * identifier.
	 */
	private static final Map<String, String> names = new HashMap<String, String>();
	private static final Map<String, String> oids = new HashMap<String, String>();

	private static void put(String oid, String name, String... aliases)
	{
		names.put(oid, name);
		// Keys are upper-cased so lookups ignore case. A name or alias given twice maps to the
		// identifier of the later put.
		oids.put(name.toUpperCase(), oid);
		for (String alias : aliases)
			oids.put(alias.toUpperCase(), oid);
	}

	static
	{
		// X.500 attribute types, under the short names used in distinguished-name strings.
		put("2.5.4.3", "cn", "CommonName");
		put("2.5.4.4", "sn", "Surname");
		put("2.5.4.5", "SerialNumber");
		put("2.5.4.6", "c", "Country");
		put("2.5.4.7", "l", "Locality");
		put("2.5.4.8", "st", "State");
		put("2.5.4.9", "street");
		put("2.5.4.10", "o", "Organization");
		put("2.5.4.11", "ou", "OrganizationalUnit");
		put("2.5.4.12", "title");
		put("1.2.840.113549.1.9.1", "EmailAddress", "E");
		put("0.9.2342.19200300.100.1.25", "dc");

		put("1.2.840.113549.2.5", "MD5");
		put("1.3.14.3.2.26", "SHA1", "SHA-1", "SHA");
		put("2.16.840.1.101.3.4.2.4", "SHA224", "SHA-224");
		put("2.16.840.1.101.3.4.2.1", "SHA256", "SHA-256", "SHA2");
		put("2.16.840.1.101.3.4.2.2", "SHA384", "SHA-384");
		put("2.16.840.1.101.3.4.2.3", "SHA512", "SHA-512");
		put("1.2.410.200004.1.2", "HAS160", "HAS-160");

		put("1.2.840.113549.1.1.1", "RSA");
		put("1.2.840.113549.1.1.4", "MD5withRSA");
		put("1.2.840.113549.1.1.5", "SHA1withRSA", "SHA-1withRSA", "SHA1withRSAEncryption");
		put("1.2.840.113549.1.1.11", "SHA256withRSA", "SHA-256withRSA", "SHA2withRSA", "SHA256withRSAEncryption");
		put("1.2.840.113549.1.1.10", "SHA2withRSASSAv2_1-PSS", "RSASSA-PSS");
		put("1.2.840.10040.4.1", "DSA");
		put("1.2.840.10040.4.3", "SHA-1/DSA", "SHA1withDSA");

		put("1.2.840.113549.2.7", "HMACwithSHA1");
		put("1.2.840.113549.2.9", "HMACwithSHA256");

		// Ciphers are named "ALG/MODE"; the bare algorithm name is an alias for the same
		// identifier.
		put("1.2.410.200004.1.4", "SEED/CBC", "SEED");
		put("1.2.840.113549.3.7", "DESede/CBC", "DESede", "3DES");
		put("2.16.840.1.101.3.4.1.42", "AES256/CBC", "AES256");
		put("1.2.410.200046.1.1.2", "ARIA/CBC", "ARIA");

		put("1.2.410.200004.1.15", "PBEwithSHA1andSEED-CBC2");
		put("1.2.840.113549.1.5.3", "PBEwithMD5andDES-CBC");
		put("1.2.840.113549.1.12.1.3", "PBEwithSHAandDESede-CBC");
		put("1.2.840.113549.1.5.13", "PBES2");
	}

	private OID()
	{
	}

	/**
	 * The provider's name for an object identifier, or the identifier itself when the table has
	 * no name for it.
	 */
	public static String getAlgName(String oid)
	{
		String name = names.get(oid);
		// Callers cannot tell an unknown identifier from a known name except by comparing the
		// result with the input.
		return name == null ? oid : name;
	}

	/**
	 * The object identifier of a name (any case, aliases too); a dotted identifier is returned as
	 * it is, an unknown name gives null.
	 */
	public static String getAlgOid(String name)
	{
		if (name == null)
			return null;
		String oid = oids.get(name.toUpperCase());
		// At least two dotted numeric arcs are needed. "1.2.3" is returned unchanged, while "1" or
		// "1.x" gives null.
		if (oid == null && name.matches("[0-9]+(\\.[0-9]+)+"))
			return name;
		return oid;
	}
}
