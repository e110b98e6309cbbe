package zenvetia.core.crypto.x509;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import zenvetia.core.crypto.asn1.Asn1Exception;
import zenvetia.core.crypto.asn1.Asn1Object;
import zenvetia.core.crypto.asn1.Sequence;

/**
 * El objeto Extensions almacena objetos Extension
 *
 */
public class Extensions extends Sequence{

  /**
   * Extension objects
   */
  private Vector extns;

  /**
   * Constructor.
   *
   * @param octets . an array of encoded extensions
   * @exception Asn1Exception . throws an ASN.1 exception
   */
  public Extensions(byte[] octets) throws Asn1Exception
  {
        this.doDecode(octets);
        this.extns = new Vector();
        // Each component is re-encoded and turned into the matching subclass through
        // ExtensionFactory.
        for(int i=0;i<this.components.size();i++)
          this.extns.add(
                          ExtensionFactory.getExtension(((Asn1Object)this.components.elementAt(i)).encode())
                         );
  }
  

  /**
   * Constructor.
   *
   * @param extns1 . the extensions to encode
   * @exception Asn1Exception . throws an ASN.1 exception
   */
  public Extensions(Vector extns1) throws Asn1Exception {
        this.extns = extns1;
        for (Iterator i = extns1.iterator(); i.hasNext();) {
              // Each entry is re-encoded and decoded as a plain Extension for the components,
              // while extns keeps the caller's objects.
              Extension ext = new Extension(((Asn1Object) i.next()).encode());
              this.addComponent(ext);
        }
  }

  public Extensions(Object obj) throws Asn1Exception{
        if (!(obj instanceof Sequence)){
                throw new Asn1Exception("Bad Extensions info...");
        }
        Sequence seq = (Sequence) obj;
        this.doDecode(seq.encode());
        // The components are replaced with the source sequence's own vector, so the two share one
        // vector.
        this.components = seq.getComponents();
        this.extns = new Vector();
        for (int i = 0; i < this.components.size(); i++){
              this.extns.add(ExtensionFactory.getExtension(this.components.elementAt(i)));

        }

  }

  /**
   * Get the set of critical extensions oid
   *
   * @return Set.
   */
  public Set getCriticalOIDs() {

        // Only OIDs are collected, so duplicate extensions give one entry; an empty list gives an
        // empty set.
        HashSet crExts = new HashSet();
        for (Iterator i = this.extns.iterator(); i.hasNext();) {
              Extension ext = (Extension) i.next();
              if ( ext.isCritical()){
                    crExts.add(ext.getExtnID());
              }
        }
        return crExts;
  }

  /**
   * Get the set of noncritical extensions oid
   *
   * @return Set.
   */
  public Set getNonCriticalOIDs() {
        HashSet nocrExts = new HashSet();
        for (Iterator i = this.extns.iterator(); i.hasNext();) {
                Extension ext = (Extension) i.next();
                if ( !(ext.isCritical())){
                      nocrExts.add(ext.getExtnID());
                }
        }
        return nocrExts;
  }

  /**
   * Gets the encoded octet string of an extension identified
   * by the oid
   *
   * @param String the extension identifier
   */
  public byte[] getValue(String oid){
        Extension ext;
        // The first match in order wins; null means no such extension.
        for(Iterator i=this.extns.iterator();i.hasNext();){
            ext=(Extension)i.next();
            if (ext.getExtnID().equals(oid))
              return ext.getValue();
        }
        return null;
  }

  public Extension getExtension(String oid){
        Extension ext;
        for(Iterator i=this.extns.iterator();i.hasNext();){
            ext=(Extension)i.next();
            if (ext.getExtnID().equals(oid))
              return ext;
        }
        return null;
  }

  @Override
  public String toString(){
      StringBuffer ret=new StringBuffer();
      // The extensions are joined with no separator.
      for(Iterator i=this.extns.iterator();i.hasNext();){
          Extension ext=(Extension)i.next();
          ret.append(ext.toString());
      }
      return ret.toString();
  }
  

} //Extensions
