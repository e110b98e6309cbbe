/*
 * Binds HMACwithAnyCore to SHA-512, with L set to 64 bytes. Keys over its 128-byte block are
 * hashed first.
 */
package zenvetia.core.provider.hmac;

import java.security.MessageDigest;
import zenvetia.core.provider.ZenveTia;

public class HMACwithSHA512 extends HMACwithAnyCore 
{
	public HMACwithSHA512() 
	{
		try 
		{
			md = MessageDigest.getInstance("SHA-512", ZenveTia.getProviderName());
			L = 64;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
}
