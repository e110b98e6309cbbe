/*
 * Decodes an issuing distribution point extension down to the first name of its full name and
 * keeps that name's raw bytes.
 */
package zenvetia.core.crypto.x509.ext;

import java.util.Vector;

import zenvetia.core.crypto.asn1.Asn1Exception;
import zenvetia.core.crypto.asn1.Asn1Object;
import zenvetia.core.crypto.asn1.Asn1Primitive;
import zenvetia.core.crypto.asn1.Asn1Tagged;
import zenvetia.core.crypto.asn1.Sequence;
import zenvetia.core.crypto.x509.Extension;

public class IssuingDistributionPoint extends Extension
{
    private byte[] issuingDistributionPoint;

    public IssuingDistributionPoint(byte[] encoded) throws Asn1Exception
    {
        super(encoded);
        Sequence sequence = (Sequence)Asn1Object.decode(value);
        Vector vector = sequence.getComponents();
        // Each level takes index 0 without checking the tag, going through distributionPoint, then
        // fullName, then the first GeneralName; a missing level throws instead of being skipped.
        Asn1Tagged asn1tagged = (Asn1Tagged)vector.elementAt(0);
        vector = asn1tagged.getComponents();
        asn1tagged = (Asn1Tagged)vector.elementAt(0);
        vector = asn1tagged.getComponents();
        Asn1Primitive name = (Asn1Primitive)vector.elementAt(0);
        issuingDistributionPoint = name.getBytes();
    }

    public String getIssuingDistributionPoint()
    {
        // Converts the bytes with the platform default charset.
        return new String(issuingDistributionPoint);
    }
}
