package zenvetia.core.crypto.asn1;

/**
 * GeneralString 타입의 ASN.1 객체.
 */
public final class Asn1GeneralString extends Asn1Primitive
{
   /**
    * Empty Constructor of <i>Asn1GeneralString</i>
    */
   public Asn1GeneralString()
   {
      super();
      tagNum = TAG_GENERALSTRING;
   }

   /**
    * byte array로부터 Asn1GeneralString decoding하여 객체를 생성한다.
    * @param  obj     파싱할 ASN1 객체의 바이트열
    * @param  aint    ASN1 객체의 시작 위치
    */
   public static Asn1Object decodeGeneralString(byte[] obj, int[] aint) throws Asn1Exception
   {
      Asn1GeneralString asn1generalstring = new Asn1GeneralString();

      asn1generalstring.doDecode(obj, aint);
      return asn1generalstring;
   }

   /**
    * @see  zenvetia.core.crypto.asn1.Asn1Object#info(int)
    */
   public final void info(int i)
   {
      depth = i+1;
      spit();
      System.out.print("GENERAL STRING ");
      // Bytes are decoded with the platform default charset, not a charset fixed by the type.
      System.out.println(new String(contents));
   }
}
