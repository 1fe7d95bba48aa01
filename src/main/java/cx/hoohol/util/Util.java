package cx.hoohol.util;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Static helpers: lenient number parsing, comma lists, SQL LIKE terms, serialization and
 * compression. Strings meant for preferences or SOAP arguments are Base64 without line breaks.
 */
public class Util {
	private static final String TAG = "Util";

	public static int toInt(String s) {
		return toInt(s, 0);
	}

	/** dflt when s is null or not a number, e.g. toInt(" 12 ", 0) is 12, toInt("x", -5) is -5. */
	public static int toInt(String s, int dflt) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return dflt;
		}
	}

	public static long toLong(String s) {
		return toLong(s, 0);
	}

	public static long toLong(String s, long dflt) {
		try {
			return Long.parseLong(s.trim());
		} catch (Exception e) {
			return dflt;
		}
	}

	public static String joinStrings(String[] a) {
		return join(",", a);
	}

	public static String joinStrings(Collection<String> v) {
		return join(",", v);
	}

	/** Inverse of joinStrings; the Vector may be changed by the caller and "" gives an empty one. */
	public static Vector<String> splitString(String s) {
		Vector<String> v = new Vector<String>();
		if (s != null && s.length() > 0) {
			v.addAll(Arrays.asList(s.split(",", -1)));
		}
		return v;
	}

	public static String join(String sep, String[] a) {
		return a == null ? "" : join(sep, Arrays.asList(a));
	}

	public static String join(String sep, Collection<String> l) {
		StringBuilder sb = new StringBuilder();
		if (l != null) {
			for (Iterator<String> it = l.iterator(); it.hasNext();) {
				sb.append(it.next());
				if (it.hasNext()) sb.append(sep);
			}
		}
		return sb.toString();
	}

	/**
	 * A user term as a LIKE pattern inside double quotes: "abc" gives "%abc%" (contains) and "^abc"
	 * gives "abc%" (starts with). A double quote is doubled.
	 */
	public static String sqlSearchTerm(String s) {
		s = s.replace("\"", "\"\"");
		return s.startsWith("^") ? s.substring(1) + "%" : "%" + s + "%";
	}

	public static byte[] serialize(Object o) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(o);
			oos.close();
			return bos.toByteArray();
		} catch (IOException e) {
			Log.e(TAG, "serialize", e);
			return null;
		}
	}

	public static Object deserialize(byte[] b) throws IOException, ClassNotFoundException {
		ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(b));
		try {
			return ois.readObject();
		} finally {
			ois.close();
		}
	}

	public static String stringSerialize(Object o) {
		return Base64.encodeToString(serialize(o), Base64.NO_WRAP);
	}

	/** Inverse of stringSerialize; null for "" or anything that does not read back. */
	public static Object deserialize(String s) {
		if (s == null || s.length() == 0) {
			return null;
		}
		try {
			return deserialize(Base64.decode(s, Base64.NO_WRAP));
		} catch (Exception e) {
			Log.e(TAG, "deserialize", e);
			return null;
		}
	}

	public static byte[] compress(byte[] b) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DeflaterOutputStream dos = new DeflaterOutputStream(bos);
			dos.write(b);
			dos.close();
			return bos.toByteArray();
		} catch (IOException e) {
			Log.e(TAG, "compress", e);
			return null;
		}
	}

	public static byte[] decompress(byte[] b) throws IOException {
		InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(b));
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			bos.write(buf, 0, n);
		}
		in.close();
		return bos.toByteArray();
	}

	/** A playlist as one SOAP argument: UTF-8, deflated, Base64 without line breaks. */
	public static String zip(String s) {
		try {
			return Base64.encodeToString(compress(s.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (IOException e) {
			return "";
		}
	}

	/** Inverse of zip; "" when pls is missing or not zipped. */
	public static String unzip(String s) {
		try {
			return new String(decompress(Base64.decode(s, Base64.NO_WRAP)), "UTF-8");
		} catch (Exception e) {
			Log.e(TAG, "unzip", e);
			return "";
		}
	}

	/** Local time usable in a file name, e.g. 20240131_235959. */
	public static String dateString() {
		return new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	}
}
