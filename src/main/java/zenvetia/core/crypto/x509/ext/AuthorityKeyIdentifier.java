package zenvetia.core.crypto.x509.ext;

import java.math.BigInteger;
import java.util.Vector;

import zenvetia.core.crypto.asn1.Asn1Exception;
import zenvetia.core.crypto.asn1.Asn1Integer;
import zenvetia.core.crypto.asn1.Asn1Object;
import zenvetia.core.crypto.asn1.Asn1Primitive;
import zenvetia.core.crypto.asn1.Asn1OctetString;
import zenvetia.core.crypto.asn1.Asn1Tagged;
import zenvetia.core.crypto.asn1.ObjectIdentifier;
import zenvetia.core.crypto.asn1.Sequence;
import zenvetia.core.crypto.x509.Extension;
import zenvetia.core.crypto.x509.GeneralNames;

/**
 * Authority Key Identifier 확장.
 */
public class AuthorityKeyIdentifier extends Extension
{
    private byte[]                      keyId;
    private GeneralNames                issuer;
    private BigInteger                  serialNumber;

    /**
     * keyIdentifier 로 Authority Key Identifier 확장을 만든다.
     *
     * @param keyidentifier keyIdentifier.
     */
    public AuthorityKeyIdentifier(boolean critical, byte[] keyidentifier)
    {
        // extnID.
        extnID = "2.5.29.35";
        // The identifier component is added first, ahead of the extnValue octet string, because
        // components are encoded in the order they are added.
        addComponent(new ObjectIdentifier(extnID));

        keyId = keyidentifier;

        // extnValue.
        Sequence      contents = new Sequence();
        Asn1OctetString key         = new Asn1OctetString(keyidentifier);

        // context-specific [0]
        key.setTagClass((byte) 0x80);
        key.setTagNumber(0);

        contents.addComponent(key);

        // extnValue keeps the encoded inner SEQUENCE, and the same bytes are then wrapped in an
        // outer OCTET STRING as the extension value.
        extnValue = contents.encode();
        addComponent(new Asn1OctetString(extnValue));
    }

    /**
     * 발급자 Alternative 이름 & 일련번호으로 Authority Key Identifier 확장을 만든다.
     *
     * @param issuer 발급자 Alternative 이름.
     * @param serial 일련번호.
     */
    public AuthorityKeyIdentifier(GeneralNames issuer, BigInteger serial)
    {
        // extnID.
        extnID = "2.5.29.35";
        addComponent(new ObjectIdentifier(extnID));

        this.issuer = issuer;
        this.serialNumber = serial;

        // extnValue.
        Sequence      contents = new Sequence();

        // context-specific [1]
        issuer.setTagClass((byte) 0x80);
        issuer.setTagNumber(1);

        contents.addComponent(issuer);

        // The serial number is encoded as an INTEGER and then retagged as [2]
        // authorityCertSerialNumber.
        Asn1Integer serial_ = new Asn1Integer(serial);

        // context-specific [2]
        serial_.setTagClass((byte) 0x80);
        serial_.setTagNumber(2);

        contents.addComponent(serial_);

        extnValue = contents.encode();
        addComponent(new Asn1OctetString(extnValue));
    }

    /**
     * DER encode 된 Authority Key Identifier 확장으로부터 Authority Key Identifier 확장을 만든다.
     *
     * @param contents DER encode 된 Authority Key Identifier 확장.
     * @exception Asn1Exception contents 가 잘못된 정보를 가질 때...
     */
    public AuthorityKeyIdentifier(byte[] contents) throws Asn1Exception
    {
        super(contents);

        // value holds the extnValue content that super(contents) parsed out, and it must decode to
        // the AKI SEQUENCE.
        Sequence seq = (Sequence)Asn1Object.decode(value);
        Vector comp = seq.getComponents();

        // The fields may appear in any order, and a tag number other than 0, 1 or 2 rejects the
        // whole extension.
        for(int cnt = 0; cnt < comp.size(); cnt++){
                            Asn1Object object = (Asn1Object)comp.get(cnt);
            if(object.getTagNumber() == 0){
                // keyidentifier KeyIdentifier OPTIONAL,
                keyId = ((Asn1Primitive)comp.elementAt(cnt)).getBytes();
                continue;
            } else if(object.getTagNumber() == 1){
                // authorityCertIssuer [1]  GeneralNames OPTIONAL,
                Asn1Tagged tagged = (Asn1Tagged)comp.elementAt(cnt);

                // The [1] element is a wrapper, so its first inner component is re-encoded and
                // parsed as GeneralNames.
                issuer = new GeneralNames(((Asn1Object)tagged.getComponents().elementAt(0)).encode());
            } else if(object.getTagNumber() == 2){
                // authorityCertserialNumber [2] CertificateSerialNumber OPTIONAL  }
                serialNumber = new BigInteger(((Asn1Primitive)comp.elementAt(cnt)).getBytes());
            } else{
                throw  new Asn1Exception("Bad AuthorityKeyIdentifier info...");
            }
        }

        // Only the key identifier is required here; an extension carrying just issuer and serial
        // is rejected.
        if (keyId == null) {
            throw  new Asn1Exception("Bad AuthorityKeyIdentifier info. No AKI KeyID infomation.");
        }
    }

    /**
     * DER encode 된 Authority Key Identifier 확장으로부터 Authority Key Identifier 확장을 만든다.
     *
     * @param object DER encode 된 Authority Key Identifier 확장.
     * @exception Asn1Exception object 가 잘못된 정보를 가질 때...
     */
    public AuthorityKeyIdentifier(Object object) throws Asn1Exception
    {
        super(object);

        Sequence seq = (Sequence)Asn1Object.decode(value);
        Vector comp = seq.getComponents();

        for(int cnt = 0; cnt < comp.size(); cnt++){
            Asn1Object object_ = (Asn1Object)comp.get(cnt);
            if(object_.getTagNumber() == 0){
                // keyidentifier KeyIdentifier OPTIONAL,
                keyId = ( (Asn1Primitive)comp.elementAt(cnt)).getBytes();
                continue;
            } else if(object_.getTagNumber() == 1){
                // authorityCertIssuer [1]  GeneralNames OPTIONAL,
                Asn1Tagged tagged = (Asn1Tagged)comp.elementAt(cnt);

                issuer = new GeneralNames(( (Asn1Object)tagged.getComponents().elementAt(0)).encode());
            } else if(object_.getTagNumber() == 2){
                // authorityCertserialNumber [2] CertificateSerialNumber OPTIONAL  }
                serialNumber = new BigInteger(( (Asn1Primitive)comp.elementAt(cnt)).getBytes());
            } else{
                throw  new Asn1Exception("Bad AuthorityKeyIdentifier info...");
            }
             // This check runs inside the loop, so a leading [1] or [2] element throws before any
             // later [0] is reached, and an empty sequence passes without a key identifier.
             if (keyId == null) {
                 throw  new Asn1Exception(
                     "Bad AuthorityKeyIdentifier info. No AKI KeyID infomation.");
             }
        }
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer("AuthorityKeyIdentifier extension");
        sb.append(":\n");
        // Only the key identifier is printed; the issuer and serial number are left out.
        sb.append("\t" + printHex(keyId));
        return  sb.toString();
    }

    /**
     * 발급자 Alternative 이름 을 가져온다.
     *
     * @return 발급자 Alternative 이름 인스턴스.
     */
    public GeneralNames getIssuer()
    {
        return  issuer;
    }

    /**
     * 발급자 Alternative 이름 에 포함된 일련번호 을 가져온다.
     *
     * @return 일련번호.
     */
    public BigInteger getIssuerSerialNumber()
    {
        return  serialNumber;
    }

    /**
     * Key identifier 을 가져온다.
     *
     * @return Key identifier.
     */
    public byte[] getKeyID()
    {
        return  keyId;
    }
}
