package com.rallavan.util;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Helper operations on {@link String}.
 */
public class StringUtils {

    /**
     * Instances should NOT be constructed in standard programming.
     */
    private StringUtils() {
    }

    /**
     * <p>Splits the provided text into tokens of contiguous characters of the same
     * {@link Character#getType(char)} type. An upper case letter directly followed by
     * lower case letters starts a new token together with them.</p>
     * <p/>
     * <p>A <code>null</code> input String returns <code>null</code>.</p>
     * <p/>
     * <pre>
     * StringUtils.splitByCharacterTypeCamelCase(null)         = null
     * StringUtils.splitByCharacterTypeCamelCase(&quot;&quot;)           = []
     * StringUtils.splitByCharacterTypeCamelCase(&quot;number5&quot;)   = ["number", "5"]
     * StringUtils.splitByCharacterTypeCamelCase(&quot;fooBar&quot;)    = ["foo", "Bar"]
     * StringUtils.splitByCharacterTypeCamelCase(&quot;foo200Bar&quot;) = ["foo", "200", "Bar"]
     * StringUtils.splitByCharacterTypeCamelCase(&quot;ASFRules&quot;)  = ["ASF", "Rules"]
     * </pre>
     *
     * @param str the String to parse, may be null
     * @return an array of parsed Strings, <code>null</code> if null String input
     */
    public static String[] splitByCharacterTypeCamelCase(final String str) {
        return splitByCharacterType(str, true);
    }

    /**
     * Underscore a CamelCase string
     * <p/>
     * <p>Routine based on {@link #splitByCharacterTypeCamelCase(String)}.
     *
     * @param str the string to underscore
     * @return underscored string in lower case
     */
    public static String underscore(final String str) {
        // A null input gives a null array here; passing that to TextUtils.join throws, so
        // underscore does not accept null.
        String[] splitted = splitByCharacterTypeCamelCase(str);
        String joined = TextUtils.join("_", splitted);

        // Uses the default locale, so results can differ by device locale, for example with a
        // Turkish dotted i.
        return joined.toLowerCase(Locale.getDefault());
    }


    // Implementation
    // -----------------------------------------------------------------------

    /**
     * <p>Performs the logic for the <code>splitByCharacterTypeCamelCase</code> method.</p>
     *
     * @param str            the String to split, may be <code>null</code>
     * @param camelCase      whether to use so-called "camel-case" for letter types
     * @return an array of parsed Strings, <code>null</code> if null String input
     */
    private static String[] splitByCharacterType(final String str, final boolean camelCase) {
        if (str == null) {
            return null;
        }
        if (str.length() == 0) {
            return new String[0];
        }
        final char[] c = str.toCharArray();
        final List<String> list = new ArrayList<String>();
        int tokenStart = 0;
        // Token boundaries are changes in Character.getType between neighbouring chars, starting
        // from the first char's type.
        int currentType = Character.getType(c[tokenStart]);
        for (int pos = tokenStart + 1; pos < c.length; pos++) {
            final int type = Character.getType(c[pos]);
            if (type == currentType) {
                continue;
            }
            // On an upper-to-lower change the last upper case letter moves into the new token: in
            // "ASFRules" the R goes with "ules", giving "ASF" and "Rules".
            if (camelCase && type == Character.LOWERCASE_LETTER && currentType == Character.UPPERCASE_LETTER) {
                final int newTokenStart = pos - 1;
                // When the upper-case run is a single letter, as the F in "fooBar" after "foo" was
                // split off, no empty token is emitted and the token just continues.
                if (newTokenStart != tokenStart) {
                    list.add(new String(c, tokenStart, newTokenStart - tokenStart));
                    tokenStart = newTokenStart;
                }
            } else {
                list.add(new String(c, tokenStart, pos - tokenStart));
                tokenStart = pos;
            }
            currentType = type;
        }
        // The final token is always added, so non-empty input never gives an empty array.
        list.add(new String(c, tokenStart, c.length - tokenStart));
        return list.toArray(new String[list.size()]);
    }
}
