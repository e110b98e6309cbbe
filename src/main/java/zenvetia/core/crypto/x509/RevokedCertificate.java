/*
 * Holds one entry of a certificate revocation list: the revoked serial number, the revocation time
 * and optional entry extensions. It is built from parts for encoding, or decoded from a Sequence
 * or from bytes. Decoding requires an INTEGER followed by a UtcTime and treats a third component,
 * if present, as extensions. Missing or mistyped required fields raise IllegalArgumentException,
 * while a malformed extensions part is ignored.
 */
package zenvetia.core.crypto.x509;

import java.math.BigInteger;

import zenvetia.core.crypto.asn1.Asn1Integer;
import zenvetia.core.crypto.asn1.Asn1Object;
import zenvetia.core.crypto.asn1.Asn1Primitive;
import zenvetia.core.crypto.asn1.Sequence;
import zenvetia.core.crypto.asn1.UtcTime;

public class RevokedCertificate extends Sequence
   {
   private BigInteger userCertificate;
   private UtcTime revocationDate;
   private Extensions crlExtns = null;
   /**
    * Holds the reason as a decimal string of the content bytes read as a signed big-endian
    * integer, so a single content byte 0x01 gives "1". It stays null when there is no reasonCode.
    */
   private String revocationReasonOid;
   
   public RevokedCertificate(BigInteger bInt, UtcTime revDate, Extensions ext)
      {
      userCertificate = bInt;
      addComponent(new Asn1Integer(bInt));
      revocationDate = revDate;
      addComponent(revDate);
      // Extensions are appended only when given, so the encoded sequence has two or three
      // components.
      if(ext != null)
         {
         crlExtns = ext;
         addComponent(ext);
         }
      }
   
   public RevokedCertificate(Sequence seq)
      {
   super();
      // Takes the sequence's component list directly rather than decoding bytes.
      components = seq.getComponents();
      try
         {
         userCertificate = ((Asn1Integer)components.elementAt(0)).getBigInteger();
         revocationDate = (UtcTime)components.elementAt(1);
         }
      catch(Exception e)
         {
         // A cast failure or a vector with fewer than two elements ends up here as well.
         throw new IllegalArgumentException("Failed in RevokedCertificate decoding.");
         }
      // Also rejects a null element or an integer that yields no BigInteger.
      if(userCertificate == null || revocationDate == null)
         throw new IllegalArgumentException("Failed in RevokedCertificate decoding.");
      // The third component is parsed as the entry's extensions; the reason is the value of their
      // reasonCode extension. Any shape mismatch silently leaves the reason and extensions unset.
      try
         {
         // The third component is the crlEntryExtensions sequence.
         if(2 == components.size())
            return;
         
         Asn1Object rtcExtns = (Asn1Object)components.elementAt(2);
         crlExtns = new Extensions(rtcExtns.encode()); 
         byte[] reason = crlExtns.getValue("2.5.29.21");
         // The stored value is decoded as an ASN.1 object, and its content bytes become the
         // number.
         if(reason != null)
            revocationReasonOid = new BigInteger(((Asn1Primitive)Asn1Object.decode(reason)).getBytes()).toString();
         }
      catch(Exception e)
        { 
        // Returning here keeps the serial and date. crlExtns stays set if only the reason parse
        // failed.
        return;
        }
      }
   
   public RevokedCertificate(byte[] revcertBuf)
      {
      super();
      try
         {
         // The bytes are decoded into the inherited components before the fields are read from
         // them.
         doDecode(revcertBuf);
         userCertificate = ((Asn1Integer)components.elementAt(0)).getBigInteger();
         revocationDate = ((UtcTime)components.elementAt(1));
         }
      catch(Exception e)
         {
         throw new IllegalArgumentException("Failed in RevokedCertificate decoding.");
         }
      if(userCertificate == null || revocationDate == null)
         throw new IllegalArgumentException("Failed in RevokedCertificate decoding.");
      try
         {
         // From here on, the steps match the Sequence constructor.
         if(2 == components.size())
            return;
         
         Asn1Object rtcExtns = (Asn1Object)components.elementAt(2);
         crlExtns = new Extensions(rtcExtns.encode()); 
         byte[] reason = crlExtns.getValue("2.5.29.21");
         if(reason != null)
            revocationReasonOid = new BigInteger(((Asn1Primitive)Asn1Object.decode(reason)).getBytes()).toString();
         }
      catch(Exception e)
        {
        return; 
        }    
      }

   public BigInteger getSerialNumber()
      { return userCertificate; }
   public UtcTime getRevocationDate()
      { return revocationDate; }
   public Extensions getCrlExtns()
      { return crlExtns; }
   /**
    * Returns the decimal reason string described above, or null.
    */
   public String getRevocationReasonCode()
      { return revocationReasonOid; }
   }
