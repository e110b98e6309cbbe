package zenvetia.core.crypto.x509.ext;

import zenvetia.core.crypto.asn1.Asn1Boolean;
import zenvetia.core.crypto.asn1.Asn1Exception;
import zenvetia.core.crypto.asn1.Asn1Integer;
import zenvetia.core.crypto.asn1.Asn1OctetString;
import zenvetia.core.crypto.asn1.ObjectIdentifier;
import zenvetia.core.crypto.asn1.Sequence;
import zenvetia.core.crypto.x509.Extension;

/**
 * Basic Constraints 확장.
 */
public class BasicConstraints extends Extension
{
    private IBasicConstraints    constr;

    /**
     * 인증서 주체 유형 & 경로 길이 제한으로 Basic Constraints 확장을 만든다.
     *
     * @param critical critical flag.
     * @param ca       인증서 주체 유형.
     * @param len      경로 길이 제한.
     */
    public BasicConstraints(boolean critical, boolean ca, int len)
    {
        // extnID & critical.
        extnID = "2.5.29.19";
        addComponent(new ObjectIdentifier("2.5.29.19"));

        // The critical BOOLEAN is written only when true, because DEFAULT FALSE must be omitted in
        // DER.
        if(critical){
            this.critical = critical;
            addComponent(new Asn1Boolean(1));
        }

        // extnValue.
        constr = new IBasicConstraints(ca, len);
        addComponent(new Asn1OctetString(constr.encode()));
    }

    /**
     * DER encode 된 Basic Constraints 확장으로부터 Basic Constraints 확장을 만든다.
     *
     * @param encoded DER encode 된 Basic Constraints 확장.
     * @exception Asn1Exception encoded 가 잘못된 정보를 가질 때...
     */
    public BasicConstraints(byte[] encoded) throws Asn1Exception
    {
        super(encoded);
        constr = new IBasicConstraints(value);
    }

    /**
     * DER encode 된 Basic Constraints 확장으로부터 Basic Constraints 확장을 만든다.
     *
     * @param object DER encode 된 Basic Constraints 확장.
     * @exception Asn1Exception object 가 잘못된 정보를 가질 때...
     */
    public BasicConstraints(Object object) throws Asn1Exception
    {
        super(object);
        constr = new IBasicConstraints(value);
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer("BasicConstraints extension");
        sb.append(":\n");

        // A len of 0 or less prints "unspecified", so an explicit path length of 0 looks the same
        // as an absent one.
        if(constr.isCA){
            sb.append("\tCA, ");
        }

        sb.append("Path Length Constraint = ");

        if(constr.len > 0){
            sb.append(constr.len + "\n");
        } else{
            sb.append("unspecified\n");
        }
        return  sb.toString();
    }

    /**
     * 인증서 주체 유형을 가져온다.
     *
     * @return 인증서 주체 유형.<br>
     *         USER, CA, ROOTCA 중 하나.
     */
    public String getSubjectType()
    {
        if(!constr.isCA){
            return  "USER";
        } else if(constr.len == 0){
            return  "CA";
        }
        return  "ROOTCA";
    }

    /**
     * 인증서가 CA 인증서인지 여부 를 가져온다.
     *
     * @return 인증서가 CA 인증서일 경우 true, 그렇지 않은 경우 false.
     */
    public boolean isCaCert()
    {
        if(constr.isCA){
            return  true;
        }
        return  false;
    }

    /**
     * Basic Constraints 확장의 path length constraint 정보를 가져온다.
     *
     * @return Basic Constraints 확장의 path length constraint 정보.
     */
    public int getPathLenConstraint()
    {
        return  constr.len;
    }

    /*
     * X.509 BasicConstraints 형식.
     *
     *    BasicConstraints ::= SEQUENCE {
     *      cA                  BOOLEAN DEFAULT FALSE,
     *      pathLenConstraint   INTEGER (0..MAX) OPTIONAL }
     */
    protected class IBasicConstraints extends Sequence
    {
        /**
         * -1 means no pathLenConstraint was given.
         */
        protected int  len  = -1;
        protected boolean isCA = false;

        protected IBasicConstraints(boolean ca, int l)
        {
            // cA default FALSE.
            if(ca){
                isCA = true;
                addComponent(new Asn1Boolean(1));
            }

            // A negative length is not encoded, so the constraint is omitted; 0 is written as 0.
            if(l >= 0){
                this.len = l;
                addComponent(new Asn1Integer(l));
            }
        }

        protected IBasicConstraints(byte[] encoded) throws Asn1Exception
        {
            doDecode(encoded);

            // An empty sequence leaves the defaults of isCA false and len -1.
            if(this.components.size() <= 0){
                return;
            } else if(this.components.size() == 2){
                // cA default FALSE.
                this.isCA = ((Asn1Boolean)components.elementAt(0)).getValue();
                this.len = ((Asn1Integer)components.elementAt(1)).getInt();
            } else if(this.components.size() == 1 && components.elementAt(0) instanceof Asn1Boolean){
                // cA without pathLenConstraint.
                this.isCA = ((Asn1Boolean)components.elementAt(0)).getValue();
            }
        }
    }
}
