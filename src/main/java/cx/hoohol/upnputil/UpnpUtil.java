/*
 * Converts between UPnP-style duration text and milliseconds, formats durations for display, and
 * searches and edits cybergarage XML Node trees. Every tag lookup, removal and attribute helper
 * builds on one depth-first search that collects each node with the given name, the start node
 * included, parents before their descendants. string2Node parses text and retries once with stray
 * ampersands escaped. The URL helpers wrap the JDK codecs, and urldecodeCheck tries several
 * charsets until the result has no replacement character.
 */
package cx.hoohol.upnputil;

import cx.hoohol.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Scanner;

import org.cybergarage.util.XmlUtil;
import org.cybergarage.xml.Node;
import org.cybergarage.xml.Parser;
import org.cybergarage.xml.ParserException;
import org.cybergarage.xml.parser.XmlPullParser;

public class UpnpUtil {
    private static final String TAG = "UpnpUtil";

    /**
     * Parses [-][h:]m:s[.frac] into milliseconds, e.g. "1:02:03.5" gives h=1, m=2, s=3.5 and
     * ((1*60+2)*60+3.5)*1000 = 3723500, and "-2:30" gives -150000.
     */
    public static long upnp2ms(String upnp) {
        /* format is [-][h:]m:s[.s...] */
        if (upnp.equals("")) {
            return 0;
        }
        int sign = +1;
        int start = 0;
        int h = 0;
        int m;
        double s;

        if (upnp.startsWith("-")) {
            sign = -sign;
            start = 1;
        }

        Scanner sc = new Scanner(upnp.substring(start));
        sc.useLocale(Locale.ENGLISH);
        sc.useDelimiter(":");

        try {
            // Hours are read only when the text holds at least two colons; with one colon the
            // first field is minutes, and with none nextDouble finds no field, so the method
            // returns 0.
            if (upnp.indexOf(':') != upnp.lastIndexOf(':')) {
                // more than one ':'
                h = sc.nextInt();     // we don't allow days and higher
            }

            m = sc.nextInt();
            s = sc.nextDouble();
            // Seconds of 60 or more are divided by 1000 until they drop below 60, so "0:1500"
            // becomes 1.5 seconds.
            while (s >= 60) {
                // we don't allow too large s
                s /= 1000;
            }
            return sign * (long) ((((h * 60) + m) * 60 + s) * 1000);
        } catch (Exception e) {
            Log.e(TAG, "invalid format: ", e);
            // On a parse failure only the hours already read survive, without the sign, e.g.
            // "1:xx:00" returns 3600000.
            return h * 3600000L;
        }
    }

    /**
     * Rounds to the nearest second, e.g. 3723500 becomes t=3724 and "1:02:04"; below one hour the
     * hours field is dropped, as in "2:05".
     */
    public static String ms2format(long ms) {
        int t = (int) (ms + 500) / 1000; // round to seconds

        int h = t / 3600; // hours
        int m = (t / 60) % 60; // minutes
        int s = t % 60; // seconds

        if (h > 0) {
            return String.format("%d:%02d:%02d", h, m, s);
        } else {
            return String.format("%d:%02d", m, s);
        }
    }

    /**
     * Truncates rather than rounds, so 3723500 gives "1:02:03"; hours are always written and not
     * wrapped at 24.
     */
    public static String ms2upnp(long ms) {
        ms /= 1000;
        long hour = ms / 3600;
        return String.format("%d:%02d:%02d", hour,
                ms / 60 % 60, ms % 60);
    }

    /**
     * Accepts decimal text such as "1500.7", which truncates to 1500 and gives "0:00:01";
     * unparsable text is logged and yields "0:00:00".
     */
    public static String ms2upnp(String ms) {
        long v = 0;
        try {
            v = Double.valueOf(ms).longValue();
        } catch (NumberFormatException e) {
            Log.e(TAG, "invalid format: ", e);
        }
        return ms2upnp(v);
    }

    public static String getFirstItem(Node node, String s) {
        LinkedList<Node> nodeList = getNodesByTagName(node, s);
        // A null root or no match yields "", since getNodesByTagName returns an empty list rather
        // than null.
        return (nodeList.size() == 0) ? "" : nodeList.get(0).getValue();
    }

    /* like getFirstItem(), but all items as array */
    public static String[] getItemList(Node node, String s) {
        // Values come in depth-first order; no match gives an empty array.
        LinkedList<Node> nodeList = getNodesByTagName(node, s);
        String[] stringList = new String[nodeList.size()];

        for (int i = 0; i < nodeList.size(); i++) {
            stringList[i] = nodeList.get(i).getValue();
        }

        return stringList;
    }

    public static Node getFirstNodeByTagName(Node node, String s) {
        LinkedList<Node> nodeList = getNodesByTagName(node, s);
        return (nodeList.size() == 0) ? null : nodeList.get(0);
    }

    /**
     * Returns "" when no node matches; otherwise the first match's attribute as Node reports it.
     */
    public static String getFirstItemAttr(Node node, String name, String attr) {
        LinkedList<Node> nodeList = getNodesByTagName(node, name);
        if (nodeList.size() == 0) {
            return "";
        } else {
            return nodeList.get(0).getAttributeValue(attr);
        }
    }

    public static LinkedList<Node> getNodesByTagName(Node node, String s) {
        LinkedList<Node> nodeList = new LinkedList<Node>();

        // A null root is allowed and gives an empty list, which lets every caller use the list
        // unchecked.
        if (node != null) {
            getNodesByTagNameRec(node, s, nodeList);
        }
        return nodeList;
    }

    /**
     * Nests each name inside the previous one and puts val in the innermost, e.g. newNode("x",
     * "a", "b") gives a containing b holding "x"; the outermost node is returned, and with no
     * names cur stays null and setValue throws NullPointerException.
     */
    public static Node newNode(String val, String... names) {
        Node result = null, cur = null;
        for (String s : names) {
            Node n = new Node(s);
            if (result == null) {
                result = n;
            } else {
                cur.add(n);
            }
            cur = n;
        }
        cur.setValue(val);
        return result;
    }

    public static Node string2Node(String s) throws ParserException,
            OutOfMemoryError {
        Parser parser = new XmlPullParser();
        Node node = null;

        try {
            node = parser.parse(s);
        } catch (ParserException e) {
            Log.e(TAG, "parser exception: ", e);
            // retry with stray '&' escaped
            String ns = XmlUtil.escapeNonEntityAmpersands(s);
            node = parser.parse(ns);
        }

        return node;
    }

    public static void removeFirstNodeByTagName(Node node, String s) {
        LinkedList<Node> nodeList = getNodesByTagName(node, s);

        if (nodeList.size() != 0) {
            // The match may be the root itself or any descendant, yet removal is always requested
            // on the root node, not on the match's parent.
            node.remove(nodeList.get(0));
        }
    }

    public static void removeNodesByTagName(Node node, String s) {
        LinkedList<Node> nodeList = getNodesByTagName(node, s);

        for (Node n : nodeList) {
            node.remove(n);
        }
    }

    /**
     * Checks the node before its children, and keeps descending below a match, so nested nodes of
     * the same name are all collected.
     */
    @SuppressWarnings("unchecked")
    private static void getNodesByTagNameRec(Node node, String s,
                                             LinkedList<Node> nodeList) {
        if (node.getName().equals(s)) {
            nodeList.add(node);
        }

        for (Node n : node.getChildren()) {
            getNodesByTagNameRec(n, s, nodeList);
        }
    }

    public static LinkedList<Node> getMatchedNodes(Node node, String s,
                                                   String... matchedAttr) {
        LinkedList<Node> nodeList = new LinkedList<Node>();

        try {
            // Any Throwable, such as a null root or an odd-length pair list, is swallowed and the
            // nodes gathered so far are returned.
            getMatchedNodesRec(node, s, matchedAttr, nodeList);
        } catch (Throwable e) {
        }

        return nodeList;
    }

    /* matchedAttr holds pairs of attribute name and expected value */
    @SuppressWarnings("unchecked")
    private static void getMatchedNodesRec(Node node, String s,
                                           String[] matchedAttr, LinkedList<Node> nodeList) {
        boolean match = node.getName().equals(s);
        int i;
        // Stops at the first pair whose value differs; pairs are read only when the name already
        // matched.
        for (i = 0; match && (i < matchedAttr.length); i += 2) {
            match = match &&
                    (node.getAttributeValue(matchedAttr[i]).equals(matchedAttr[i + 1]));
        }
        if (match) {
            nodeList.add(node);
        }

        for (Node n : node.getChildren()) {
            getMatchedNodesRec(n, s, matchedAttr, nodeList);
        }
    }

    public static String searchString(String s) {
        // Backslashes are doubled first; done after the quote step, the backslashes it adds would
        // be doubled too, e.g. a"b\ must become a\"b\\.
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    public static String urlencode(String s) {
        String r = s;
        try {
            // Form encoding in UTF-8, so spaces become '+'; on any failure the input comes back
            // unchanged.
            r = URLEncoder.encode(s, "UTF-8");
        } catch (Throwable e) {
            Log.e(TAG, "urlencoding " + s, e);
        }
        return r;
    }

    public static String urldecodeCheck(String s) {
        String r = s;
        // The first charset whose result holds no U+FFFD wins; a malformed escape such as "%zz"
        // makes every attempt throw, and the input is returned as is.
        String[] charsets = new String[]{"UTF-8", "ISO-8859-1", "WINDOWS-1252"};
        for (String cs : charsets) {
            try {
                r = URLDecoder.decode(s, cs);
                if (isValidUtf8(r)) {
                    return r;
                }
            } catch (UnsupportedEncodingException e) {
            } catch (Throwable e) {
            }
        }
        return s;
    }

    public static String urldecode(String s) {
        String r = s;
        try {
            // Only the charset exception is caught; a malformed escape throws
            // IllegalArgumentException to the caller, unlike urldecodeCheck.
            r = URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        return r;
    }

    public static boolean isValidUtf8(String s) {
        // malformed input is decoded to the replacement char 65533 = 0xFFFD
        return !s.contains("\uFFFD");
    }
}
