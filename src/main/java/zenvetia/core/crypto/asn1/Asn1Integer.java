package zenvetia.core.crypto.asn1;

import java.math.BigInteger;

/**
 * Integer 타입의 ASN.1 객체.
 */
public final class Asn1Integer extends Asn1Primitive
{
   /**
    * Constructor of <i>Asn1Integer</i>
    */
   public Asn1Integer()
   {
      super();
      tagNum = TAG_INTEGER;
   }

   /**
    * Constructor of <i>Asn1Integer</i>, with the given BigInteger value.
    * @param  temp   BigInteger 값
    */
   public Asn1Integer(BigInteger temp)
   {
      super();
      tagNum = TAG_INTEGER;
      // toByteArray gives the minimal two's-complement form with a sign byte when needed. For
      // example, 128 becomes 0x00 0x80 and -1 becomes 0xFF.
      contents = temp.toByteArray();
   }

   /**
    * Constructor of <i>Asn1Integer</i>, with the given integer value.
    * @param  value     정수값
    */
   public Asn1Integer(int value)
   {
      super();
      tagNum = TAG_INTEGER;
      contents = BigInteger.valueOf(value).toByteArray();
   }

   /**
    * byte array로부터 Asn1Integer decoding하여 객체를 생성한다.
    * @param  obj     파싱할 ASN1 객체의 바이트열
    * @param  aint    ASN1 객체의 시작 위치
    */
   public static Asn1Object decodeInteger(byte[] obj, int[] aint) throws Asn1Exception
   {
      Asn1Integer asn1integer = new Asn1Integer();

      asn1integer.doDecode(obj, aint);
      return asn1integer;
   }

   /**
    * BigInteger를 가져온다.
    * @return  BigInteger
    */
   public final BigInteger getBigInteger()
   {
      return new BigInteger(contents);
   }

   /**
    * integer값을 반환한다.
    * @return integer값
    */
   public final int getInt()
   {
      BigInteger bigint = new BigInteger(contents);

      // Only the low 32 bits are kept, so values outside the int range wrap. For example, 2^32 + 5
      // gives 5.
      return bigint.intValue();
   }

   /**
    * @see  zenvetia.core.crypto.asn1.Asn1Object#info(int)
    */
   public final void info(int i)
   {
      depth = i+1;
      spit();
      System.out.print("INTEGER ");
      // Re-encoding through BigInteger prints the minimal form, dropping redundant leading 0x00 or
      // 0xFF bytes.
      printHex(new BigInteger(contents).toByteArray());
   }
}
