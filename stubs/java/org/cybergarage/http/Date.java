/*
 * Stands in for org.cybergarage.http.Date of the UPnP library CyberLink for Java (a modified build
 * that no registry serves). Written from the project's callers: a time as an HTTP date string.
 */
package org.cybergarage.http;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class Date
{
	private final Calendar cal;

	public Date(Calendar cal)
	{
		this.cal = cal;
	}

	/** RFC 1123 form, e.g. "Sun, 06 Nov 1994 08:49:37 GMT". */
	public String getDateString()
	{
		SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.format(cal.getTime());
	}
}
