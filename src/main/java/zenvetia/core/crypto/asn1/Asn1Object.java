package zenvetia.core.crypto.asn1;

import java.io.IOException;

import zenvetia.core.provider.ZenveTia;

/**
 * ASN.1 객체의 베이스 클래스.
 * <pre>
 *
 * signedData ::= SEQUENCE {
 *      version Version,
 *      digestAlgorithms DigestAlgorithmIdentifiers,
 *      contentInfo ContentInfo,
 *      certificates[0] IMPLICIT ExtendedCertificatesAndCertificates OPTIONAL,
 *      CRLs[1] IMPLICIT CertificateRevocationLists OPTIONAL,
 *      signerInfos SignerInfos }
 *
 * DigestAlgorithmIdentifiers ::= SET OF DigestAlgorithmIdentifier
 *
 * SignerInfos ::= SET OF SignerInfo
 *
 *
 * signedData를 예로들면 아래와 같이 트리구조가 나타난다.
 *
 *                              Sequence
 *                                 |
 *      ___________________________|_________________________________
 *      |          |               |          |          |           |
 *  Integer  DigestAlg.       ContentInfo Certificates CRLs    SignerInfos
 *  (Visible)
 *                               Sequence              |            Set
 *                                  |                  |        _____|___
 *               ___________________|__________________|       |         |
 *               |           |       |                 |    Sequence SignerInfo
 *            Printable  PrintableStr Unknown     ___________|______________________...
 *            String(OID) (Data)                  |      |       |       |
 *                             (0)        Sequence  Integer IssuerAndSerialNumber
 *                                  _______|____________________
 *                                 |       |       |        |
 *                            Sequence Sequence Sequence    Set
 *                              ____|___   ___|___    ___|___
 *                             |       | | |       |  |       |
 *                          Set-OID   Integer Set-OID ...   ...
 *                             |        ...    |
 *                         Printable         Integer
 *                       String(executable)  (v1)
 *                            (OID)           |
 *                             |          Printable
 *                         Null value    String (OID)
 *                                                 |
 *                                            Null value
 *
 *
 * </pre>
 * @see zenvetia.core.crypto.asn1.Asn1Primitive
 * @see zenvetia.core.crypto.asn1.Asn1Constructed
 * @see zenvetia.core.crypto.asn1.Asn1Tagged
 * @see zenvetia.core.crypto.asn1.Sequence
 * @see zenvetia.core.crypto.asn1.Set2
 */
public abstract class Asn1Object
{
   /** universal class tag 값 */
   public static final byte TAG_CLASS_UNIVERSAL = 0x00;
   /** context-specific class tag 값 */
   public static final byte TAG_CLASS_CONTEXT = (byte)0x80;
   /** application class tag 값 */
   public static final byte TAG_CLASS_APPLICATION = 0x40;
   /** private class tag 값 */
   public static final byte TAG_CLASS_PRIVATE = (byte)0xC0;

   /** MASK class */
   public static final byte MASK_CLASS = (byte)0xC0;
   /** MASK ASN1 object tag number */
   protected static final byte MASK_NUMBER = 0x1F;
   /** ASN1 object 가 constructed type 인지 확인하는 구분자 */
   protected static final byte MASK_CONSTRUCTED = (byte)0x20;

   /** universal primitive tag */
   protected static final byte TAG_PRIMITIVE = (byte)0;
   /** universal constructed tag */
   protected static final byte TAG_CONSTRUCTED = (byte)0x20;

   /** boolean type */
   protected static final byte TAG_BOOLEAN = 0x01;
   /** integer type */
   protected static final byte TAG_INTEGER = 0x02;
   /** bit-string type */
   protected static final byte TAG_BITSTRING = 0x03;
   /** octet-string type */
   protected static final byte TAG_OCTETSTRING = 0x04;
   /** null type */
   protected static final byte TAG_NULL = 0x05;
   /** object-identifier type */
   protected static final byte TAG_OID = 0x06;
   /** UTF8 type */
   protected static final byte TAG_UTF8STRING = 0x0C;
   /** enumerated type */
   protected static final byte TAG_ENUMERATED = 0x0A;
   /** sequence, sequence of */
   protected static final byte TAG_SEQUENCE = 0x10;
   /** set, set of */
   protected static final byte TAG_SETOF = 0x11;
   /** primitive - printable string */
   protected static final byte TAG_PRINTABLESTRING = 0x13;
   /** primitive - T.61 string */
   protected static final byte TAG_T61STRING = 0x14;
   /** primitive - IA5 string */
   protected static final byte TAG_IA5STRING = 0x16;
   /** primitive - visible string */
   protected static final byte TAG_VISIBLESTRING = 0x1A;
   /** primitive - BMP string */
   protected static final byte TAG_BMPSTRING = 0x1E;
   /** primitive - UTCTime string */
   protected static final byte TAG_UTCTIME = 0x17;
   /** primitive - generalized time string */
   protected static final byte TAG_GENERALIZEDTIME = 0x18;
   /** primitive - general string */
   protected static final byte TAG_GENERALSTRING = 0x1B;

   /** ASN.1 object tag number */
   protected int tagNum;
   /** depth, info 에서 동일한 입력 인자를 가지는 info(i)의 i값을의 현재 위치 */
   protected int depth = 0;
   /** tag class */
   protected byte classType = 0;
   /**
    * Static and shared by every object. The values reflect the most recent failure in any thread,
    * and getErrorMsg and getErrorCode read these.
    */
   private static String errorCode = "";
   private static String errorMsg = "";
   /** 부호화 데이터 */
   protected byte[] encoded = null;

   /**
    * byte array를 디코딩 하여 각각의 ASN.1 객체를 만듦.
    * <pre>
    *  1. byte array를 인자로 받아서 분석을 시작한다.
    *
    *  2. decode(bytes, bytePos) 호출로 ASN.1 object 를 파싱해서 만들어낸다.
    *
    *  3. 파싱된 길이만큼의 bytes 를 부호화 데이터로 저장하고, 생성된 ASN.1 object 를 반환한다.
    * </pre>
    * @param  bytes           파싱할 ASN1 객체의 바이트열
    * @return Asn1Object      생성된 ASN1 객체
    * @exception Asn1Exception  ASN1 객체 파싱중 에러 발생시 발생하는 예외
    */
   public static Asn1Object decode(byte[] bytes) throws Asn1Exception
   {
      Asn1Object asn1object = null;
      byte[] encodedBytes = null;
      // Starts at index 0, so the object must begin at the first byte of bytes.
      int[] bytePos = new int[2];

      try
      {
         asn1object= decode(bytes, bytePos);
      }
      catch (Asn1Exception ex)
      {
         errorMsg = "잘못된 ASN.1 포맷 형식으로 파싱 실패하였습니다.";
         errorCode = "Error_0011";
         ZenveTia.setStatus("Status_0005");
         throw new Asn1Exception();
      }
      finally
      {
         ZenveTia.setStatus("Status_0002");
      }

      // bytePos[1] is the end of the top-level object. Trailing bytes after it are not copied into
      // encoded.
      int thisObjectByteNum = bytePos[1];

      encodedBytes = new byte[thisObjectByteNum];
      // With encoded filled in, encode returns the original bytes unchanged instead of re-encoding
      // them.
      asn1object.encoded = encodedBytes;
      System.arraycopy(bytes, 0, encodedBytes, 0, encodedBytes.length);

      return asn1object;
   }

   /**
    * byte array를 decode하는 메소드
    * <pre>
    *  1. decode() 함수처럼 byte array를 인자로 받아 하나의 객체를 만든다.
    *     시작 위치와 끝 위치를 나타내는 integer array를 인자로 받아서 생성하므로
    *     byte의 특정 부분만을 디코딩할 수 있다.
    *  2. ASN.1 객체가 복합형(Constructed Type)이면 Asn1Constructed객체를,
    *     단순형이면 Asn1Primitive객체로 생성한다.
    *  3. bytePos[0]: 시작 위치, bytePos[1]: 디코딩된 객체의 끝 위치
    * </pre>
    * @param  bytes           파싱할 ASN1 객체의 바이트열
    * @param  bytePos         ASN1 객체의 시작 위치
    * @return Asn1Object      생성된 ASN1 객체
    * @exception Asn1Exception  ASN1 객체 파싱중 에러 발생시 발생하는 예외
    * @see zenvetia.core.crypto.asn1.Asn1Constructed
    * @see zenvetia.core.crypto.asn1.Asn1Primitive
    */
   public static Asn1Object decode(byte[] bytes, int[] bytePos) throws Asn1Exception
   {
      byte tag = bytes[bytePos[0]];

      // Bit 0x20 of the tag byte decides between the constructed and primitive decoders. A
      // primitive context-specific tag therefore goes to Asn1Primitive, not Asn1Tagged.
      if ((tag & MASK_CONSTRUCTED) == TAG_CONSTRUCTED)
      {
         try
         {
            return Asn1Constructed.decode(bytes, bytePos);
         }
         catch (Asn1Exception ex)
         {
            errorMsg = "잘못된 ASN.1 포맷 형식으로 파싱 실패하였습니다.";
            errorCode = "Error_0011";
            ZenveTia.setStatus("Status_0005");
            throw new Asn1Exception();
         }
         finally
         {
            ZenveTia.setStatus("Status_0002");
         }
      }
      else
      {
         try
         {
            return Asn1Primitive.decode(bytes, bytePos);
         }
         catch (Asn1Exception ex)
         {
            errorMsg = "잘못된 ASN.1 포맷 형식으로 파싱 실패하였습니다.";
            errorCode = "Error_0011";
            ZenveTia.setStatus("Status_0005");
            throw new Asn1Exception();
         }
         finally
         {
            ZenveTia.setStatus("Status_0002");
         }
      }
   }

   /**
    * ASN.1 객체를 부호화한다.
    * <pre>
    *  1. doContents() -> 부호화된 value
    *  2. 태그 세팅(doTag()) - > 부호화된 tag
    *  3. 길이 세팅(doLength()) -> 부호화된 length
    * </pre>
    * @return ASN.1 객체의 바이트열
    */
   public byte[] encode()
   {
      // A cached encoding from decode or an earlier encode is returned as is. setTagNumber and
      // setTagClass clear it.
      if (encoded != null)
         return encoded;

      try
      {
         byte[] content = doContents();
         byte[] lengthByte = null;

         // Null contents are encoded as just a tag and a zero length byte.
         if (content == null)
         {
            lengthByte = new byte[1];
            lengthByte[0] = (byte)0;
            encoded = new byte[2];   //tag : 1byte, length : 1byte, value : 0 byte
         }
         else
         {
            lengthByte = doLength(content.length);
            // The layout is tag at 0, then the length bytes from 1, then the contents.
            encoded = new byte[lengthByte.length+1+content.length];   //lengthByte.length : length를 표현하기 위한 byte 수
            System.arraycopy(content, 0, encoded, lengthByte.length+1, content.length);
         }

         System.arraycopy(lengthByte, 0, encoded, 1, lengthByte.length);
         // The tag goes last into byte 0, which was left free for it.
         doTag(encoded);		// tagging
         return encoded;
      }
      catch (Exception ex)
      {
         // Any failure is printed and null is returned instead of thrown.
         ex.printStackTrace();
      }

      return null;
   }

   /**
    * tag 번호 세팅
    * @param i tag 번호
    */
   public void setTagNumber(int i)
   {
      tagNum = i;
      encoded=null;
   }

   /**
    * tag 번호 리턴
    * @return tag 번호
    */
   public int getTagNumber()
   {
      return tagNum;
   }

   /**
    * class type을 세팅
    * @param tagclass
    */
   public void setTagClass(byte tagclass)
   {
      classType = tagclass;
      encoded=null;
   }

   /**
    * class type을 리턴
    * @return class type
    * @see #TAG_CLASS_APPLICATION
    * @see #TAG_CLASS_CONTEXT
    * @see #TAG_CLASS_PRIVATE
    * @see #TAG_CLASS_UNIVERSAL
    */
   public byte getTagClass()
   {
      return (classType);
   }

   /**
    * byte array 로부터 ASN.1 객체 생성을 위한 디코딩 메쏘드
    * <pre>
    *  1. 이 메쏘드는 내부적으로만 사용하기 위해서 자식 클래스에게만 접근이 가능하다.
    *
    *  2. 디코딩 작업은 하위 클래스에서 구현하게 된다.
    *
    *  3. 입력 인자로 받은 byte array 와 위치 배열을 가지고 디코딩 작업을 수행하여, 성공하면 void 를 반환하고,
    *     실패하면 Asn1Exception 예외를 발생시키게 된다.
    * </pre>
    * @param  bytes                  파싱할 ASN1 객체의 바이트열
    * @param  bytePos                ASN1 객체의 시작 위치
    * @exception Asn1Exception      ASN1 객체 파싱중 에러 발생시 발생하는 예외
    */
   protected abstract void doDecode(byte[] bytes, int[] bytePos) throws Asn1Exception;
   /** 태그 부호화 */
   protected abstract void doTag(byte[] bytes);
   /** 컨텐츠 부호화 */
   protected abstract byte[] doContents() throws IOException;

   /**
    * byte array의 처음부터 ASN.1 객체를 디코딩하는 메소드
    * <pre>
    *  1. 새 위치 배열을 만들어 doDecode(bytes, bytePos) 를 호출한다.
    * </pre>
    * @param  bytes  파싱할 ASN1 객체의 바이트열
    */
   protected void doDecode(byte[] bytes) throws Asn1Exception
   {
      doDecode(bytes, new int[2]);
   }

   /**
    * asn1object를 출력해주는 API.
    * 각각의 object 가 가지는 다양한 멤버변수들에 대한 정보(Tag Number, Tag Class, 값 등)들을 출력해 준다.
    */
   public void info()
   {
      info(0);
   }

   /**
    * info에서 사용하기 위한 API. 서브 클래스에서 구현해준다.
    * <pre>
    *  1. ASN.1 하위 클래스들이 모두 구현해야 한다.
    *  2. 각각의 class 마다 자신의 class type, 정보, 데이터를 출력하는 기능을 한다.
    * </pre>
    */
   public abstract void info(int level);

   /**
    * serial data의 길이 정보를 만들어 준다.
    */
   private static final byte[] doLength(int len)
   {
      byte[] length = null;

      // Short form covers 0 to 127. Longer lengths use long form, where the first byte is 0x80
      // plus the count of following length bytes. For example, 300 becomes 0x82 0x01 0x2C.
      if (len < 128)
      {
         length = new byte[1];
         length[0] = (byte)len;
      }
      else
      {
         byte[] iBytes = intToBytes(len);

         length = new byte[1 + iBytes.length];
         System.arraycopy(iBytes, 0, length, 1, iBytes.length);
         length[0] = (byte)(0x80 | iBytes.length);
      }

      return length;
   }

   /**
    * 주어진 정수를 byte array로 변환
    * <pre>
    *  1. 필요한 바이트 수만큼 상위 바이트부터 차례대로 저장한다.
    * </pre>
    * @param value 입력 정수값
    * @return 정수값을 byte로 변환시킨 값을 가지는 byte array
    */
   private static final byte[] intToBytes(int value)
   {
      // Hex digits are rounded up to whole bytes. For example, 300 is "12c", three digits, which
      // gives 2 bytes; 128 is "80", which gives 1 byte, so its length encodes as 0x81 0x80.
      int length = (Integer.toHexString(value).length()+1)/2;
      byte[] valueBytes = new byte[length];

      for (int i=0; i<valueBytes.length; i++)
      {
         // Big-endian, so the most significant byte comes first.
         valueBytes[i] = (byte)(value >>> ((valueBytes.length-1-i)*8));
      }

      return valueBytes;
   }

   /**
    * 주어진 <i>bytes</i>배열에서 tag 다음의 길이 정보를 해석한다.
    * @param  bytes    파싱할 ASN.1 객체의 binary byte array
    * @param  bytePos  [0]은 tag 바이트 위치,
    *                  [1]에는 객체의 끝 위치가 저장된다.
    * @return 컨텐츠의 시작 위치, 컨텐츠 길이가 0이면 -1
    */
   protected static int decodeLengthOctets(byte[] bytes, int[] bytePos)
   {
      int currPos = bytePos[0];
      // The length byte is assumed to sit right after a single tag byte. It is sign-extended to
      // int, so 0x80 compares as -128.
      int e1 = bytes[currPos+1];

      // Indefinite length runs to the end of the array. The caller finds the real end from the
      // end-of-contents marker.
      if (e1 == (byte)0x80)
      {
         bytePos[1] = bytes.length;
         currPos = currPos+2;
      }
      else if ((e1 & 0x80) == 0)
      {
         // Zero length returns -1 and sets the end just past the length byte, so callers must
         // check for -1 before reading contents.
         if (e1 == 0)
         {
            currPos = currPos+2;
            bytePos[1] = currPos;

            return -1;
         }

         currPos = currPos+2;
         bytePos[1] = e1+currPos;
      }
      else
      {
         // The low seven bits give the number of length bytes that follow. For example, 0x82 0x01
         // 0x2C means 2 bytes with value 300, and the end is the contents start plus 300.
         int e1cnt = e1&0x07f;			// 길이 정보의 size

         currPos = currPos+2+e1cnt;
         bytePos[1] = bytesToInt(bytes, currPos-e1cnt, e1cnt)+currPos;
      }

      return currPos;
   }

   /**
    * 주어진 byte array의 일부를 상위 바이트부터 읽어 정수로 변환한다.
    * <pre>
    *  1. integer 바이트 타입의 가변 길이를 고려한다.
    * </pre>
    * @param bytes
    * @return int 변환한 정수값
    */
   protected static final int bytesToInt(byte[] bytes, int offset, int len)
   {
      int value=0;

      for (int i=0; i<len; i++)
      {
         value = value << 8;
         // Masking with 0xFF stops sign extension of bytes of 0x80 and above. More than four bytes
         // shift the high bytes out of the int.
         value = value | (bytes[i+offset] & 0x0FF);
      }

      return value;
   }

   /**
    * 객체의 tree내에서의 깊이를 나타내는 값에 따라 tab을 출력한다.
    * <pre>
    *  1. ASN.1 정보를 출력할 때 트리구조로 출력하므로, 현재 트리에서의 구조를 알려면 tab을 삽입해야 한다.
    * </pre>
    */
   protected final void spit()
   {
      for (int i = 0; i < depth; i++)
         System.out.print("\t");
   }

   /**
    * error msg를 반환한다.
    * @return error msg
    */
   public String getErrorMsg()
   {
      return errorMsg;
   }

   /**
    * error code를 반환한다.
    * @return error code
    */
   public String getErrorCode()
   {
      return errorCode;
   }
}
