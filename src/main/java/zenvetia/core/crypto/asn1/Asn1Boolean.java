package zenvetia.core.crypto.asn1;

/**
 * Boolean 타입의 ASN.1 객체
 */
public final class Asn1Boolean extends Asn1Primitive
{
   /**
    * Empty constructor of <i>Asn1Boolean</i>
    */
   public Asn1Boolean()
   {
      super();
      tagNum = TAG_BOOLEAN;
   }

   /**
    * Constructor of <i>Asn1Boolean</i>, 항상 TRUE 값으로 생성한다.
    * @param  value     사용하지 않는 값
    */
   public Asn1Boolean(int value)
   {
      // The argument is ignored and the value is always TRUE, encoded as the single byte 0x01.
      super();
      tagNum = TAG_BOOLEAN;
      contents = new byte[1];
      contents[0] = 1;
   }

   /**
    * byte array로부터 Asn1Boolean decoding하여 객체를 생성한다.
    * @param  obj     파싱할 ASN1 객체의 바이트열
    * @param  aint    ASN1 객체의 시작 위치
    */
   public static Asn1Object decodeBoolean(byte[] obj, int[] aint) throws Asn1Exception
   {
      Asn1Boolean asn1boolean = new Asn1Boolean();

      asn1boolean.doDecode(obj, aint);

      return asn1boolean;
   }

   /**
    * boolean value를 반환한다.
    */
   public final boolean getValue()
   {
      // Any nonzero byte counts as true. A zero-length contents array throws
      // ArrayIndexOutOfBoundsException.
      return (contents[0] != 0);
   }

   /**
    * @see  zenvetia.core.crypto.asn1.Asn1Object#info(int)
    */
   public final void info(int i)
   {
      depth = i+1;
      spit();
      System.out.print("BOOLEAN ");
      if (contents[0] == 1)
         System.out.println("TRUE");
      else
         System.out.println("FALSE");
   }
}
