/*
 * Binds the HMAC superclass to the provider's SHA-224 digest, setting L to its 28-byte output
 * length.
 */
package zenvetia.core.provider.hmac;

import java.security.MessageDigest;
import zenvetia.core.provider.ZenveTia;

public class HMACwithSHA224 extends HMACwithAnyMD 
{
	public HMACwithSHA224() 
	{
		try 
		{
			md = MessageDigest.getInstance("SHA-224", ZenveTia.getProviderName());
			L = 28;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
}
