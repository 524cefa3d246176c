package com.dradania.casiokeyboard_droid;

import java.io.ByteArrayOutputStream;

/**
 * 文字列と時計の文字コードの変換
 * <p>
 * One code is one character of text, so the text can be edited a character at a time and turned
 * back into the same codes:
 * <ul>
 * <li>0x20 to 0x7E: printable ASCII, itself (0x5C is the backslash).</li>
 * <li>0xA1 to 0xDF: JIS X 0201 half-width katakana and marks, U+FF61 to U+FF9F
 * (0xDE and 0xDF are the voicing marks, typed after their kana).</li>
 * <li>0x80 to 0x93: the watch's own symbols, the ones the symbol keys bind. Two of them look like
 * ASCII (0x84 a hyphen, 0x8A a comma) and are written with their full-width forms so that they
 * stay apart from 0x2D and 0x2C.</li>
 * </ul>
 * Any other code has no text, and any other character has no code.
 */
public class WatchStringUtil {

    private static final int KANA_BEGIN = 0xA1;
    private static final int KANA_END = 0xDF;
    private static final int KANA_TEXT_BEGIN = 0xFF61;

    private static final int SYMBOL_BEGIN = 0x80;

    /**
     * The watch's symbols from 0x80 to 0x93; 0 where the code has no character here.
     */
    private static final char[] SYMBOLS = {
            '\uffe5', 0, '\u226a', 0, '\uff0d',      // 0x80 ￥, 0x82 ≪, 0x84 －
            0, 0, '\u00b1', 0, 0,                    // 0x87 ±
            '\uff0c', '\u226b', '\u25c6', '\u266a', 0, // 0x8A ，, 0x8B ≫, 0x8C ◆, 0x8D ♪
            0, '\u3010', '\u3011', '\u25c0', '\u25b6'  // 0x90 【, 0x91 】, 0x92 ◀, 0x93 ▶
    };

    /**
     * Shown after ◀ and ▶ on a key so that they are drawn as text rather than as emoji.
     */
    private static final char TEXT_PRESENTATION_SELECTOR = '\ufe0e';

    private WatchStringUtil() {
    }

    /**
     * 文字コードの文字を取得
     *
     * @param code 文字コード
     * @return 文字、文字のないコードは空文字列
     */
    public static String getText(byte code) {
        int c = code & 0xFF;
        if (0x20 <= c && c < 0x7F) {
            return String.valueOf((char) c);
        } else if (KANA_BEGIN <= c && c <= KANA_END) {
            return String.valueOf((char) (KANA_TEXT_BEGIN + c - KANA_BEGIN));
        } else if (SYMBOL_BEGIN <= c && c < SYMBOL_BEGIN + SYMBOLS.length && SYMBOLS[c - SYMBOL_BEGIN] != 0) {
            return String.valueOf(SYMBOLS[c - SYMBOL_BEGIN]);
        }
        return "";
    }

    /**
     * 文字コード列の文字列を取得
     *
     * @param codes 文字コード列
     * @return 文字列（文字のないコードは飛ばす）
     */
    public static String getTexts(byte[] codes) {
        StringBuilder sb = new StringBuilder(codes.length);
        for (byte code : codes) {
            sb.append(getText(code));
        }
        return sb.toString();
    }

    /**
     * キーに表示する文字を取得
     *
     * @param code 文字コード
     * @return 表示文字
     */
    public static CharSequence getDisplayText(byte code) {
        String text = getText(code);
        if (text.equals("\u25c0") || text.equals("\u25b6")) {
            return text + TEXT_PRESENTATION_SELECTOR;
        }
        return text;
    }

    /**
     * 文字列の文字コード列を取得
     *
     * @param text 文字列
     * @return 文字コード列（コードのない文字は飛ばす）
     */
    public static byte[] getCodes(String text) {
        ByteArrayOutputStream codes = new ByteArrayOutputStream(text.length());
        for (int i = 0; i < text.length(); i++) {
            int code = getCode(text.charAt(i));
            if (code >= 0) {
                codes.write(code);
            }
        }
        return codes.toByteArray();
    }

    /**
     * 時計で使える文字だけの文字列を取得
     *
     * @param text 文字列
     * @return コードのない文字を除いた文字列
     */
    public static String getEnableText(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (getCode(ch) >= 0) {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * @return the code of the character (0 to 0xFF), or -1 when it has none
     */
    private static int getCode(char ch) {
        if (0x20 <= ch && ch < 0x7F) {
            return ch;
        } else if (KANA_TEXT_BEGIN <= ch && ch <= KANA_TEXT_BEGIN + KANA_END - KANA_BEGIN) {
            return ch - KANA_TEXT_BEGIN + KANA_BEGIN;
        }
        for (int i = 0; i < SYMBOLS.length; i++) {
            if (SYMBOLS[i] != 0 && SYMBOLS[i] == ch) {
                return SYMBOL_BEGIN + i;
            }
        }
        return -1;
    }
}
