/*
 * Drives the certificate login screen under Robolectric. Each test resets the server data with
 * Lms.reset, writes user certificates into the app's store and opens the screen, either directly
 * or from the login screen. It then taps rows and buttons, types passwords on the keypad through
 * Certs, and checks the dialogs, list rows, deleted folders, next activity and CUser fields. The
 * static helpers open the screen and wait for its list adapter, read rows, and pick a user's row
 * by subject name. Dialogs are awaited in order, each wait given the dialog before it so an old
 * one is not read again.
 */
package kr.co.ellanix.cert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.sg.welleza.api.NpkiCA;
import com.sg.welleza.api.SandboxProviders;

import java.io.File;

import kr.co.ellanix.AppDriver;
import kr.co.ellanix.LoginActivity;
import kr.co.ellanix.Lms;
import kr.co.ellanix.MainActivity;
import kr.co.ellanix.R;
import kr.co.ellanix.common.CUser;
import kr.co.ellanix.model.IconTextItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CertLoginASPTest {
    /**
     * Paired with swapOut in the AfterClass method, so whatever swapIn changes holds only while
     * this class's tests run.
     */
    @BeforeClass
    public static void providers() {
        SandboxProviders.swapIn();
    }

    @AfterClass
    public static void restoreProviders() {
        SandboxProviders.swapOut();
    }


    /** The certificate screen for userid, with the store's certificates listed. */
    static CertLoginASP certScreen(AppDriver app, String userid) {
        // The screen gets the userid and that user's mem_ssn from the Lms user data as intent
        // extras, the same two values the login screen's flow hands over.
        CertLoginASP c = (CertLoginASP) app.show(new Intent(RuntimeEnvironment.getApplication(), CertLoginASP.class)
                .putExtra("userid", userid).putExtra("mem_ssn", Lms.user(userid).path("mem_ssn").asText()));
        // Blocks until the list has an adapter, so list, row and select never see a null adapter.
        Lms.await(() -> list(c).getAdapter() != null);
        return c;
    }

    static ListView list(CertLoginASP c) {
        return (ListView) c.findViewById(R.id.list);
    }

    /**
     * Columns used by the tests: getData(0) is the subject name, getData(1) the issuer and
     * getData(2) a yyyy-MM-dd date.
     */
    static IconTextItem row(CertLoginASP c, int i) {
        return (IconTextItem) list(c).getAdapter().getItem(i);
    }

    /** Taps the row of the user's certificate. */
    static void select(CertLoginASP c, NpkiCA.User u) {
        // Matches the row whose name is the CN of the user's sign certificate. The trailing comma
        // keeps one name from matching a longer name that starts with it; for example, row
        // "홍길동()100231" matches "CN=홍길동()100231,OU=personal,...". The click passes i as both
        // position and id.
        for (int i = 0; i < list(c).getAdapter().getCount(); i++) {
            if (u.signCert.getSubjectX500Principal().getName().startsWith("CN=" + row(c, i).getData(0) + ",")) {
                list(c).performItemClick(list(c).getAdapter().getView(i, null, list(c)), i, i);
                return;
            }
        }
        throw new AssertionError("no row");
    }

    /**
     * Writes the user's certificate files into the folder Certs.folder computes, which is where
     * the screen lists them from.
     */
    static void store(android.content.Context c, NpkiCA.User u) throws Exception {
        u.writeTo(Certs.folder(c, u));
    }

    @Test
    public void certificateLoginFromTheLoginScreenOpensTheMainScreenForEachUser() throws Exception {
        Certs.ca();
        // Both certificates are stored in each round, so the list always holds two rows and the
        // login must use the one the user taps.
        for (String uid : new String[] { "hong", "kim" }) {
            Lms.reset();
            AppDriver app = new AppDriver();
            LoginActivity login = Lms.loginScreen(app);
            store(login, Certs.user("hong"));
            store(login, Certs.user("kim"));
            ((EditText) login.findViewById(R.id.edit_certid)).setText(uid);
            login.findViewById(R.id.btn_login).performClick();
            Lms.await(() -> Lms.started(login));
            CertLoginASP c = (CertLoginASP) app.follow();
            Lms.await(() -> list(c).getAdapter() != null);
            assertEquals(2, list(c).getAdapter().getCount());
            // Row order is not fixed, so the two names are compared as sets.
            assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("홍길동()100231", "김영희()100232")),
                    new java.util.HashSet<>(java.util.Arrays.asList(row(c, 0).getData(0), row(c, 1).getData(0))));
            assertEquals("금융결제원", row(c, 0).getData(1));
            // The date's own text is the assertion message, so a failure shows what was actually
            // listed.
            assertTrue(row(c, 0).getData(2), row(c, 0).getData(2).matches("\\d{4}-\\d{2}-\\d{2}"));

            select(c, Certs.user(uid));
            c.findViewById(R.id.btn_certlogin).performClick();
            // Certs.user issues each key with the password userid + "pw1", so this is the right
            // password for the selected certificate.
            Certs.typePassword(c, uid + "pw1");
            Lms.await(() -> Lms.started(c));
            MainActivity main = (MainActivity) app.follow();
            Lms.await(() -> Lms.planner(main).length() > 0);
            // After a successful login the static CUser fields hold the userid, the mno from the
            // user's data and usermode 1.
            assertEquals(uid, CUser.userid);
            assertEquals(Lms.user(uid).path("mno").asText(), CUser.mno);
            assertEquals(1, CUser.usermode);
        }
    }

    @Test
    public void emptyStoreNoSelectionWrongPasswordAndAnotherUsersCertificateAreRefused() throws Exception {
        Certs.ca();
        Lms.reset();
        // With no certificate stored, the list still has one row, which holds the "not registered"
        // message rather than a certificate.
        CertLoginASP empty = certScreen(new AppDriver(), "kim");
        assertEquals(1, list(empty).getAdapter().getCount());
        assertEquals("공동인증서가 등록되어 있지 않습니다.공인인증서 관리에서 등록해 주세요.", row(empty, 0).getData(0));
        empty.findViewById(R.id.btn_certlogin).performClick();
        // Passing null accepts the first alert shown; login with nothing selected must not reach
        // the keypad.
        AlertDialog none = Certs.dialogAfter(null);
        assertEquals("인증서를 선택해주세요.", shadowOf(none).getMessage().toString());

        // Stores hong's certificate but opens the screen for kim, so the password check and the
        // identity check can be told apart: a wrong key password fails first, and the right one
        // then fails because the certificate's owner is not kim.
        store(empty, Certs.user("hong"));
        CertLoginASP c = certScreen(new AppDriver(), "kim");
        select(c, Certs.user("hong"));
        c.findViewById(R.id.btn_certlogin).performClick();
        Certs.typePassword(c, "kimpw1");
        AlertDialog wrong = Certs.dialogAfter(none);
        assertEquals("인증서 비밀번호가 틀립니다.", shadowOf(wrong).getMessage().toString());

        c.findViewById(R.id.btn_certlogin).performClick();
        Certs.typePassword(c, "hongpw1");
        AlertDialog other = Certs.dialogAfter(wrong);
        assertEquals("본인확인에 실패하였습니다: kim의 인증서가 아닙니다.\n", shadowOf(other).getMessage().toString());
        // A refused login starts no activity and leaves CUser.userid empty.
        assertFalse(Lms.started(c));
        assertEquals("", CUser.userid);
    }

    @Test
    public void deleteNeedsTheCertificatePasswordAndRemovesFolderAndRow() throws Exception {
        Certs.ca();
        Lms.reset();
        NpkiCA.User hong = Certs.user("hong");
        File dir = Certs.folder(RuntimeEnvironment.getApplication(), hong);
        store(RuntimeEnvironment.getApplication(), hong);
        store(RuntimeEnvironment.getApplication(), Certs.user("kim"));
        CertLoginASP c = certScreen(new AppDriver(), "hong");
        select(c, hong);
        // The left button deletes the selected certificate. It asks for the certificate's password
        // first, so a wrong password must leave the folder in place.
        c.findViewById(R.id.leftImageButton).performClick();
        Certs.typePassword(c, "kimpw1");
        AlertDialog wrong = Certs.dialogAfter(null);
        assertEquals("인증서 비밀번호가 틀립니다.", shadowOf(wrong).getMessage().toString());
        assertTrue(dir.isDirectory());

        c.findViewById(R.id.leftImageButton).performClick();
        Certs.typePassword(c, "hongpw1");
        // The right password leads to a confirm dialog, then a done dialog. Only after both
        // positive presses must the folder be gone and the list rebuilt with kim's row alone.
        AlertDialog confirm = Certs.dialogAfter(wrong);
        assertEquals("삭제 확인", shadowOf(confirm).getTitle().toString());
        Lms.press(confirm, AlertDialog.BUTTON_POSITIVE);
        AlertDialog done = Certs.dialogAfter(confirm);
        assertEquals("인증서 삭제 완료", shadowOf(done).getTitle().toString());
        Lms.press(done, AlertDialog.BUTTON_POSITIVE);
        assertFalse(dir.exists());
        assertEquals(1, list(c).getAdapter().getCount());
        assertTrue(row(c, 0).getData(0).startsWith("김영희()"));
    }

    @Test
    public void afterADeleteTheRowTappedIsTheCertificateUsed() throws Exception {
        Certs.ca();
        Lms.reset();
        store(RuntimeEnvironment.getApplication(), Certs.user("hong"));
        store(RuntimeEnvironment.getApplication(), Certs.user("kim"));
        CertLoginASP c = certScreen(new AppDriver(), "hong");
        // Which user's row comes first is not fixed, so the user to delete is read from row 0.
        String first = row(c, 0).getData(0).startsWith("김영희()") ? "kim" : "hong";
        select(c, Certs.user(first)); // the first row goes
        c.findViewById(R.id.leftImageButton).performClick();
        Certs.typePassword(c, first + "pw1");
        AlertDialog confirm = Certs.dialogAfter(null);
        Lms.press(confirm, AlertDialog.BUTTON_POSITIVE);
        Lms.press(Certs.dialogAfter(confirm), AlertDialog.BUTTON_POSITIVE);
        NpkiCA.User other = Certs.user(first.equals("kim") ? "hong" : "kim");
        select(c, other);
        // After the delete, tapping the remaining row must select that user's folder, not a stale
        // entry from the old list. Canonical files are compared so that a trailing slash or a
        // different path spelling does not matter.
        assertEquals(Certs.folder(c, other).getCanonicalFile(), new File(c.selectedcertset.getCertPath()).getCanonicalFile());
    }

    @Test
    public void closeAndBackReturnToLogin() {
        Lms.reset();
        // Round 0 uses the back key and round 1 the right button; both must finish the screen and
        // start LoginActivity.
        for (int close = 0; close < 2; close++) {
            CertLoginASP c = certScreen(new AppDriver(), "hong");
            if (close == 1) c.findViewById(R.id.rightImageButton).performClick();
            else c.onBackPressed();
            assertTrue(c.isFinishing());
            assertEquals(LoginActivity.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
