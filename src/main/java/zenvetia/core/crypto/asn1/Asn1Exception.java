package zenvetia.core.crypto.asn1;

/**
 * Asn1Object 생성 중 예외가 발생하면 발생하는 예외
 */
public final class Asn1Exception extends Exception
{
   /**
    * Constructor of <i>Asn1Exception</i>
    */
   public Asn1Exception()
   {
      super();
   }

   /**
    * Constructor of <i>Asn1Exception</i>
    * @param  msg    예외 메시지
    */
   public Asn1Exception(String msg)
   {
      // msg becomes the exception message. The no-argument form leaves the message null.
      super(msg);
   }
}
