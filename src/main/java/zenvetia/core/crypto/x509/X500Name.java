/*
 * Represents a distinguished name as an ASN.1 sequence of RDN objects that also serves as a
 * java.security.Principal. It is built from a decoded Sequence, from encoded bytes, or from a
 * comma-separated string, whose order is reversed so the last listed RDN is encoded first. getName
 * walks the list backwards to restore the string order, and equals compares those rendered names.
 */
package zenvetia.core.crypto.x509;

import java.io.IOException;
import java.security.Principal;
import java.util.StringTokenizer;
import java.util.Vector;

import zenvetia.core.crypto.asn1.Asn1Exception;
import zenvetia.core.crypto.asn1.Asn1Object;
import zenvetia.core.crypto.asn1.Sequence;

//     Name ::= SEQUENCE OF RelativeDistinguishedName
//     RelativeDistinguishedName ::=
//       SET SIZE (1 .. MAX) OF AttributeTypeAndValue
//
//     AttributeTypeAndValue ::= SEQUENCE {
//       type     AttributeType,
//       value    AttributeValue }
//
//     AttributeType ::= OBJECT IDENTIFIER
//
//     AttributeValue ::= ANY DEFINED BY AttributeType
//
public class X500Name extends Sequence implements Principal
{
  /**
   * Kept in encoding order, the reverse of the string order.
   */
  private Vector rdns = new Vector();

    public X500Name(Object nameInfo) throws Asn1Exception
    {
	if (!(nameInfo instanceof Sequence))
	    throw new Asn1Exception("Bad X500Name info...");

	Sequence seqObj = (Sequence)nameInfo;
	doDecode(seqObj.encode());
	Vector comps = seqObj.getComponents();
	for(int i = 0; i < comps.size(); i++)
	    rdns.addElement(new RDN(comps.elementAt(i)));
    }

  public X500Name(String nameStr) throws IOException
  {
    // A token without '=' continues the previous value. For "cn=Smith, John,o=X" the tokens
    // "cn=Smith" and " John" merge into one RDN, and "o=X" becomes another. An empty string makes
    // the first nextToken throw.
    StringTokenizer strTo = new StringTokenizer(nameStr, ",", false);
    String dnComponent = strTo.nextToken();
    StringBuffer rdnBuf = new StringBuffer(dnComponent);
    while(strTo.hasMoreTokens())
    {
      dnComponent = strTo.nextToken();
      int equalSignPos = dnComponent.indexOf('=');
      if(equalSignPos == -1)
      {
        rdnBuf.append(",");
        rdnBuf.append(dnComponent);
      } 
      else
      {
        RDN dnObj = new RDN(rdnBuf.toString());
        // Inserting at the front reverses the order: the example above yields [o=X, cn=Smith,
        // John].
        rdns.insertElementAt(dnObj, 0);
        rdnBuf = new StringBuffer(dnComponent);
      }
    }
    RDN dnObj = new RDN(rdnBuf.toString());
    rdns.insertElementAt(dnObj, 0);
    int rdnSize = rdns.size();
    // Components are added only after every RDN is built, so the encoding follows the reversed
    // order.
    for(int j = 0; j < rdnSize; j++)
    {
      dnObj = (RDN)rdns.elementAt(j);
      addComponent(dnObj);
    }
  }

  public X500Name(byte[] blob) throws Asn1Exception
  {
    doDecode(blob);
    for(int i = 0; i< components.size(); i++)
    {
      rdns.addElement(new RDN(((Asn1Object)components.elementAt(i)).encode()));
    }
  }

  public Vector getRDNs() { return rdns; }
  public String getName()
  {
    StringBuffer name = new StringBuffer();
    // Walks from the last RDN to the first and puts commas between them.
    for(int i = rdns.size(); i > 0; i--)
    {
      RDN rdn = (RDN)rdns.elementAt(i-1);
      name.append(rdn.getName());
      if(i > 1) name.append(",");
    }
    return name.toString();
  }

  /**
   * Two names are equal when their rendered names match. A non-X500Name gives false through the
   * ClassCastException.
   */
  public boolean equals(Object obj)
  {
    if( obj != null)
    {
      try
      {
        X500Name their = (X500Name)obj;
        String tname = their.getName();
        String name = getName();
        if (name.equals(tname))
          return true;
      }
      catch( ClassCastException cce)
      {
        return false;
      }
    }
    return false;
  }

  /**
   * A constant hash keeps any two equal names hashing alike.
   */
  public int hashCode() { return 42; }
}
