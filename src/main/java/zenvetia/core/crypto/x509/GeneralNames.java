/*
 * Wraps a set of GeneralName objects as a SEQUENCE, either by adding each one as a component or by
 * decoding bytes and parsing every component as a GeneralName.
 */
package zenvetia.core.crypto.x509;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import zenvetia.core.crypto.asn1.Asn1Exception;
import zenvetia.core.crypto.asn1.Asn1Object;
import zenvetia.core.crypto.asn1.Sequence;

public class GeneralNames extends Sequence {
  
  private Set names;
  public GeneralNames(Set names){
    this.names = names;
    // Components follow the set's iteration order, and every element must be a GeneralName or the
    // cast throws.
    for (Iterator i = names.iterator();i.hasNext();){
      this.addComponent((GeneralName) i.next());
    }
  }
  
  public GeneralNames(byte[] octs) throws Asn1Exception {
        this.doDecode(octs);
        this.names = new HashSet();
        // Each decoded component is encoded again and parsed as a GeneralName into a new HashSet.
        for(int i=0;i<this.components.size();i++)
          this.names.add(new GeneralName(
                            ((Asn1Object)this.components.elementAt(i)).encode()
                          ));
  }

    public Set getNames() {
        return names;
    }
}
