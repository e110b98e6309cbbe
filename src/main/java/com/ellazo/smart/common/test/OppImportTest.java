/*
 * Performs request/response exchanges, each sending one OppData with its own opcode and the
 * current time. Opcode 1010 sends phone_num and ssn and returns auth_num. Opcode 1020 sends a
 * Base64 PKCS#12 bundle of the signing and key-management key pairs with an auth number and user
 * DN. Opcode 1030 sends an auth number and phone number and gets pkcs12_pem and passwd back. Each
 * reply is decoded as OppData, ret_code "0000" counts as success, and anything else becomes an
 * IOException carrying err_msg.
 */
package com.ellazo.smart.common.test;

import com.ellazo.smart.common.opp.OppConnection;
import com.ellazo.smart.common.opp.OppData;
import com.sg.welleza.api.crypto.SGFile;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateFactory;
import com.sg.welleza.api.key.SGKeyFactory;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.api.key.impl.NPKIPrivateKey;
import com.sg.welleza.api.pkcs12.PKCS12Util;
import com.sg.welleza.api.pkcs12.SGPKCS12Exception;
import com.sg.welleza.common.util.Base64;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import zenvetia.core.provider.ZenveTia;

/**
 * Runs the three OPP operations against the server of opp.host/opp.port (default 203.0.113.10:9014), each on a fresh connection closed in
 * finally.
 */
public class OppImportTest {
    public OppImportTest() {
    }

    public static void main(String[] args) throws Exception{

        // Registers the crypto provider before any certificate or key is loaded.
        ZenveTia.addProvider();

        OppImportTest test = new OppImportTest();
        System.out.println("753876371077");
        // Only the bundle upload runs here, with the printed literal passed as the auth number.
        test.doCertPushPC("753876371077");
    }

    public OppConnection getConnection() throws IOException, SGException{
        // The signing certificate and private key are read from files under cert/ relative to the
        // working directory and passed to bindSession on the new connection. Host and port come
        // from the opp.host and opp.port system properties.
        SGCertificate signCert = SGCertificateFactory.getInstance().
                                 generateCertificate(SGFile.readBytes("cert/signCert.der"));
        NPKIPrivateKey priKey = new NPKIPrivateKey(SGFile.readBytes("cert/signPri.key"), 0,
                "<KEY_PASSWORD>");
        OppConnection con = new OppConnection(System.getProperty("opp.host", "203.0.113.10"), Integer.getInteger("opp.port", 9014));
        con.bindSession(signCert, priKey);

        return con;
    }

    public String getCertAuth(String phone, String ssnum) throws IOException, SGCryptoException,
                     SGException {
        OppConnection con = null;
        String authNumBase64 = null;
        try {
            con = getConnection();

            Map map = new HashMap();
            map.put("phone_num", phone);
            map.put("ssn", ssnum);
            con.send(new OppData("1010", new Date(), map));

            // The reply bytes become text with the platform default charset before parsing.
            OppData data = OppData.getInstance(new String(con.receive()));
            String errCode = (String) data.getRecord().get("ret_code");
            // A missing ret_code counts as failure. The IOException then carries err_msg, which
            // may be null.
            if (errCode != null && errCode.equals("0000")) {
                // ok!!
                authNumBase64 = (String) data.getRecord().get("auth_num");
            }
            else throw new IOException( (String) data.getRecord().get("err_msg"));

        }
        finally {
            // con stays null if getConnection threw, so disconnect runs only for a connection that
            // was opened.
            if (con != null) con.disconnect();
        }
        return authNumBase64;
    }

    public void doCertPushPC(String authNum) throws IOException, SGCryptoException,
                     SGException,
                     SGPKCS12Exception {

        SGCertificate signCert = SGCertificateFactory.getInstance().
                                 generateCertificate(SGFile.readBytes("cert/signCert.der"));
        SGPrivateKey signPriKey = SGKeyFactory.getInstance().
                                generatePrivate(SGFile.readBytes("cert/signPri.key"),
                "<KEY_PASSWORD>");

        SGCertificate kmCert = SGCertificateFactory.getInstance().
                                 generateCertificate(SGFile.readBytes("cert/kmCert.der"));
        SGPrivateKey kmPriKey = SGKeyFactory.getInstance().
                                generatePrivate(SGFile.readBytes("cert/kmPri.key"),
                "<KEY_PASSWORD>");

        // PKCS#12 추가
        PKCS12Util util = new PKCS12Util();
        // Slot 0 holds the signing pair and slot 1 the key-management pair. The password used to
        // encode the bundle is also sent as the passwd record.
        util.setCertificate(0, signCert, signPriKey);
        util.setCertificate(1, kmCert, kmPriKey);

        // Standard Base64 output has no '#' or '$', so the bundle passes OppData's separator check
        // when the request is encoded.
        String pkcs12Base64 = Base64.encode(util.encode("<PKCS12_PASSWORD>"), false);

        // A subject DN containing '#' or '$' would make encode throw IllegalArgumentException.
        String userDN = signCert.getSubjectDN();

        OppConnection con = null;
        try {
            con = getConnection();

            Map map = new HashMap();
            map.put("auth_num", authNum);
            map.put("user_dn", userDN);
            map.put("passwd", "<PKCS12_PASSWORD>");
            map.put("pkcs12_pem", pkcs12Base64);
            con.send(new OppData("1020",
                                 new Date(), map));
            OppData data = OppData.getInstance(new String(con.receive()));
            String errCode = (String) data.getRecord().get("ret_code");
            // Success carries nothing to read here; only failure is acted on.
            if (errCode != null && errCode.equals("0000")) {
                // ok!!
            }
            else throw new IOException( (String) data.getRecord().get("err_msg"));
        }
        finally {
            if (con != null) con.disconnect();
        }
    }


    public void doCertRecvPhone(String authNum, String userPhone) throws IOException, SGCryptoException,
                     SGException
     {
        OppConnection con = null;
        try {
            con = getConnection();
            Map map = new HashMap();
            map.put("auth_num", authNum);
            map.put("phone_num", userPhone);
            con.send(new OppData("1030",
                                 new Date(), map));
            OppData data = OppData.getInstance(new String(con.receive()));
            String errCode = (String) data.getRecord().get("ret_code");
            if (errCode != null && errCode.equals("0000")) {
                // ok!!
                System.out.println((String) data.getRecord().get("pkcs12_pem"));
                System.out.println("Password: " + (String)data.getRecord().get("passwd"));
            }
            else throw new IOException( (String) data.getRecord().get("err_msg"));
        }
        finally {
            if (con != null) con.disconnect();
        }
    }


}
