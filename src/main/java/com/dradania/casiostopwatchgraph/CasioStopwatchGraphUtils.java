package com.dradania.casiostopwatchgraph;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;

import java.util.Locale;

/**
 * 時間表示の文字列を作る
 * <p>
 * Times are shown as a stopwatch shows them, minutes'seconds"hundredths, cut (not rounded) to
 * the hundredth: 65432 msec is 01'05"43. Minutes are not wrapped at an hour (90 minutes is 90'),
 * except in the long-digit form, which puts the hours in front: 1:30'00"00 is 01:30'00"00.
 */
public class CasioStopwatchGraphUtils {

    private CasioStopwatchGraphUtils() {
    }

    /**
     * 時間の文字列を取得
     *
     * @param time 時間(msec、0以上)
     * @return 時間の文字列
     */
    public static CharSequence getTimeString(long time) {
        return format(time, false);
    }

    /**
     * 差分時間の文字列を取得。遅いときは+、速いときは-、同じときは±を付ける。
     *
     * @param diffTime 差分時間(msec)
     * @return 差分時間の文字列
     */
    public static CharSequence getDiffString(long diffTime) {
        String sign = (diffTime > 0) ? "+" : ((diffTime < 0) ? "-" : "\u00b1");
        return sign + format(Math.abs(diffTime), false);
    }

    /**
     * 時間の文字列を取得。1/100秒の桁は小さな文字にする。
     *
     * @param context    コンテキスト
     * @param time       時間(msec、0以上)
     * @param longDigits 時の桁を付けるときtrue
     * @return 時間の文字列
     */
    public static CharSequence getTimeSpanned(Context context, long time, boolean longDigits) {
        String text = format(time, longDigits);
        SpannableString spanned = new SpannableString(text);
        int smallSize = context.getResources().getDimensionPixelSize(R.dimen.sw_graph_list_item_time_small_text_size);
        // The hundredths are the last two characters.
        spanned.setSpan(new AbsoluteSizeSpan(smallSize), text.length() - 2, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spanned;
    }

    private static String format(long time, boolean longDigits) {
        long hundredths = (time % 1000) / 10;
        long seconds = (time / 1000) % 60;
        long minutes = time / 60000;
        if (longDigits) {
            return String.format(Locale.US, "%02d:%02d'%02d\"%02d", minutes / 60, minutes % 60, seconds, hundredths);
        }
        return String.format(Locale.US, "%02d'%02d\"%02d", minutes, seconds, hundredths);
    }
}
