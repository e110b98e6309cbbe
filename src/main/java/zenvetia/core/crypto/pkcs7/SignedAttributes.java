/*
 * Orders a set of attributes into an ASN.1 SET and reads one back. Building adds the PKCS#9
 * content-type, signing-time and message-digest attributes first, in that order, then every other
 * attribute in the set's iteration order. Decoding turns each SET component back into an Attribute
 * in a new HashSet. getSignedTime and getMessageDigest scan that Java set, not the encoded
 * components.
 */
package zenvetia.core.crypto.pkcs7;

import java.util.Set;

import zenvetia.core.crypto.asn1.Asn1Exception;
import zenvetia.core.crypto.asn1.Asn1Object;
import zenvetia.core.crypto.asn1.Asn1OctetString;
import zenvetia.core.crypto.asn1.Set2;
import zenvetia.core.crypto.asn1.UtcTime;
import zenvetia.core.crypto.x509.Attribute;

/**
 * SignedAttributes ::= Set Attribute
 */
public final class SignedAttributes extends Set2 {

    /**
     * This is the caller's set when building and a fresh HashSet when decoding; the getters read
     * only this set.
     */
    private Set atts;

    /**
     * Create Signed Attributes from a set of X509 Attributes
     */
    public SignedAttributes(Set attributes) {
        atts = attributes;
        Attribute contentType = null;
        Attribute signingTime = null;
        Attribute digest = null;

        // When a type appears more than once, the last one iterated is kept. Because the second
        // pass skips that type, the others are not encoded: two signing-time attributes produce
        // one component.
        for (Attribute _a : (Set<Attribute>) atts) {
            if (_a.getType().equals("1.2.840.113549.1.9.3")) {
                contentType = _a;
                continue;
            }
            if (_a.getType().equals("1.2.840.113549.1.9.5")) {
                signingTime = _a;
                continue;
            }
            if (_a.getType().equals("1.2.840.113549.1.9.4")) {
                digest = _a;
                continue;
            }
        }

        //here push the content type ...
        if (contentType != null)
            addComponent(contentType);
        if (signingTime != null)
            addComponent(signingTime);
        //now push the message_digest ...
        if (digest != null)
            addComponent(digest);

        // The second pass skips the three types already placed so that none is added twice. The
        // order of the remaining attributes is the given set's iteration order, which is
        // unspecified for a HashSet.
        for (Attribute _a : (Set<Attribute>) atts) {
            if (_a.getType().equals("1.2.840.113549.1.9.3"))
                continue;
            if (_a.getType().equals("1.2.840.113549.1.9.5"))
                continue;
            if (_a.getType().equals("1.2.840.113549.1.9.4"))
                continue;
            addComponent(_a);
        }

        for (int i = 0; i < getComponents().size(); i++) {
            getComponents().elementAt(i);
        }
    }

    /**
     * Create Signed Attributes
     */
    public SignedAttributes(byte[] content)
            throws Asn1Exception {
        // doDecode fills the components, and each one is then re-encoded and parsed as an
        // Attribute.
        doDecode(content);

        atts = new java.util.HashSet();
        for (int _i = 0; _i < getComponents().size(); _i++) {
            Attribute _a = new Attribute(((Asn1Object) getComponents().elementAt(_i)).encode());
            atts.add(_a);
        }
    }

    /**
     * Get the signed attributes.
     * 
     * @return The signed attributes
     */
    public final Set getAttributes() {
        return atts;
        
    }

    /**
     * Get the signed time.
     * 
     * @return The signed time
     */
    public final UtcTime getSignedTime() {
        UtcTime _d = null;
        // Returns null when there is no signing-time attribute. With several, the last one
        // iterated wins, and its first value is cast to UtcTime.
        for (Attribute _a : (Set<Attribute>) atts) {
            if (_a.getType().equals("1.2.840.113549.1.9.5"))
                _d = (UtcTime) _a.getValues().get(0);
        }
        return _d;
        
    }

    /**
     * The first value of the message-digest attribute, or null without one.
     */
    public final byte[] getMessageDigest() {
        byte[] _d = null;
        for (Attribute _a : (Set<Attribute>) atts) {
            // With several message-digest attributes the last one iterated wins. The first value
            // must be an Asn1OctetString, and its raw bytes are returned.
            if (_a.getType().equals("1.2.840.113549.1.9.4"))
                _d = ((Asn1OctetString) _a.getValues().get(0)).getBytes();
        }
        return _d;
    }

}
