package org.cybergarage.rest;

import org.cybergarage.xml.Parser;
import org.cybergarage.xml.parser.XmlPullParser;

public class REST
{
	/**
	 * The parser for REST bodies. A new one each time, so concurrent requests share no parser state.
	 */
	public static Parser getXMLParser()
	{
		return new XmlPullParser();
	}
}
