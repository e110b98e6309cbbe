package zenvetia.core.crypto.asn1;

import java.math.BigInteger;

/**
 * ENUMERATED 타입의 ASN.1 객체.
 */
public final class Asn1Enumerated extends Asn1Primitive
{
   /**
    * Constructor of <i>Asn1Enumerated</i> ; 인자 없는 constructor
    */
   public Asn1Enumerated()
   {
      super();
      tagNum = TAG_ENUMERATED;
   }

   /**
    * byte array로부터 Asn1Enumerated를 decoding하여 객체를 생성한다.
    * @param  obj     파싱할 ASN1 객체의 바이트열
    * @param  aint    ASN1 객체의 시작 위치
    */
   public static Asn1Object decodeEnumerated(byte[] obj, int[] aint) throws Asn1Exception
   {
      Asn1Enumerated asn1enumerated = new Asn1Enumerated();

      asn1enumerated.doDecode(obj, aint);
      return asn1enumerated;
   }

   /**
    * @see  zenvetia.core.crypto.asn1.Asn1Object#info(int)
    */
   public final void info(int i)
   {
      depth = i+1;
      spit();
      System.out.print("ENUMERATED ");
      // BigInteger reads contents as two's complement, so a negative value prints with a minus
      // sign. An empty array throws NumberFormatException.
      System.out.println(new BigInteger(contents).toString(16));
   }
}
