package zenvetia.core.crypto.asn1;

/**
 * IA5 타입의 ASN.1 객체
 */
public final class Asn1Ia5String extends Asn1Primitive
{
   /**
    * Empty Constructor of <i>Asn1Ia5String</i>
    */
   public Asn1Ia5String()
   {
      super();
      tagNum = TAG_IA5STRING;
   }

   /**
    * Constructor of <i>Asn1Ia5String</i>, with the given String
    * @param  value     문자열값
    */
   public Asn1Ia5String(String value)
   {
      super();
      tagNum = TAG_IA5STRING;
      // Uses the platform default charset, so characters outside ASCII depend on the platform. A
      // null value throws NullPointerException.
      contents = value.getBytes();
   }

   /**
    * byte array로부터 Asn1Ia5String decoding하여 객체를 생성한다.
    * @param  obj     파싱할 ASN1 객체의 바이트열
    * @param  aint    ASN1 객체의 시작 위치
    */
   public static Asn1Object decodeIa5String(byte[] obj, int[] aint) throws Asn1Exception
   {
      Asn1Ia5String asn1ia5string = new Asn1Ia5String();

      asn1ia5string.doDecode(obj, aint);
      return asn1ia5string;
   }

   /**
    * byte array를 문자열로 바꿔준다.
    * @return  byte array가 문자열 값을 가지고 있는경우 문자열로 변환
    */
   public final String getText()
   {
      // Decodes with the platform default charset, so this matches the constructor only on the
      // same platform.
      return new String(contents);
   }

   /**
    * @see  zenvetia.core.crypto.asn1.Asn1Object#info(int)
    */
   public final void info(int i)
   {
      depth = i+1;
      spit();
      System.out.print("IA5 STRING ");
      System.out.println(new String(contents));
   }
}
