package cx.hoohol.util;

import android.util.Base64;

/**
 * Standard Base64 without line breaks, so a result can be a field of a comma-joined preference or
 * an HTTP Basic credential.
 */
public class Base64Coder {
	public static char[] encode(byte[] in) {
		return Base64.encodeToString(in, Base64.NO_WRAP).toCharArray();
	}

	public static byte[] decode(String s) {
		return Base64.decode(s, Base64.NO_WRAP);
	}
}
