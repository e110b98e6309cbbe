/*
 * Models one relative distinguished name as an ASN.1 set of attribute type-value pairs. It can be
 * built from an already-decoded set, from a single "type=value" string, or from encoded bytes.
 * Each constructor fills both the inherited component list used for encoding and rdnComponents,
 * the matching list of AttributeTypeAndValue objects that getName and the ordering read. RDNs sort
 * by a fixed rank of their first component's type.
 */
package zenvetia.core.crypto.x509;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import zenvetia.core.crypto.asn1.Asn1Exception;
import zenvetia.core.crypto.asn1.Asn1Object;
import zenvetia.core.crypto.asn1.Set2;

public class RDN extends Set2 implements Comparable
{
  /**
   * Maps attribute type names to one-letter sort keys that compareTo compares, so EmailAddress
   * ("A") sorts before cn ("B") and c ("G") comes last among the known types.
   */
  private static Hashtable orderedTypes = new Hashtable();

  static
  {
    orderedTypes.put("EmailAddress","A");
    orderedTypes.put("cn","B");
    orderedTypes.put("ou","C");
    orderedTypes.put("o","D");
    orderedTypes.put("l","E");
    orderedTypes.put("st","F");
    orderedTypes.put("c","G");
  }

  private byte[] encodedRDN;
  private Vector rdnComponents = new Vector();

  public RDN(Object nameInfo) throws Asn1Exception
  {
    if (!(nameInfo instanceof Set2))
      throw new Asn1Exception("Bad RDN info...");
    Set2 nameSet2 = (Set2)nameInfo;
    doDecode(nameSet2.encode());
    // Only this constructor and the byte[] one set encodedRDN; the string constructor leaves it
    // null.
    encodedRDN = nameSet2.encode();
    Vector comps = nameSet2.getComponents();
    for(int i = 0; i < comps.size(); i++)
      rdnComponents.addElement(new AttributeTypeAndValue(comps.elementAt(i)));
  }

  public RDN(String nameStr) throws IOException
  {
    try
    {
      // Splits on '=' and keeps only the first two tokens, so "cn = Alice" gives type "cn" and
      // value "Alice", and "cn=a=b" keeps only "a". A missing value makes nextToken throw, which
      // the catch turns into IOException.
      StringTokenizer strTo = new StringTokenizer(nameStr, "=", false);
      String type = strTo.nextToken().trim();
      String value = strTo.nextToken().trim();
      AttributeTypeAndValue atav = new AttributeTypeAndValue(type,value);
      rdnComponents.addElement(atav);
      // The same object goes into both lists, so the encoding and getName describe the same pair.
      addComponent(atav);
    }
    catch(Exception e)
    { throw new IOException(e.getMessage()); }
  }

  public RDN(byte[] blob) throws Asn1Exception
  {
    encodedRDN = blob;
    doDecode(blob);
    for(int i=0; i< components.size(); i++)
    {
      // Each decoded component is re-encoded so AttributeTypeAndValue can parse it from bytes.
      rdnComponents.addElement(new AttributeTypeAndValue(((Asn1Object)components.elementAt(i)).encode()));
    }
  }

  public String getName()
  {
    StringBuffer name = new StringBuffer();
    for(int i= 0; i < rdnComponents.size(); i++)
    {
      AttributeTypeAndValue atv = (AttributeTypeAndValue)rdnComponents.elementAt(i);
      // Component names are joined with no separator.
      name.append(atv.getName());
    }
    return name.toString();
  }

  // Sort key of the first component's attribute type
  private String getTypeOrder()
  {
    Iterator it = rdnComponents.iterator();
    // An RDN with no components makes next() throw NoSuchElementException.
    AttributeTypeAndValue atav = (AttributeTypeAndValue)it.next();
    String type = atav.getType();
    return (String)orderedTypes.get(type);
  }

  /**
   * A type missing from orderedTypes yields a null key, and compareTo then orders such RDNs
   * after all others.
   */
  public int compareTo(Object o)
  {
    String thisTypeOrder = getTypeOrder();
    // A non-RDN argument throws ClassCastException.
    String otherTypeOrder = ((RDN)o).getTypeOrder();
    if (thisTypeOrder == null || otherTypeOrder == null)
      return thisTypeOrder == null ? (otherTypeOrder == null ? 0 : 1) : -1;
    return thisTypeOrder.compareTo(otherTypeOrder);
  }

  public byte[] getEncodedRDN() { return encodedRDN; }
  public Vector getRDNComponents() { return rdnComponents; }
}
