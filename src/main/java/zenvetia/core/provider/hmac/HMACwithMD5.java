/*
 * Binds the HMAC superclass to the provider's MD5 digest, setting L to its 16-byte output length.
 */
package zenvetia.core.provider.hmac;

import java.security.MessageDigest;
import zenvetia.core.provider.ZenveTia;

public final class HMACwithMD5 extends HMACwithAnyMD 
{
	public HMACwithMD5() 
	{
		try 
		{
			md = MessageDigest.getInstance("MD5", ZenveTia.getProviderName());
			L = 16;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
}
