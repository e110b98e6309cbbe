package zenvetia.core.crypto.pkcs7;

import zenvetia.core.crypto.asn1.ObjectIdentifier;
import zenvetia.core.crypto.x509.Attribute;

/**
 * The id-contentType Attribute ::= { type AttributeType, values AttributeSetValue }
 * 
 * AttributeType ::= OBJECT IDENTIFIER AttributeSetValue ::= SET OF AttributeValue AttributeValue ::= ANY
 */
public final class ContentType extends Attribute {

	/**
	 * Create the ASN.1 content type attribute
	 */
	public ContentType(String contentType) {
		// This OID is the content-type attribute; SignedAttributes looks for the same string to
		// put it first.
		super("1.2.840.113549.1.9.3", new ObjectIdentifier(contentType));
	}
}
