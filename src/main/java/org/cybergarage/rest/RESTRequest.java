/*
 * Wraps an HTTP request whose body is XML and gives it a parsed root node. postMessage sends the
 * request and returns a RESTResponse whose root is parsed from the reply body. If the first parse
 * fails, it tries again after escaping bare ampersands, and remaining failures become status
 * codes. getRootNode parses the request's own body on first use and caches the result, while
 * setContent turns a node back into body text.
 */
package org.cybergarage.rest;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;

import org.cybergarage.http.HTTPRequest;
import org.cybergarage.http.HTTPResponse;
import org.cybergarage.util.Debug;
import org.cybergarage.util.XmlUtil;
import org.cybergarage.xml.Node;
import org.cybergarage.xml.Parser;
import org.cybergarage.xml.ParserException;

public class RESTRequest extends HTTPRequest
{
	////////////////////////////////////////////////
	//	Constructor
	////////////////////////////////////////////////

	private Node rootNode;
	
	/**
	 * Defaults suit a new outgoing call: an XML body sent with POST.
	 */
	public RESTRequest() 
	{
		setContentType("text/xml; charset=\"utf-8\"");
		setMethod("POST");
	}

	/**
	 * Builds from an existing request, taking its state through set instead of applying the POST
	 * and XML defaults.
	 */
	public RESTRequest(HTTPRequest httpReq)
	{
		set(httpReq);
	}
	
	////////////////////////////////////////////////
	//	postMessage
	////////////////////////////////////////////////
	
	public RESTResponse postMessage(InetAddress host, int port)
	{
		// The RESTResponse constructor gives the result an empty root Node, so on an empty reply
		// or a failed parse the caller sees that empty node, not null.
		HTTPResponse httpRes = post(host, port);
		RESTResponse restRes = new RESTResponse(httpRes);		
		byte[] content = restRes.getContent();
		if (content.length <= 0)
			Debug.warning("REST empty response!");
		else {
			Parser parser = REST.getXMLParser();		
			try {
				// The inner catches cover only the first parse; if the escaped retry also throws,
				// the error reaches the outer Throwable handler and the status becomes 499.
				try {
					ByteArrayInputStream contentIn = new ByteArrayInputStream(content);
					Node rootNode = parser.parse(contentIn);
					restRes.setRootNode(rootNode);		
				}
				catch (ParserException e) {
					// Retry with bare ampersands escaped
					String escapedContent = XmlUtil.escapeNonEntityAmpersands(new String(content));
					Node rootNode = parser.parse(escapedContent);
					restRes.setRootNode(rootNode);		
				}			
				catch (Exception e) {
					// Other failures of the first parse mark the response 421 and log the raw
					// body.
					restRes.setStatusCode(421);
					Debug.warning(e);
					Debug.message(content, true);
				}			
			}
			catch (OutOfMemoryError e) {
				// Running out of memory on a large body is reported as status 420 instead of
				// propagating.
				restRes.setStatusCode(420);
				Debug.warning(e);
			}
			catch (Throwable e) {
				restRes.setStatusCode(499);
				Debug.warning(e);
			}
		}
		return restRes;
	}

	////////////////////////////////////////////////
	//	Root Node
	////////////////////////////////////////////////

	protected void setRootNode(Node rootNode)
	{
		this.rootNode = rootNode;
	}

	/**
	 * Synchronized so concurrent callers don't parse the same body twice; a failed parse leaves
	 * rootNode null, so the next call tries again.
	 */
	protected synchronized Node getRootNode()
	{
		if (rootNode != null)
			return rootNode;
		
		Parser parser = REST.getXMLParser();
		try {
			byte[] content = getContent();
			try {
				ByteArrayInputStream contentIn = new ByteArrayInputStream(content);
				rootNode = parser.parse(contentIn);
			}
			catch (ParserException e) {
				// Retry with bare ampersands escaped
				String escapedContent = XmlUtil.escapeNonEntityAmpersands(new String(content));
				rootNode = parser.parse(escapedContent);
			}			
			catch (Exception e) {
				Debug.warning(e);
			}			
		}
		catch (Throwable e) {
			Debug.warning(e);
		}
		return rootNode;
	}

	////////////////////////////////////////////////
	//	Content
	////////////////////////////////////////////////

	public void setContent(Node node)
	{
		// A null node yields an empty body; otherwise the XML declaration is placed directly
		// before the node text, with no line break.
		String conStr = "";
		if (node != null) {
			conStr += "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
			conStr += node.toString(false);
		}
			
		setContent(conStr);
	}

	////////////////////////////////////////////////
	//	print
	////////////////////////////////////////////////
	
	@Override
	public void print()
	{
		Debug.message(this.toString());
		// The root node is printed only when there is no body.
		if (hasContent() == false) {
			Node rootElem = getRootNode();
			if (rootElem != null)
				Debug.message(rootElem.toString());
		}		
	}
	
}
