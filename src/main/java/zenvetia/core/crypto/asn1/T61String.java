/*
 * Holds a T61String value as raw content bytes read by parse through doDecode; asString and info
 * turn them into text with the platform default charset.
 */
package zenvetia.core.crypto.asn1;

public final class T61String extends Asn1Primitive
{
    public T61String() {
	tagNum = TAG_T61STRING;
    }


    public static Asn1Object parse(byte[] in, int[] pos)
		throws Asn1Exception
    {
	T61String t61 = new T61String();
	t61.doDecode(in, pos);
	return t61;
    }


    public final String asString() {
	return new String(contents);
    }


    public final void info(int n) {
        depth = n + 1;
        spit();
        System.out.print("T61 STRING ");
	System.out.println(new String(contents));
    }


}
