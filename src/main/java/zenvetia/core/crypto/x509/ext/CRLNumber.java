/*
 * Decodes the extension value as an INTEGER and caches it as an int, which getCRLNumber returns.
 */
package zenvetia.core.crypto.x509.ext;

import zenvetia.core.crypto.asn1.Asn1Exception;
import zenvetia.core.crypto.asn1.Asn1Integer;
import zenvetia.core.crypto.asn1.Asn1Object;
import zenvetia.core.crypto.x509.Extension;

public class CRLNumber extends Extension
{
    /**
     * Set once by the constructor; there is no setter.
     */
    private int iCRLNumber;

    public CRLNumber(byte[] encoded) throws Asn1Exception
    {
        super(encoded);
        Asn1Integer asn1integer = (Asn1Integer)Asn1Object.decode(value);
        iCRLNumber = asn1integer.getInt();
    }

    public int getCRLNumber()
    {
        return iCRLNumber;
    }
}
