package kr.co.ellanix.cert;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ellazo.android.util.CommonUtil;
import com.ellazo.android.vo.CertPath;
import com.ellazo.smartweb.keypad_secure.KICASecureKeyPad;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sg.welleza.api.NpkiCA;
import com.sg.welleza.api.key.SGCertificateFactory;
import com.sg.welleza.api.key.impl.NPKIPrivateKey;
import com.sg.welleza.api.pkcs12.PKCS12Util;

import java.io.File;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.co.ellanix.Lms;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The test CA behind the LMS stand-in's certificate login, the LMS users' certificates, and the secure keypad as a user types on it. */
public final class Certs {
    /**
     * Made once per JVM and shared by every test class.
     */
    private static NpkiCA ca;
    private static final Map<String, NpkiCA.User> users = new HashMap<>();

    /** The test CA (made once), given to the LMS stand-in with a server encryption certificate it issued. */
    public static synchronized NpkiCA ca() throws Exception {
        if (ca == null) {
            ca = new NpkiCA("CN=Test CA,OU=AccreditedCA,O=KISA,C=KR");
            KeyPair server = NpkiCA.newKeyPair();
            // The server certificate allows only key and data encipherment.
            Lms.server().certLogin(ca.caCert, ca.issue("CN=lms.example,OU=server,O=LMS,C=KR", server, new Date(), 365, null,
                    false, KeyUsage.keyEncipherment | KeyUsage.dataEncipherment), server.getPrivate());
        }
        return ca;
    }

    /** The certificates of an LMS user (name and mem_ssn from its data), key password userid + "pw1". */
    static synchronized NpkiCA.User user(String userid) throws Exception {
        if (!users.containsKey(userid)) {
            ObjectNode u = Lms.user(userid);
            String name = u.path("name").asText();
            // CN is "name()mno", the label the certificate list shows. The key password is userid
            // + "pw1".
            users.put(userid, ca().issueUser("CN=" + name + "()" + u.path("mno").asText() + ",OU=personal,O=yessign,C=KR", name,
                    u.path("mem_ssn").asText(), userid + "pw1"));
        }
        return users.get(userid);
    }

    /** The PKCS#12 a PC sends: sign pair at index 0, key-management pair at index 1. */
    static byte[] pkcs12(NpkiCA.User u, String password) throws Exception {
        SGCertificateFactory cf = SGCertificateFactory.getInstance();
        PKCS12Util p12 = new PKCS12Util();
        // Both private keys are opened with the same password the PKCS#12 is encoded with.
        p12.setCertificate(0, cf.generateCertificate(u.signCert.getEncoded()), new NPKIPrivateKey(u.signPriKey, 0, password));
        p12.setCertificate(1, cf.generateCertificate(u.kmCert.getEncoded()), new NPKIPrivateKey(u.kmPriKey, 0, password));
        return p12.encode(password);
    }

    /** The folder of the app's certificate store where CertImport puts the user's certificate. */
    static File folder(Context c, NpkiCA.User u) throws Exception {
        String dn = SGCertificateFactory.getInstance().generateCertificate(u.signCert.getEncoded()).getSubjectDN();
        // Layout: the internal store, then the organisation name from the DN, then "/USER/", then
        // the full DN.
        return new File(CertPath.getCertpathInternal(c) + CommonUtil.getOrgName(dn) + "/USER/" + dn + "/");
    }

    /** The signCert.der files in the app's certificate store. */
    static List<File> stored(Context c) {
        List<File> out = new ArrayList<>();
        collect(new File(CertPath.getCertpathInternal(c)), out);
        return out;
    }

    private static void collect(File f, List<File> out) {
        File[] files = f.listFiles();
        // listFiles() gives null for a plain file, so only leaves are checked. A missing store
        // root gives an empty list.
        if (files == null) {
            if (f.getName().equals("signCert.der")) out.add(f);
            return;
        }
        for (File x : files) collect(x, out);
    }

    /** The next alert dialog (not a progress dialog) shown after previous. */
    static AlertDialog dialogAfter(AlertDialog previous) {
        Lms.await(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // The identity check against previous keeps an old dialog from matching twice.
            // ProgressDialog is skipped because it subclasses AlertDialog.
            return d != null && d != previous && !(d instanceof android.app.ProgressDialog);
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Types the password on the keypad the caller started for its result, presses OK, and hands the result back. */
    static void typePassword(Activity caller, String password) {
        Intent started = shadowOf(caller).getNextStartedActivityForResult().intent;
        // A start for result is also recorded as a plain start. Popping it here keeps later
        // next-started checks from seeing the keypad.
        shadowOf(caller).getNextStartedActivity();
        KICASecureKeyPad pad = Robolectric.buildActivity(KICASecureKeyPad.class, started).setup().get();
        for (char ch : password.toCharArray()) key(pad, String.valueOf(ch)).performClick();
        // The OK id is looked up by name because it comes from the keypad's own resources.
        pad.findViewById(pad.getResources().getIdentifier("secure_btn_OK", "id", pad.getPackageName())).performClick();
        shadowOf(caller).receiveResult(started, shadowOf(pad).getResultCode(), shadowOf(pad).getResultIntent());
    }

    private static Button key(Activity pad, String label) {
        List<Button> all = new ArrayList<>();
        buttons((ViewGroup) pad.findViewById(android.R.id.content), all);
        for (Button b : all) {
            // Only enabled, visible buttons count, and the first with the label is used.
            if (b.isEnabled() && b.getVisibility() == View.VISIBLE && b.getText().toString().equals(label)) return b;
        }
        // assertNotNull(null) always fails, so the return below is never reached.
        assertNotNull("no key " + label, null);
        return null;
    }

    private static void buttons(ViewGroup group, List<Button> list) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof Button) list.add((Button) child);
            else if (child instanceof ViewGroup) buttons((ViewGroup) child, list);
        }
    }
}
