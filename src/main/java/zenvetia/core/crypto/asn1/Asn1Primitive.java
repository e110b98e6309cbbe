/*
 * Decodes and holds one ASN.1 primitive value as its raw content bytes. The static decode reads
 * the identifier byte at pos[0]. It sends universal tags to the matching subclass parser and keeps
 * context-class values as a plain Asn1Primitive. Subclasses call doDecode to fill contents from
 * the length octets onward. When decoding fails, the shared static error fields and the provider
 * status are set before an Asn1Exception is thrown. doTag and doContents supply the identifier
 * byte and the content bytes, and info and printHex print the value indented by depth.
 */
package zenvetia.core.crypto.asn1;

import java.io.IOException;

import zenvetia.core.provider.ZenveTia;

public class Asn1Primitive extends Asn1Object
{
    /**
     * Shared by every instance and every thread; decode writes a code and a message here when
     * parsing fails, and nothing shown clears them.
     */
    protected static String errorCode = "";
    protected static String errorMsg = "";
    /**
     * Content octets only, without the identifier or length bytes; stays null when doDecode gets a
     * negative offset.
     */
    protected byte[] contents;

    public Asn1Primitive(){
    }

    /**
     * Re-tags another object by cloning its whole encoding and overwriting only the first
     * (identifier) byte, so the length and content octets are kept; anything thrown by encode is
     * passed on unchanged through rethrow.
     */
    protected Asn1Primitive(byte tag, Asn1Object obj) {
	try {
	    encoded = (byte[]) obj.encode().clone();
	    encoded[0] = tag;
	} catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public static Asn1Object decode(byte[] theBytes, int[] pos)
        throws Asn1Exception
    {
        Asn1Primitive retVal;
	byte tag = theBytes[pos[0]];
	// tag class without the constructed bit
	byte tagClass = (byte) (tag & ~0x3f);
	// The low five bits give the tag number: 0x06 yields class 0 and number 6 (the OID case), and
	// 0xA0 yields class bits 0x80 with number 0. Because bit 0x20 is dropped from both, a
	// constructed tag such as 0x30 reaches the universal branch as number 16 and throws.
	byte tagNum = (byte) (tag & 0x1f);
	switch (tagClass) {
	default:
            throw new Asn1Exception((new StringBuffer("unknown tag ")).append(tagNum).toString());

        case TAG_CLASS_CONTEXT: 
        {
	    // Context-class values are kept as raw content, with the class and number copied in so
	    // that doTag can rebuild the identifier byte.
	    retVal = new Asn1Primitive();
	    retVal.doDecode(theBytes, pos);
	    retVal.classType = TAG_CLASS_CONTEXT;
	    retVal.tagNum = tagNum;
	    return retVal;
        }

	case TAG_CLASS_UNIVERSAL:
            // Flags the default case so the catch below can tell its own throw apart from a
            // failure inside a subclass parser.
            boolean unknownTag = false;
            try {
                switch (tagNum) {
                case TAG_UTF8STRING:
                    return Utf8String.parse(theBytes, pos);

                case TAG_BOOLEAN:
                    return Asn1Boolean.decodeBoolean(theBytes, pos);

                case TAG_INTEGER:
                    return Asn1Integer.decodeInteger(theBytes, pos);

                case TAG_BITSTRING:
                    return Asn1BitString.decodeBitString(theBytes, pos);

                case TAG_OCTETSTRING:
                    return Asn1OctetString.decodeOctetString(theBytes, pos);

                case TAG_NULL:
                    return Asn1Null.decodeNull(theBytes, pos);

                case TAG_OID:
                    return ObjectIdentifier.parse(theBytes, pos);

                case TAG_GENERALSTRING:
                    return Asn1GeneralString.decodeGeneralString(theBytes, pos);

                case TAG_BMPSTRING:
                    return Asn1BmpString.decodeBmpString(theBytes, pos);

                case TAG_PRINTABLESTRING:
                    return PrintableString.parse(theBytes, pos);

                case TAG_T61STRING:
                    return T61String.parse(theBytes, pos);

                case TAG_VISIBLESTRING:
                    return VisibleString.parse(theBytes, pos);

                case TAG_IA5STRING:
                    return Asn1Ia5String.decodeIa5String(theBytes, pos);

                case TAG_UTCTIME:
                    return UtcTime.parse(theBytes, pos);

                case TAG_GENERALIZEDTIME:
                    return Asn1GeneralizedTime.decodeGeneralizedTime(theBytes, pos);

                case TAG_ENUMERATED:
                    return Asn1Enumerated.decodeEnumerated(theBytes, pos);

                case 7:
                case 8:
                case 9:
                case 11:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 21:
                case 25:
                case 28:
                case 29:
                default: 
                {
                    unknownTag = true;
	            errorMsg = "잘못된 ASN.1 포맷 형식으로 파싱 실패하였습니다.";
		    errorCode = "Error_0011";
		    ZenveTia.setStatus("Status_0005");
                    throw new Asn1Exception((new StringBuffer("Unknown universal tag ")).append(tagNum).toString());
                }
                }
            } catch (Asn1Exception e) {
                // The unknown-tag throw keeps its message; any other Asn1Exception from a parser
                // is replaced by one without a message after the error fields are set.
                if (unknownTag)
                    throw new Asn1Exception((new StringBuffer("Unknown universal tag ")).append(tagNum).toString());
	        errorMsg = "잘못된 ASN.1 포맷 형식으로 파싱 실패하였습니다.";
		errorCode = "Error_0011";
		ZenveTia.setStatus("Status_0005");
		throw new Asn1Exception();
            } finally {
	        // Runs on every way out of the universal branch, for returns and throws alike, so this
	        // status is the last one set.
	        ZenveTia.setStatus("Status_0002");
	    }
        }
    }

    protected byte[] doContents()
        throws IOException
    {
        return contents;
    }


    protected void doTag(byte[] buf)
    {
        // Rebuilds the identifier byte by OR-ing the tag number with the class bits.
        buf[0] = (byte)(tagNum | classType);
    }


    protected void doDecode(byte[] in, int[] pos)
    {
        // The content runs from the returned offset up to pos[1]; a negative result leaves
        // contents untouched.
        int offset = decodeLengthOctets(in, pos);
        if(offset < 0)
        {
            return;
        } else
        {
            contents = new byte[pos[1] - offset];
            System.arraycopy(in, offset, contents, 0, contents.length);
            return;
        }
    }


    protected void printHex(byte[] bb) {
        StringBuffer res = new StringBuffer();
        if(bb != null) {
            for(int i=0; i<bb.length; i++) {
                // Starts a new row every 32 bytes and indents it by one tab per depth level.
                if(i % 32 == 0) {
                    res.append("\n ");
                    for(int j=0; j<depth; j++)
                        res.append("\t");
                }
                res.append(hexDigit(bb[i]) + " ");
            }
        }
        System.out.println(res.toString());
    }

    public byte[] getBytes() {
        return contents;
    }

    private static final String hexDigit(byte b) {
		char[] hd = new char[2];
		char c;
		c = (char) ( ((b >> 4) & 0xf) );
		// Each nibble is 0 to 15: adding 48 maps 0–9 to '0'–'9', and adding 87 maps 10–15 to
		// 'a'–'f', so 0xAB gives "ab".
		if(c > 9) c += 87; else c += 48;
		hd[0] = c;
		c = (char) ( b & 0xf );
		if(c > 9) c += 87; else c += 48;
		hd[1] = c;
		return new String(hd);
    }


    public void info(int n) {
        // The caller's nesting level plus one, which sets the indentation of the printed bytes.
        depth = n + 1;
	spit();
	System.out.print("IMPLICIT ");
	printHex(contents);
    }

    // rethrows the given exception unchanged, checked or not
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
