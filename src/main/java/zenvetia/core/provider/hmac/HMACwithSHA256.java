/*
 * Binds the HMAC superclass to the provider's SHA-256 digest, setting L to its 32-byte output
 * length.
 */
package zenvetia.core.provider.hmac;

import java.security.MessageDigest;
import zenvetia.core.provider.ZenveTia;

public class HMACwithSHA256 extends HMACwithAnyMD 
{
	public HMACwithSHA256() 
	{
		try 
		{
			md = MessageDigest.getInstance("SHA-256", ZenveTia.getProviderName());
			L = 32;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
}
