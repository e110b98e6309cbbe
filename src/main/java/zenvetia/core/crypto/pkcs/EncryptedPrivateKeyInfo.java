/*
 * Holds an EncryptedPrivateKeyInfo as an algorithm identifier followed by the encrypted key
 * octets, either built from those parts or decoded from bytes. For the PBES2 OID, the same bytes
 * are also parsed by AlgorithmIdPBES2; otherwise getAlgorithmIdPBES2 returns null.
 */
package zenvetia.core.crypto.pkcs;

import zenvetia.core.crypto.asn1.Asn1Exception;
import zenvetia.core.crypto.asn1.Asn1OctetString;
import zenvetia.core.crypto.asn1.Sequence;
import zenvetia.core.crypto.x509.AlgorithmId;

public class EncryptedPrivateKeyInfo extends Sequence {
	private AlgorithmId encAlgo;
	private byte[] encryptedKey;
	private AlgorithmIdPBES2 pbes2;
	
	public EncryptedPrivateKeyInfo(AlgorithmId algo, byte[] encKey) {
		encAlgo=algo;
		this.addComponent(algo);
		
		encryptedKey=encKey;
		this.addComponent(new Asn1OctetString(encryptedKey));
	}
	
	public EncryptedPrivateKeyInfo(byte[] eki) throws Asn1Exception, ClassCastException {
		doDecode(eki);
		try {
			// The first component is re-encoded so that AlgorithmId can parse it from bytes.
			encAlgo = new AlgorithmId(((Sequence)components.elementAt(0)).encode());
			encryptedKey = ((Asn1OctetString)components.elementAt(1)).getBytes();
			if(encAlgo.getOid().equals("1.2.840.113549.1.5.13")) {			// PKCS#5 PBES v2
				// Receives the full input, because AlgorithmIdPBES2 walks the whole structure
				// itself.
				pbes2 = new AlgorithmIdPBES2(eki);
			}	
		} catch (Exception e) {
			// Asn1Exception passes through unchanged. Any other failure in this block, such as a
			// cast error, becomes IllegalArgumentException.
			if (e instanceof Asn1Exception) throw (Asn1Exception) e;
			throw new IllegalArgumentException("Invalid encrypted private key info", e);
		}		
	}
	
	public byte[] getEncryptedKey() {
		return encryptedKey;
	}
	
	public AlgorithmId getEncryptionAlgorithm() {
		return encAlgo;
	}
	
	public AlgorithmIdPBES2 getAlgorithmIdPBES2() {
		return pbes2;
	}
}
