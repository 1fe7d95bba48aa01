/*
 * Stands in for org.cybergarage.util.Debug of the UPnP library CyberLink for Java (a modified build
 * that no registry serves). Written from the project's callers: messages are printed only while
 * enabled, warnings always (to stderr, so that it also works outside the Android runtime).
 */
package org.cybergarage.util;

public final class Debug
{
	public static boolean enabled = false;

	public static void on()
	{
		enabled = true;
	}

	public static void off()
	{
		enabled = false;
	}

	public static void message(String s)
	{
		if (enabled)
			System.out.println("CyberGarage message : " + s);
	}

	/** Prints a body; text decodes it as characters, else it is shown in hex. */
	public static void message(byte[] data, boolean text)
	{
		if (!enabled || data == null)
			return;
		if (text) {
			message(new String(data));
			return;
		}
		StringBuilder b = new StringBuilder();
		for (byte d : data)
			b.append(String.format("%02x ", d & 0xff));
		message(b.toString());
	}

	public static void warning(String s)
	{
		System.err.println("CyberGarage warning : " + s);
	}

	public static void warning(Throwable e)
	{
		warning(String.valueOf(e));
		if (enabled)
			e.printStackTrace();
	}
}
