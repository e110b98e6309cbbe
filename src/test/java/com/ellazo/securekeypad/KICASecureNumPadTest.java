/*
 * Drives the KICASecureNumPad activity under Robolectric in encrypt mode, with a six-digit limit
 * and KeyDataManager's symmetric key. Keys are found by their labels because the pad shuffles
 * them. Each check reads the shown digits and counter, the latest toast, and the result intent,
 * whose NUM_RESULT bytes KeyDataManager decrypts back to the typed digits.
 */
package com.ellazo.securekeypad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.ellazo.securekeypad.main.KeyDataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class KICASecureNumPadTest {
    private KICASecureNumPad pad;

    @Test
    public void digitsBackspaceClearRearrangeLimitOkAndCancel() throws Exception {
        launch();
        // OK with nothing typed only shows a toast, and the pad stays open.
        press("secure_btn_OK");
        assertEquals("입력된 숫자가 없습니다.", ShadowToast.getTextOfLatestToast());
        assertFalse(pad.isFinishing());

        type("123");
        press("secure_btn_bskey");
        assertShows("12");
        press("secure_btn_clear");
        assertShows("");
        // After rearranging, type looks the labels up afresh, so typing still hits the right
        // digits.
        press("secure_btn_rearrange");
        // Seven digits against the limit of six leave 123456.
        type("1234567");
        assertShows("123456");
        press("secure_btn_OK");
        assertEquals(Activity.RESULT_OK, shadowOf(pad).getResultCode());
        byte[] result = shadowOf(pad).getResultIntent().getByteArrayExtra("NUM_RESULT");
        assertArrayEquals("123456".getBytes(), KeyDataManager.getInstance(pad).getDecryptedData(result));

        launch();
        type("9");
        // Cancel finishes the pad with RESULT_CANCELED even after a digit was typed.
        press("secure_btn_cancel");
        assertTrue(pad.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pad).getResultCode());
    }

    /** ButtonDownThread posts one message per repeat while backspace is held. */
    @Test
    public void heldBackspaceRemovesTheDigitsFromTheResult() throws Exception {
        launch();
        type("1234");
        // Each message 0 removes one digit, as a held backspace would, so 1234 becomes 12 after
        // two.
        pad.handler.sendEmptyMessage(0);
        pad.handler.sendEmptyMessage(0);
        // The queued messages only run once the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertShows("12");
        press("secure_btn_OK");
        byte[] result = shadowOf(pad).getResultIntent().getByteArrayExtra("NUM_RESULT");
        assertArrayEquals("12".getBytes(), KeyDataManager.getInstance(pad).getDecryptedData(result));
    }

    private void launch() {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, KICASecureNumPad.class);
        intent.putExtra(KICASecurePadConst.SECURITY_MODE, KICASecurePadConst.SECURITY_MODE_ENCRYPT);
        intent.putExtra(KICASecurePadConst.MAX_LENGTH, 6);
        // The key comes from the same KeyDataManager that decrypts the results.
        intent.putExtra(KICASecurePadConst.SYMMETRIC_KEY, KeyDataManager.getInstance(app).getSymmetricKey());
        pad = Robolectric.buildActivity(KICASecureNumPad.class, intent).setup().get();
    }

    /** Presses the digit keys by their labels, which the pad shuffles over its ten keys. */
    private void type(String digits) {
        for (char c : digits.toCharArray()) {
            // There are ten keys, key0 to key9, so reaching i == 10 means no label matched the
            // digit.
            for (int i = 0; i <= 10; i++) {
                if (i == 10) throw new AssertionError("no key " + c);
                Button key = (Button) pad.findViewById(id("secure_btn_key" + i));
                if (key.getText().toString().equals(String.valueOf(c))) {
                    key.performClick();
                    break;
                }
            }
        }
    }

    private void assertShows(String typed) {
        assertEquals(typed, ((TextView) pad.findViewById(id("secure_inputPasswd"))).getText().toString());
        // The counter shows the length followed by 자, for example 2자 for two digits.
        assertEquals(typed.length() + "자", ((TextView) pad.findViewById(id("secure_txv_num_count"))).getText().toString());
    }

    private void press(String idName) {
        pad.findViewById(id(idName)).performClick();
    }

    private int id(String name) {
        // Views are looked up by resource name in the pad's own package.
        return pad.getResources().getIdentifier(name, "id", pad.getPackageName());
    }
}
