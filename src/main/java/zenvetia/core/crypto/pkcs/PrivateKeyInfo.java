package zenvetia.core.crypto.pkcs;

import java.util.Vector;

import zenvetia.core.crypto.asn1.Asn1BitString;
import zenvetia.core.crypto.asn1.Asn1Exception;
import zenvetia.core.crypto.asn1.Asn1Integer;
import zenvetia.core.crypto.asn1.Asn1Object;
import zenvetia.core.crypto.asn1.Asn1OctetString;
import zenvetia.core.crypto.asn1.Asn1Tagged;
import zenvetia.core.crypto.asn1.Sequence;
import zenvetia.core.crypto.asn1.Set2;
import zenvetia.core.crypto.x509.AlgorithmId;

/**
 * This class is to implement
 * PrivateKeyInfo in RFC 5208.
 * <p>
 * <pre>
 *   PrivateKeyInfo ::= SEQUENCE {
 *     version                   Version,
 *     privateKeyAlgorithm       PrivateKeyAlgorithmIdentifier,
 *     privateKey                PrivateKey,
 *     attributes           [0]  IMPLICIT Attributes OPTIONAL }
 * 
 *     Version ::= INTEGER
 * 
 *     PrivateKeyAlgorithmIdentifier ::= AlgorithmIdentifier
 * 
 *     PrivateKey ::= OCTET STRING
 * 
 *     Attributes ::= SET OF Attribute 
 * </pre>
 * <p>
 * the private key input should be binary type.
 */
public class PrivateKeyInfo extends Sequence {
	
	private AlgorithmId privAlgo;
	private byte[] encodedKey;
	private byte[] privAttribute=null;
	private byte[] ran=null;
	private int version=0;
	
	/**
	 * Encodes version 0, the algorithm and the key octets in that order; no attributes are
	 * written.
	 */
	public PrivateKeyInfo(AlgorithmId privateKeyAlgorithm,byte[] priv){
		this.addComponent(new Asn1Integer(version));
		privAlgo = privateKeyAlgorithm;
		this.addComponent(privAlgo);
		encodedKey = priv;
		this.addComponent(new Asn1OctetString(encodedKey));		
	}
	
	public PrivateKeyInfo(byte[] encodePrivateKeyInfo)throws Asn1Exception{
		doDecode(encodePrivateKeyInfo);
		
		Vector cpm = components;
		
		int count  = components.size();
		
		// A fourth component is the [0] attributes; only the first value of the first Attribute is
		// read, as a BIT STRING, into ran.
		if(count>3){
            /*
                Attribute ::= SEQUENCE {
                    type                  AttributeType,
                    values          SET OF AttributeValue }
                -- at least one value is required
                AttributeType ::= OBJECT IDENTIFIER

                AttributeValue ::= ANY DEFINED BY AttributeType
             */
			Sequence seq = (Sequence)((Asn1Tagged)
					cpm.elementAt(3)).getComponents().elementAt(0);

			// Index 1 of an Attribute is its SET of values; index 0 is the type OID.
			Vector isSequence = ((Set2)seq.getComponents().elementAt(1)).getComponents(); 
			ran = ((Asn1BitString)isSequence.elementAt(0)).getBytes();
		}
		// The version at index 0 is not checked; the field keeps 0.
		privAlgo = new AlgorithmId((Asn1Object)cpm.elementAt(1));

            // components at [2]: privateKey OCTET STRING
            encodedKey =(byte[])((Asn1OctetString)cpm.elementAt(2)).getBytes();
	}
	/**
	 * Get private key algorithm. 
	 */
	public AlgorithmId getAlgorithmId(){
		return privAlgo;
	}
	/**
	 * Get privateKey in binary.
	 */
	public byte[] getEncodedKey(){
		return encodedKey;
	}
	/**
	 * Get random number for the key.
	 */
	public byte[] getRandom(){
		// Null when the encoding had no attributes.
		return ran;
	}
}
