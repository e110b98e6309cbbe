/*
 * Keeps one process-wide, ordered list of certificate authority names, seeded with a single
 * default issuer, which callers can extend or shrink and then encode as a run of length-prefixed
 * DER names.
 */
package com.ellazo.tls;

import org.bouncycastle.asn1.x509.X509Name;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Singleton list of certificate authority names.
 */
public class AuthorityPolicy {

    private static AuthorityPolicy instance;

    public static synchronized AuthorityPolicy getInstance() {
        if (instance == null){
            instance = new AuthorityPolicy();
        }
        return instance;
    }

    /**
     * The authorities field initializer runs before this constructor body, so the list already
     * exists when the default is added.
     */
    private AuthorityPolicy(){
        addAuthoritiy("CN=KISA RootCA 1,OU=Korea Certification Authority Central,O=KISA,C=KR");
    }
    ArrayList authorities = new ArrayList();

    public void addAuthoritiy(String issuer){
        authorities.add(new X509Name(true,issuer));
    }

    /**
     * Parses the string the same way addAuthoritiy does and removes only the first equal entry; an
     * absent name leaves the list unchanged.
     */
    public void removeAuthoritiy(String issuer){
        X509Name name = new X509Name(true,issuer);
        for (int i=0;i<authorities.size();i++){
            if (name.equals((X509Name)authorities.get(i))){
                authorities.remove(i);
                break;
            }
        }
    }

    public int size(){
        return authorities.size();
    }

    /**
     * Names are written one after another through TlsUtils.writeOpaque16; an empty list gives an
     * empty array.
     */
    public byte[]  encode() throws IOException{
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        for (int i=0;i<authorities.size();i++){
            X509Name name = (X509Name)authorities.get(i);
            if (name != null){
                TlsUtils.writeOpaque16(name.getDEREncoded(),bos);
            }
        }
        return bos.toByteArray();
    }
}
