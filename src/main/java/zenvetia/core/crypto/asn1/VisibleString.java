/*
 * Holds a VisibleString value as raw content bytes read by parse through doDecode; info prints
 * them decoded with the platform default charset.
 */
package zenvetia.core.crypto.asn1;

public final class VisibleString extends Asn1Primitive
{
    public VisibleString() {
		tagNum = TAG_VISIBLESTRING;
    }

    public static Asn1Object parse(byte[] in, int[] pos)
    		throws Asn1Exception
    {
		VisibleString vs = new VisibleString();
		vs.doDecode(in, pos);
		return vs;
    }

    public final void info(int n) {
		depth = n + 1;
		spit();
		System.out.print("VISIBLE STRING ");
		System.out.println(new String(contents));
    }
}
