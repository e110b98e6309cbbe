/*
 * Binds the HMAC superclass to the provider's SHA-1 digest, setting L to its 20-byte output
 * length.
 */
package zenvetia.core.provider.hmac;

import java.security.MessageDigest;
import zenvetia.core.provider.ZenveTia;

public final class HMACwithSHA1 extends HMACwithAnyMD 
{
	public HMACwithSHA1() 
	{
		try 
		{
			md = MessageDigest.getInstance("SHA-1", ZenveTia.getProviderName());
			L = 20;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
}
