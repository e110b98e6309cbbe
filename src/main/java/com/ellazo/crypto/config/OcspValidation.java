/*
 * Parses an OCSPValidation element into connection and authentication settings, all read once in
 * the constructor and then exposed through getters. If the Connection or Authentication child is
 * missing, its defaults stay: no URL, a 30000 timeout and authentication "none".
 */
package com.ellazo.crypto.config;

import com.sg.welleza.common.util.XmlUtils;

import org.w3c.dom.Element;

public class OcspValidation {
    
    private String connectionUrl    =   null;
    private int connectionTimeout   =   30000;  //default
    private String authenticationType = "none";
    private String signCertificateId  =   null;
    private String id   =   null;
    private String password  =   null;

    public OcspValidation(  Element self )
    {
        if( !self.getTagName().equals("OCSPValidation") )
                throw new IllegalArgumentException("Not OCSPValidation Element");
        
        Element elmConnection = XmlUtils.getFirstChildElement(  self, "Connection" );
        if( elmConnection != null )
        {
            this.connectionUrl = elmConnection.getAttribute("url");
            // When Connection exists, its timeout attribute must hold an integer. An absent
            // attribute reads as an empty string, and parseInt then throws NumberFormatException.
            this.connectionTimeout  = Integer.parseInt( elmConnection.getAttribute("timeout") );
        }
        
        Element elmAuth = XmlUtils.getFirstChildElement(  self, "Authentication" );
        if( elmAuth != null )
        {
            this.authenticationType  = elmAuth.getAttribute("type");
            
            // A blank or missing type falls back to "none". The comparisons below are
            // case-sensitive, so a value such as "Sign" also ends as "none" through the final
            // else.
            if( this.authenticationType == null || this.authenticationType.trim().length() <= 0 )
                this.authenticationType = "none";
                    
            // In "sign" mode only signCertificateId is set, and in "password" mode only id and
            // password are set. The fields of the other mode stay null, and all three stay null
            // for "none".
            if( this.authenticationType.equals("sign") ){
            
                Element signcert = XmlUtils.getFirstChildElement(  elmAuth, "Certificate");
                if( signcert == null || signcert.getAttribute("id") == null )
                    throw new IllegalArgumentException("Not found Certificate Element");
                
                this.signCertificateId = signcert.getAttribute( "id" );     
            }else 
            if(  this.authenticationType.equals("password") ){
                
                Element account = XmlUtils.getFirstChildElement(  elmAuth, "Account");
                if( account == null)
                    throw new IllegalArgumentException("Not found Account Element");
                
                this.id = account.getAttribute( "id" );
                this.password = account.getAttribute( "password" );
                 
            }else
                this.authenticationType = "none";
        }
    }

    public String getConnectionUrl() {
        return connectionUrl;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public String getAuthenticationType() {
        return authenticationType;
    }

    public String getSignCertificateId() {
        return signCertificateId;
    }

    public String getId() {
        return id;
    }

    public String getPassword() {
        return password;
    }
}
