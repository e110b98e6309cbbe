package zenvetia.core.provider.hmac;

/**
 * HMAC (RFC 2104) over a digest with a 64-byte block: MD5, SHA-1, SHA-224, SHA-256, HAS-160.
 */
public class HMACwithAnyMD extends HMACwithAnyCore
{
	public HMACwithAnyMD()
	{
		// HMAC pads or hashes the key to the digest's block length. This is 64 bytes for each
		// digest listed.
		blockLen = 64;
	}
}
