package zenvetia.core.crypto.x509.ext;

import java.math.BigInteger;

import zenvetia.core.crypto.asn1.Asn1Exception2;
import zenvetia.core.crypto.asn1.Asn1Object;
import zenvetia.core.crypto.asn1.Asn1OctetString;
import zenvetia.core.crypto.x509.Extension;

public class InhibitAnyPolicy extends Extension
{
	private int intInhibitAnyPolicy;
    public InhibitAnyPolicy(Object obj) throws Asn1Exception2
    {
        super(obj);
        // SkipCerts is read as the content bytes of an OCTET STRING, and BigInteger treats them as
        // signed two's complement.
        Asn1OctetString asn1octetstring = (Asn1OctetString)Asn1Object.decode(value);
        byte[] aoid = asn1octetstring.getBytes();

        BigInteger bi=new BigInteger(aoid);        
        // intValue keeps only the low 32 bits, so larger values wrap around.
        intInhibitAnyPolicy=bi.intValue();
    }
    
    public int getInhibitAnyPolicy(){
    	return this.intInhibitAnyPolicy;
    }
}
