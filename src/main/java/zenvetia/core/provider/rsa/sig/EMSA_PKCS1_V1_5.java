/*
 * Resolves a digest name to its OID once, in getInstance, and keeps it. encode then wraps a hash
 * with that OID into a DER DigestInfo and hands it to RSAwithAnyMD.pad, which pads it to emLen
 * bytes.
 */
package zenvetia.core.provider.rsa.sig;

import java.security.SignatureException;

import zenvetia.core.crypto.asn1.Asn1OctetString;
import zenvetia.core.crypto.asn1.Sequence;
import zenvetia.core.crypto.x509.AlgorithmId;
import zenvetia.core.provider.oid.OID;
import zenvetia.core.provider.rsa.RSAwithAnyMD;

/**
 * EMSA-PKCS1-v1_5 encoding (RFC 3447 §9.2) for one digest algorithm.
 */
public class EMSA_PKCS1_V1_5
{
	private String mdOid;

	private EMSA_PKCS1_V1_5(String mdOid)
	{
		this.mdOid = mdOid;
	}

	public static EMSA_PKCS1_V1_5 getInstance(String mdName)
	{
		String oid = OID.getAlgOid(mdName);
		// An unknown name fails here, so encode never builds an AlgorithmId from a null OID.
		if (oid == null)
			throw new IllegalArgumentException("Unknown digest " + mdName);
		return new EMSA_PKCS1_V1_5(oid);
	}

	/**
	 * EM = 00 01 FF..FF 00 || DigestInfo(mHash), emLen bytes.
	 */
	public byte[] encode(byte[] mHash, int emLen) throws SignatureException
	{
		Sequence digestInfo = new Sequence();
		digestInfo.addComponent(new AlgorithmId(mdOid));
		digestInfo.addComponent(new Asn1OctetString(mHash));
		return RSAwithAnyMD.pad(digestInfo.encode(), emLen);
	}
}
