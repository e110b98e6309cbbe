/*
 * Marks a constructed value as a SEQUENCE; decode creates one and fills it from the bytes at pos
 * through the inherited doDecode.
 */
package zenvetia.core.crypto.asn1;

public class Sequence extends Asn1Constructed
{
    public Sequence() {
    	tagNum = TAG_SEQUENCE;
    	typeName = "SEQUENCE";
    }


    public static Asn1Object decode(byte[] in, int[] pos)
	    throws Asn1Exception
    {
	Sequence seq = new Sequence();
	seq.doDecode(in, pos);
	return seq;
    }

}
