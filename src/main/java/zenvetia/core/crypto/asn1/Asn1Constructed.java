package zenvetia.core.crypto.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import zenvetia.core.provider.ZenveTia;

/**
 * Constructed 타입의 ASN.1 객체.
 * <pre>
 *  ...{
 *       ...
 *       ...
 *       ...
 *     }
 * </pre>
 */
public class Asn1Constructed extends Asn1Object
{
   protected static String errorMsg = "";
   protected static String errorCode = "";
   protected String typeName = "";
   protected Vector components = new Vector();

   /**
    * byte array로부터 Asn1Constructed decoding하여 객체를 생성한다.
    * <pre>
    *  1. byte array를 인자로 받아서 분석을 시작한다.
    *  2. tag 의 class 와 번호에 따라 Sequence, Set2, Asn1Constructed, Asn1Tagged 중 하나로 decode 한다.
    *  3. bytePos integer array를 가지고 bytes 의 분석을 마치고 생성된 ASN.1 object 를 반환한다.
    * </pre>
    * @param  bytes           파싱할 ASN1 객체의 바이트열
    * @param  bytePos         ASN1 객체의 시작 위치
    * @return Asn1Object      생성된 ASN1 객체
    * @see zenvetia.core.crypto.asn1.Sequence
    * @see zenvetia.core.crypto.asn1.Asn1Tagged
    * @see zenvetia.core.crypto.asn1.Set2
    */
   public static Asn1Object decode(byte[] bytes, int[] bytePos) throws Asn1Exception
   {
      Asn1Object hObj = null;
      byte tag = bytes[bytePos[0]];
      byte tagNumber = (byte)(tag&MASK_NUMBER);
      byte tagClass = (byte)(tag&(byte)MASK_CLASS);

      // universal class tag
      if (tagClass == TAG_CLASS_UNIVERSAL)
      {
         if (tagNumber == TAG_SEQUENCE)
         {
            try
            {
               return Sequence.decode(bytes, bytePos);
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
         else if (tagNumber == TAG_SETOF)
         {
            try
            {
               return Set2.decode(bytes, bytePos);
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
               hObj = new Asn1Constructed();
               ((Asn1Constructed)hObj).doDecode(bytes, bytePos);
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

            return hObj;
         }
      }
      else
      {
         try
         {
            return Asn1Tagged.decodeTagged(bytes, bytePos);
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
    * components vector 반환
    * @return components vector
    */
   public Vector getComponents()
   {
      return components;
   }

   /**
    * 태그 부호화
    */
   protected void doTag(byte[] bytes)
   {
      bytes[0] = (byte)(tagNum|TAG_CONSTRUCTED|classType);
   }

   /**
    * components를 추가한다.
    * @param asn1Object component 객체
    */
   public void addComponent(Asn1Object asn1Object)
   {
      components.addElement(asn1Object);
      encoded = null;
   }

   /**
    * 컨텐츠 부호화 한다.
    * @return 부호화된 컨텐츠 byte array
    */
   protected byte[] doContents() throws IOException
   {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf;

      for (int i = 0; i < components.size(); i++)
      {
         buf = ((Asn1Object)components.elementAt(i)).encode();
         out.write(buf);
      }

      return out.toByteArray();
   }

   /**
    * byte array로부터 하위 Asn1Object 들을 차례대로 decoding하여 components 에 추가한다.
    * end-of-contents(0x00 0x00)를 만나면 끝 위치를 그 다음으로 설정한다.
    * @param  bytes byte array
    * @param  bytePos [0]은 tag 위치, [1]은 끝 위치
    */
   protected void doDecode(byte[] bytes, int[] bytePos) throws Asn1Exception
   {
      int[] bytePos2 = new int[2];

      bytePos2[0] = decodeLengthOctets(bytes, bytePos);

      if (bytePos2[0] < 0)
         return;

      do
      {
         components.addElement(Asn1Object.decode(bytes, bytePos2));
         bytePos2[0] = bytePos2[1];

         if (bytePos2[1] >= bytePos[1])
            return;

         if ((bytes[bytePos2[1]] != 0)|(bytes[1+bytePos2[1]] != 0))
            continue;

         bytePos[1] = 2+bytePos2[1];
         return;
      }
      while (true);
   }

   /**
    * @see  zenvetia.core.crypto.asn1.Asn1Object#info
    */
   public void info(int i)
   {
      depth = i+1;
      spit();

      System.out.println(typeName+" {");
      for (int ii = 0; ii < components.size(); ii++)
         ((Asn1Object)components.elementAt(ii)).info(depth);
      spit();
      System.out.println("}");
   }
}
