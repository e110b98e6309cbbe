/*
 * Builds and parses the key usage extension. The flags are held as a 16-bit short whose bits
 * mirror the two bytes of the BIT STRING, with the first byte as the high byte. The short
 * constructor always marks the extension critical and encodes the flags. The decoding constructors
 * rebuild the short from the bit string bytes, and toString lists each set flag.
 */
package zenvetia.core.crypto.x509.ext;

import zenvetia.core.crypto.asn1.Asn1BitString;
import zenvetia.core.crypto.asn1.Asn1Boolean;
import zenvetia.core.crypto.asn1.Asn1Exception;
import zenvetia.core.crypto.asn1.Asn1Object;
import zenvetia.core.crypto.asn1.Asn1OctetString;
import zenvetia.core.crypto.asn1.ObjectIdentifier;
import zenvetia.core.crypto.x509.Extension;

public class KeyUsage extends Extension
{

    /**
     * These are masks for a 16-bit short, from DIGITAL_SIGNATURE at bit 15 (0x8000, hence
     * negative) down to DECIPHER_ONLY at 0x80.
     */
    public static final short DIGITAL_SIGNATURE = -32768;    
    public static final short NON_REPUDIATION = 16384;   
    public static final short KEY_ENCIPHERMENT = 8192;     
    public static final short DATA_ENCIPHERMENT = 4096;     
    public static final short KEY_AGREEMENT = 2048;     
    public static final short KEY_CERT_SIGN = 1024;     
    public static final short CRL_SIGN = 512;    
    public static final short ENCIPHER_ONLY = 256;   
    public static final short DECIPHER_ONLY = 128;  
    private short usage;

    public KeyUsage(short usage)
    {
        extnID = "2.5.29.15";
        this.usage = usage;
        addComponent(new ObjectIdentifier("2.5.29.15"));
        critical = true;
        addComponent(new Asn1Boolean(1));
        byte bits[] = new byte[2];
        // The flags are split big-endian; for example, DIGITAL_SIGNATURE | KEY_CERT_SIGN is
        // 0x8400, which gives the bytes 0x84 and 0x00.
        bits[0] = (byte)(usage >>> 8);
        bits[1] = (byte)usage;
        Asn1BitString asn1bitstring = new Asn1BitString(bits);
        extnValue = asn1bitstring.encode();
        Asn1OctetString asn1octetstring = new Asn1OctetString(extnValue);
        addComponent(asn1octetstring);
    }

    public KeyUsage(byte encoded[]) throws Asn1Exception
    {
        super(encoded);
        Asn1BitString asn1bitstring = (Asn1BitString)Asn1Object.decode(value);
        byte bits[] = asn1bitstring.getBytes();
        // bits[0] << 8 sign-extends, but the cast keeps only the low 16 bits, and the low byte is
        // masked with 0xff so it cannot set the high bits. A one-byte string such as 0x86 gives
        // 0x8600, which is DIGITAL_SIGNATURE, KEY_CERT_SIGN and CRL_SIGN.
        usage = (short)(bits[0] << 8);
        if(bits.length == 2)
            usage |= bits[1] & 0xff;
    }

    public KeyUsage(Object obj) throws Asn1Exception
    {
        super(obj);
        Asn1BitString asn1bitstring = (Asn1BitString)Asn1Object.decode(value);
        byte bits[] = asn1bitstring.getBytes();
        usage = (short)(bits[0] << 8);
        if(bits.length == 2)
            usage |= bits[1] & 0xff;
    }

    @Override
    public String toString()
    {
        StringBuffer stringbuffer = new StringBuffer("KeyUsage extension:\n");
        // usage widens to int with sign extension, so bit 15 also sets bits 16 to 31, and this
        // mask catches it.
        if((usage & 0xffff8000) != 0)
            stringbuffer.append("\tDIGITAL SIGNATURE\n");
        if((usage & 0x4000) != 0)
            stringbuffer.append("\tNON REPUDIATION\n");
        if((usage & 0x2000) != 0)
            stringbuffer.append("\tKEY ENCIPHERMENT\n");
        if((usage & 0x1000) != 0)
            stringbuffer.append("\tDATA ENCIPHERMENT\n");
        if((usage & 0x800) != 0)
            stringbuffer.append("\tKEY AGREEMENT\n");
        if((usage & 0x400) != 0)
            stringbuffer.append("\tKEY CERT SIGN\n");
        if((usage & 0x200) != 0)
            stringbuffer.append("\tCRL SIGN\n");
        if((usage & 0x100) != 0)
            stringbuffer.append("\tENCIPHER ONLY\n");
        if((usage & 0x80) != 0)
            stringbuffer.append("\tDECIPHER ONLY\n");
        return stringbuffer.toString();
    }

}
