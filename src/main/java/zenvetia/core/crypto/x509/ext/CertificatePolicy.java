/*
 * Decodes a certificate policies extension and keeps one policy. Its identifier, formatted as
 * dotted text, replaces the inherited value bytes, and the Object constructor also fills cpsUri
 * and userNotice through decodeCPSAndUserNotice. The byte-array constructor chooses between the
 * first and second policies by trial and swallows errors. The Object constructor chooses by the
 * count of policies. The getters return what the constructors stored.
 */
package zenvetia.core.crypto.x509.ext;

import java.util.Vector;

import zenvetia.core.crypto.asn1.Asn1Exception;
import zenvetia.core.crypto.asn1.Asn1Object;
import zenvetia.core.crypto.asn1.Asn1BmpString;
import zenvetia.core.crypto.asn1.Asn1Ia5String;
import zenvetia.core.crypto.asn1.ObjectIdentifier;
import zenvetia.core.crypto.asn1.Sequence;
import zenvetia.core.crypto.x509.Extension;

public class CertificatePolicy extends Extension
{
    private String cpsUri;
    private String userNotice;
    /**
     * Decodes nothing; cpsUri and userNotice stay null.
     */
    public CertificatePolicy()
    {
    }

    public CertificatePolicy(byte[] encoded) throws Asn1Exception
    {
        super(encoded);
        Sequence sequence = (Sequence)Sequence.decode(value);
        Vector policies = sequence.getComponents();
        // A policy passes this block only if it has an identifier and a first qualifier with at
        // least two fields; the elementAt calls whose results are discarded throw when those are
        // missing, which sends control to the catch.
        try
        {
            Sequence policy = (Sequence)policies.elementAt(0);
            Vector fields = policy.getComponents();
            ObjectIdentifier objectidentifier = (ObjectIdentifier)fields.elementAt(0);
            // value is overwritten before the qualifier checks, so a first policy without
            // qualifiers still leaves its OID in value when the fallback below fails.
            value = objectidentifier.format().getBytes();
            String s = new String(value);
            policy = (Sequence)fields.elementAt(1);
            fields = policy.getComponents();
            policy = (Sequence)fields.elementAt(0);
            fields = policy.getComponents();
            fields.elementAt(0);
            fields.elementAt(1);
            // only this policy goes on to the second entry
            if(!s.equals("1.2.410.200004.2.1"))
                return;
        }
        catch(Exception exception)
        {
            // The second policy replaces value only once it gets past its own identifier; with a
            // single policy, elementAt(1) throws and the first OID stays.
            Sequence policy;
            Vector fields;
            try
            {
                policy = (Sequence)policies.elementAt(1);
                fields = policy.getComponents();
                ObjectIdentifier objectidentifier = (ObjectIdentifier)fields.elementAt(0);
                value = objectidentifier.format().getBytes();
                policy = (Sequence)fields.elementAt(1);
                fields = policy.getComponents();
                policy = (Sequence)fields.elementAt(0);
                fields = policy.getComponents();
                fields.elementAt(0);
                fields.elementAt(1);
            }
            catch(Exception ignored)
            {
                return;
            }
            return;
        }
        // Reached only when the first policy's OID equals the fixed identifier; the second policy
        // then overrides value, and any failure keeps the first OID.
        try
        {
            Sequence policy = (Sequence)policies.elementAt(1);
            Vector fields = policy.getComponents();
            ObjectIdentifier objectidentifier = (ObjectIdentifier)fields.elementAt(0);
            value = objectidentifier.format().getBytes();
            policy = (Sequence)fields.elementAt(1);
            fields = policy.getComponents();
            policy = (Sequence)fields.elementAt(0);
            fields = policy.getComponents();
            fields.elementAt(0);
            fields.elementAt(1);
        }
        catch(Exception ignored) { }
    }

    /**
     * The policy at index 0 or 1 is chosen by count and its qualifiers are decoded; for example, a
     * list of two policies reads the second, and a list of three throws.
     */
    public CertificatePolicy(Object obj) throws Asn1Exception
    {
        super(obj);
        Sequence sequence = (Sequence)Asn1Object.decode(value);
        Vector policies = sequence.getComponents();
        if(policies.size() == 1)
        {
            Sequence policy = (Sequence)policies.elementAt(0);
            ObjectIdentifier objectidentifier = (ObjectIdentifier)policy.getComponents().elementAt(0);
            value = objectidentifier.format().getBytes();
            // A PolicyInformation holding only the identifier has no qualifiers, so cpsUri and
            // userNotice stay null.
            if(policy.getComponents().size() > 1)
            {
                decodeCPSAndUserNotice(policy);
            }
        } else
        if(policies.size() == 2)
        {
            Sequence policy = (Sequence)policies.elementAt(1);
            ObjectIdentifier objectidentifier = (ObjectIdentifier)policy.getComponents().elementAt(0);
            value = objectidentifier.format().getBytes();
            if(policy.getComponents().size() > 1)
            {
                decodeCPSAndUserNotice(policy);
            }
        } else
        {
            throw new Asn1Exception("Bad CertificatePolicy info... Bad OctetString...");
        }
    }

    /**
     * Splits the policyQualifiers of policyInfo into a user-notice qualifier and a CPS qualifier
     * and stores the notice text and the CPS URI in fields; policyInfo must hold the qualifiers at
     * index 1, or elementAt throws.
     */
    public void decodeCPSAndUserNotice(Sequence policyInfo) throws Asn1Exception {
        // PolicyInformation ::= SEQUENCE {
        //  policyIdentifier   CertPolicyId,
        //  policyQualifiers   SEQUENCE SIZE (1..MAX) OF
        //                           PolicyQualifierInfo OPTIONAL }

        // CertPolicyId ::= OBJECT IDENTIFIER
        // PolicyQualifierInfo ::= SEQUENCE {
        //  policyQualifierId  PolicyQualifierId,
        //  qualifier          ANY DEFINED BY policyQualifierId }

        // PolicyQualifierId ::= OBJECT IDENTIFIER ( id-qt-cps | id-qt-unotice )
        // Qualifier ::= CHOICE {
        //    CPSuri CPSuri,
        //    userNotice UserNotice }

        // CPSuri ::= IA5String
        // UserNotice ::= SEQUENCE {
        //    noticeRef        NoticeReference OPTIONAL,
        //    explicitText     DisplayText OPTIONAL}

        // NoticeReference ::= SEQUENCE {
        //    organization     DisplayText,
        //    noticeNumbers    SEQUENCE OF INTEGER }

        // DisplayText ::= CHOICE {
        //     visiableString  VisiableString (SIZE (1..200)),
        //     bmpString       BMPString (SIZE (1..200)) }

        Sequence qualifiers = (Sequence)((Vector)policyInfo.getComponents()).elementAt(1);
        
        // One or two qualifiers are read; with a single qualifier the other one stays null.
        Sequence noticeQualifier=(Sequence)((Vector)qualifiers.getComponents()).elementAt(0);
        Sequence cpsQualifier=((Vector)qualifiers.getComponents()).size() > 1 ? (Sequence)((Vector)qualifiers.getComponents()).elementAt(1) : null;
        

        // first qualifier's id
        ObjectIdentifier oid1 = (ObjectIdentifier)((Vector)noticeQualifier.getComponents()).elementAt(0);
        // CPS quailfierID
        if (cpsQualifier != null)
            ((Vector)cpsQualifier.getComponents()).elementAt(0);
        
        // the user notice qualifier is expected first; otherwise the two are swapped
        if (!"1.3.6.1.5.5.7.2.2".equals(oid1.format())){
            // With a lone CPS qualifier the swap makes noticeQualifier null and cpsQualifier the
            // CPS entry; with two qualifiers, the second is taken as the notice without its id
            // being checked.
            Sequence swap=noticeQualifier;
            noticeQualifier=cpsQualifier;
            cpsQualifier=swap;
        }
        
        // UserNotice quailfierID
        if (noticeQualifier != null) {
        ((Vector)noticeQualifier.getComponents()).elementAt(0);
        
        // DisplayText
        Sequence noticeRef=(Sequence)((Vector)noticeQualifier.getComponents()).elementAt(1);
        // The explicit text is the last element of the notice sequence and is read only when it
        // is a BMPString.
        Vector noticeFields=(Vector)noticeRef.getComponents();
        // An empty UserNotice gives null here, and a text of any type other than BMPString also
        // leaves userNotice null.
        Object explicitText=noticeFields.isEmpty() ? null : noticeFields.lastElement();
        if (explicitText instanceof Asn1BmpString) {
        Asn1BmpString asn1bmpstring=(Asn1BmpString)explicitText;
        try{
            // The raw BMPString bytes become a String through the platform default charset; any
            // exception is swallowed and leaves userNotice null.
            userNotice=new String(asn1bmpstring.getBytes());    
        }catch(Exception e){
        }
        }
        }
        
        // CPS Uri
        if (cpsQualifier == null)
            return;
        ((Vector)cpsQualifier.getComponents()).elementAt(0);
        // The CPS qualifier's value must be an IA5String; any other type throws ClassCastException
        // out of this method.
        Asn1Ia5String asn1ia5string=(Asn1Ia5String)((Vector)cpsQualifier.getComponents()).elementAt(1);        
        cpsUri=asn1ia5string.getText();    
    }
    /**
     * Returns value as text, which the decoding constructors replace with the formatted policy OID
     * whenever decoding reaches it.
     */
    public String getCertificatePolicyOid() {
        return new String(value);
    }

    public String getCPSUri() {
        return cpsUri;
    }

    public String getUserNotice() {
        return userNotice;
    }

    @Override
    public String toString()
    {
        StringBuffer stringbuffer = new StringBuffer("\nCertificate Policy extension:\n");
        stringbuffer.append("\t" + new String(value) + "\n");
        return stringbuffer.toString();
    }

}
