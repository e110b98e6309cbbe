package zenvetia.core.crypto.asn1;

/**
 * Null 타입의 ASN.1 객체.
 * <pre>
 * 	 value는 항상 비어 있다.
 * </pre>
 */
public final class Asn1Null extends Asn1Primitive
{
   /**
    * Constructor of <i>Asn1Null</i>
    */
   public Asn1Null()
   {
      super();
      tagNum = TAG_NULL;
      // NULL always has zero-length contents, so its encoding is the tag followed by a zero length
      // byte.
      contents = new byte[0];
   }

   /**
    * byte array로부터 Asn1Null decoding하여 객체를 생성한다.
    * @param  obj     파싱할 ASN1 객체의 바이트열
    * @param  aint    ASN1 객체의 시작 위치
    */
   public static Asn1Object decodeNull(byte[] obj, int[] aint) throws Asn1Exception
   {
      Asn1Null asn1null = new Asn1Null();

      // Decoding still advances bytePos past the tag and length.
      asn1null.doDecode(obj, aint);
      return asn1null;
   }

   /**
    * @see  zenvetia.core.crypto.asn1.Asn1Object#info(int)
    */
   public final void info(int i)
   {
      depth = i+1;
      spit();
      System.out.println("NULL");
   }
}
