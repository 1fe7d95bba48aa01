/*
 * Stands in for org.cybergarage.xml.parser.XmlPullParser of the UPnP library CyberLink for Java (a
 * modified build that no registry serves). Written from the project's callers; the parsing itself is
 * handed to Android's org.xmlpull.v1 parser, without namespace processing, so names keep their prefix
 * and xmlns attributes stay ordinary attributes.
 */
package org.cybergarage.xml.parser;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

import org.cybergarage.xml.Node;
import org.cybergarage.xml.Parser;
import org.cybergarage.xml.ParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlPullParser extends Parser
{
	private static final String RELAXED = "http://xmlpull.org/v1/doc/features.html#relaxed";

	@Override
	public Node parse(InputStream in) throws ParserException
	{
		return parse(in, null, false);
	}

	@Override
	public Node parse(String xml) throws ParserException
	{
		// a BOM or blank lines before the XML declaration would make it invalid
		return parse(null, new StringReader(xml.replaceFirst("^[\\s\uFEFF]+", "")), false);
	}

	/** Lenient parsing (unclosed tags, unknown entities, bare ampersands); null when there is no element. */
	public Node parseRelaxed(InputStream in) throws ParserException
	{
		return parse(in, null, true);
	}

	private Node parse(InputStream in, Reader reader, boolean relaxed) throws ParserException
	{
		try {
			org.xmlpull.v1.XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
			if (relaxed)
				xpp.setFeature(RELAXED, true);
			if (reader != null)
				xpp.setInput(reader);
			else
				xpp.setInput(in, null);
			Node root = null, cur = null;
			StringBuilder text = new StringBuilder();
			for (int type = xpp.next(); type != org.xmlpull.v1.XmlPullParser.END_DOCUMENT; type = xpp.next()) {
				switch (type) {
				case org.xmlpull.v1.XmlPullParser.START_TAG:
					Node node = new Node(xpp.getName());
					for (int i = 0; i < xpp.getAttributeCount(); i++)
						node.setAttribute(xpp.getAttributeName(i), xpp.getAttributeValue(i));
					if (cur == null) {
						if (root != null)
							return root;
						root = node;
					}
					else {
						cur.setValue(cur.getValue() + text);
						cur.add(node);
					}
					text.setLength(0);
					cur = node;
					break;
				case org.xmlpull.v1.XmlPullParser.TEXT:
					if (cur != null)
						text.append(xpp.getText());
					break;
				case org.xmlpull.v1.XmlPullParser.END_TAG:
					if (cur == null)
						break;
					String value = cur.getValue() + text;
					// whitespace between elements is layout, not a value
					cur.setValue(value.trim().length() == 0 ? "" : value);
					text.setLength(0);
					cur = cur.getParentNode();
					break;
				}
			}
			if (root == null && !relaxed)
				throw new ParserException("no element");
			return root;
		}
		catch (ParserException e) {
			throw e;
		}
		catch (Exception e) {
			throw new ParserException(e);
		}
	}
}
