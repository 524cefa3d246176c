package com.dradania.casiolib.email;

import com.dradania.casiolib.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Mail Client Utilities.
 *
 */
public class MailUtils {

    // ----------------------------------------------------------------------------------------------------
    // Constructor
    private MailUtils() {
    }

    // ----------------------------------------------------------------------------------------------------
    // Public methods
    /**
     * Get the e-mail address from header. ex: header = (1)"aaa aaa"
     * <aaa@mail.example> aaa@mail.example (2)"aaa aaa" <aaa@mail.example,aaa2@mail.example> "aaa,aaa"
     * <aaa@mail.example>,bbb@mail.example (3)"aaa aaa" <aaa@mail.example> "bbb bbb" <bbb@mail.example>
     * "aaa aaa" "bbb bbb" <bbb@mail.example> "aaa aaa" (4)"aaa aaa" <aaa@mail.example> bbb@mail.example
     * "aaa aaa" "bbb bbb" <bbb@mail.example>,ccc@mail.example (5)aaa@mail.example"" "bbb bbb" <bbb@mail.example>
     */
    public static String getAddressFromHeader(String aLineString) {
        // A null header gives null.
        if (aLineString == null)
            return null;
        Log.d(Log.Tag.MAIL, "getAddressFromHeader() [in] line=" + aLineString);
        String ret = null;
        String line = aLineString.trim();
        // ","以降をカット(1,3,5)
        final Pattern pattern = Pattern.compile("\".*?[^\\\\]\"");
        // The pattern matches quoted spans whose closing quote is not escaped. Delimiters inside
        // these spans are ignored.
        final List<Range> indexEscapeList = getMatchingRanges(pattern.matcher(line));
        // Cutting at the first comma outside quotes keeps only the first address.
        int index = findLocation(line, ",", indexEscapeList);
        if (index >= 0)
            line = line.substring(0, index);
        // "aaa aaa" aaa@mail.exampleなどの文字削除(1,3,5)
        final Matcher matcher = Pattern.compile("\".*?\"( |\t)").matcher(line);
        // The lazy match removes from the first quote to the nearest quote that is followed by a
        // space or tab, which drops the display name.
        if (matcher.find()) {
            line = matcher.replaceFirst("");
        }
        // <>を検索
        final List<Range> indexEscapeList2 = getMatchingRanges(pattern.matcher(line));
        index = findLocation(line, "<", indexEscapeList2);
        int index2 = findLocation(line, ">", indexEscapeList2);
        // アドレスがく<aaa@mail.example>にあった場合
        if (index >= 0 && index2 >= 0 && index < index2) {
            // Example: "A, B" <a@x>, b@y becomes "A, B" <a@x>, then <a@x>, and finally a@x.
            ret = line.substring(index + 1, index2);
            Log.d(Log.Tag.MAIL, "getAddressFromHeader() [out] ret=" + ret);
            return ret;
        }

        // Keep only the first quoted range as escape range (2,3)
        if (indexEscapeList2 != null && indexEscapeList2.size() > 1) {
            // Without angle brackets the address is the text before the first unquoted space, e.g.
            // a@x "Name" gives a@x.
            Range range = indexEscapeList2.get(0);
            indexEscapeList2.clear();
            indexEscapeList2.add(range);
        }
        index = findLocation(line, " ", indexEscapeList2);
        if (index >= 0)
            line = line.substring(0, index);
        ret = line.trim();
        Log.d(Log.Tag.MAIL, "getAddressFromHeader() [out] ret=" + ret);
        return ret;
    }

    /**
     * mEnd is the matcher's end, one past the closing quote.
     */
    private static List<Range> getMatchingRanges(Matcher aMatcher) {
        List<Range> result = new ArrayList<>();
        while (aMatcher.find()) {
            result.add(new Range(aMatcher.start(), aMatcher.end()));
        }
        return result;
    }

    private static int findLocation(String aLine, String aTargetString, List<Range> aRanges) {
        int index = 0;
        while (true) {
            index = aLine.indexOf(aTargetString, index);
            if (index < 0)
                return -1;

            boolean isMatch = false;

            if (aRanges != null) {
                // Skip matches that lie inside a quoted range.
                for (Range range : aRanges) {
                    // mEnd is exclusive, so a target right after a closing quote is not
                    // skipped.
                    if (range.mStart <= index && index < range.mEnd) {
                        isMatch = true;
                        break;
                    }
                }
            }

            if (isMatch == false)
                return index;
            else
                ++index;
        }
    }

    // invalid -> -1
    public static int toInt(String aString) {
        // Null or non-numeric input gives -1, the same as the input "-1".
        try {
            return Integer.parseInt(aString);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public static String[] split(String aString) {
        // Splits on a single space, so "a  b" gives a, an empty token and b.
        return aString.split(Const.RESPONSE_SPLIT_STR);
    }

    /**
     * Sort in descending order.
     */
    public static void sortDescendingOrder(int[] aNums) {
        // Sorts a copy and writes it back reversed, e.g. {3,1,2} becomes {3,2,1}. Empty input is
        // left as is.
        int[] cloneNums = Arrays.copyOf(aNums, aNums.length);
        Arrays.sort(cloneNums);
        int length = cloneNums.length;
        for (int i = 0; i < cloneNums.length; ++i) {
            aNums[i] = cloneNums[length - i - 1];
        }
    }

    // ----------------------------------------------------------------------------------------------------
    // Constant
    public static final class Const {
        private Const() {
        }

        public static final String CRLF = "\r\n";

        /**
         * 20 seconds, i.e. 20000 ms.
         */
        public static final int RESPONSE_TIMEOUT = (int) TimeUnit.SECONDS.toMillis(20L/*
         * sec
         */);

        private static final String RESPONSE_SPLIT_STR = " ";
    }

    private static class Range {
        public final int mStart;
        public final int mEnd;

        public Range(int aStart, int aEnd) {
            mStart = aStart;
            mEnd = aEnd;
        }
    }
}
