/*
 * Represents an HTTP response with an XML body and a root node kept alongside it. Every
 * constructor seeds an empty root Node and the XML content type, so getRootNode returns non-null
 * until setRootNode is given null. RESTRequest.postMessage relies on this and replaces the root
 * when the reply parses. setContent turns a node into body text.
 */
package org.cybergarage.rest;

import org.cybergarage.http.HTTPResponse;
import org.cybergarage.util.Debug;
import org.cybergarage.xml.Node;

public class RESTResponse extends HTTPResponse 
{
	////////////////////////////////////////////////
	//	Constructor
	////////////////////////////////////////////////

	public RESTResponse() 
	{
		setRootNode(new Node());		
		setContentType("text/xml; charset=\"utf-8\"");
	}
	
	public RESTResponse(HTTPResponse httpRes)
	{
		super(httpRes);
		setRootNode(new Node());		
		setContentType("text/xml; charset=\"utf-8\"");
	}

	/**
	 * The root is not taken from restRes; the copy starts with its own empty node.
	 */
	public RESTResponse(RESTResponse restRes)
	{
		super(restRes);
		setRootNode(new Node());		
		setContentType("text/xml; charset=\"utf-8\"");
	}
	
	////////////////////////////////////////////////
	//	Root Node
	////////////////////////////////////////////////

	private Node rootNode;
	
	public void setRootNode(Node rootNode)
	{
		this.rootNode = rootNode;
	}

	public Node getRootNode()
	{
		return rootNode;
	}

	////////////////////////////////////////////////
	//	Content
	////////////////////////////////////////////////

	public void setContent(Node node)
	{
		// Unlike RESTRequest.setContent, there is no null check, so the node must be non-null; a
		// newline separates the declaration from the node text.
		String conStr = "";
		conStr += "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
		conStr += "\n";
		conStr += node.toString();
			
		setContent(conStr);
	}

	////////////////////////////////////////////////
	//	Print
	////////////////////////////////////////////////

	@Override
	public void print()
	{
		Debug.message(this.toString());
		// Prints the root only when the body is empty, which covers responses built through
		// setRootNode alone.
		if (hasContent() == false) {
			Node rootElem = getRootNode();
			if (rootElem != null)
				Debug.message(rootElem.toString());
		}		
	}
	
}
