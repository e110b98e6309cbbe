package zenvetia.core.crypto.x509.ext;

import zenvetia.core.crypto.asn1.Asn1Exception;
import zenvetia.core.crypto.asn1.Asn1Object;
import zenvetia.core.crypto.asn1.Asn1OctetString;
import zenvetia.core.crypto.asn1.ObjectIdentifier;
import zenvetia.core.crypto.x509.Extension;

/**
* <p>
* Java interface of SubjectKeyIdentifier.
* </p>
* 
*/
public class SubjectKeyIdentifier extends Extension {
	private byte[] keyId;
	
	public SubjectKeyIdentifier(boolean isCritical, byte[] keyId) {
		this.extnID = "2.5.29.14";
		this.addComponent(new ObjectIdentifier(this.extnID));
		this.keyId = keyId;
		
		// extnValue
		this.extnValue = new Asn1OctetString(keyId).encode();
		this.addComponent(new Asn1OctetString(this.extnValue));
	}
	
	public SubjectKeyIdentifier(byte[] derSubjectKeyId) throws Asn1Exception  {
		super(derSubjectKeyId);
		// extnValue
		
		Asn1OctetString encKeyIdentifier = (Asn1OctetString) Asn1Object.decode(this.value);
		this.keyId = encKeyIdentifier.getBytes();
	}
	
	public SubjectKeyIdentifier(Object subjectKeyId) throws Asn1Exception  {
		super(subjectKeyId);
		// extnValue
		
		Asn1OctetString encKeyIdentifier = (Asn1OctetString) Asn1Object.decode(this.value);
		this.keyId = encKeyIdentifier.getBytes();
	}
	
	public byte[] getKeyID() {
		// Returns the stored array itself, not a copy.
		return this.keyId;
	}
	
	@Override
	public String toString() {		
		String info = "SubjectKeyIdentifier extension:\n";
		info = new StringBuffer(info).append("\t").append(printHex(this.keyId)).toString();
		
		return info;
	}
}
