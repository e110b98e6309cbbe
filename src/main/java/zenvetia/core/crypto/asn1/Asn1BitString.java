package zenvetia.core.crypto.asn1;

/**
 * BitString 타입의 ASN.1 객체.
 * <pre>
 *  1. unused bits 를 가진다.
 *  2. bits 는 binary bits 이다.
 *  3. 원래는 unused bits 가 있지만, 여기서는 byte 단위로 사용하고,
 *     unused bits 는 0으로 한다,
 * </pre>
 */
public final class Asn1BitString extends Asn1Primitive
{
   /**
    * Empty constructor of <i>Asn1BitString</i>
    */
   public Asn1BitString()
   {
      // The unused-bits byte is not written here, so contents stays unset until doDecode fills it.
      super();
      tagNum = TAG_BITSTRING;
   }

   /**
    * Constructor of <i>Asn1BitString</i>, with byte array
    * @param  value     바이트 배열
    */
   public Asn1BitString(byte[] value)
   {
      super();
      tagNum = TAG_BITSTRING;
      // contents[0] is the unused-bits count and is always 0, so only whole bytes are stored. For
      // example, {0xAB} becomes {0x00, 0xAB}.
      contents = new byte[1+value.length];
      System.arraycopy(value, 0, contents, 1, value.length);
      contents[0] = 0;
   }

   /**
    * byte array로부터 Asn1BitString decoding하여 객체를 생성한다.
    * @param  obj     파싱할 ASN1 객체의 바이트열
    * @param  aint    ASN1 객체의 시작 위치
    */
   public static Asn1Object decodeBitString(byte[] obj, int[] aint) throws Asn1Exception
   {
      Asn1BitString asn1bitstring = new Asn1BitString();

      asn1bitstring.doDecode(obj, aint);

      return asn1bitstring;
   }

   /**
    * 실제 bit string 값을 byte array 형태로 return 한다.
    * @return  byte array of bitstring
    */
   public final byte[] getBytes()
   {
      // Skips the leading unused-bits byte. The byte count is always one less than contents.
      byte[] bytes = new byte[contents.length-1];
      System.arraycopy(contents, 1, bytes, 0, bytes.length);
      return bytes;
   }

   /**
    * @see  zenvetia.core.crypto.asn1.Asn1Object#info(int)
    */
   public final void info(int i)
   {
      depth = i+1;
      spit();
      System.out.print("BIT STRING ");

      // Prints the payload without the unused-bits byte, as getBytes returns it.
      byte[] bytes = new byte[contents.length-1];

      System.arraycopy(contents, 1, bytes, 0, bytes.length);
      printHex(bytes);
   }
}
