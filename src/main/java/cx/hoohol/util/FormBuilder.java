package cx.hoohol.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * A multipart/form-data POST body: addField for each field, then close to write the end boundary.
 */
public class FormBuilder {
	private static final String CRLF = "\r\n";
	private final String mBoundary = "----" + Long.toHexString(System.nanoTime()) + "Form";
	private final ByteArrayOutputStream mOut = new ByteArrayOutputStream();

	/** A closed form without fields. */
	public static FormBuilder getEmpty() throws IOException {
		FormBuilder form = new FormBuilder();
		form.close();
		return form;
	}

	public void addField(String name, String value) throws IOException {
		mOut.write(("--" + mBoundary + CRLF
				+ "Content-Disposition: form-data; name=\"" + name + "\"" + CRLF + CRLF
				+ value + CRLF).getBytes("UTF-8"));
	}

	public void close() throws IOException {
		mOut.write(("--" + mBoundary + "--" + CRLF).getBytes("UTF-8"));
	}

	public byte[] getBytes() {
		return mOut.toByteArray();
	}

	public String getContentType() {
		return "multipart/form-data; boundary=" + mBoundary;
	}
}
