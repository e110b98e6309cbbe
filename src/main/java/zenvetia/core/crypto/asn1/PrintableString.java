/*
 * Holds a PrintableString value as raw bytes. The bytes come either from a Java string or from
 * doDecode in parse, and are turned back into text with the platform default charset.
 */
package zenvetia.core.crypto.asn1;

public final class PrintableString extends Asn1Primitive
{
    public PrintableString() {
	tagNum = TAG_PRINTABLESTRING;
    }   

    public PrintableString(String s) {
	tagNum = TAG_PRINTABLESTRING;
	contents = s.getBytes();
    }


    public static Asn1Object parse(byte[] in, int[] pos)
    		throws Asn1Exception
    {
	PrintableString ps = new PrintableString();
	ps.doDecode(in, pos);
	return ps;
    }


    public final String asString() {
	return new String(contents);
    }


    public final void info(int n) {
        depth = n + 1;
        spit();
        System.out.print("PRINTABLE STRING ");
	System.out.println(new String(contents));
    }

}
