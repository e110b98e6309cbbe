/*
 * Decodes the inhibitAnyPolicy extension value as an INTEGER and stores it as an int for
 * getInhibitAnyPolicy.
 */
package zenvetia.core.crypto.x509.ext;

import java.math.BigInteger;

import zenvetia.core.crypto.asn1.Asn1Exception;
import zenvetia.core.crypto.asn1.Asn1Object;
import zenvetia.core.crypto.asn1.Asn1Integer;
import zenvetia.core.crypto.x509.Extension;

public class InhibitAnyPolicy extends Extension
{
	private int intInhibitAnyPolicy;
    public InhibitAnyPolicy(Object obj) throws Asn1Exception
    {
        super(obj);
        // SkipCerts is an INTEGER; BigInteger reads its content bytes as signed two's complement.
        Asn1Integer asn1octetstring = (Asn1Integer)Asn1Object.decode(value);
        byte[] aoid = asn1octetstring.getBytes();

        BigInteger bi=new BigInteger(aoid);        
        // intValue keeps the low 32 bits; content bytes {0x01, 0x00} give 256, and {0xFF} gives
        // -1.
        intInhibitAnyPolicy=bi.intValue();
    }
    
    public int getInhibitAnyPolicy(){
    	return this.intInhibitAnyPolicy;
    }
}
