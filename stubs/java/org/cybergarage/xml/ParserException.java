/*
 * Stands in for org.cybergarage.xml.ParserException of the UPnP library CyberLink for Java (a modified
 * build that no registry serves). Written from the project's callers.
 */
package org.cybergarage.xml;

public class ParserException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ParserException(String msg)
	{
		super(msg);
	}

	public ParserException(Throwable cause)
	{
		super(cause.getMessage(), cause);
	}
}
