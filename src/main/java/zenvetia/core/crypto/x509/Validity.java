/*
 * Holds a certificate's notBefore and notAfter times both as UTCTime strings of the form
 * YYMMDDHHMMSSZ and as two UtcTime components of an ASN.1 sequence. The int constructor stamps the
 * current GMT time and that time plus a number of days. The other constructors take strings,
 * encoded bytes or a decoded Sequence. getDate turns such a string back into a Date, and
 * X509CRLEntryImpl also uses it for revocation times.
 */
package zenvetia.core.crypto.x509;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import zenvetia.core.crypto.asn1.Asn1Exception;
import zenvetia.core.crypto.asn1.Sequence;
import zenvetia.core.crypto.asn1.UtcTime;

//------------------------------------------------------------------------
//
//  Validity ::= SEQUENCE {
//              notBefore      CertificateValidityDate,
//              notAfter       CertificateValidityDate }
//
//------------------------------------------------------------------------
public class Validity extends Sequence
{
  private String notBefore;
  private String notAfter;

  public Validity(int validityDays)
  {
    super();
    // GMT is used so the trailing "Z" appended below is correct.
    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

    StringBuffer timeBuffer = new StringBuffer();
    // Keeps the last two digits of the four-digit year, as UTCTime requires.
    timeBuffer.append(String.valueOf(calendar.get(Calendar.YEAR)).substring(2,4));
    // Calendar months start at zero, hence the +1. Each field is padded to two digits by append.
    append(timeBuffer,calendar.get(Calendar.MONTH) + 1);
    append(timeBuffer,calendar.get(Calendar.DAY_OF_MONTH));
    append(timeBuffer,calendar.get(Calendar.HOUR_OF_DAY));
    append(timeBuffer,calendar.get(Calendar.MINUTE));
    append(timeBuffer,calendar.get(Calendar.SECOND));
    timeBuffer.append("Z");
    notBefore = timeBuffer.toString();
    addComponent(new UtcTime(notBefore));

    // Advances the same calendar, which rolls over month and year ends, so the second timestamp
    // lies validityDays after the first.
    calendar.add(Calendar.DAY_OF_MONTH,validityDays);
    timeBuffer = new StringBuffer();
    timeBuffer.append(String.valueOf(calendar.get(Calendar.YEAR)).substring(2,4));
    append(timeBuffer,calendar.get(Calendar.MONTH) + 1);
    append(timeBuffer,calendar.get(Calendar.DAY_OF_MONTH));
    append(timeBuffer,calendar.get(Calendar.HOUR_OF_DAY));
    append(timeBuffer,calendar.get(Calendar.MINUTE));
    append(timeBuffer,calendar.get(Calendar.SECOND));
    timeBuffer.append("Z");
    notAfter = timeBuffer.toString();
    addComponent(new UtcTime(notAfter));
  } 
 
  /**
   * The strings are stored as given, with no format check here.
   */
  Validity(String validityBefore, String validityAfter)
  {
    notBefore = validityBefore;
    addComponent(new UtcTime(notBefore));
    notAfter = validityAfter;
    addComponent(new UtcTime(notAfter));
  }

  Validity(byte[] blob) throws Asn1Exception
  {
    doDecode(blob);
    // Both times are kept as the UtcTime string form, which getDate later parses.
    notBefore = ((UtcTime)components.elementAt(0)).asString();
    notAfter = ((UtcTime)components.elementAt(1)).asString();
  }

  Validity(Object validityInfo) throws Asn1Exception
  {
    if (!(validityInfo instanceof Sequence))
      throw new Asn1Exception("Bad Validity info...");
    Sequence seqObj = (Sequence)validityInfo;
    // Decodes the sequence's encoding, then reads the two times from the sequence's own
    // components.
    doDecode(seqObj.encode());
    Vector comps = seqObj.getComponents();
    notBefore = ((UtcTime)comps.elementAt(0)).asString();
    notAfter = ((UtcTime)comps.elementAt(1)).asString();  
  }

  public String toString()
  {
    StringBuffer outbuf = new StringBuffer();
    outbuf.append("Not Before: "); outbuf.append(notBefore);
    outbuf.append("\nNot After:\t "); outbuf.append(notAfter);
    return outbuf.toString();
  }

  Date getNotBefore() { return getDate(notBefore); }
  Date getNotAfter() { return getDate(notAfter); }

  /**
   * Returns null unless the string ends in 'Z'. A length of 11 is parsed without seconds and a
   * length of 13 with seconds.
   */
  final static Date getDate(String dateStr)
  {
    if(!dateStr.endsWith("Z"))
    {
      return null;
    }

    // Convert string to Date
    Calendar cal = Calendar.getInstance
                       (TimeZone.getTimeZone("GMT"));
    int orilen = dateStr.length();

    switch(orilen)
    {
      case 11: // YYMMDDHHMMZ
       int year = Integer.parseInt
                     (dateStr.substring(0, 2));
       // Two-digit years from 50 map to the 1900s, others to the 2000s (RFC 5280). For example
       // "49" gives 2049 and "50" gives 1950.
       if (year >= 50) 
         { year += 1900; }
       else 
         year += 2000;

       // The month is reduced by one to match Calendar's zero-based months.
       cal.set(year,
            Integer.parseInt(dateStr.substring(2, 4))-1,
            Integer.parseInt(dateStr.substring(4, 6)),
            Integer.parseInt(dateStr.substring(6, 8)),
            Integer.parseInt(dateStr.substring(8, 10)));
       break;
     case 13: // YYMMDDHHMMSSZ
       int yr = Integer.parseInt
                     (dateStr.substring(0, 2));
       // Applies the same 50 pivot as the case above.
       if (yr >= 50) yr += 1900;
       else yr += 2000;
       cal.set(yr,
            Integer.parseInt(dateStr.substring(2, 4))-1,
            Integer.parseInt(dateStr.substring(4, 6)),
            Integer.parseInt(dateStr.substring(6, 8)),
            Integer.parseInt(dateStr.substring(8, 10)),
            Integer.parseInt(dateStr.substring(10, 12))); 
     }
    return cal.getTime();  
  }

  /**
   * Pads values below 10 with a leading zero, so 7 becomes "07" and 12 stays "12".
   */
  private void append(StringBuffer strBuffer, int val)
  {
    if(val < 10) strBuffer.append("0" + val);
    else strBuffer.append(val);
  }
}
