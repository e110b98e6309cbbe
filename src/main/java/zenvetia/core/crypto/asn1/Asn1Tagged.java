package zenvetia.core.crypto.asn1;

/**
 * Context Specified 또는 Application Specified tag ASN.1 객체.
 * <pre>
 *         [APPLICATION 2] IMPLICIT SEQUENCE {
 *                     version Version,
 *                     acName GeneralName,
 *                     period GeneralizedTime,
 *                     implicit[0] "ACSPeriod원본_데이터" OCTET STRING
 *                 }
 * </pre>
 */
public final class Asn1Tagged extends Asn1Constructed
{
   /**
    * Constructor of <i>Asn1Tagged</i>
    */
   public Asn1Tagged() {}

   /**
    * Constructor of <i>Asn1Tagged</i>, class type 은 항상 context-specific 으로 설정된다.
    * @param  tagClass      class type (사용하지 않음)
    * @param  tagNum        tag number
    * @see zenvetia.core.crypto.asn1.Asn1Object#TAG_CLASS_CONTEXT
    */
   public Asn1Tagged(byte tagClass, int tagNum)
   {
      // The tagClass argument is ignored and the class is always context-specific.
      this.tagNum = tagNum;
      classType = TAG_CLASS_CONTEXT;
   }

   /**
    * byte array로부터 Asn1Tagged를 decoding하여 객체를 생성한다.
    * @param  bytes      파싱할 ASN1 객체의 바이트열
    * @param  bytePos    ASN1 객체의 시작 위치
    */
   public static Asn1Object decodeTagged(byte[] bytes, int[] bytePos) throws Asn1Exception
   {
      Asn1Tagged asn1tagged = new Asn1Tagged();

      asn1tagged.doDecode(bytes, bytePos);
      // doDecode has already set these same two fields from the same tag byte.
      asn1tagged.tagNum = bytes[bytePos[0]] & MASK_NUMBER;
      asn1tagged.classType = (byte)(bytes[bytePos[0]] & (byte)MASK_CLASS);

      return asn1tagged;
   }

   /**
    * 실제 데이터 부분을 리턴.
    * <pre>
    *   [APPLICATION 2] IMPLICIT SEQUENCE {
    *               version Version,
    *               acName GeneralName,
    *               period GeneralizedTime,
    *               implicit[0] "원본_데이터" OCTET STRING
    *           }
    * 의 원본_데이터 가 return 된다.
    * </pre>
    * @return Asn1Object
    */
   public final Asn1Object getContent()
   {
      // Returns only the first child. A tagged object with no children throws
      // ArrayIndexOutOfBoundsException.
      return (Asn1Object)getComponents().elementAt(0);
   }

   /**
    * byte array로부터 Asn1Tagged decoding하기 위한 메소드.
    * 하위 객체들을 decode 한 뒤 tag 바이트로부터 class type 과 tag 번호를 설정한다.
    * @param  bytes byte array
    * @param  bytePos [0]은 tag 위치, [1]은 끝 위치
    */
   protected final void doDecode(byte[] bytes, int[] bytePos) throws Asn1Exception
   {
      // The class and number are read after the children are decoded. The super call can change
      // bytePos[1] but never bytePos[0], so the tag byte is still the one at the start.
      super.doDecode(bytes, bytePos);
      classType = (byte)(bytes[bytePos[0]] & (byte)MASK_CLASS);
      tagNum = bytes[bytePos[0]] & MASK_NUMBER;
   }

   /**
    * @see  zenvetia.core.crypto.asn1.Asn1Object#info
    */
   public final void info(int i)
   {
      depth = i+1;
      spit();

      if (classType == TAG_CLASS_APPLICATION)
         System.out.println("[APPLICATION "+tagNum+"] {");
      else if (classType == TAG_CLASS_CONTEXT)
         System.out.println("[CONTEXT-SPECIFIC "+tagNum+"] {");
      else if (classType == TAG_CLASS_UNIVERSAL)
         System.out.println("["+tagNum+"] {");

      for (int ii = 0; ii < components.size(); ii++)
         ((Asn1Object)components.elementAt(ii)).info(depth);

      spit();
      System.out.println("}");
   }
}
