package zenvetia.core.crypto.asn1;

/**
 * GeneralizedTime 타입의 ASN.1 객체.
 */
public final class Asn1GeneralizedTime extends Asn1Primitive
{
   /**
    * Empty Constructor of <i>Asn1GeneralizedTime</i>
    */
   public Asn1GeneralizedTime()
   {
      super();
      tagNum = TAG_GENERALIZEDTIME;
   }

   /**
    * byte array로부터 Asn1GeneralizedTime decoding하여 객체를 생성한다.
    * @param  obj     파싱할 ASN1 객체의 바이트열
    * @param  aint    ASN1 객체의 시작 위치
    */
   public static Asn1Object decodeGeneralizedTime(byte[] obj, int[] aint) throws Asn1Exception
   {
      Asn1GeneralizedTime asn1generalizedtime = new Asn1GeneralizedTime();

      asn1generalizedtime.doDecode(obj, aint);
      return asn1generalizedtime;
   }

   /**
    * @see  zenvetia.core.crypto.asn1.Asn1Object#info(int)
    */
   public final void info(int i)
   {
      depth = i+1;
      spit();
      System.out.print("GENERALIZED TIME ");
      // The time text is printed exactly as stored. The platform default charset is used and no
      // date parsing is done.
      System.out.println(new String(contents));
   }
}
