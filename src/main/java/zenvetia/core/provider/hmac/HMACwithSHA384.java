/*
 * Binds HMACwithAnyCore to SHA-384, with L set to 48 bytes. Keys over its 128-byte block are
 * hashed first.
 */
package zenvetia.core.provider.hmac;

import java.security.MessageDigest;
import zenvetia.core.provider.ZenveTia;

public class HMACwithSHA384 extends HMACwithAnyCore 
{
	public HMACwithSHA384() 
	{
		try 
		{
			md = MessageDigest.getInstance("SHA-384", ZenveTia.getProviderName());
			L = 48;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
}
