/*
 * Drives CustomKeyboardController under Robolectric against a real EditText. One test clicks keys
 * on its keyboard view and checks the field text, the listener's report and the round trip through
 * WatchStringUtil's byte codes. The other shows that text entered without the keyboard also loses
 * the characters that have no watch code.
 */
package com.dradania.casiokeyboard_droid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomKeyboardControllerTest {

    /**
     * The last text passed to onTextChanged, so each test can compare what the listener saw with
     * what the field holds.
     */
    private String mReported;

    private CustomKeyboardController newController(EditText editText) {
        // Only onTextChanged is recorded; the open and close callbacks do nothing here.
        return new CustomKeyboardController(editText, editText.getContext(),
                new Handler(Looper.getMainLooper()), new CustomKeyboardController.OnTextChangedListener() {
            @Override
            public void onKeyboardOpen() {
            }

            @Override
            public void onTextChanged(boolean isChanged, String text) {
                mReported = text;
            }

            @Override
            public void onKeyboardClose() {
            }
        });
    }

    @Test
    public void typedKeysGiveWatchCodesAndBack() {
        EditText editText = new EditText(Robolectric.setupActivity(Activity.class));
        CustomKeyboardController controller = newController(editText);
        View keyboard = controller.getKeyboardView();
        assertEquals("\uff71", ((TextView) keyboard.findViewById(R.id.gvw_keyboard_kana_a)).getText().toString());
        // The label ends with a variation selector, but the text typed by this key, checked below,
        // has no selector.
        assertEquals("\u25c0\ufe0e", ((TextView) keyboard.findViewById(R.id.gvw_keyboard_symbol_92)).getText().toString());

        controller.open();
        int[] keys = {
                R.id.gvw_keyboard_english_up_q,
                R.id.gvw_keyboard_kana_k, R.id.gvw_keyboard_kana_k, // ｶ then ｷ
                R.id.gvw_keyboard_kana_komoji,                      // ｷﾞ
                R.id.gvw_keyboard_symbol_84,
                R.id.gvw_keyboard_symbol_92,
                R.id.gvw_keyboard_number_space,
        };
        for (int key : keys) {
            keyboard.findViewById(key).performClick();
        }

        String text = editText.getText().toString();
        // Q, then one kana from the two k presses plus the voicing mark, then the symbols from
        // keys 84 and 92, then a space: six characters in all.
        assertEquals("Q\uff77\uff9e\uff0d\u25c0 ", text);
        assertEquals(text, mReported);
        byte[] codes = WatchStringUtil.getCodes(text);
        // There is one byte for each character, in the same order, and getTexts on these bytes
        // must give back the identical string.
        assertArrayEquals(new byte[]{0x51, (byte) 0xb7, (byte) 0xde, (byte) 0x84, (byte) 0x92, 0x20}, codes);
        assertEquals(text, WatchStringUtil.getTexts(codes));
    }

    @Test
    public void unshowableCharsAreDroppedForFieldAndListener() {
        EditText editText = new EditText(Robolectric.setupActivity(Activity.class));
        newController(editText);
        // The two non-ASCII characters, one of them a surrogate pair, are dropped. That leaves
        // four characters, and the cursor stays at the end of the filtered text.
        editText.append("ABC\u00e9\ud83d\ude00!");
        assertEquals("ABC!", editText.getText().toString());
        assertEquals(4, editText.getSelectionStart());

        // An insert made straight into the Editable is filtered too, and the listener is told the
        // unchanged text.
        editText.getText().insert(0, "\u00e9");
        assertEquals("ABC!", editText.getText().toString());
        assertEquals("ABC!", mReported);
    }
}
