/*
 * Holds one type-and-value pair of a name as a SEQUENCE of an object identifier followed by a
 * string value. The decoding constructors take the identifier's formatted string as the type, keep
 * the second component as is, and read its text when it is one of five string types. The building
 * constructor maps a type without a dot to an identifier through OID.getAlgOid, then stores the
 * text as a PrintableString or, if any character falls outside the PrintableString set, as a
 * UTF8String. The getters return the type either as stored or mapped to a name through
 * OID.getAlgName.
 */
package zenvetia.core.crypto.x509;

import java.util.Vector;

import zenvetia.core.crypto.asn1.Asn1BmpString;
import zenvetia.core.crypto.asn1.Asn1Exception;
import zenvetia.core.crypto.asn1.Asn1Ia5String;
import zenvetia.core.crypto.asn1.Asn1Primitive;
import zenvetia.core.crypto.asn1.ObjectIdentifier;
import zenvetia.core.crypto.asn1.PrintableString;
import zenvetia.core.crypto.asn1.Sequence;
import zenvetia.core.crypto.asn1.T61String;
import zenvetia.core.crypto.asn1.Utf8String;
import zenvetia.core.provider.oid.OID;

/**
 * Esta clase se encarga de gestionar el objeto AttributeTypeAndValue
 *
 */
public class AttributeTypeAndValue extends Sequence {

  private String type;
  private String value;
  /**
   * Characters allowed in a PrintableString; the building constructor checks the value against
   * this set to choose the encoding.
   */
  private String alphaAndNum =
          "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 '()+,-./:=?";

  /**
   * Second component as decoded; null when the object was built from strings, and value stays null
   * when this is not one of the five handled string types.
   */
  private Object asn1Obj;



  public AttributeTypeAndValue(Object object) throws Asn1Exception
  {
        if (!(object instanceof Sequence)){
              throw new Asn1Exception("Bad AttributeTypeAndValue info...");
        }
        Sequence seq = (Sequence) object;
        // The Sequence's encoding is decoded so this object's components mirror it; the type and
        // value are read from the given Sequence's own components.
        this.doDecode(seq.encode());
        Vector comps = seq.getComponents();
        ObjectIdentifier obId = (ObjectIdentifier) comps.elementAt(0);
        this.type = obId.format();
        this.asn1Obj = (Object) comps.elementAt(1);
        if (this.asn1Obj instanceof PrintableString) {
            this.value =
                    (((PrintableString) comps.elementAt(1)).asString());
        } else if (this.asn1Obj instanceof T61String) {
           this.value =
                   (((T61String) comps.elementAt(1)).asString());
        } else if (this.asn1Obj instanceof Asn1BmpString) {
            this.value =
                    (((Asn1BmpString) comps.elementAt(1)).getText());
        } else if (this.asn1Obj instanceof Asn1Ia5String) {
           this.value =
                   (((Asn1Ia5String) comps.elementAt(1)).getText());
        } else if (this.asn1Obj instanceof Utf8String) {
            this.value =
                    (((Utf8String) comps.elementAt(1)).asString());
        }

  }

   public AttributeTypeAndValue(String attrType, String attrValue){

        boolean utf8OrBmp = false;

        // A type containing a dot is used as an identifier as is; any other type is looked up as a
        // name through OID.getAlgOid.
        if (attrType.indexOf('.')!= -1)
          this.type=attrType;
        else
          this.type = zenvetia.core.provider.oid.OID.getAlgOid(attrType);
        this.addComponent(new ObjectIdentifier(this.type));
        // asn1Obj is not set on this path, so getValueObject returns null and getValueBytes throws
        // NullPointerException.
        this.value=attrValue;
        // The scan stops at the first character outside the PrintableString set; for example an
        // accented letter sets the flag.
        for (int i=0;i<attrValue.length();i++){
              if (this.alphaAndNum.indexOf(attrValue.charAt(i)) == -1) {
                  utf8OrBmp = true;
                  break;
              }
        }
        // Values outside the PrintableString set are encoded as a UTF8String.
        if (utf8OrBmp){
                this.addComponent(new Utf8String(attrValue));
          }else{
            this.addComponent(new PrintableString(attrValue));
          }
  }


  public AttributeTypeAndValue(byte[] octets) throws Asn1Exception{
      this.doDecode(octets);

      // Same extraction as the Object constructor, read from this object's own decoded components.
      ObjectIdentifier obId=(ObjectIdentifier) components.elementAt(0);
      this.type=obId.format();
      this.asn1Obj = (Object) components.elementAt(1);

      if (this.asn1Obj instanceof PrintableString) {
          this.value =
                  (((PrintableString) components.elementAt(1)).asString());
      } else if (this.asn1Obj instanceof T61String) {
              this.value =
                      (((T61String) components.elementAt(1)).asString());
      } else if (this.asn1Obj instanceof Asn1BmpString) {
              this.value =
                      (((Asn1BmpString) components.elementAt(1)).getText());
      } else if (this.asn1Obj instanceof Asn1Ia5String) {
              this.value =
                      (((Asn1Ia5String) components.elementAt(1)).getText());
      } else if (this.asn1Obj instanceof Utf8String) {
              this.value =
                      (((Utf8String) components.elementAt(1)).asString());
      }

  }

 public String getRawName(){
        // The type as stored, usually the identifier string; an unhandled string type gives the
        // text "null" after the '='.
        return this.type + "=" + this.value;
  }

  public String getName(){
        return (zenvetia.core.provider.oid.OID.getAlgName(this.type)
               + "=" + this.value);
  }

  public String getType(){
        // The identifier mapped to a name, unlike getTypeName, which returns the stored
        // identifier.
        return zenvetia.core.provider.oid.OID.getAlgName(this.type);
  }

  public String getTypeName(){
            return this.type;
  }

  public String getValue(){
        return this.value;
  }

  public Object getValueObject(){
        return this.asn1Obj;
  }

  public byte[] getValueBytes(){
        // Throws ClassCastException if the value object is not an Asn1Primitive.
        return ((Asn1Primitive) this.asn1Obj).getBytes();
  }

} //AttributeTypeAndValue
