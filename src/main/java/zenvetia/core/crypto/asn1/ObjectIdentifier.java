/*
 * Represents an ASN.1 object identifier as its encoded content bytes. The string constructor
 * builds those bytes from dotted decimal arcs, parse fills them from an encoding through doDecode,
 * and format turns them back into dotted form for info to print.
 */
package zenvetia.core.crypto.asn1;

import java.util.StringTokenizer;

public final class ObjectIdentifier extends Asn1Primitive
{
    public ObjectIdentifier() {
	tagNum = TAG_OID;
    }


    /**
     * Needs at least two arcs, because fewer leave subIds[1] out of range; a non-numeric arc makes
     * parseInt throw.
     */
    public ObjectIdentifier(String oidName) {
        tagNum = TAG_OID;
        StringTokenizer st = new StringTokenizer(oidName, "." , false);
        int ncnt = st.countTokens();
        int[] subIds = new int[ncnt];
        for(int i=0; i < ncnt; i++)
            subIds[i] = Integer.parseInt(st.nextToken());

        // sub-identifiers from the last to the third, each in base 128 with the
        // lowest group first; the buffer is reversed below
        byte[] buf = new byte[50];
        int j = 0;
        for(int i = ncnt - 1; i > 1; i--) {
            int sid = subIds[i];
            boolean isFirst = true;
            do {
                // Sets the continuation bit on every group except the first one written, which is
                // the lowest group and ends the arc once the buffer is reversed.
                buf[j] = (byte) (sid & 0x7f | 0x80);
                if(isFirst)
                    buf[j] = (byte) (buf[j] & 0x7f);
                sid >>>= 7;
                isFirst = false;
                j++;
            }
            while(sid != 0);
        }

        // For "1.2.840.113549", buf holds 0D F7 86 48 86 with j = 5; reversing it into bAry[1..5]
        // gives 86 48 86 F7 0D.
        int bLen = j+1;
        byte[] bAry = new byte[bLen];
        for(int i = 1; i < bLen; i++) {
            bAry[i] = buf[j-i];
        }
        // Packs the first two arcs into one byte as 40*X+Y, so 1.2 gives 42 (0x2A).
        bAry[0] = (byte) (subIds[0]*40 + subIds[1]);
        contents = bAry;
    }


    public static Asn1Object parse(byte[] in, int[] pos)
        throws Asn1Exception
    {
        ObjectIdentifier oid = new ObjectIdentifier();
        oid.doDecode(in, pos);
        return oid;
    }


    public final String format() {
        StringBuffer res = new StringBuffer();

        int key;
        int val;
        // The first byte splits back into the first two arcs, so 42 gives 1 and 2.
        key = contents[0] / 40;
        res.append(key);
        key = contents[0] % 40;
        res.append(new StringBuffer(".").append(key).toString());
        
        key = 0;
        for(int i = 1; i < contents.length; i++) {
            // A byte with its high bit clear ends an arc: the seven-bit groups gathered so far are
            // shifted up and joined, so 86 48 gives 6*128+72 = 840.
            if((contents[i] & (0x1 << 7)) == 0) {
                val = key << 7;
                val |= contents[i];
                res.append(new StringBuffer(".").append(val).toString());
                key = 0;
            }
            else {
                key <<= 7;
                val = contents[i] & 0x7f;
                key |= val;
            }
        }

        return res.toString();
    }


    public final void info(int n) {
        depth = n + 1;
	spit();
	System.out.print("OBJECT IDENTIFIER ");
	System.out.println(format());
    }

}
