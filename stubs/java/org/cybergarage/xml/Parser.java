/*
 * Stands in for org.cybergarage.xml.Parser of the UPnP library CyberLink for Java (a modified build
 * that no registry serves). Written from the project's callers: parse XML from a stream, a string, a
 * URL or a file into a Node tree and return its document element.
 */
package org.cybergarage.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public abstract class Parser
{
	public abstract Node parse(InputStream in) throws ParserException;

	public abstract Node parse(String xml) throws ParserException;

	public Node parse(URL url) throws ParserException
	{
		try {
			URLConnection con = url.openConnection();
			try (InputStream in = con.getInputStream()) {
				return parse(in);
			}
		}
		catch (IOException e) {
			throw new ParserException(e);
		}
	}

	public Node parse(File file) throws ParserException
	{
		try (InputStream in = new FileInputStream(file)) {
			return parse(in);
		}
		catch (IOException e) {
			throw new ParserException(e);
		}
	}
}
