/*
 * Mutable holder for four related values: a public key algorithm name, the public key, its
 * algorithm parameters and an X500Name issuer. Values are set through the four-argument
 * constructor or individual setters and read back unchanged, with no validation or copying. The
 * no-argument constructor leaves all four null.
 */
package zenvetia.core.crypto.x509.valid;

import java.security.AlgorithmParameters;
import java.security.PublicKey;

import zenvetia.core.crypto.x509.X500Name;

/**
* <p>
* TempVariable Class for saving temporary variable.
* </p>
* 
*/
public class TempVariable {

	private String workingPubKeyAlgorithm;
	private PublicKey workingPublicKey;
	private AlgorithmParameters workingPublicKeyParameters;
	private X500Name workingIssuerName;
	
	public TempVariable() {
		
	}
	
	public TempVariable(String workingPubKeyAlgorithm, PublicKey workingPublicKey, 
						AlgorithmParameters workingPublicKeyParameters, X500Name workingIssuerName) {	
		this.workingPubKeyAlgorithm = workingPubKeyAlgorithm;
		this.workingPublicKey = workingPublicKey;
		this.workingPublicKeyParameters = workingPublicKeyParameters;
		this.workingIssuerName = workingIssuerName;
	}
	
	public void setWorkingPublicKeyAlgorithm(String workingPubKeyAlgorithm) {
		this.workingPubKeyAlgorithm = workingPubKeyAlgorithm;
	}
	
	public String getWorkingPublicKeyAlgorithm() {
		return this.workingPubKeyAlgorithm;
	}
	
	public void setWorkingPublicKey(PublicKey workingPublicKey) {
		this.workingPublicKey = workingPublicKey;
	}
	
	public PublicKey getWorkingPublicKey() {
		return this.workingPublicKey;
	}
	
	public void setWorkingPublicKeyParameters(AlgorithmParameters workingPublicKeyParameters) {
		this.workingPublicKeyParameters = workingPublicKeyParameters;
	}
	
	/**
	 * Takes no argument and returns the stored parameters, acting as the getter for that field.
	 */
	public AlgorithmParameters setWorkingPublicKeyParameters() {
		return this.workingPublicKeyParameters;
	}
	
	public void setWorkingIssuerName(X500Name workingIssuerName) {
		this.workingIssuerName = workingIssuerName;
	}
	
	public X500Name getWorkingIssuerName() {
		return this.workingIssuerName;
	}
}
