// Stand-in: the renamed UPnP stack's list of the child elements of a DIDL-Lite result.
package com.baidu.cyberplayer.utils;

public class NodeList {
	private final XmlNode parent;

	public NodeList(XmlNode parent) {
		this.parent = parent;
	}

	public int getLength() {
		return parent.getNodeCount();
	}

	public XmlNode item(int index) {
		return parent.getNode(index);
	}
}
