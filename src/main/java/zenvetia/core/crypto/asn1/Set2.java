/*
 * Marks a constructed value as a SET; decode creates one and fills it through the inherited
 * doDecode.
 */
package zenvetia.core.crypto.asn1;

public class Set2 extends Asn1Constructed
{
    public Set2() {
	tagNum = TAG_SETOF;
	typeName = "SET";
    }


    public static Asn1Object decode(byte[] in, int[] pos)
		throws Asn1Exception
    {
	Set2 set = new Set2();
	set.doDecode(in, pos);
	return set;
    }

}
