/*
 * Tests importing a certificate sent from a PC through a relay. The certificate login screen opens
 * CertImport, which shows a 12-character code split over three views, plus a countdown. The test
 * plays the PC by signing and uploading a PKCS#12 under that code, then types the password with
 * Certs.typePassword. The sandbox providers are swapped in once before the class and swapped out
 * after it, so NpkiCA keys work here and the JVM's providers return for other test classes. Certs
 * supplies users and PKCS#12 files, and Lms.server().relay exposes the relay's codes and
 * confirmations.
 */
package kr.co.ellanix.cert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.ellazo.android.util.certcopy.Conts;
import com.ellazo.android.util.certcopy.HTTPSRequest;
import com.sg.welleza.api.NpkiCA;
import com.sg.welleza.api.SandboxProviders;
import com.sg.welleza.api.crypto.SGBase64;
import com.sg.welleza.api.key.impl.NPKIPrivateKey;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.Signature;

import kr.co.ellanix.AppDriver;
import kr.co.ellanix.Lms;
import kr.co.ellanix.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CertImportTest {
    @BeforeClass
    public static void providers() {
        SandboxProviders.swapIn();
    }

    @AfterClass
    public static void restoreProviders() {
        SandboxProviders.swapOut();
    }


    /** Certificate login's "get certificate" → CertImport, with the relay's auth code shown in three parts. */
    static CertImport importScreen(AppDriver app) {
        // Starts the certificate login screen with the user's id and mem_ssn as intent extras.
        CertLoginASP login = (CertLoginASP) app.show(new Intent(RuntimeEnvironment.getApplication(), CertLoginASP.class)
                .putExtra("userid", "hong").putExtra("mem_ssn", "800101"));
        login.findViewById(R.id.btn_getcert).performClick();
        CertImport imp = (CertImport) app.follow();
        // The code arrives asynchronously; 12 characters across the three views means all parts
        // are filled.
        Lms.await(() -> code(imp).length() == 12);
        return imp;
    }

    static String code(CertImport imp) {
        return text(imp, R.id.tv_auth1) + text(imp, R.id.tv_auth2) + text(imp, R.id.tv_auth3);
    }

    static String text(CertImport imp, int id) {
        return ((TextView) imp.findViewById(id)).getText().toString();
    }

    /** What the PC sends to the relay: the PKCS#12, and its Base64 text signed with the user's key. */
    static String upload(String code, NpkiCA.User u, byte[] p12) throws Exception {
        // The signature covers the UTF-8 bytes of the Base64 text, not the raw PKCS#12 bytes.
        String text = SGBase64.encode(p12);
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initSign(u.signKeys.getPrivate());
        s.update(text.getBytes("UTF-8"));
        // Sends the code, the Base64 signature, the Base64 signing certificate and the Base64
        // PKCS#12 to the relay's export path.
        return HTTPSRequest.getInstance().sendRelayCert("https://relay.lms.example/" + Conts.RELAY_PATH_EXPORT, code,
                SGBase64.encode(s.sign()), SGBase64.encode(u.signCert.getEncoded()), text);
    }

    @Test
    public void certificateSentFromThePcIsOpenedWithTheKeypadPasswordAndStored() throws Exception {
        Lms.reset();
        NpkiCA.User hong = Certs.user("hong");
        byte[] p12 = Certs.pkcs12(hong, "hongpw1");
        AppDriver app = new AppDriver();
        CertImport imp = importScreen(app);
        // Two seconds of idle time must leave the countdown between 04:50 and 04:58; the range
        // allows for ticks that land late.
        app.idle(2000);
        assertTrue(text(imp, R.id.tv_timer), text(imp, R.id.tv_timer).matches("04:5[0-8]"));
        // An accepted upload comes back with resultCode 2000 in the reply text.
        assertTrue(upload(code(imp), hong, p12).contains("{resultCode=2000}"));

        imp.findViewById(R.id.rightImageButton).performClick();
        Certs.typePassword(imp, "hongpw1");
        Lms.await(() -> "인증서 복사가 성공했습니다.".equals(ShadowToast.getTextOfLatestToast()));
        File dir = Certs.folder(imp, hong);
        assertArrayEquals(hong.signCert.getEncoded(), Files.readAllBytes(new File(dir, "signCert.der").toPath()));
        assertArrayEquals(hong.kmCert.getEncoded(), Files.readAllBytes(new File(dir, "kmCert.der").toPath()));
        byte[] signKey = Files.readAllBytes(new File(dir, "signPri.key").toPath());
        // Opening the stored key with the same password yields the user's random value, so the key
        // was written under that password.
        assertArrayEquals(hong.random, new NPKIPrivateKey(signKey, 0, "hongpw1").getRandom());
        assertTrue(new File(dir, "kmPri.key").isFile());
        StringBuilder hash = new StringBuilder();
        // Lowercase hex of the SHA-256 of the uploaded PKCS#12, two digits per byte, e.g. byte
        // 0x0a becomes 0a; the relay must have confirmed this hash.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(p12)) hash.append(String.format("%02x", b));
        assertTrue(Lms.server().relay.confirmed.contains(hash.toString()));
        assertTrue(imp.isFinishing());
    }

    @Test
    public void wrongPasswordAndUnknownCodeGiveTheirMessageAndWriteNothing() throws Exception {
        Lms.reset();
        NpkiCA.User kim = Certs.user("kim");
        CertImport imp = importScreen(new AppDriver());
        // The PKCS#12 is built with kimpw1, but kimpw2 is typed below.
        upload(code(imp), kim, Certs.pkcs12(kim, "kimpw1"));
        imp.findViewById(R.id.rightImageButton).performClick();
        Certs.typePassword(imp, "kimpw2");
        AlertDialog wrong = Certs.dialogAfter(null);
        assertEquals("인증서 암호가 일치하지 않거나 전송에 실패하였습니다.", shadowOf(wrong).getMessage().toString());
        Lms.press(wrong, AlertDialog.BUTTON_POSITIVE);

        // Removing the code from the relay makes the next attempt fail on the code, even with the
        // right password.
        Lms.server().relay.codes.remove(code(imp));
        imp.findViewById(R.id.rightImageButton).performClick();
        Certs.typePassword(imp, "kimpw1");
        AlertDialog unknown = Certs.dialogAfter(wrong);
        assertEquals("인증번호가 올바르지 않거나 유효시간이 지났습니다.", shadowOf(unknown).getMessage().toString());
        // Neither failure may leave anything in the certificate store.
        assertTrue(Certs.stored(imp).isEmpty());
    }
}
