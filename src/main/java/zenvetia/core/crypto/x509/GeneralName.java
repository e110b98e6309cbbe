/*
 * Represents one GeneralName as a context-specific tagged primitive. Decoding takes the tag number
 * as the type and the raw contents as the name text, while building wraps the text in an IA5String
 * under tag type | 0x80 for types 1, 2 and 6.
 */
package zenvetia.core.crypto.x509;

import zenvetia.core.crypto.asn1.Asn1Exception;
import zenvetia.core.crypto.asn1.Asn1Ia5String;
import zenvetia.core.crypto.asn1.Asn1Object;
import zenvetia.core.crypto.asn1.Asn1Primitive;

/**
 * GeneralName is a CHOICE of OtherName, RFC822Name, 
 * DNSName, X400Address, DirectoryName, EDIPartyName, 
 * URI, IPAddress (type 7)
 * and RegisteredID (type 8).
 */
public class GeneralName extends Asn1Primitive{
      public static final int RFC822NAME = 1;
      public static final int DNSNAME = 2;
      private int type;
      private String name;
      
      public String getName() {
          return name;
      }
      
      public int getType() {
          return type;
      }
      
      /**
     * Constructor
     */
    public GeneralName(byte[] octs) throws Asn1Exception {
        this.doDecode(octs);
        this.type = this.getTagNumber();
        // The contents are turned into text with the platform default charset.
        this.name = new String(contents);
    }

    public GeneralName(int type, String name) {
        // The tag and inner object come from static helpers because the call to this(...) must
        // come first; for example DNSNAME 2 gives tag 0x82.
        this(tag(type), orig(type,name));
        this.type = type;
        this.name = name;
    }

    private GeneralName(byte class1, Asn1Object obj) {
        super(class1, obj);
    }

    // context-specific tag carrying the name type
    private static final byte tag(int type) {
        return (byte) (type | 0x80);
    }

    private static final Asn1Object orig(int type, String name) {
        if (type == RFC822NAME || type == DNSNAME) {
            return new Asn1Ia5String(name);
        } 
        // Type 6 also gets an IA5String; any other type gets null as the inner object.
        if (type == 6) {
            return new Asn1Ia5String(name);
        } else {
            return null;
        }
    }
  
}
