/*
 * Drives the KICASecureKeyPad activity under Robolectric by clicking its views, which are looked
 * up by resource name. launch starts the activity with a title, a 20-character limit and a
 * symmetric key taken from the securekeypad KeyDataManager. On OK, the pad returns the typed
 * password only in encrypted form, and the test decrypts it with the keypad_secure KeyDataManager.
 * Keys are found by label among enabled, visible buttons, which checks that each character has
 * exactly one live key. The tests cover case and symbol switching, backspace, clear, rearranging,
 * the length limit, cancel and the held-backspace repeat.
 */
package com.ellazo.smartweb.keypad_secure;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ellazo.smartweb.keypad_secure.main.KeyDataManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KICASecureKeyPadTest {
    private KICASecureKeyPad pad;

    /** Starts the keypad with the extras CertLoginASP and CertImport pass. */
    @Before
    public void launch() {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, KICASecureKeyPad.class);
        intent.putExtra("SECURITY_MODE", 1);
        intent.putExtra("sub_title_text", "비밀번호를 입력하세요.");
        intent.putExtra("max_length", 20);
        intent.putExtra("symmetricKey", com.ellazo.securekeypad.main.KeyDataManager.getInstance(app).getSymmetricKey());
        // setup() takes the activity through create, start and resume, so its views exist before
        // any click.
        pad = Robolectric.buildActivity(KICASecureKeyPad.class, intent).setup().get();
    }

    @Test
    public void typedPasswordComesBackEncryptedForTheCaller() throws Exception {
        assertEquals("비밀번호를 입력하세요.", text("secure_txv_subtitle"));
        type("pw12");
        press("secure_btn_OK");

        assertTrue(pad.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pad).getResultCode());
        byte[] result = shadowOf(pad).getResultIntent().getByteArrayExtra("PASSWORD_RESULT");
        // ISO-8859-1 turns each byte into one char, so the search finds the plain text anywhere in
        // the raw bytes.
        assertFalse(new String(result, "ISO-8859-1").contains("pw12"));
        assertArrayEquals("pw12".getBytes(), KeyDataManager.getInstance(pad).getDecryptedData(result));
    }

    @Test
    public void backspaceCaseSymbolsClearRearrangeLengthLimitAndCancel() {
        type("abc");
        // Backspace removes the last character: "abc" becomes "ab".
        press("secure_btn_char3_bskey");
        assertShows("ab");
        press("secure_btn_char3_upperkey");
        type("DL");
        press("secure_btn_char3_upperkey");
        type("e");
        // Shift switches to the symbol keys, so "!?" is typed there; the second press switches
        // back to the lower-case letters for "f".
        press("secure_btn_shift");
        type("!?");
        press("secure_btn_shift");
        type("f");
        assertShows("abDLe!?f");
        press("secure_btn_clear");
        assertShows("");

        // The dummy keys move on each rearrangement; every digit and letter stays on a live key.
        for (int i = 0; i < 20; i++) {
            press("secure_btn_rearrange");
            press("secure_btn_char3_upperkey");
            // key() fails unless exactly one live key carries each label, so this checks every
            // letter and digit after each of the 20 rearrangements.
            for (char c = 'A'; c <= 'Z'; c++) key(String.valueOf(c));
            press("secure_btn_char3_upperkey");
            for (char c = 'a'; c <= 'z'; c++) key(String.valueOf(c));
            for (char c = '0'; c <= '9'; c++) key(String.valueOf(c));
        }

        // 26 letters with max_length 20 leave only the first 20, "a" to "t".
        type("abcdefghijklmnopqrstuvwxyz");
        assertShows("abcdefghijklmnopqrst");

        press("secure_btn_cancel");
        assertTrue(pad.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pad).getResultCode());
        // Cancel finishes with RESULT_CANCELED and sets no result intent, so no password leaves
        // the pad.
        assertNull(shadowOf(pad).getResultIntent());
    }

    /** Each repeat of a held backspace (the repeat thread's message) deletes from what is returned too. */
    @Test
    public void heldBackspaceRepeatsDeleteFromThePassword() throws Exception {
        type("abcd");
        // Each call stands for one message from the repeat thread and deletes one character:
        // "abcd" becomes "abc" and then "ab".
        pad.handler.handleMessage(null);
        pad.handler.handleMessage(null);
        assertShows("ab");
        press("secure_btn_OK");
        byte[] result = shadowOf(pad).getResultIntent().getByteArrayExtra("PASSWORD_RESULT");
        // The decrypted result matches the shortened text, so repeats also change the stored
        // password, not only what is shown.
        assertArrayEquals("ab".getBytes(), KeyDataManager.getInstance(pad).getDecryptedData(result));
    }

    private void assertShows(String typed) {
        assertEquals(typed, text("secure_inputPasswd"));
        // The counter shows the character count followed by "자", for example "2자" for "ab".
        assertEquals(typed.length() + "자", text("secure_txv_char_count"));
    }

    private String text(String idName) {
        return ((TextView) pad.findViewById(id(idName))).getText().toString();
    }

    private int id(String name) {
        // getIdentifier returns 0 for an unknown name, so findViewById then finds no view and the
        // caller fails with a NullPointerException.
        return pad.getResources().getIdentifier(name, "id", pad.getPackageName());
    }

    private void press(String idName) {
        pad.findViewById(id(idName)).performClick();
    }

    private void type(String keys) {
        // Each character is used as a one-character label and must match exactly one live key.
        for (int i = 0; i < keys.length(); i++) key(keys.substring(i, i + 1)).performClick();
    }

    /** The live key labelled so; there must be exactly one. */
    private Button key(String label) {
        Button found = null;
        for (Button b : buttons((ViewGroup) pad.findViewById(android.R.id.content), new java.util.ArrayList<Button>())) {
            // Only enabled, visible buttons count, so any key that is disabled or not visible is
            // never matched.
            if (b.isEnabled() && b.getVisibility() == View.VISIBLE && b.getText().toString().equals(label)) {
                assertNull("two keys " + label, found);
                found = b;
            }
        }
        assertNotNull("no key " + label, found);
        return found;
    }

    /**
     * Walks the view tree depth first and adds every Button to list, including buttons nested
     * inside other groups.
     */
    private static java.util.List<Button> buttons(ViewGroup group, java.util.List<Button> list) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof Button) list.add((Button) child);
            else if (child instanceof ViewGroup) buttons((ViewGroup) child, list);
        }
        return list;
    }
}
