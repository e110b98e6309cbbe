/*
 * Decodes a DER-encoded EncryptedPrivateKeyInfo that uses PBES2 and pulls out what decryption
 * needs. The constructor walks the nested sequences once, storing the salt, iteration count,
 * cipher IV and encrypted key in fields that the getters return as they are. The derived key
 * length is not read from the input.
 */
package zenvetia.core.crypto.pkcs;

import java.util.Vector;

import zenvetia.core.crypto.asn1.Asn1Exception;
import zenvetia.core.crypto.asn1.Asn1Integer;
import zenvetia.core.crypto.asn1.Asn1OctetString;
import zenvetia.core.crypto.asn1.ObjectIdentifier;
import zenvetia.core.crypto.asn1.Sequence;

public class AlgorithmIdPBES2 extends Sequence {
		
		/**
		 * Never set from the encoded parameters, so getDKLen returns 16 for every input.
		 */
		private int dkLen = 16;
		private String oidEncryptionScheme;
		private String oidKeyDerivationFunc;

		private byte[] salt;
		private int iterationCount;
		private String encAlg;

		private byte[] iv;
		private byte[] encryptedKey;
		
		/**
		 * Takes the whole EncryptedPrivateKeyInfo, not only the algorithm identifier. Input of any
		 * other shape fails with a cast or index exception from the element lookups.
		 */
		public AlgorithmIdPBES2(byte[] b)throws Asn1Exception {
			// decode EncryptedPrivateKeyInfo
			doDecode(b);
			
			// encryptionAlgorithm: SEQUENCE { oid, PBES2-params }
			Vector comp = ((Sequence) components.elementAt(0)).getComponents();
			
			oidEncryptionScheme 
				= ((ObjectIdentifier)comp.elementAt(0)).format();
			
			Vector enc = ((Sequence) comp.elementAt(1)).getComponents();
			
			// PBES2-params: SEQUENCE { keyDerivationFunc, encryptionScheme }
			Vector keyFunc 
				= ((Sequence)enc.elementAt(0)).getComponents();
			
			oidKeyDerivationFunc
				=((ObjectIdentifier)keyFunc.elementAt(0)).format();
			
			// The key-derivation parameters are read by position: salt first, then iteration
			// count. Any later elements are ignored.
			Vector param = ((Sequence)keyFunc.elementAt(1)).getComponents();
			salt = ((Asn1OctetString)param.elementAt(0)).getOctets();
			
			iterationCount 
				= ((Asn1Integer)param.elementAt(1)).getInt();
			
			Vector param2 = ((Sequence)enc.elementAt(1)).getComponents();
			encAlg = ((ObjectIdentifier)param2.elementAt(0)).format();
			// The second element of the encryption scheme's parameters is taken as the IV.
			iv = ((Asn1OctetString)param2.elementAt(1)).getBytes();
			
			encryptedKey 
				= ((Asn1OctetString)components.elementAt(1)).getBytes();
		}
		
		public int getIterationCount(){
			return this.iterationCount;
		}
		
		public byte[] getSalt() {
			return this.salt;
		}
		
		public int getDKLen(){
			return this.dkLen;
		} 
		
		public byte[] getIV() {
			return this.iv;
		}
		
		public byte[] getEncryptedKey(){
			return this.encryptedKey;
		}
}
