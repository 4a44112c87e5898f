// Stand-in: the renamed UPnP stack's XML element, a view on org.cybergarage.xml.Node.
package com.baidu.cyberplayer.utils;

import org.cybergarage.xml.Node;

public class XmlNode {
	private final Node node;

	XmlNode(Node node) {
		this.node = node;
	}

	public String getName() {
		return node.getName();
	}

	public String getValue() {
		return node.getValue();
	}

	public String getAttributeValue(String name) {
		return node.getAttributeValue(name);
	}

	public int getNodeCount() {
		return node.getNNodes();
	}

	public XmlNode getNode(int index) {
		return new XmlNode(node.getNode(index));
	}

	public XmlNode getNode(String name) {
		Node child = node.getNode(name);
		return null == child ? null : new XmlNode(child);
	}

	public XmlNode getChild(String name) {
		return getNode(name);
	}
}
