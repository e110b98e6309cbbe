/*
 * Decodes the Netscape certificate type extension. The superclass constructor fills value, and
 * bits then decodes value as a BIT STRING and keeps its first byte as type, which toString prints
 * in binary.
 */
package zenvetia.core.crypto.x509.ext;

import zenvetia.core.crypto.asn1.Asn1BitString;
import zenvetia.core.crypto.asn1.Asn1Exception;
import zenvetia.core.crypto.asn1.Asn1Object;
import zenvetia.core.crypto.x509.Extension;

/**
 * The Netscape certificate type extension (2.16.840.1.113730.1.1), a BIT STRING like KeyUsage.
 */
public class NetscapeCertType extends Extension
{
	private int type;

	public NetscapeCertType(byte[] encoded) throws Asn1Exception
	{
		super(encoded);
		type = bits();
	}

	public NetscapeCertType(Object obj) throws Asn1Exception
	{
		super(obj);
		type = bits();
	}

	private int bits() throws Asn1Exception
	{
		byte[] bits = ((Asn1BitString) Asn1Object.decode(value)).getBytes();
		// An empty bit string gives 0, and bytes after the first are ignored.
		return bits.length > 0 ? bits[0] & 0xFF : 0;
	}

	public String toString()
	{
		return "NetscapeCertType extension:\n\t" + Integer.toBinaryString(type) + "\n";
	}
}
