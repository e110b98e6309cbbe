/*
 * Holds a UTF8String value as content bytes. The string constructor encodes with UTF-8, parse
 * reads the bytes through doDecode, and asString decodes them as UTF-8.
 */
package zenvetia.core.crypto.asn1;

import java.io.UnsupportedEncodingException;

public final class Utf8String extends Asn1Primitive
{
    public Utf8String() {
		tagNum = TAG_UTF8STRING;
    }

    public Utf8String(String s) {
		tagNum = TAG_UTF8STRING;
		try {
		    contents = s.getBytes("UTF8");
		} catch (UnsupportedEncodingException uee) {
			// If the charset is refused, the stack trace is printed and contents stays null.
			uee.printStackTrace();
		}
    }

    public static Asn1Object parse(byte[] in, int[] pos)
    		throws Asn1Exception
    {
		Utf8String us = new Utf8String();
		us.doDecode(in, pos);
		return us;
    }

    public final String asString() {
		String str = null;
		try {
		    str = new String(contents, "UTF8");
		} catch (UnsupportedEncodingException uee) {
			uee.printStackTrace();
		}

		return str;
    }

    public final void info(int n) {
		depth = n + 1;
		spit();
		System.out.print("UTF8 STRING ");
		// Unlike asString, this decodes with the platform default charset.
		System.out.println(new String(contents));
    }

}
