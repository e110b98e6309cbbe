package zenvetia.core.crypto.pkcs7;

import zenvetia.core.crypto.asn1.Asn1Exception;
import zenvetia.core.crypto.asn1.Asn1Object;
import zenvetia.core.crypto.asn1.Asn1Tagged;
import zenvetia.core.crypto.asn1.ObjectIdentifier;
import zenvetia.core.crypto.asn1.Sequence;

/**
 * ContentInfo ::= Sequence { ContentType ObjectIdentifier, content [0]
 * EXPLICIT any defined by ContentType OPTIONAL }
 */
public final class ContentInfo extends Sequence {

    private ObjectIdentifier contentType;

    private Asn1Object content = null;

    /**
     * Create ContentInfo for signature purposes
     */
    public ContentInfo(String contentType, Asn1Object octets) {
        // The content type is always the first component, which the byte constructor relies on.
        this.contentType = new ObjectIdentifier(contentType);
        addComponent(this.contentType);

        // With null octets no [0] element is written and getContent returns null.
        if (octets != null) {
            content = octets;
            // Context-specific tag 0 (class 0x80) wraps the content as the EXPLICIT [0] field.
            Asn1Tagged _t = new Asn1Tagged((byte) 0x80, 0);
            _t.addComponent(octets);
            addComponent(_t);
            
        }
    }

    /**
     * Create ContentInfo from the bytes...
     */
    public ContentInfo(byte[] contentInfo)
            throws Asn1Exception {
        doDecode(contentInfo);

        contentType = (ObjectIdentifier) getComponents().elementAt(0);
        // A ContentInfo with only its type, such as detached content, leaves content null.
        if (1 == getComponents().size())
            return;
        Asn1Tagged _aTag = (Asn1Tagged) getComponents().elementAt(1);
        content = _aTag.getContent();
        
    }

    /**
     * Get the ContentType
     * 
     * @return The contentType.
     */
    public final String getContentType() {
        return contentType.format();
        
    }

    /**
     * Get the Content
     * 
     * @return The content
     */
    public final Asn1Object getContent() {
        return content;
        
    }
}
