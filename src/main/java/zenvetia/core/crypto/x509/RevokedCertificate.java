package zenvetia.core.crypto.x509;

import java.math.BigInteger;
import java.util.Vector;

import zenvetia.core.crypto.asn1.Asn1Integer;
import zenvetia.core.crypto.asn1.Asn1Object;
import zenvetia.core.crypto.asn1.ObjectIdentifier;
import zenvetia.core.crypto.asn1.Sequence;
import zenvetia.core.crypto.asn1.UtcTime;

public class RevokedCertificate extends Sequence
   {
   private BigInteger userCertificate;
   private UtcTime revocationDate;
   private Extensions crlExtns = null;
   private String revocationReasonOid;
   
   public RevokedCertificate(BigInteger bInt, UtcTime revDate, Extensions ext)
      {
      userCertificate = bInt;
      addComponent(new Asn1Integer(bInt));
      revocationDate = revDate;
      addComponent(revDate);
      if(ext != null)
         {
         crlExtns = ext;
         addComponent(ext);
         }
      }
   
   /**
    * Builds the entry from an already decoded sequence, sharing its component vector rather than
    * copying it.
    */
   public RevokedCertificate(Sequence seq)
      {
   super();
      components = seq.getComponents();
      try
         {
         userCertificate = ((Asn1Integer)components.elementAt(0)).getBigInteger();
         revocationDate = (UtcTime)components.elementAt(1);
         }
      catch(Exception e)
         {
         throw new IllegalArgumentException("Failed in RevokedCertificate decoding.");
         }
      // Serial number and revocation date are mandatory; both must be present or construction
      // fails.
      if(userCertificate == null || revocationDate == null)
         throw new IllegalArgumentException("Failed in RevokedCertificate decoding.");
      // The reason OID is read from the first extension of the entry's extension sequence (the
      // third component), which is then parsed as the entry's extensions. Any shape mismatch
      // silently leaves the reason and extensions unset.
      try
         {
         Sequence seqReason = (Sequence)components.elementAt(2);
         Vector reasonComps = seqReason.getComponents();
         Sequence seq1 = (Sequence)reasonComps.elementAt(0);
         Vector reasonsSequence = seq1.getComponents();
         
         ObjectIdentifier reasonOid = (ObjectIdentifier)reasonsSequence.elementAt(0);
         revocationReasonOid = reasonOid.format();
   
         // The third component, read above for the reason, is the crlEntryExtensions sequence.
         if(2 == components.size())
            return;
         
         Asn1Object rtcExtns = (Asn1Object)components.elementAt(2);
         crlExtns = new Extensions(rtcExtns.encode()); 
         }
      catch(Exception e)
        { 
        return;
        }
      }
   
   /**
    * Same parsing rules as the sequence constructor, but it decodes from the raw DER bytes first.
    */
   public RevokedCertificate(byte[] revcertBuf)
      {
      super();
      try
         {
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
         Sequence seqReason =(Sequence)components.elementAt(2);
         Vector reasonComps = seqReason.getComponents();
         Sequence seq1 = (Sequence)reasonComps.elementAt(0);
         Vector reasonsSequence = seq1.getComponents();
         
         ObjectIdentifier reasonOid = (ObjectIdentifier)reasonsSequence.elementAt(0);
         revocationReasonOid = reasonOid.format();
   
         if(2 == components.size())
            return;
         
         Asn1Object rtcExtns = (Asn1Object)components.elementAt(2);
         crlExtns = new Extensions(rtcExtns.encode()); 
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
   public String getRevocationReasonCode()
      { return revocationReasonOid; }
   }
