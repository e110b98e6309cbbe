package zenvetia.core.crypto.x509;

import java.util.Vector;

import zenvetia.core.crypto.asn1.Asn1Exception;
import zenvetia.core.crypto.asn1.Asn1Object;
import zenvetia.core.crypto.asn1.ObjectIdentifier;
import zenvetia.core.crypto.asn1.Sequence;
import zenvetia.core.crypto.asn1.Set2;

/**
 * <p>Attribute is a sequence of an attribute type (OBJECT IDENTIFIER)
 * and a set of values (SET OF ANY)</p>.
 *
 * <pre>
 * Attribute ::= SEQUENCE {
 *      type            AttributeType,
 *      values          SET OF AttributeValues
 * }
 *
 * AttributeType ::= OBJECT IDENTIFIER
 *
 * AttributeValues = ANY
 *
 * </pre>
 */
public class Attribute extends Sequence {

  String type;
  AttributeValues attributeValues;

  /**
   * Constructor.
   */
  public Attribute(byte[] octets) throws Asn1Exception
  {
        // Components are positional: 0 is the attribute type and 1 is the SET of values.
        this.doDecode(octets);
        ObjectIdentifier oid=(ObjectIdentifier) components.elementAt(0);
        type = oid.format();
        // The value set is re-encoded and decoded again so its members become separate objects.
        attributeValues =
                new AttributeValues(((Asn1Object)components.elementAt(1)).encode());

  }


  /**
   * Constructor.
   */
  public Attribute(String type, Vector values)
  {
        this.type = type;
        this.addComponent(new ObjectIdentifier(type));
        // The caller's vector is kept as the values, so later changes to it show through getValues
        // but not in components already added.
        this.addComponent(this.attributeValues = new AttributeValues(values));

  }

  /**
   * Constructor.
   */
  public Attribute(String type, Asn1Object value)
  {
        Vector values = new Vector();
        values.addElement(value);
        this.type = type;
        this.addComponent(new ObjectIdentifier(type));
        this.addComponent(this.attributeValues = new AttributeValues(values));


  }

  /**
   * Gets the attribute type.
   */
  public String getType(){
        return this.type;
  }

  /**
   * Gets the attribute values.
   */
  public Vector getValues(){
        // Callers get the live vector, not a copy.
        return this.attributeValues.values;
  }

  /**
   * SET OF AttributeValues; the values vector and the components hold the same objects in the same
   * order.
   */
  protected class AttributeValues extends Set2
  {
    private  Vector values;

    protected AttributeValues(byte[] octets) throws Asn1Exception {
        this.doDecode(octets);
        this.values = new Vector();
        for (int i=0; i<this.components.size(); i++) {
                this.values.addElement(
                        (Asn1Object)this.components.elementAt(i));
        } // end of for
    }//Constructor


    protected AttributeValues(Vector values){
        this.values = values;
        for (int i=0; i<values.size(); i++) {
                this.addComponent((Asn1Object)values.elementAt(i));
        }
    }


  } //AttributeValues

} //Attribute
