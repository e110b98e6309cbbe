package zenvetia.core.crypto.x509;

import zenvetia.core.crypto.asn1.Asn1Boolean;
import zenvetia.core.crypto.asn1.Asn1Exception;
import zenvetia.core.crypto.asn1.Asn1OctetString;
import zenvetia.core.crypto.asn1.ObjectIdentifier;
import zenvetia.core.crypto.asn1.Sequence;

/**
 * An X.509 extension:
 * <pre>
 * Extension ::= SEQUENCE {
 *      extnID      OBJECT IDENTIFIER,
 *      critical    BOOLEAN DEFAULT FALSE,
 *      extnValue   OCTET STRING }
 * </pre>
 * The subclasses in ext decode {@link #value}, the content of extnValue.
 */
public class Extension extends Sequence
{
	protected String extnID;
	protected boolean critical;
	/** The extension value of an extension built by code. */
	protected byte[] extnValue;
	/** The content of the extnValue OCTET STRING of a decoded extension. */
	protected byte[] value;

	public Extension()
	{
	}

	public Extension(byte[] encoded) throws Asn1Exception
	{
		// doDecode fills components; read then maps them by position.
		doDecode(encoded);
		read();
	}

	public Extension(Object obj) throws Asn1Exception
	{
		// Rejects anything that is not a Sequence before re-encoding it and decoding it again.
		if (!(obj instanceof Sequence))
			throw new Asn1Exception("Bad Extension info...");
		doDecode(((Sequence) obj).encode());
		read();
	}

	private void read() throws Asn1Exception
	{
		try
		{
			extnID = ((ObjectIdentifier) components.elementAt(0)).format();
			Object second = components.elementAt(1);
			// critical is optional (DEFAULT FALSE). When the second element is not a BOOLEAN, it
			// is the extnValue and critical stays false.
			if (second instanceof Asn1Boolean)
			{
				critical = ((Asn1Boolean) second).getValue();
				second = components.elementAt(2);
			}
			value = ((Asn1OctetString) second).getOctets();
		}
		catch (RuntimeException e)
		{
			// Wrong element types or missing elements (ClassCastException, index errors) are
			// reported as one Asn1Exception.
			throw new Asn1Exception("Bad Extension info...");
		}
	}

	public String getExtnID()
	{
		return extnID;
	}

	public boolean isCritical()
	{
		return critical;
	}

	/**
	 * The extension's value (the content of extnValue).
	 */
	public byte[] getValue()
	{
		// A decoded value takes precedence; an extension built in code falls back to extnValue.
		return value != null ? value : extnValue;
	}

	public String printHex(byte[] bytes)
	{
		// null prints as an empty string.
		if (bytes == null)
			return "";
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < bytes.length; i++)
		{
			if (i > 0)
				sb.append(':');
			// Two lowercase hex digits per byte, separated by colons. For example, {0x0A, 0xFF}
			// gives "0a:ff".
			sb.append(Character.forDigit((bytes[i] >> 4) & 0xF, 16)).append(Character.forDigit(bytes[i] & 0xF, 16));
		}
		return sb.toString();
	}

	public String toString()
	{
		return "Extension " + extnID + (critical ? " (critical)" : "") + ":\n\t" + printHex(getValue()) + "\n";
	}
}
