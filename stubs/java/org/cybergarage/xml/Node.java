/*
 * Stands in for org.cybergarage.xml.Node of the UPnP library CyberLink for Java (a modified build that
 * no registry serves). Written from the project's callers: an XML element with its name (prefix kept),
 * text value, attributes in order and child elements.
 */
package org.cybergarage.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Node implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String name = "";
	private String value = "";
	private final LinkedHashMap<String, String> attributes = new LinkedHashMap<String, String>();
	private final ArrayList<Node> children = new ArrayList<Node>();
	private transient Node parent;

	public Node()
	{
	}

	public Node(String name)
	{
		setName(name);
	}

	public Node(String name, String value)
	{
		setName(name);
		setValue(value);
	}

	/** A deep copy, independent of its source. */
	public Node(Node src)
	{
		this(src, null);
	}

	/**
	 * A deep copy keeping only the children whose name is in keep and the attributes listed as
	 * "tag@attr" or "tag@*"; the root element itself is always kept. A null keep copies everything.
	 */
	public Node(Node src, Set<String> keep)
	{
		name = src.name;
		value = src.value;
		for (Map.Entry<String, String> a : src.attributes.entrySet())
			if (keep == null || keep.contains(name + "@*") || keep.contains(name + "@" + a.getKey()))
				attributes.put(a.getKey(), a.getValue());
		for (Node child : src.getChildren())
			if (keep == null || keep.contains(child.name))
				add(new Node(child, keep));
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name == null ? "" : name;
	}

	/** The text, "" when there is none. */
	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value == null ? "" : value;
	}

	public Node getParentNode()
	{
		return parent;
	}

	////////////////////////////////////////////////
	//	Attributes
	////////////////////////////////////////////////

	/** The attribute's value, "" when absent. */
	public String getAttributeValue(String name)
	{
		String v = attributes.get(name);
		return v == null ? "" : v;
	}

	public boolean hasAttribute(String name)
	{
		return attributes.containsKey(name);
	}

	public void setAttribute(String name, String value)
	{
		attributes.put(name, value == null ? "" : value);
	}

	public boolean removeAttribute(String name)
	{
		return attributes.remove(name) != null;
	}

	////////////////////////////////////////////////
	//	Children
	////////////////////////////////////////////////

	/** Appends a child; the child is not removed from another parent it may have. */
	public void add(Node node)
	{
		synchronized (children) {
			children.add(node);
		}
		node.parent = this;
	}

	/** Removes the node from this node's subtree, wherever it is found. */
	public boolean remove(Node node)
	{
		synchronized (children) {
			if (children.remove(node))
				return true;
		}
		for (Node child : getChildren())
			if (child.remove(node))
				return true;
		return false;
	}

	public void removeAllNodes()
	{
		synchronized (children) {
			children.clear();
		}
	}

	/** A snapshot of the direct children, in document order. */
	public List<Node> getChildren()
	{
		synchronized (children) {
			return new ArrayList<Node>(children);
		}
	}

	public int size()
	{
		synchronized (children) {
			return children.size();
		}
	}

	/** The first direct child of that name, or null. */
	public Node get(String name)
	{
		for (Node child : getChildren())
			if (child.name.equals(name))
				return child;
		return null;
	}

	/** The value of the first direct child of that name, "" when there is none. */
	public String getNodeValue(String name)
	{
		Node child = get(name);
		return child == null ? "" : child.getValue();
	}

	/** Sets the value of the first direct child of that name, adding the child if missing. */
	public void setNode(String name, String value)
	{
		Node child = get(name);
		if (child == null) {
			child = new Node(name);
			add(child);
		}
		child.setValue(value);
	}

	////////////////////////////////////////////////
	//	Output
	////////////////////////////////////////////////

	public static String escape(String s, boolean attr)
	{
		StringBuilder b = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': b.append("&amp;"); break;
			case '<': b.append("&lt;"); break;
			case '>': b.append("&gt;"); break;
			case '"': b.append(attr ? "&quot;" : "\""); break;
			case '\'': b.append(attr ? "&apos;" : "'"); break;
			case '\n': b.append(attr ? "&#10;" : "\n"); break;
			case '\r': b.append("&#13;"); break;
			case '\t': b.append(attr ? "&#9;" : "\t"); break;
			default: b.append(c);
			}
		}
		return b.toString();
	}

	private void output(StringBuilder b, boolean indent, int level)
	{
		if (indent)
			for (int i = 0; i < level; i++)
				b.append('\t');
		b.append('<').append(name);
		for (Map.Entry<String, String> a : attributes.entrySet())
			b.append(' ').append(a.getKey()).append("=\"").append(escape(a.getValue(), true)).append('"');
		List<Node> list = getChildren();
		if (list.isEmpty() && value.length() == 0) {
			b.append("/>");
		}
		else {
			b.append('>').append(escape(value, false));
			for (Node child : list) {
				if (indent)
					b.append('\n');
				child.output(b, indent, level + 1);
			}
			if (indent && !list.isEmpty()) {
				b.append('\n');
				for (int i = 0; i < level; i++)
					b.append('\t');
			}
			b.append("</").append(name).append('>');
		}
	}

	/** The element as XML, without a declaration; indent puts each child element on its own line. */
	public String toString(boolean indent)
	{
		StringBuilder b = new StringBuilder();
		output(b, indent, 0);
		return b.toString();
	}

	@Override
	public String toString()
	{
		return toString(false);
	}

	/** A complete document: XML declaration and the element. */
	public String toDocument()
	{
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + toString(false);
	}
}
