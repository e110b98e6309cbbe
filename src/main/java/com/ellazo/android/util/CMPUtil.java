/*
 * Drives certificate requests over a CMPConnection, and stores what comes back as files under a
 * base directory. The requests cover first issue, update, recovery, revocation and hold. Each
 * request method opens the shared connection and fetches the issuer certificate with a General
 * command on that same connection. It then configures and executes its own command and closes the
 * connection in a finally block. Issue, update and recovery results reach saveCertificate through
 * a listener callback, which writes keys, certificates and CA data into a per-subject folder. Two
 * static helpers read a stored key file back, either to sign data or to extract its random value.
 */
package com.ellazo.android.util;

import android.content.Context;

import com.ellazo.android.vo.CertPath;
import com.sg.welleza.api.SGAPI;
import com.sg.welleza.api.cmp.CMPConnection;
import com.sg.welleza.api.cmp.CMPEventListener;
import com.sg.welleza.api.cmp.CMPException;
import com.sg.welleza.api.cmp.UserInfo;
import com.sg.welleza.api.cmp.cmd.General;
import com.sg.welleza.api.cmp.cmd.Initialization;
import com.sg.welleza.api.cmp.cmd.KeyRecovery;
import com.sg.welleza.api.cmp.cmd.KeyUpdate;
import com.sg.welleza.api.cmp.cmd.Revocation;
import com.sg.welleza.api.crypto.SGFile;
import com.sg.welleza.api.crypto.SGSigner;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.api.key.SGPrivateKeyGenerator;
import com.sg.welleza.api.key.impl.NPKICertificate;
import com.sg.welleza.api.key.impl.NPKIPrivateKey;
import com.sg.welleza.api.key.impl.RAWPrivateKey;

import java.io.File;
import java.io.IOException;
import java.security.PrivateKey;
import java.util.Map;

public class CMPUtil {
    /**
     * Shared by all request methods; each one connects it on entry and closes it in finally, so it
     * is closed again after every call.
     */
    private CMPConnection conn = null;
    /**
     * Root folder for saved certificates, kept by the single-argument constructor; saveCertificate
     * appends the organization name directly to it, so it is expected to end with a path
     * separator.
     */
    private String baseDir = CertPath.certpath;


    static {
        // Runs once when the class is loaded, before any constructor or static helper here uses
        // the library.
        SGAPI.init();
    }

    /**
     * 파라메터로 구성된 CMPUtil을 리턴한다. 본 메소드는 사전에 외부에서 패스가 지정된 경우 사용된다.
     *
     * @param connection  CMPConnection 객체
     * @param baseDir 인증서를 저장할 경로
     */

    public CMPUtil(CMPConnection connection, String baseDir) {
        this.conn = connection;
        this.baseDir = baseDir;
    }

    /**
     * CMPUtil 생성자
     *
     * @param connection  CMPConnection 객체
     */
    public CMPUtil(CMPConnection connection) {
        this.conn = connection;
    }

    // 내부 Cert Directory
    public CMPUtil(CMPConnection connection,Context mContext) {
        this.conn = connection;
        // Uses the app's internal certificate folder instead of the default root.
        baseDir = CertPath.getCertpathInternal(mContext);
    }

    /**
     * 인증서 갱신할때 서명용 개인키 토큰정보
     * @param ui
     * @return SGCertificate
     * @throws CMPException
     * @throws IOException
     */
    public SGCertificate getIssuerCert(UserInfo ui) throws CMPException, IOException {
        // Neither connects nor closes conn; the request methods call this after conn.connect(), so
        // the General command runs on the connection they opened.
        General general = new General(ui);
        general.setConnection(conn);
        general.execute();

        return general.getIssuerCert();
    }

    /**
     * 인증서 효력보류
     * @param ui
     * @throws CMPException
     * @throws IOException
     */
    public void doCertificateHold(UserInfo ui) throws CMPException, IOException {
        // Same flow as the reason-taking doRevocation, with reason code 2 set on the Revocation
        // command.
        doRevocation(ui, 2);
    }

    /**
     * 인증서 폐기
     * @param ui
     * @throws CMPException
     * @throws IOException
     */
    public void doRevocation(UserInfo ui) throws CMPException, IOException {
        // Callers get no result back: success is execute returning normally, and failure surfaces
        // as the exception thrown by getIssuerCert or execute. No reason is set here, unlike the
        // overload below.
        conn.connect();
        try {
            Revocation revocation = new Revocation(ui);
            // The issuer certificate is fetched on the connection just opened, before the
            // Revocation command is sent on it.
            revocation.setIssuerCert(getIssuerCert(ui));
            revocation.setConnection(conn);
            revocation.setListener(new CMPEventListener() {
                public void onSuccess(Object data) throws CMPException {
                    Map result = (Map) data;
                }
            });
            revocation.execute();
        } finally {
            // Runs even when getIssuerCert or execute throws, so the connection is not left open.
            conn.close();
        }
    }

    /**
     * 폐기, 효력보류 모두 사용 가능한 함수이다. reason으로 사유를 선택한다.
     * @param ui
     * @param reason
     * @throws CMPException
     * @throws IOException
     */
    public void doRevocation(UserInfo ui, int reason) throws CMPException, IOException {
        conn.connect();
        try {
            Revocation revocation = new Revocation(ui);
            revocation.setIssuerCert(getIssuerCert(ui));
            revocation.setConnection(conn);
            // Passed on without any range check.
            revocation.setReason(reason);
            revocation.setListener(new CMPEventListener() {
                public void onSuccess(Object data) throws CMPException {
                    Map result = (Map) data;
                }
            });
            revocation.execute();
        } finally {
            conn.close();
        }
    }

    /**
     * 키 복구 후 발급된 인증서를 저장한다
     * @param ui
     * @throws CMPException
     * @throws IOException
     */
    public void doRecovery(UserInfo ui) throws CMPException, IOException {
        conn.connect();
        try {
            KeyRecovery recovery = new KeyRecovery(ui);
            recovery.setIssuerCert(getIssuerCert(ui));
            recovery.setKeyBackup(false);
            recovery.setConnection(conn);
            recovery.setListener(new CMPEventListener() {
                public void onSuccess(Object data) throws CMPException {
                    Map result = (Map) data;
                    // Values are read by fixed keys; kmCert is used by saveCertificate only when
                    // the UserInfo holds a km key pair.
                    byte[] caPubs = (byte[]) result.get("caPubs");
                    SGCertificate signCert = (SGCertificate) result.get("signCert");
                    SGCertificate kmCert = (SGCertificate) result.get("kmCert");
                    try {

                        saveCertificate(baseDir, ui, caPubs, signCert, kmCert);
                    } catch (IOException e) {
                        // onSuccess may only throw CMPException, so a file write failure is
                        // wrapped to fit; the unchecked IllegalStateException from saveCertificate
                        // is not caught here.
                        throw new CMPException(e);
                    }
                }
            });
            recovery.execute();
        } finally {

            // Closes the connection whether recovery, the issuer lookup or the save failed.
            conn.close();
        }

    }

    /**
     * 인증서 갱신
     * @param ui
     * @throws CMPException
     * @throws IOException
     */
    public void doUpdate(UserInfo ui) throws CMPException, IOException {
        conn.connect();
        try {
            // Same flow as doRecovery with a KeyUpdate command, saving the new files under
            // baseDir.
            KeyUpdate update = new KeyUpdate(ui);
            update.setIssuerCert(getIssuerCert(ui));
            update.setKeyBackup(false);
            update.setConnection(conn);
            update.setListener(new CMPEventListener() {
                public void onSuccess(Object data) throws CMPException {
                    Map result = (Map) data;
                    byte[] caPubs = (byte[]) result.get("caPubs");
                    SGCertificate signCert = (SGCertificate) result.get("signCert");
                    SGCertificate kmCert = (SGCertificate) result.get("kmCert");
                    try {
                        saveCertificate(baseDir, ui, caPubs, signCert, kmCert);
                    } catch (IOException e) {
                        throw new CMPException(e);
                    }
                }
            });
            update.execute();
        } finally {
            conn.close();
        }
    }

    /**
     * 인증서 최초 발급 후 발급된 인증서를 저장한다
     * @param ui
     * @throws CMPException
     * @throws IOException
     */
    public void doInitialize(UserInfo ui) throws CMPException, IOException{
        conn.connect();
        try {
            // Same flow as doRecovery with an Initialization command, saving the issued files
            // under baseDir.
            Initialization init = new Initialization(ui);
            init.setIssuerCert(getIssuerCert(ui));
            init.setKeyBackup(false);
            init.setConnection(conn);
            init.setListener(new CMPEventListener() {
                public void onSuccess(Object data) throws CMPException {
                    Map result = (Map) data;
                    byte[] caPubs = (byte[]) result.get("caPubs");
                    SGCertificate signCert = (SGCertificate) result.get("signCert");
                    SGCertificate kmCert = (SGCertificate) result.get("kmCert");
                    try {
                        saveCertificate(baseDir, ui, caPubs, signCert, kmCert);
                    } catch (IOException e) {
                        throw new CMPException(e);
                    }
                }
            });
            init.execute();
        } finally {
            conn.close();
        }
    }

    /**
     * 증명서버로부터 생성된 인증서 파일을 저장하는 함수
     * @param baseDir
     * @param ui
     * @param caPubs
     * @param signCert
     * @param kmCert
     * @throws IOException
     */

    public void saveCertificate(String baseDir, UserInfo ui, byte[] caPubs, SGCertificate signCert, SGCertificate kmCert) throws IOException {
        try {
            // Only a RAW sign key can be unwrapped below; any other type, compared
            // case-insensitively, throws IllegalStateException before anything is written.
            if (! ui.getSignKeyPair().getPrivate().getKeyType().toUpperCase().equals("RAW")) {
                throw new IllegalStateException("sign private key is not raw");
            }

            PrivateKey signPriKey = ((RAWPrivateKey)ui.getSignKeyPair().getPrivate()).getPrivateKey();
            // Builds the stored sign key from the raw key, the user's password and random value;
            // the km key further down is built from the password alone.
            SGPrivateKey signPri = new SGPrivateKeyGenerator(signPriKey).generate(ui.getPassword(), ui.getRandom());
            String subjectDN = signCert.getSubjectDN();
            String orgName = CommonUtil.getOrgName(subjectDN);
            // Example: baseDir "/certs/", organization "Org" and subject "cn=a" give
            // "/certs/Org/USER/cn=a/"; the subject DN is used as a folder name unchanged.
            String certPath = baseDir+orgName+"/USER/"+subjectDN+"/";

            File dir = new File(certPath);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            PrivateKey kmPriKey = null;
            // The km key type is checked before any file is written, so a non-RAW km key aborts
            // after the folder is created but before signPri.key exists.
            if (ui.getKmKeyPair() != null) {
                if (! ui.getKmKeyPair().getPrivate().getKeyType().toUpperCase().equals("RAW")) {
                    throw new IllegalStateException("km private key is not raw");
                }

                kmPriKey = ((RAWPrivateKey)ui.getKmKeyPair().getPrivate()).getPrivateKey();
            }

            // Files are written in this order: signPri.key, signCert.der, then kmPri.key and
            // kmCert.der only with a km key, and CaPubs last. A failed write leaves the earlier
            // files in place.
            SGFile.writeBytes(signPri.getEncoded(), certPath+"signPri.key");
            SGFile.writeBytes(signCert.getEncoded(), certPath+"signCert.der");


            if (kmPriKey != null) {
                SGPrivateKey kmPri = new SGPrivateKeyGenerator(kmPriKey).generate(ui.getPassword());
                SGFile.writeBytes(kmPri.getEncoded(), certPath+ "kmPri.key");
                // kmCert must be non-null here whenever the UserInfo has a km key pair.
                SGFile.writeBytes(kmCert.getEncoded(), certPath+"kmCert.der");
            }

            SGFile.writeBytes(caPubs, certPath+ "CaPubs");
        } finally {
        }
    }

    /**
     * 사용자로부터 데이터에 대한 서명정보 생성
     * @param subject
     * @param signCert
     * @param signPri
     * @param ui
     * @param data
     * @return byte[]
     */
    public static byte[] signData(String subject, String signCert, String signPri, String ui, byte[] data) {
        // The key and certificate are read from the signPri and signCert paths, and data is signed
        // with SHA256withRSA. If any step throws, the exception is only printed and null is
        // returned.
        byte[] sign = null;
        try {
            // 개인키와 인증서를 읽어 서명
            NPKIPrivateKey privateKey = new NPKIPrivateKey(SGFile.readBytes(signPri),
                    0, ui);
            NPKICertificate cert = new NPKICertificate(SGFile.readBytes(signCert));
            SGSigner signer = new SGSigner("SHA256withRSA");
            signer.init(privateKey, cert);
            signer.update(data);
            sign = signer.sign();
        }catch(Exception e){
            e.printStackTrace();
        }
        return sign;
    }

    // 개인키 파일에서 난수값(R)을 읽어온다
    public static byte[] getRbytes(String signPri, String ui) {
        // Loads the key file the same way as signData; any exception is swallowed and null is
        // returned.
        byte[] rBytes = null;
        try {
            NPKIPrivateKey privateKey = new NPKIPrivateKey(SGFile.readBytes(signPri),
                    0, ui);
            rBytes = privateKey.getRandom();
        }catch(Exception e){
        }

        return rBytes;
    }


}
