/*
 * Represents a certificate's public key field as an algorithm identifier followed by the key bits.
 * It is built from parts for encoding, or read back from bytes or from a decoded Sequence. Each
 * constructor fills both the inherited component list and the algoId and encodedKey fields that
 * the getters return.
 */
package zenvetia.core.crypto.x509;

import zenvetia.core.crypto.asn1.Asn1BitString;
import zenvetia.core.crypto.asn1.Asn1Exception;
import zenvetia.core.crypto.asn1.Sequence;

//-------------------------------------------------------------------
//  SubjectPublicKeyInfo
//
//  SubjectPublicKeyInfo  ::=  SEQUENCE  {
//       algorithm            AlgorithmIdentifier,
//       subjectPublicKey     BIT STRING  }
//
//-------------------------------------------------------------------
public class SubjectPublicKeyInfo extends Sequence
{
  private AlgorithmId algoId;
  private byte[] encodedKey;

  public SubjectPublicKeyInfo(AlgorithmId algoId, byte[] rsaKey)
  {
    this.algoId = algoId;
    addComponent(algoId);
    // The raw key bytes are kept as given and also wrapped in a BIT STRING. getEncodedKey returns
    // these bytes, not the BIT STRING encoding.
    encodedKey = rsaKey;
    addComponent(new Asn1BitString(rsaKey));
  }

  /**
   * Throws an Asn1Exception if decoding fails.
   */
  public SubjectPublicKeyInfo(byte[] blob) throws Asn1Exception
  {
    super();
    // Any decoding or cast failure is reported as Asn1Exception, so callers see one exception
    // type.
    try
      {
       doDecode(blob);
       // The algorithm sequence is re-encoded so AlgorithmId can parse it from bytes.
       algoId = new AlgorithmId(((Sequence)components.elementAt(0)).encode());
       encodedKey = ((Asn1BitString)components.elementAt(1)).getBytes();
      }
    catch(Exception e)
      {
       throw new Asn1Exception("Failed in SubjectPublicKeyInfo decoding.");
      }
  }

  public SubjectPublicKeyInfo(Object nameInfo) throws Asn1Exception 
  {
    super();
    if (!(nameInfo instanceof Sequence))
      throw new Asn1Exception("Bad SubjectPublicKeyInfo info");
    Sequence seqObj = (Sequence)nameInfo;
    // Decodes the sequence's encoding, then replaces the components with the sequence's own list.
    // Cast or index errors here escape as runtime exceptions rather than Asn1Exception.
    doDecode(seqObj.encode());
    components = seqObj.getComponents();
    algoId = new AlgorithmId(components.elementAt(0));
    encodedKey = ((Asn1BitString)components.elementAt(1)).getBytes();
  }

  public byte[] getEncodedKey(){ return encodedKey; }
  public AlgorithmId getAlgorithmId() { return algoId; }
}
