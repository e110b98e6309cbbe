/*
 * Decodes a policy constraints extension, reading the context-tagged [0] and [1] integers into
 * requireExplicitPolicy and inhibitPolicyMapping for the getters.
 */
package zenvetia.core.crypto.x509.ext;

import java.math.BigInteger;
import java.util.Vector;

import zenvetia.core.crypto.asn1.Asn1Exception;
import zenvetia.core.crypto.asn1.Asn1Object;
import zenvetia.core.crypto.asn1.Asn1Primitive;
import zenvetia.core.crypto.asn1.Sequence;
import zenvetia.core.crypto.x509.Extension;

public class PolicyConstraints extends Extension
{
	private int intRequireExplicitPolicy;
	private int intInhibitPolicyMapping;
    public PolicyConstraints(Object obj) throws Asn1Exception
    {
        super(obj);
        Sequence sequence = (Sequence)Asn1Object.decode(value);
        Vector vector = sequence.getComponents();
        // Components may come in any order; a repeated tag overwrites the earlier value, and a
        // missing one leaves its field at 0. Any tag other than 0 or 1 throws.
        for(int i = 0; i < vector.size(); i++)
        {
            Asn1Object asn1object = (Asn1Object)vector.get(i);
            if(asn1object.getTagNumber() == 0){
                Asn1Primitive asn1objectoid = (Asn1Primitive)vector.get(i);
                byte[] aoid = asn1objectoid.getBytes();
                // The tagged content bytes are read as a signed integer, so {0x02} gives 2, and
                // intValue keeps only the low 32 bits.
                BigInteger bi=new BigInteger(aoid);
                intRequireExplicitPolicy=bi.intValue();
                continue;
            } else            
            if(asn1object.getTagNumber() == 1){
                Asn1Primitive asn1objectoid = (Asn1Primitive)vector.get(i);
                byte[] aoid = asn1objectoid.getBytes();
                BigInteger bi=new BigInteger(aoid);
                intInhibitPolicyMapping=bi.intValue();
            }
            else
                throw new Asn1Exception("Bad PolicyConstraints info...");
        }
    }
    
    public int getRequireExplicitPolicy(){
    	return this.intRequireExplicitPolicy;
    }
    
    public int getInhibitPolicyMapping(){
    	return this.intInhibitPolicyMapping;
    }
}
