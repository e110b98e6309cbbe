/*
 * Decodes a CRL distribution points extension and keeps one distribution point name, replacing the
 * inherited value bytes with the raw bytes of that name so that getCRLDistributionPoint and
 * toString can show it as text. Each decoding constructor walks from a point through
 * distributionPoint [0] and fullName [0] to the first GeneralName. The byte-array form picks the
 * first or second point by trial and swallows decode errors; the Object form picks by the number
 * of points and throws on any other count.
 */
package zenvetia.core.crypto.x509.ext;

import java.util.Vector;

import zenvetia.core.crypto.asn1.Asn1Exception;
import zenvetia.core.crypto.asn1.Asn1Object;
import zenvetia.core.crypto.asn1.Asn1Primitive;
import zenvetia.core.crypto.asn1.Asn1Tagged;
import zenvetia.core.crypto.asn1.Sequence;
import zenvetia.core.crypto.x509.Extension;

public class CRLDistributionPoint extends Extension
{

    public CRLDistributionPoint()
    {
    }

    public CRLDistributionPoint(byte[] encoded) throws Asn1Exception
    {
        super(encoded);
        // Declared outside the try so that the catch block can still reach the second point after
        // the first one fails.
        Vector points = null;
        try
        {
            Sequence sequence = (Sequence)Asn1Object.decode(value);
            points = sequence.getComponents();
            Sequence point = (Sequence)points.elementAt(0);
            Asn1Tagged tagged = (Asn1Tagged)point.getComponents().elementAt(0);
            // Only a distributionPoint [0] holding a fullName [0] replaces value; with other tags
            // value keeps its earlier bytes, and the marker check below runs on those.
            if(tagged.getTagNumber() == 0)
            {
                // The tagged content is re-encoded and decoded again to expose the inner tag,
                // which here selects the fullName choice.
                tagged = (Asn1Tagged)Asn1Object.decode(tagged.getContent().encode());
                if(tagged.getTagNumber() == 0)
                {
                    Asn1Primitive name = (Asn1Primitive)Asn1Primitive.decode(tagged.getContent().encode());
                    value = name.getBytes();
                }
            }
            // the first point is kept unless it is on this host; then the second one is read
            if(new String(value).indexOf("http://crl.ca.example:4700") < 0)
                return;
        }
        catch(Exception exception)
        {
            // points is null only when the outer decode or cast failed; in that case value is left
            // as it was.
            if(points != null)
                try
                {
                    Sequence point = (Sequence)points.elementAt(1);
                    Asn1Tagged tagged = (Asn1Tagged)point.getComponents().elementAt(0);
                    if(tagged.getTagNumber() == 0)
                    {
                        tagged = (Asn1Tagged)Asn1Object.decode(tagged.getContent().encode());
                        if(tagged.getTagNumber() == 0)
                        {
                            Asn1Primitive name = (Asn1Primitive)Asn1Primitive.decode(tagged.getContent().encode());
                            value = name.getBytes();
                        }
                    }
                }
                catch(Exception ignored) { }
            return;
        }
        try
        {
            // Reached only when the first name contains the fixed marker: a readable second point
            // replaces value, and a missing or malformed one leaves the first name in place.
            Sequence point = (Sequence)points.elementAt(1);
            Asn1Tagged tagged = (Asn1Tagged)point.getComponents().elementAt(0);
            if(tagged.getTagNumber() != 0)
                return;
            tagged = (Asn1Tagged)Asn1Object.decode(tagged.getContent().encode());
            if(tagged.getTagNumber() != 0)
            {
                return;
            } else
            {
                Asn1Primitive name = (Asn1Primitive)Asn1Primitive.decode(tagged.getContent().encode());
                value = name.getBytes();
                return;
            }
        }
        catch(Exception ignored) { }
    }

    /**
     * Unlike the byte-array form, the tagged objects are read through getComponents without
     * re-decoding, and every failure propagates.
     */
    public CRLDistributionPoint(Object obj) throws Asn1Exception
    {
        super(obj);
        Sequence sequence = (Sequence)Asn1Object.decode(value);
        Vector points = sequence.getComponents();
        Sequence point;
        Asn1Tagged distributionPoint;
        Asn1Tagged fullName;
        Asn1Primitive name;
        // With two points the second one is read, at index 1; zero points, or three or more,
        // throw.
        if(points.size() == 1)
        {
            point = (Sequence)points.elementAt(0);
            distributionPoint = (Asn1Tagged)point.getComponents().elementAt(0);
            fullName = (Asn1Tagged)distributionPoint.getComponents().elementAt(0);
            name = (Asn1Primitive)fullName.getComponents().elementAt(0);
            value = name.getBytes();
        } else
        if(points.size() == 2)
        {
            point = (Sequence)points.elementAt(1);
            distributionPoint = (Asn1Tagged)point.getComponents().elementAt(0);
            fullName = (Asn1Tagged)distributionPoint.getComponents().elementAt(0);
            name = (Asn1Primitive)fullName.getComponents().elementAt(0);
            value = name.getBytes();
        } else
        {
            throw new Asn1Exception("Bad CRLDistributionPoint info...");
        }
    }

    /**
     * Converts the stored bytes with the platform default charset.
     */
    public String getCRLDistributionPoint()
    {
        return new String(value);
    }

    @Override
    public String toString()
    {
        StringBuffer stringbuffer = new StringBuffer("\nCRL Distribution Point extension:\n");
        stringbuffer.append("\t" + new String(value) + "\n");
        return stringbuffer.toString();
    }
}
