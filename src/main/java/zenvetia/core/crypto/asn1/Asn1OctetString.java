package zenvetia.core.crypto.asn1;

/**
 * OCTET STRING 타입의 ASN.1 객체.
 */
public final class Asn1OctetString extends Asn1Primitive
{
   /**
    * Empty Constructor of <i>Asn1OctetString</i>
    */
   public Asn1OctetString()
   {
      super();
      tagNum = TAG_OCTETSTRING;
   }

   /**
    * Constructor of <i>Asn1OctetString</i>, with a given byte array value.
    * @param  value     바이트 배열
    */
   public Asn1OctetString(byte[] value)
   {
      super();
      tagNum = TAG_OCTETSTRING;
      contents = value;
   }

   /**
    * byte array로부터 Asn1OctetString decoding하여 객체를 생성한다.
    * @param  obj     파싱할 ASN1 객체의 바이트열
    * @param  aint    ASN1 객체의 시작 위치
    */
   public static Asn1Object decodeOctetString(byte[] obj, int[] aint) throws Asn1Exception
   {
      Asn1OctetString asn1octetstring = new Asn1OctetString();

      asn1octetstring.doDecode(obj, aint);
      return asn1octetstring;
   }

   /**
    * 8개 비트 octet string을 가져와서 반환한다.
    * @return octets
    */
   public final byte[] getOctets()
   {
      return contents;
   }

   /**
    * @see  zenvetia.core.crypto.asn1.Asn1Object#info(int)
    */
   public final void info(int i)
   {
      depth = i+1;
      spit();
      System.out.print("OCTET STRING ");
      printHex(contents);
   }
}
