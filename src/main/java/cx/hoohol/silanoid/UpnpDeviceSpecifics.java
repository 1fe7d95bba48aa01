/*
 * Converts accented and special characters in text for devices whose manufacturer is "Philips" or
 * starts with "YAMAHA". Each listed character is swapped for a plain ASCII approximation. Text for
 * any other manufacturer is returned unchanged. simplify returns true for every argument.
 */
package cx.hoohol.silanoid;

public class UpnpDeviceSpecifics {
    /**
     * Entries form pairs: each even index holds a search string and the next odd index holds its
     * replacement, so the array length must stay even.
     */
    private final static String[] utf_iso = {
            "ä", "ae",
            "ö", "oe",
            "ü", "ue",
            "Ä", "Ae",
            "Ö", "Oe",
            "Ü", "Ue",
            "ß", "ss",
            "Á", "A",
            "á", "a",
            "â", "a",
            "æ", "ae",
            "À", "A",
            "à", "a",
            "Å", "A",
            "å", "a",
            "ã", "a",
            "ç", "c",
            "É", "E",
            "é", "e",
            "ê", "e",
            "è", "e",
            "ë", "e",
            "Í", "I",
            "í", "i",
            "Î", "I",
            "î", "i",
            "ï", "i",
            "ñ", "n",
            "Ó", "O",
            "ó", "o",
            "Ô", "O",
            "ô", "o",
            "Ô", "O",
            "ò", "o",
            "Ø", "O",
            "ø", "o",
            "ú", "u",
            "û", "u",
            "ù", "u",
            "-", "-",
            "†", "+", // Cross
            "⁄", "/", // Fraction slash
            "…", "...", // Ellipsis
            "¿", "",
            "«", "\"",
            " ", " ",
            "-", "-",
            "»", "\"",
            "®", "(R)",
            "‚", ",", // Low single quote
            "Ž", "Z",
    };

    public static String transcode(String text, String manu, String model, String nr) {
        // The comparison is case-sensitive, and manu must not be null.
        if (manu.equals("Philips") || manu.startsWith("YAMAHA")) {
            // Pairs are applied in array order over the whole string, e.g. "Müller" becomes
            // "Mueller".
            for (int i = 0; i < utf_iso.length; i += 2) {
                text = text.replace(utf_iso[i], utf_iso[i+1]);
            }
        }
        return text;
    }

    public static boolean simplify(String manu, String model, String nr) {
        // Every device is reported as needing simplification.
        return true;
    }
}
