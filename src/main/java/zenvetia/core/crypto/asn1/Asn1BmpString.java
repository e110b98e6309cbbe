package zenvetia.core.crypto.asn1;

import java.nio.charset.Charset;

/**
 * BmpString 타입의 ASN.1 객체.
 */
public final class Asn1BmpString extends Asn1Primitive
{
   /**
    * Empty Constructor of <i>Asn1BmpString</i>
    */
   public Asn1BmpString()
   {
      super();
      tagNum = TAG_BMPSTRING;
   }

   /**
    * byte array로부터 Asn1BmpString decoding하여 객체를 생성한다.
    * @param  obj      파싱할 ASN1 객체의 바이트열
    * @param  aint     ASN1 객체의 시작 위치
    */
   public static Asn1Object decodeBmpString(byte[] obj, int[] aint) throws Asn1Exception
   {
      Asn1BmpString asn1bmpstring = new Asn1BmpString();

      asn1bmpstring.doDecode(obj, aint);

      return asn1bmpstring;
   }

   /**
    * 컨텐츠 byte array를 그대로 반환한다.
    */
   public final byte[] getBytes()
   {
      // Returns the internal array itself, so changes by the caller change this object.
      return contents;
   }

   /**
    * bmp string를 문자열로 바꾸어 준다.
    */
   public final String getText()
   {
      // BMP text is two bytes per character in big-endian order. For example, 0x00 0x41 decodes to
      // "A".
      return new String(contents, Charset.forName("UTF-16BE"));
   }

   /**
    * @see  zenvetia.core.crypto.asn1.Asn1Object#info(int)
    */
   public final void info(int i)
   {
      depth = i+1;
      spit();
      System.out.print("BMPSTRING ");
      printHex(contents);
   }
}
