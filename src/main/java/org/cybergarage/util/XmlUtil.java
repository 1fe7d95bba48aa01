package org.cybergarage.util;

import java.util.regex.Pattern;

public class XmlUtil {

    /**
     * Matches an '&' that starts no entity or character reference, e.g. the first '&' of
     * "a & b &amp; &#38; &#x26;".
     */
    private static final Pattern BARE_AMPERSAND =
            Pattern.compile("&(?!(?:[A-Za-z_][A-Za-z0-9_.-]*|#[0-9]+|#[xX][0-9a-fA-F]+);)");

    /**
     * Escapes every '&' that does not start an entity or character reference as "&amp;", so that
     * "a & b &amp; c" becomes "a &amp; b &amp; c".
     */
    public static String escapeNonEntityAmpersands(String s) {
        return BARE_AMPERSAND.matcher(s).replaceAll("&amp;");
    }
}
