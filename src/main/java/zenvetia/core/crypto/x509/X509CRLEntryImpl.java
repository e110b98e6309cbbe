/*
 * Adapts a decoded RevokedCertificate to the java.security.cert.X509CRLEntry API. The constructor
 * decodes the entry bytes once, and each accessor reads from that object.
 */
package zenvetia.core.crypto.x509;

import java.math.BigInteger;
import java.security.cert.CRLException;
import java.security.cert.X509CRLEntry;
import java.util.Date;
import java.util.Set;

import zenvetia.core.crypto.asn1.Asn1Exception;

/**
*
* The Revoked Certificate Implementation
*
*/

public class X509CRLEntryImpl extends X509CRLEntry
   {
   private RevokedCertificate revCert;   
   
   /**
    * Decoding errors from RevokedCertificate are rethrown as Asn1Exception with the same message.
    */
   public X509CRLEntryImpl(byte[] userCert) throws Asn1Exception
      {
      try
         {
         revCert = new RevokedCertificate(userCert);
         }
      catch(IllegalArgumentException e)
         {
         throw new Asn1Exception(e.getMessage());
         }
      }
   
   public byte[] getEncoded() throws CRLException
      {
      // Returns the encoding of revCert's components.
      return revCert.encode();
      }
   
   public BigInteger getSerialNumber()
      {
      return revCert.getSerialNumber();
      }
   
   public Date getRevocationDate()
      {
      // Converts through the UtcTime string and Validity.getDate, so the result is read as GMT, or
      // null when the string lacks a trailing 'Z'.
      return Validity.getDate(revCert.getRevocationDate().asString());
      }
   
   public boolean hasExtensions()
      {
      // Also false when a third component existed but failed to parse as extensions.
      return (revCert.getCrlExtns() != null);
      }
   
   /**
    * These extension accessors return null when hasExtensions() is false.
    */
   public Set getCriticalExtensionOIDs()
      {
      if (revCert.getCrlExtns() == null)
         return null;
      return revCert.getCrlExtns().getCriticalOIDs();
      }
   
   public Set getNonCriticalExtensionOIDs()
      {
      if (revCert.getCrlExtns() == null)
         return null;
      return revCert.getCrlExtns().getNonCriticalOIDs();
      }
   
   public byte[] getExtensionValue(String oid)
      {
      if (revCert.getCrlExtns() == null)
         return null;
      // Passes on whatever Extensions stores for that OID.
      return revCert.getCrlExtns().getValue(oid);
      }
   
   public boolean hasUnsupportedCriticalExtension()
      {
      return false;
      }
   
   public String toString()
      {
      return "Not yet implemented";
      }
   }
