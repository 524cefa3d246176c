/*
 * Turns taps on an inflated on-screen key panel into byte codes and edits one EditText with them,
 * in place of the system keyboard. Each key's click listener is chosen by which table its view id
 * sits in. Toggle keys insert a pending code left selected; pressing the same key again swaps it
 * for the next code in its row. A timer, another key, or opening, closing or switching panels then
 * collapses the selection, which fixes the code. afterTextChanged is the one point where typed
 * text is filtered, capped and reported to the OnTextChangedListener.
 */
package com.dradania.casiokeyboard_droid;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Arrays;

/**
 * カスタムキーボード制御クラス
 */
public class CustomKeyboardController implements TextWatcher {
    /**
     * Panel indices into KEYBOARD_RESOURCE_IDS and mKeyboard, so their order must match the order
     * of the ids in that array.
     */
    private static final int KEYBOARD_KANA = 0;
    private static final int KEYBOARD_NUMBER = 1;
    private static final int KEYBOARD_ENGLISH_LOW = 2;
    private static final int KEYBOARD_ENGLISH_UP = 3;
    private static final int KEYBOARD_SYMBOL1 = 4;
    private static final int KEYBOARD_SYMBOL2 = 5;

    /**
     * Compared in changeKomoji so a selection can be widened to take in a neighbouring DAKUTEN or
     * HANDAKUTEN code; they also form the second code of pairs in TOGGLE_KEY_KOMOJI.
     */
    private static final byte DAKUTEN = (byte) 0xde;
    private static final byte HANDAKUTEN = (byte) 0xdf;

    /**
     * Delay after the last toggle or komoji press before mFixTimerTask fixes the pending code;
     * each new press cancels it and posts it again.
     */
    private static final long AUTO_FIXED_TIME_MS = 1000;

    /**
     * Space keys carry this code in DIRECT_KEY_CODES, and the constructor skips setting a label
     * for them, so they keep the text given in the layout.
     */
    private static final byte KEY_CODE_SPACE = (byte)0x20;

    /**
     * One container view per panel; changeKeyboard shows one and hides the rest, and a missing id
     * leaves a null slot in mKeyboard.
     */
    private static final int[] KEYBOARD_RESOURCE_IDS = {
        R.id.gvw_keyboard_kana,
        R.id.gvw_keyboard_number,
        R.id.gvw_keyboard_english_low,
        R.id.gvw_keyboard_english_up,
        R.id.gvw_keyboard_symbol1,
        R.id.gvw_keyboard_symbol2
    };

    /**
     * Parallel to TOGGLE_KEY_CODES: the key with the id at index i cycles through row i.
     */
    private static final int[] TOGGLE_KEY_RESOURCE_IDS = {
        R.id.gvw_keyboard_kana_a,
        R.id.gvw_keyboard_kana_k,
        R.id.gvw_keyboard_kana_s,
        R.id.gvw_keyboard_kana_t,
        R.id.gvw_keyboard_kana_n,
        R.id.gvw_keyboard_kana_h,
        R.id.gvw_keyboard_kana_m,
        R.id.gvw_keyboard_kana_y,
        R.id.gvw_keyboard_kana_r,
        R.id.gvw_keyboard_kana_w
    };

    /**
     * Rows of codes that a toggle key steps through. The row array itself becomes the view's tag,
     * and its first code becomes the key label. Rows may differ in length.
     */
    private static final byte[][] TOGGLE_KEY_CODES = {
        {(byte)0xb1,(byte)0xb2,(byte)0xb3,(byte)0xb4,(byte)0xb5,(byte)0xa7,(byte)0xa8,(byte)0xa9,(byte)0xaa,(byte)0xab},//A
        {   (byte)0xb6,(byte)0xb7,(byte)0xb8,(byte)0xb9,(byte)0xba                                                    },//K
        {   (byte)0xbb,(byte)0xbc,(byte)0xbd,(byte)0xbe,(byte)0xbf                                                    },//S
        {   (byte)0xc0,(byte)0xc1,(byte)0xc2,(byte)0xc3,(byte)0xc4,(byte)0xaf                                         },//T
        {   (byte)0xc5,(byte)0xc6,(byte)0xc7,(byte)0xc8,(byte)0xc9                                                    },//N
        {   (byte)0xca,(byte)0xcb,(byte)0xcc,(byte)0xcd,(byte)0xce                                                    },//H
        {   (byte)0xcf,(byte)0xd0,(byte)0xd1,(byte)0xd2,(byte)0xd3                                                    },//M
        {   (byte) 0xd4,(byte)0xd5, (byte)0xd6,  (byte)0xac, (byte)0xad, (byte)0xae                                    },//Y
        {   (byte)0xd7,(byte)0xd8,(byte)0xd9,(byte)0xda,(byte)0xdb                                                    },//R
        {   (byte)0xdc,(byte)0xa6, (byte)0xdd,(byte)0xb0                                                               }//W
    };

    /**
     * Groups of code sequences that the komoji key rotates through. A selection equal to entry i
     * becomes entry i+1, and the last entry wraps to entry 0. Groups are searched in table order,
     * so the first group holding a sequence decides its successor. For example, {0xca} goes to
     * {0xca,DAKUTEN}, then to {0xca,HANDAKUTEN}, then back to {0xca}.
     */
    private static final byte[][][] TOGGLE_KEY_KOMOJI = {
        {   {(byte)0xb1},{(byte)0xa7}   },
        {   {(byte)0xb2},{(byte)0xa8}   },
        {   {(byte)0xb3},{(byte)0xa9}   },
        {   {(byte)0xb4},{(byte)0xaa}   },
        {   {(byte)0xb5},{(byte)0xab}   },
        {   {(byte)0xa7},{(byte)0xb1}   },
        {   {(byte)0xa8},{(byte)0xb2}   },
        {   {(byte)0xa9},{(byte)0xb3}   },
        {   {(byte)0xaa},{(byte)0xb4}   },
        {   {(byte)0xab},{(byte)0xb5}   },
        {   {(byte)0xb6},{(byte)0xb6,DAKUTEN    }   },
        {   {(byte)0xb7},{(byte)0xb7,DAKUTEN    }   },
        {   {(byte)0xb8},{(byte)0xb8,DAKUTEN    }   },
        {   {(byte)0xb9},{(byte)0xb9,DAKUTEN    }   },
        {   {(byte)0xba},{(byte)0xba,DAKUTEN    }   },
        {   {(byte)0xbb},{(byte)0xbb,DAKUTEN    }   },
        {   {(byte)0xbc},{(byte)0xbc,DAKUTEN    }   },
        {   {(byte)0xbd},{(byte)0xbd,DAKUTEN    }   },
        {   {(byte)0xbe},{(byte)0xbe,DAKUTEN    }   },
        {   {(byte)0xbf},{(byte)0xbf,DAKUTEN    }   },
        {   {(byte)0xc0},{(byte)0xc0,DAKUTEN    }   },
        {   {(byte)0xc1},{(byte)0xc1,DAKUTEN    }   },
        {   {(byte)0xc2},{(byte)0xaf},{(byte)0xc2,DAKUTEN} },
        {   {(byte)0xc3},{(byte)0xc3,DAKUTEN    }   },
        {   {(byte)0xc4},{(byte)0xc4,DAKUTEN    }   },
        {   {(byte)0xca},{(byte)0xca,DAKUTEN},{(byte)0xca,HANDAKUTEN} },
        {   {(byte)0xcb},{(byte)0xcb,DAKUTEN},{(byte)0xcb,HANDAKUTEN} },
        {   {(byte)0xcc},{(byte)0xcc,DAKUTEN},{(byte)0xcc,HANDAKUTEN} },
        {   {(byte)0xcd},{(byte)0xcd,DAKUTEN},{(byte)0xcd,HANDAKUTEN} },
        {   {(byte)0xce},{(byte)0xce,DAKUTEN},{(byte)0xce,HANDAKUTEN} },
        {   {(byte)0xd4},{(byte)0xac}   },
        {   {(byte)0xd5},{(byte)0xad}   },
        {   {(byte)0xd6},{(byte)0xae} }
    };

    /**
     * Parallel to DIRECT_KEY_CODES; the two arrays must stay the same length and order, or the
     * constructor's index i reads the wrong code or runs past the end (117 entries each here).
     */
    private static final int[] DIRECT_KEY_RESOURCE_IDS = {
        R.id.gvw_keyboard_number_0,
        R.id.gvw_keyboard_number_1,
        R.id.gvw_keyboard_number_2,
        R.id.gvw_keyboard_number_3,
        R.id.gvw_keyboard_number_4,
        R.id.gvw_keyboard_number_5,
        R.id.gvw_keyboard_number_6,
        R.id.gvw_keyboard_number_7,
        R.id.gvw_keyboard_number_8,
        R.id.gvw_keyboard_number_9,

        R.id.gvw_keyboard_english_low_a,
        R.id.gvw_keyboard_english_low_b,
        R.id.gvw_keyboard_english_low_c,
        R.id.gvw_keyboard_english_low_d,
        R.id.gvw_keyboard_english_low_e,
        R.id.gvw_keyboard_english_low_f,
        R.id.gvw_keyboard_english_low_g,
        R.id.gvw_keyboard_english_low_h,
        R.id.gvw_keyboard_english_low_i,
        R.id.gvw_keyboard_english_low_j,
        R.id.gvw_keyboard_english_low_k,
        R.id.gvw_keyboard_english_low_l,
        R.id.gvw_keyboard_english_low_m,
        R.id.gvw_keyboard_english_low_n,
        R.id.gvw_keyboard_english_low_o,
        R.id.gvw_keyboard_english_low_p,
        R.id.gvw_keyboard_english_low_q,
        R.id.gvw_keyboard_english_low_r,
        R.id.gvw_keyboard_english_low_s,
        R.id.gvw_keyboard_english_low_t,
        R.id.gvw_keyboard_english_low_u,
        R.id.gvw_keyboard_english_low_v,
        R.id.gvw_keyboard_english_low_w,
        R.id.gvw_keyboard_english_low_x,
        R.id.gvw_keyboard_english_low_y,
        R.id.gvw_keyboard_english_low_z,

        R.id.gvw_keyboard_english_up_a,
        R.id.gvw_keyboard_english_up_b,
        R.id.gvw_keyboard_english_up_c,
        R.id.gvw_keyboard_english_up_d,
        R.id.gvw_keyboard_english_up_e,
        R.id.gvw_keyboard_english_up_f,
        R.id.gvw_keyboard_english_up_g,
        R.id.gvw_keyboard_english_up_h,
        R.id.gvw_keyboard_english_up_i,
        R.id.gvw_keyboard_english_up_j,
        R.id.gvw_keyboard_english_up_k,
        R.id.gvw_keyboard_english_up_l,
        R.id.gvw_keyboard_english_up_m,
        R.id.gvw_keyboard_english_up_n,
        R.id.gvw_keyboard_english_up_o,
        R.id.gvw_keyboard_english_up_p,
        R.id.gvw_keyboard_english_up_q,
        R.id.gvw_keyboard_english_up_r,
        R.id.gvw_keyboard_english_up_s,
        R.id.gvw_keyboard_english_up_t,
        R.id.gvw_keyboard_english_up_u,
        R.id.gvw_keyboard_english_up_v,
        R.id.gvw_keyboard_english_up_w,
        R.id.gvw_keyboard_english_up_x,
        R.id.gvw_keyboard_english_up_y,
        R.id.gvw_keyboard_english_up_z,

        R.id.gvw_keyboard_symbol_21,//!
        R.id.gvw_keyboard_symbol_26,//&
        R.id.gvw_keyboard_symbol_23,//#
        R.id.gvw_keyboard_symbol_24,//$
        R.id.gvw_keyboard_symbol_25,//%
        R.id.gvw_keyboard_symbol_2a,//*
        R.id.gvw_keyboard_symbol_27,//'
        R.id.gvw_keyboard_symbol_22,//"
        R.id.gvw_keyboard_symbol_28,//(
        R.id.gvw_keyboard_symbol_29,//)
        R.id.gvw_keyboard_symbol_84,
        R.id.gvw_keyboard_symbol_2f,///
        R.id.gvw_keyboard_symbol_3a,//:
        R.id.gvw_keyboard_symbol_40,//@
        R.id.gvw_keyboard_symbol_5e,//^
        R.id.gvw_keyboard_symbol_2b,//+
        R.id.gvw_keyboard_symbol_5b,//[
        R.id.gvw_keyboard_symbol_5d,//]
        R.id.gvw_keyboard_symbol_3d,//=
        R.id.gvw_keyboard_symbol_a5,
        R.id.gvw_keyboard_symbol_2e,//.
        R.id.gvw_keyboard_symbol_2c,//,
        R.id.gvw_keyboard_symbol_3f,//?
        R.id.gvw_keyboard_symbol_3c,//<
        R.id.gvw_keyboard_symbol_3e,//>
        R.id.gvw_keyboard_symbol_a2,//｢
        R.id.gvw_keyboard_symbol_a3,//｣
        R.id.gvw_keyboard_symbol_7b,//{
        R.id.gvw_keyboard_symbol_7d,//}
        R.id.gvw_keyboard_symbol_7e,//~
        R.id.gvw_keyboard_symbol_7c,//|
        R.id.gvw_keyboard_symbol_8d,
        R.id.gvw_keyboard_symbol_8c,
        R.id.gvw_keyboard_symbol_90,
        R.id.gvw_keyboard_symbol_91,
        R.id.gvw_keyboard_symbol_5f,//_
        R.id.gvw_keyboard_symbol_5c,//バックスラッシュ
        R.id.gvw_keyboard_symbol_3b,//;
        R.id.gvw_keyboard_symbol_80,
        R.id.gvw_keyboard_symbol_60,//`
        R.id.gvw_keyboard_symbol_87,
        R.id.gvw_keyboard_symbol_82,
        R.id.gvw_keyboard_symbol_8b,
        R.id.gvw_keyboard_symbol_2d,//-
        R.id.gvw_keyboard_symbol_a1,//｡
        R.id.gvw_keyboard_symbol_a4,//､
        R.id.gvw_keyboard_symbol_8af,
        R.id.gvw_keyboard_symbol_92,
        R.id.gvw_keyboard_symbol_93,

        //スペースキー用
        R.id.gvw_keyboard_kana_space,
        R.id.gvw_keyboard_number_space,
        R.id.gvw_keyboard_english_low_space,
        R.id.gvw_keyboard_english_up_space,
        R.id.gvw_keyboard_symbol1_space,
        R.id.gvw_keyboard_symbol2_space,
    };

    /**
     * Codes inserted and fixed at once; each is boxed into a Byte tag, which
     * mFixedCharKeyClickListener unboxes.
     */
    private static final byte[] DIRECT_KEY_CODES = {
        (byte)0x30,(byte)0x31,(byte)0x32,(byte)0x33,(byte)0x34,(byte)0x35,(byte)0x36,(byte)0x37,(byte)0x38,(byte)0x39,//0～9

        (byte)0x61,(byte)0x62,(byte)0x63,(byte)0x64,(byte)0x65,(byte)0x66,(byte)0x67,(byte)0x68,(byte)0x69,(byte)0x6a,
        (byte)0x6b,(byte)0x6c,(byte)0x6d,(byte)0x6e,(byte)0x6f,(byte)0x70,(byte)0x71,(byte)0x72,(byte)0x73,(byte)0x74,
        (byte)0x75,(byte)0x76,(byte)0x77,(byte)0x78,(byte)0x79,(byte)0x7a,

        (byte)0x41,(byte)0x42,(byte)0x43,(byte)0x44,(byte)0x45,(byte)0x46,(byte)0x47,(byte)0x48,(byte)0x49,(byte)0x4a,
        (byte)0x4b,(byte)0x4c,(byte)0x4d,(byte)0x4e,(byte)0x4f,(byte)0x50,(byte)0x51,(byte)0x52,(byte)0x53,(byte)0x54,
        (byte)0x55,(byte)0x56,(byte)0x57,(byte)0x58,(byte)0x59,(byte)0x5a,

        (byte)0x21,(byte)0x26,(byte)0x23,(byte)0x24,(byte)0x25,(byte)0x2a,(byte)0x27,(byte)0x22,(byte)0x28,(byte)0x29,
        (byte)0x84,(byte)0x2f,(byte)0x3a,(byte)0x40,(byte)0x5e,(byte)0x2b,(byte)0x5b,(byte)0x5d,(byte)0x3d,(byte)0xa5,
        (byte)0x2e,(byte)0x2c,(byte)0x3f,(byte)0x3c,(byte)0x3e,(byte)0xa2,(byte)0xa3,(byte)0x7b,(byte)0x7d,(byte)0x7e,
        (byte)0x7c,(byte)0x8d,(byte)0x8c,(byte)0x90,(byte)0x91,(byte)0x5f,(byte)0x5c,(byte)0x3b,(byte)0x80,(byte)0x60,
        (byte)0x87,(byte)0x82,(byte)0x8b,(byte)0x2d,(byte)0xa1,(byte)0xa4,(byte)0x8a,(byte)0x92,(byte)0x93,

        //スペースキー
        KEY_CODE_SPACE,KEY_CODE_SPACE,KEY_CODE_SPACE,KEY_CODE_SPACE,KEY_CODE_SPACE,KEY_CODE_SPACE
    };

    /**
     * Ids routed to mSpecialKeyClickListener; the id itself picks the action there.
     */
    private static final int[] SPECIAL_KEY_RESOURCE_IDS = {
        //「次候補」
        R.id.gvw_keyboard_kana_next,
        //「小文字」
        R.id.gvw_keyboard_kana_komoji,
        //「削除」
        R.id.gvw_keyboard_kana_delete,
        R.id.gvw_keyboard_number_delete,
        R.id.gvw_keyboard_english_low_delete,
        R.id.gvw_keyboard_english_up_delete,
        R.id.gvw_keyboard_symbol1_delete,
        R.id.gvw_keyboard_symbol2_delete,
        //「完了」
        R.id.gvw_keyboard_kana_comp,
        R.id.gvw_keyboard_number_comp,
        R.id.gvw_keyboard_english_low_comp,
        R.id.gvw_keyboard_english_up_comp,
        R.id.gvw_keyboard_symbol1_comp,
        R.id.gvw_keyboard_symbol2_comp,
        //「英数」かな/数字/英大文字/記号１/記号２共通
        R.id.gvw_keyboard_kana_abc,
        R.id.gvw_keyboard_number_abc,
        R.id.gvw_keyboard_english_up_low,
        R.id.gvw_keyboard_symbol1_alpha,
        R.id.gvw_keyboard_symbol2_alpha,
        //「A⇔a」
        R.id.gvw_keyboard_english_low_up,
        //「123」 かな/英小文字/英大文字/記号１/記号２共通
        R.id.gvw_keyboard_kana_123,
        R.id.gvw_keyboard_english_low_num,
        R.id.gvw_keyboard_english_up_num,
        R.id.gvw_keyboard_symbol1_num,
        R.id.gvw_keyboard_symbol2_num,
        //「あ」
        R.id.gvw_keyboard_number_kana,
        R.id.gvw_keyboard_english_low_kana,
        R.id.gvw_keyboard_english_up_kana,
        R.id.gvw_keyboard_symbol1_kana,
        R.id.gvw_keyboard_symbol2_kana,
        //「記号」
        R.id.gvw_keyboard_kana_symbol,
        R.id.gvw_keyboard_number_symbol,
        R.id.gvw_keyboard_english_low_symbol,
        R.id.gvw_keyboard_english_up_symbol,

        //記号２→記号１
        R.id.gvw_keyboard_symbol2_symbol1,
        //記号１→記号２
        R.id.gvw_keyboard_symbol1_symbol2
    };

    /**
     * Baseline text for the isChanged flag passed to mListener.onTextChanged.
     */
    private String mInitializeText = "";

    /**
     * Pending toggle state: the id of the last toggle key and the code it inserted. 0 in both
     * means nothing is pending, and every path that fixes text resets both.
     */
    private int mBeforeKeyId = 0;
    private byte mBeforeKeyCode = 0;
    /**
     * Guards the pending state and the timer posting between the click listeners and setTextFixed,
     * which also runs from mFixTimerTask on mHandler.
     */
    private final Object TIMER_LOCK = new Object();
    /**
     * Posted with AUTO_FIXED_TIME_MS delay; when it fires it fixes the pending code by calling
     * setTextFixed.
     */
    private Runnable mFixTimerTask = new Runnable() {
        @Override
        public void run() {
            setTextFixed();
        }
    };

    /**
     * Loads the starting text, makes it both the change baseline and the last accepted text, and
     * places the caret at its end. It reads the length cap from the EditText's first LengthFilter.
     * With no LengthFilter, mMaxLength keeps its old value, which is 0 (no cap) until one is
     * found.
     */
    public void setInitialize(String initializeText) {
        mInitializeText = initializeText;
        mBeforeText = initializeText;

        // The watcher is detached around setText so loading the initial text does not run
        // afterTextChanged or notify mListener.
        mEditText.removeTextChangedListener(this);
        mEditText.setText(initializeText);
        mEditText.setSelection(initializeText.length());
        mEditText.addTextChangedListener(this);

        // 最大文字数の設定
        final InputFilter[] filters = mEditText.getFilters();
        // Only the first LengthFilter is used; its getMax() is later compared with the code count
        // of the text, not its char count.
        for (InputFilter filter : filters) {
            if (filter instanceof InputFilter.LengthFilter) {
                mMaxLength = ((InputFilter.LengthFilter) filter).getMax();
                break;
            }
        }
    }

    /**
     * True only while the whole keyboard view is VISIBLE; open and close are what switch it.
     */
    public boolean isVisible() {
        return mKeyboardView.getVisibility() == View.VISIBLE;
    }

    /**
     * Callbacks to the host: open and close fire only when the view's visibility actually changes.
     * onTextChanged reports each accepted text, with isChanged true when it differs from the text
     * given to setInitialize.
     */
    public interface OnTextChangedListener {
        void onKeyboardOpen();
        void onTextChanged(final boolean isChanged,
                           final String text);
        void onKeyboardClose();
    }

    /**
     * Toggle keys. A press on a different key first fixes the pending code and starts its row at
     * index 0. A press on the same key finds the pending code and moves to the next one. The new
     * code replaces the selection and is left selected, and the fix timer is restarted.
     */
    private View.OnClickListener mChangeCharKeyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            synchronized (TIMER_LOCK) {
                //自動確定用タイマー取り消し
                mHandler.removeCallbacks(mFixTimerTask);
                byte[] codes = (byte[]) v.getTag();
                // Stays 0 unless a match is found, so the first code is used for a new key and
                // also for wrap-around.
                int nextCodePosition = 0;
                //直前と同じキーを押した場合
                if (v.getId() == mBeforeKeyId) {
                    // The loop stops one short of the last index, so a pending last code finds no
                    // match and the row wraps to 0. For example, with the 6-code row starting
                    // 0xc0, a pending 0xaf (index 5) goes back to 0xc0.
                    for (int i = 0; i < (codes.length - 1); i++) {
                        if (codes[i] == mBeforeKeyCode) {
                            nextCodePosition = i + 1;
                            break;
                        }
                    }
                } else {
                    // Collapsing the selection here keeps the new key's code from overwriting the
                    // previous key's pending code; it is inserted after it instead.
                    setTextFixed();
                }
                // The pending code must be recorded before insertKeyCodeSelection, which can reset
                // it to 0 if the insert did not fit.
                mBeforeKeyCode = codes[nextCodePosition];
                mBeforeKeyId = v.getId();
                // The inserted code replaces the current selection, which on a repeat press is the
                // previous pending code.
                insertKeyCodeSelection(new byte[]{mBeforeKeyCode});
                //自動確定用タイマー起動
                mHandler.postDelayed(mFixTimerTask, AUTO_FIXED_TIME_MS);
            }
        }
    };

    /**
     * Direct keys fix any pending toggle code first so the new code lands after it, then insert
     * with the caret after it.
     */
    private View.OnClickListener mFixedCharKeyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setTextFixed();
            // The tag is the Byte boxed from DIRECT_KEY_CODES in the constructor.
            byte cd = (Byte) v.getTag();
            insertKeyCode(new byte[]{cd});
        }
    };

    /**
     * Panel containers also use this listener, but their ids match no branch, so clicks on them do
     * nothing.
     */
    private View.OnClickListener mSpecialKeyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.gvw_keyboard_kana_next) {
                setTextFixed();
            } else if (id == R.id.gvw_keyboard_kana_komoji) {
                changeKomoji();
            } else if (id == R.id.gvw_keyboard_kana_delete
                    || id == R.id.gvw_keyboard_number_delete
                    || id == R.id.gvw_keyboard_english_low_delete
                    || id == R.id.gvw_keyboard_english_up_delete
                    || id == R.id.gvw_keyboard_symbol1_delete
                    || id == R.id.gvw_keyboard_symbol2_delete) {
                deleteText();
            } else if (id == R.id.gvw_keyboard_kana_comp
                    || id == R.id.gvw_keyboard_number_comp
                    || id == R.id.gvw_keyboard_english_low_comp
                    || id == R.id.gvw_keyboard_english_up_comp
                    || id == R.id.gvw_keyboard_symbol1_comp
                    || id == R.id.gvw_keyboard_symbol2_comp) {
                // A non-empty selection means a toggle or komoji code is still pending, so the
                // first press only fixes it and a second press closes the keyboard.
                if (mEditText.getSelectionStart() != mEditText.getSelectionEnd()) {
                    setTextFixed();
                } else {
                    close();
                }
            } else if (id == R.id.gvw_keyboard_kana_abc
                    || id == R.id.gvw_keyboard_number_abc
                    || id == R.id.gvw_keyboard_english_up_low
                    || id == R.id.gvw_keyboard_symbol1_alpha
                    || id == R.id.gvw_keyboard_symbol2_alpha) {
                changeKeyboard(KEYBOARD_ENGLISH_LOW);
            } else if (id == R.id.gvw_keyboard_english_low_up) {
                changeKeyboard(KEYBOARD_ENGLISH_UP);
            } else if (id == R.id.gvw_keyboard_kana_123
                    || id == R.id.gvw_keyboard_english_low_num
                    || id == R.id.gvw_keyboard_english_up_num
                    || id == R.id.gvw_keyboard_symbol1_num
                    || id == R.id.gvw_keyboard_symbol2_num) {
                changeKeyboard(KEYBOARD_NUMBER);
            } else if (id == R.id.gvw_keyboard_number_kana
                    || id == R.id.gvw_keyboard_english_low_kana
                    || id == R.id.gvw_keyboard_english_up_kana
                    || id == R.id.gvw_keyboard_symbol1_kana
                    || id == R.id.gvw_keyboard_symbol2_kana) {
                changeKeyboard(KEYBOARD_KANA);
            } else if (id == R.id.gvw_keyboard_kana_symbol
                    || id == R.id.gvw_keyboard_number_symbol
                    || id == R.id.gvw_keyboard_english_low_symbol
                    || id == R.id.gvw_keyboard_english_up_symbol
                    || id == R.id.gvw_keyboard_symbol2_symbol1) {
                changeKeyboard(KEYBOARD_SYMBOL1);
            } else if (id == R.id.gvw_keyboard_symbol1_symbol2) {
                changeKeyboard(KEYBOARD_SYMBOL2);
            }
        }
    };

    private final EditText mEditText;
    private final View mKeyboardView;
    private final View[] mKeyboard;
    private final OnTextChangedListener mListener;
    private final Handler mHandler;

    /**
     * コンストラクタ
     */
    public CustomKeyboardController(final EditText editText,
                                    final Context context,
                                    final Handler handler,
                                    final OnTextChangedListener listener) {
        // Wires every key found in the inflated layout to one of three listeners, hides all panels
        // and the view, and takes over the EditText's touch and selection handling. Ids missing
        // from the layout are skipped.
        mEditText = editText;
        // The cast requires the context to be an Activity; any other Context throws
        // ClassCastException. The view is inflated without a parent, so the caller must attach it
        // through getKeyboardView.
        mKeyboardView = ((Activity)context).getLayoutInflater().inflate(R.layout.gvw_view_custom_keyboard, null);

        mHandler = handler;
        mListener = listener;

        // Panels start INVISIBLE; open shows the first one through showFirstKeyboard.
        mKeyboard = new View[KEYBOARD_RESOURCE_IDS.length];
        for (int i = 0; i < KEYBOARD_RESOURCE_IDS.length; i++) {
            mKeyboard[i] = mKeyboardView.findViewById(KEYBOARD_RESOURCE_IDS[i]);
            if (mKeyboard[i] != null) {
                mKeyboard[i].setVisibility(View.INVISIBLE);
                // The panel containers also get mSpecialKeyClickListener.
                mKeyboard[i].setOnClickListener(mSpecialKeyClickListener);
            }
        }

        //変わる字キーにリスナセット
        for (int i = 0; i < TOGGLE_KEY_RESOURCE_IDS.length; i++) {
            View key = mKeyboardView.findViewById(TOGGLE_KEY_RESOURCE_IDS[i]);
            if (key != null) {
                // The label shows only the row's first code; the whole row goes into the tag for
                // mChangeCharKeyClickListener.
                if (key instanceof TextView) {
                    ((TextView)key).setText(WatchStringUtil.getDisplayText(TOGGLE_KEY_CODES[i][0]));
                }
                key.setTag(TOGGLE_KEY_CODES[i]);
                key.setOnClickListener(mChangeCharKeyClickListener);
            }
        }
        //変わらない字キーにリスナセット
        for (int i = 0; i < DIRECT_KEY_RESOURCE_IDS.length; i++) {
            View key = mKeyboardView.findViewById(DIRECT_KEY_RESOURCE_IDS[i]);
            if (key != null) {
                if (key instanceof TextView) {
                    // Space keys keep their layout label; every other direct key is labelled from
                    // its code.
                    if (DIRECT_KEY_CODES[i] != KEY_CODE_SPACE) {
                        ((TextView)key).setText(WatchStringUtil.getDisplayText(DIRECT_KEY_CODES[i]));
                    }
                }
                key.setTag(DIRECT_KEY_CODES[i]);
                key.setOnClickListener(mFixedCharKeyClickListener);
            }
        }
        //その他特殊キーにリスナセット
        for (int resourceId : SPECIAL_KEY_RESOURCE_IDS){
            final View key = mKeyboardView.findViewById(resourceId);
            if (key != null){
                key.setOnClickListener(mSpecialKeyClickListener);
            }
        }

        // The whole view stays GONE until open, so isVisible starts false.
        mKeyboardView.setVisibility(View.GONE);

        editText.setRawInputType(InputType.TYPE_CLASS_TEXT);
        editText.setTextIsSelectable(true);
        // Returning false from onCreateActionMode stops the selection action mode from starting,
        // so no cut/copy/paste bar appears over the selection used to mark a pending code.
        editText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }
        });

        // リスナー
        editText.addTextChangedListener(this);
        // Any touch on the field opens the keyboard. Returning true consumes the event, so the
        // EditText's own touch handling, including caret placement, does not run; open puts the
        // caret at the end instead.
        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                open();
                return true;
            }
        });
        // A press that reaches the keyboard view's own listener closes the keyboard when it lies
        // outside the EditText's on-screen rectangle. Raw coordinates are used because
        // getGlobalVisibleRect gives screen-relative bounds.
        mKeyboardView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    final Rect rect = new Rect();
                    mEditText.getGlobalVisibleRect(rect);
                    float x = event.getRawX();
                    float y = event.getRawY();
                    // Only ACTION_DOWN is tested; later events of the gesture return false.
                    if (x < rect.left || x > rect.right || y < rect.top || y > rect.bottom) {
                        close();
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * キーボードの表示
     */
    public void open() {
        // Any pending code is fixed and the caret moved to the end even when the keyboard is
        // already open. A reopen from hidden always starts on the kana panel, or on the English
        // lower panel if the kana one is absent.
        mEditText.requestFocus();

        // 文字を確定
        setTextFixed();

        // カーソル位置を末尾へ移動
        mEditText.setSelection(mEditText.getText().length());

        // Guarding on visibility keeps onKeyboardOpen from firing twice.
        if (mKeyboardView.getVisibility() != View.VISIBLE) {
            mKeyboardView.setVisibility(View.VISIBLE);

            showFirstKeyboard();

            if (mListener != null) {
                mListener.onKeyboardOpen();
            }
        }
    }

    /**
     * キーボードの非表示
     */
    public void close() {
        // 文字を確定
        setTextFixed();

        // 全キーボードを非表示
        for (int i = 0; i < mKeyboard.length; i++) {
            // All panels are hidden even if the view is already GONE, so the next open starts from
            // a clean state.
            if (mKeyboard[i] != null) {
                mKeyboard[i].setVisibility(View.INVISIBLE);
            }
        }

        // onKeyboardClose fires only on a real VISIBLE to GONE change.
        if (mKeyboardView.getVisibility() == View.VISIBLE) {
            mKeyboardView.setVisibility(View.GONE);

            if (mListener != null) {
                mListener.onKeyboardClose();
            }
        }
    }

    /**
     * キーボードビューを取得
     */
    public View getKeyboardView() {
        // Must be added to the host layout; the controller never attaches it itself.
        return mKeyboardView;
    }

    /**
     * テキストの変更通知
     */
    @Override
    public void beforeTextChanged(CharSequence s, int i, int i2, int i3) {
    }

    /**
     * テキストの変更通知
     */
    @Override
    public void onTextChanged(CharSequence s, int i, int i2, int i3) {
    }

    /**
     * 0 means no length cap; otherwise the most codes afterTextChanged accepts.
     */
    private int mMaxLength = 0;
    /**
     * The last text that passed afterTextChanged, restored when an edit pushes the code count past
     * mMaxLength.
     */
    private String mBeforeText = "";

    /**
     * テキストの変更通知
     */
    @Override
    public void afterTextChanged(Editable editable) {
        // Runs for every text change while the watcher is attached. Text over the cap is replaced
        // by mBeforeText and not reported. Otherwise the filtered text is written back if the
        // filter changed it, then recorded and reported.
        final String text = editable.toString();
        final String filterText = WatchStringUtil.getEnableText(text) ;

        // The cap counts codes, not chars. For example, with mMaxLength 5 and a filtered text of 6
        // codes, the text goes back to mBeforeText and the caret is clamped to its length.
        if ((mMaxLength > 0) && (WatchStringUtil.getCodes(filterText).length > mMaxLength)) {
            mEditText.removeTextChangedListener(this);
            int selection = mEditText.getSelectionStart();
            mEditText.setText(mBeforeText);
            mEditText.setSelection(Math.min(selection, mBeforeText.length()));
            mEditText.addTextChangedListener(this);
        } else {
            // Text changed by the filter is written back, and the caret position is carried over
            // within its length.
            if (!text.equals(filterText)) {
                mEditText.removeTextChangedListener(this);
                int selection = mEditText.getSelectionStart();
                mEditText.setText(filterText);
                mEditText.setSelection(Math.min(selection, filterText.length()));
                mEditText.addTextChangedListener(this);
            }

            mBeforeText = filterText;
            if (mListener != null) {
                // isChanged compares with the initial text, not the previous one, so editing back
                // to the start text reports false.
                mListener.onTextChanged(!filterText.equals(mInitializeText), filterText);
            }
        }
    }

    /**
     * キーボードの表示
     */
    private void showFirstKeyboard() {
        // mKeyboard[KEYBOARD_ENGLISH_LOW] must exist when the kana panel does not.
        if (mKeyboard[KEYBOARD_KANA] != null) {
            mKeyboard[KEYBOARD_KANA].setVisibility(View.VISIBLE);
        } else {
            mKeyboard[KEYBOARD_ENGLISH_LOW].setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fixes any pending code first so it is not carried over to another panel as a selection.
     */
    private void changeKeyboard(final int index) {
        setTextFixed();

        // index must name a panel that exists in the layout, since this slot is not null-checked.
        mKeyboard[index].setVisibility(View.VISIBLE);
        for (int i = 0; i < mKeyboard.length; i++) {
            if (i == index) {
                continue;
            }
            if (mKeyboard[i] != null) {
                mKeyboard[i].setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * キーコードを選択範囲へ挿入
     */
    private void insertKeyCodeSelection(final byte[] codes) {
        // Splices the codes' text over the selection and leaves the inserted text selected as the
        // pending code. The caret is at start afterwards only when the result came out shorter
        // than expected.
        int len = codes.length;
        String ins = "";
        for (int i = 0; i < len; i++) {
            ins += WatchStringUtil.getText(codes[i]);
        }

        mEditText.removeTextChangedListener(this);

        String src = mEditText.getText().toString();
        int start = mEditText.getSelectionStart();
        int end = mEditText.getSelectionEnd();
        // Selection ends can be reversed, so they are ordered before substring.
        if (start > end) {
            int tmp = start;
            start = end;
            end = tmp;
        }
        String text =   src.substring(0, start) +
                ins +
                src.substring(end);

        // The watcher is attached again before setText, so afterTextChanged runs on the new text
        // and may replace it with mBeforeText or a filtered version.
        mEditText.addTextChangedListener(this);
        mEditText.setText(text);

        int length = ins.length();
        int selStart = start;
        int selEnd = selStart + length;
        // If afterTextChanged left the text shorter, the intended selection would run past its
        // end. The pending state is then dropped and an empty selection is set at start. For
        // example, over the cap the insert is undone and nothing stays pending.
        if (selEnd > mEditText.getText().length()) {
            synchronized (TIMER_LOCK) {
                mHandler.removeCallbacks(mFixTimerTask);
                //直前キーのリセット
                mBeforeKeyCode = 0;
                mBeforeKeyId = 0;
                selEnd = selStart;
            }
        }
        mEditText.setSelection(selStart, selEnd);
    }

    /**
     * テキストの確定
     */
    private void setTextFixed() {
        // Fixes the pending code: it cancels the timer, clears the pending key, and collapses any
        // selection to its end so the code stays in the text.
        synchronized (TIMER_LOCK) {
            mHandler.removeCallbacks(mFixTimerTask);

            //直前キーのリセット
            mBeforeKeyCode = 0;
            mBeforeKeyId = 0;

            // Moving to the selection end keeps the pending code and puts the caret after it.
            mEditText.setSelection(mEditText.getSelectionEnd());
        }
    }

    /**
     * 文字の変更
     */
    private void changeKomoji() {
        // Rotates the codes before the caret, or the selection, through TOGGLE_KEY_COMOJI groups
        // and leaves the result selected with the fix timer restarted. Setting mBeforeKeyId to the
        // komoji id makes the next toggle press count as a different key and fix this result
        // first.
        mHandler.removeCallbacks(mFixTimerTask);

        mBeforeKeyId = R.id.gvw_keyboard_kana_komoji;

        int start = mEditText.getSelectionStart();
        int end = mEditText.getSelectionEnd();
        String text = mEditText.getText().toString();

        // With no selection the code before the caret is taken; at position 0 there is none and
        // nothing changes.
        if (start == end) {
            //範囲選択なしの場合はカーソル位置の前１文字
            if (start == 0) {
                return;
            }
            start = start - 1;
        } else if (start > end) {
            int tmp = start;
            start = end;
            end = tmp;
        }

        String selStr = text.substring(start, end);
        byte[] selCodes = WatchStringUtil.getCodes(selStr);
        if (selCodes.length == 1) {
            byte selCode = selCodes[0];
            // A lone DAKUTEN or HANDAKUTEN is widened back one char so the pair as a whole is
            // matched against the table.
            if (selCode == DAKUTEN || selCode == HANDAKUTEN) {
                //濁点/半濁点の前１文字拡張
                start = start - 1;
                selStr = text.substring(start, end);
                selCodes = WatchStringUtil.getCodes(selStr);
            } else {
                String suffix = "";
                //濁点/半濁点付きの可能性の場合、後ろを確認
                if (end < text.length()) {
                    // Otherwise a following DAKUTEN or HANDAKUTEN is pulled in, so a code already
                    // carrying one is matched as a two-code entry.
                    suffix = text.substring(end, end + 1);
                    byte[] suffixCodes = WatchStringUtil.getCodes(suffix);
                    selCode = suffixCodes[0];
                    if (selCode == DAKUTEN || selCode == HANDAKUTEN) {
                        //濁点/半濁点の後ろ１文字拡張
                        selStr = text.substring(start, end + 1);
                        selCodes = WatchStringUtil.getCodes(selStr);
                        end = end + 1;
                    }
                }
            }
        }

        byte[] changeCodes = null;
        // The labelled break stops both loops at the first matching entry in table order.
        searchKomojiLabel:
        for (byte[][] keyKomoji : TOGGLE_KEY_KOMOJI) {
            for (int i = 0; i < keyKomoji.length; i++) {
                if (Arrays.equals(keyKomoji[i], selCodes)) {
                    // Wrap-around example: a selected {0xd4,...} group entry {0xac} is last in its
                    // group, so it becomes {0xd4}.
                    if (i < keyKomoji.length - 1) {
                        changeCodes = keyKomoji[i + 1];
                    } else {
                        changeCodes = keyKomoji[0];
                    }
                    break searchKomojiLabel;
                }
            }
        }
        if (changeCodes != null) {
            String changeStr = WatchStringUtil.getTexts(changeCodes);
            String text2 = text.substring(0, start) +
                    changeStr +
                    text.substring(end);
            // The watcher is attached here, so afterTextChanged may filter or reject the new text
            // before the length test below.
            mEditText.setText(text2);
            // A changed length means afterTextChanged rewrote the text, so the computed range may
            // no longer match it.
            if (mEditText.getText().length() != text2.length()) {
                //テキスト長が変わった場合、カーソル位置を末尾へ移動
                mEditText.setSelection(mEditText.getText().length());
            } else {
                // The replacement stays selected so the next komoji press works on it again.
                mEditText.setSelection(start, start + changeStr.length());
            }
            // Only a successful change restarts the timer; the result is fixed after
            // AUTO_FIXED_TIME_MS with no further press.
            mHandler.postDelayed(mFixTimerTask, AUTO_FIXED_TIME_MS);
        } else {
            // A selection not found in any group is fixed as it stands.
            setTextFixed();
        }
    }

    /**
     * 文字の削除
     */
    private void deleteText() {
        // Clears the pending state first, so a selected pending code is deleted like any selection
        // and nothing stays pending.
        synchronized (TIMER_LOCK) {
            mHandler.removeCallbacks(mFixTimerTask);
            //直前キーのリセット
            mBeforeKeyCode = 0;
            mBeforeKeyId = 0;

            int start = mEditText.getSelectionStart();
            int end = mEditText.getSelectionEnd();
            // With a selection the whole range goes. With none, the single char before the caret
            // goes, and at position 0 nothing happens.
            if (start != end) {
                //範囲選択で削除
                if (start > end) {
                    int tmp = start;
                    start = end;
                    end = tmp;
                }
                String text = mEditText.getText().toString();
                String text2 = text.substring(0, start) +
                        text.substring(end);
                mEditText.setText(text2);
                mEditText.setSelection(start);
            } else {
                //カーソル位置の前の文字を削除
                if (start > 0) {
                    // One char is removed, not one code; each setText here also runs
                    // afterTextChanged.
                    String text = mEditText.getText().toString();
                    start = start - 1;
                    String text2 = text.substring(0, start) +
                            text.substring(start + 1);
                    mEditText.setText(text2);
                    mEditText.setSelection(start);
                }
            }
        }
    }

    /**
     * キーコードを選択範囲へ挿入して確定
     */
    private void insertKeyCode(final byte[] codes) {
        // Same splice as insertKeyCodeSelection, but the caret ends after the inserted text with
        // nothing selected, so the code is fixed at once.
        int len = codes.length;
        String ins = "";
        for (int i = 0; i < len; i++) {
            ins += WatchStringUtil.getText(codes[i]);
        }

        mEditText.removeTextChangedListener(this);

        String src = mEditText.getText().toString();
        int start = mEditText.getSelectionStart();
        int end = mEditText.getSelectionEnd();
        if (start > end) {
            int tmp = start;
            start = end;
            end = tmp;
        }
        String text =   src.substring(0, start) +
                ins +
                src.substring(end);

        // afterTextChanged runs on setText and may restore a shorter mBeforeText, which is why the
        // caret is clamped below.
        mEditText.addTextChangedListener(this);
        mEditText.setText(text);

        int length = ins.length();
        // For example, with "ab", the caret at 1 and a one-char insert, sel is 2. If the insert
        // was undone for the cap, sel is clamped to the text's length.
        int sel = start + length;
        if (sel > mEditText.getText().length()) {
            sel = mEditText.getText().length();
        }
        mEditText.setSelection(sel);
    }

}
