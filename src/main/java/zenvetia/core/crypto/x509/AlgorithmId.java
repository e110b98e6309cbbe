/*
 * Builds or parses an ASN.1 SEQUENCE of an algorithm object identifier followed by an optional
 * parameters component. The building constructors add the identifier first and then one of these:
 * a NULL, nothing, the decoded encoding of an AlgorithmParameters object, or an octet string of IV
 * bytes. The parsing constructors decode bytes or an existing Sequence and copy the identifier
 * string and, where the second component allows it, the IV, provider parameters or a second
 * identifier into fields. The getters only return what the chosen constructor filled in, and any
 * field it did not fill stays null.
 */
package zenvetia.core.crypto.x509;

import java.io.IOException;
import java.security.AlgorithmParameters;

import zenvetia.core.crypto.asn1.Asn1Exception;
import zenvetia.core.crypto.asn1.Asn1Null;
import zenvetia.core.crypto.asn1.Asn1Object;
import zenvetia.core.crypto.asn1.Asn1OctetString;
import zenvetia.core.crypto.asn1.ObjectIdentifier;
import zenvetia.core.crypto.asn1.Sequence;
import zenvetia.core.provider.ZenveTia;
import zenvetia.core.provider.oid.OID;

/**
 *
 * It is sequence of algorithm identifier and its parameters
 *
 * <p>The synopses is the following:</p>
 *
 * <pre>
 * AlgorithmId ::= SEQUENCE {
 *      algorithm               ALGORITHM.&amp;id             ({IOSet}),
 *      parameters              ALGORITHM.&amp;Type           ({IOSet}{&#64;algorithm}) OPTIONAL
 * }
 * </pre>
 *
 */
public class AlgorithmId extends Sequence {

  /**
   * Set from the string given to ObjectIdentifier or from format() of the decoded identifier; the
   * Object constructor leaves it null when given neither an ObjectIdentifier nor a Sequence.
   */
  private  String oid;// It represents algorithm identifier
  private  byte[] iv;
  /**
   * Filled only by the Object constructor, when the second component of a two-component Sequence
   * is an ObjectIdentifier; getOid2 returns it.
   */
  private  String ecdsaoid;

  /**
   * It represents algorithm optional parameters
   */
  private  AlgorithmParameters params;



  /**
   * Encoding of the second component, set only on the provider-lookup path of the byte[]
   * constructor; it is assigned before params.init, so it stays set even when init fails and
   * params is reset to null.
   */
  private byte[] encodedParams;

  /**
   * Constructor
   */
  public AlgorithmId(String oid){
      this.oid = oid;


        // The identifier goes first and an explicit NULL second, so the encoding always carries a
        // parameters field.
        this.addComponent(new ObjectIdentifier(this.oid));
        this.params = null;
        this.addComponent(new Asn1Null());
  }


  /**
   * Constructor
   */
  public AlgorithmId(String oid,boolean param){
      this.oid = oid;

      // Only the identifier is added, so the encoded sequence has no parameters field and params
      // stays null.
      this.addComponent(new ObjectIdentifier(this.oid));

  }

  /**
   * Constructor
   */
  public AlgorithmId(String oid,Object algParams) throws Asn1Exception{
      if ((algParams==null)||((algParams instanceof AlgorithmParameters))){

      this.oid = oid;
      this.addComponent(new ObjectIdentifier(this.oid));
         try{
              if (algParams == null ) {
                   this.addComponent(new Asn1Null());
                    return;
              }
              params = (AlgorithmParameters) algParams;
              // The provider's parameter encoding is parsed back into an ASN.1 object so it can be
              // a real second component; an IOException from getEncoded is rethrown as
              // Asn1Exception.
              addComponent(this.decode(params.getEncoded()));
         }catch(IOException ioe){
              throw new Asn1Exception(ioe.toString());
         }
      }
      else{
      // any other parameter object is taken as the IV bytes
      this.oid = oid;
      this.addComponent(new ObjectIdentifier(this.oid));

        // Any other non-null argument must be a byte array, or the cast throws ClassCastException.
        this.iv=(byte[]) algParams;
        Asn1OctetString ocStr = new Asn1OctetString(iv);
        this.addComponent(ocStr);
      }


  }


  /**
   * Constructor
   */
  public AlgorithmId(byte[] octs) throws Asn1Exception {
        this.doDecode(octs);
        // The first decoded component must be an ObjectIdentifier, or the cast throws.
        ObjectIdentifier objId = (ObjectIdentifier) this.components.elementAt(0);
        this.oid = objId.format();
        // The parameters are examined only when a second component exists: a NULL leaves params
        // null, an octet string fills iv, and anything else falls through to the provider lookup.
        if(components.size()>1){
          try {
                // the fallbacks below run when the second component is not a NULL
                Asn1Null noParams = (Asn1Null) components.elementAt(1);
                this.params = null;
            } catch (Exception e) {
                try {
                    this.iv = ((Asn1OctetString)components.elementAt(1)).
                            getOctets();
                } catch (Exception ex) {

                 try {
                    Sequence seq2 = (Sequence) components.elementAt(1);

                    seq2.getComponents().elementAt(0);
                    seq2.getComponents().elementAt(1);

                } catch (Exception exe) {

            }
                // The parameters are looked up by the algorithm name from OID.getAlgName under the
                // provider named by ZenveTia.getProviderName(), then initialised from the second
                // component's encoding.
                try{
                 this.params =
                        AlgorithmParameters.
                        getInstance(OID.getAlgName(this.oid),ZenveTia.
                        getProviderName());

                ((Asn1Object)this.components.elementAt(1)).encode();

                    this.encodedParams = (((Asn1Object)components.
                        elementAt(1)).encode());

                 params.init(encodedParams);
             }
             catch(Exception ex2){
                  // Any failure in lookup, encoding or init leaves params null, so getParams
                  // returns null for parameters the provider cannot read.
                  params = null;
             }
          }
        }
        }
  }


  /**
   * Constructor
   */
  public AlgorithmId(Object obj) throws Asn1Exception {
      if (obj instanceof ObjectIdentifier){
        ObjectIdentifier obId = (ObjectIdentifier) obj;
        this.oid = obId.format();

        try {
            // The identifier's own encoding is decoded into this object, with getBytes() as the
            // fallback input; no parameters are read on this path.
            this.doDecode(obId.encode());
        } catch (Exception ex) {

              this.doDecode(obId.getBytes());
        }

      } else if (obj instanceof Sequence) {

        Sequence seq = (Sequence) obj;
        // The Sequence's encoding is decoded so this object's components mirror it, while the
        // values below are read from the given Sequence's components.
        this.doDecode(seq.encode());
        ObjectIdentifier obId = (ObjectIdentifier) seq.getComponents().
                elementAt(0);
        this.oid = obId.format();
        // Parameters are read only when there are exactly two components; params is never set by
        // this constructor.
        if (seq.getComponents().size() == 2) {
            Object obAux = seq.getComponents().elementAt(1);
            if (obAux instanceof Asn1OctetString) {
              this.iv = ((Asn1OctetString) obAux).getBytes();
            }
            else if (obAux instanceof ObjectIdentifier){
               ObjectIdentifier objOid=(ObjectIdentifier) obAux;
               ecdsaoid=objOid.format();
            }
        }
      }
  }

  /**
   * Gets the algorithm identifier
   */
  public String getOid()
  {
      return this.oid;
  }

  /**
   * Gets the object identifier carried in the parameters field
   */
  public String getOid2()
  {
      return this.ecdsaoid;
  }

  /**
   * Gets the algorithm optional parameters
   */
  public AlgorithmParameters getParams() {
        return this.params;
  }

  /**
   * Gets the iv
   */
  public byte[] getIV() {
        return iv;
  }

  /**
   * Gets the encoded parameters
   */
  public byte[] getp() {
        // Non-null only after the byte[] constructor reached the provider lookup.
        return this.encodedParams;
  }

} //AlgorithmId
