package zenvetia.core.crypto.x509.ext;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import zenvetia.core.crypto.asn1.Asn1Boolean;
import zenvetia.core.crypto.asn1.Asn1Exception;
import zenvetia.core.crypto.asn1.Asn1OctetString;
import zenvetia.core.crypto.asn1.ObjectIdentifier;
import zenvetia.core.crypto.x509.Extension;
import zenvetia.core.crypto.x509.GeneralName;
import zenvetia.core.crypto.x509.GeneralNames;

/**
 * Issuer Alternative Name 확장.
 */
public class IssuerAltName extends Extension
{
    private String val;

    /**
     * Issuer Alternative Name 으로 Issuer Alternative Name 확장을 만든다.
     *
     * @param val Issuer Alternative Name
     */
    public IssuerAltName(String val)
    {
        // extnID & critical.
        extnID = "2.5.29.18";
        addComponent(new ObjectIdentifier("2.5.29.18"));
		
        // This form is always written as critical.
        critical = true;
        addComponent(new Asn1Boolean(1));

        this.val = val;

        // extnValue.
        Set set = new HashSet();
		// rfc822Name
		set.add(new GeneralName(1, val));
       
		
		GeneralNames gns = new GeneralNames(set);    
        Asn1OctetString contents  = new Asn1OctetString(gns.encode());

        // extnValue here is the OCTET STRING encoding, which differs from AuthorityKeyIdentifier,
        // where extnValue holds the inner bytes.
        extnValue = contents.encode();
        addComponent(contents);
    }

    /**
     * DER encode 된 Issuer Alternative Name 확장으로부터 Issuer Alternative Name 확장을 만든다.
     *
     * @param encoded DER encode 된 Issuer Alternative Name 확장.
     * @exception Asn1Exception encoded 가 잘못된 정보를 가질 때...
     */
    public IssuerAltName(byte[] encoded) throws Asn1Exception
    {
        super(encoded);

        GeneralNames gns = new GeneralNames(value);
        Iterator iter = gns.getNames().iterator();

        // Only the first name from the set is kept; an empty set makes next() throw
        // NoSuchElementException.
        GeneralName name = (GeneralName)iter.next();

        this.val = name.getName();
    }

    /**
     * DER encode 된 Issuer Alternative Name 확장으로부터 Issuer Alternative Name 확장을 만든다.
     *
     * @param object DER encode 된 Issuer Alternative Name 확장.
     * @exception Asn1Exception object 가 잘못된 정보를 가질 때...
     */
    public IssuerAltName(Object object) throws Asn1Exception
    {
        super(object);

        GeneralNames gns = new GeneralNames(value);
        Iterator iter = gns.getNames().iterator();

        GeneralName name = (GeneralName)iter.next();

        this.val = name.getName();
    }

    /** 
     * Issuer Alternative Name 을 가져온다.
     * 
     * @return Issuer Alternative Name
     */
	public String getName(){
		return this.val;		
	}

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer("IssuerAltName extension");
        sb.append(":\n");
        sb.append("\t" + this.val);
        return  sb.toString();
    }
}
