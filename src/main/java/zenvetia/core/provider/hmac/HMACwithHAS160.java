/*
 * Binds the HMAC superclass to the provider's HAS160 digest, setting L to its 20-byte output. A
 * lookup failure is printed, not thrown.
 */
package zenvetia.core.provider.hmac;

import java.security.MessageDigest;
import zenvetia.core.provider.ZenveTia;

/**
 * Implementacion HMAC RFC 2104.
 */
public final class HMACwithHAS160 extends HMACwithAnyMD 
{
	
	public HMACwithHAS160() 
	{
		try 
		{
			md = MessageDigest.getInstance("HAS160", ZenveTia.getProviderName());
			L = 20;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
}
