// Stand-in: the renamed UPnP stack's DIDL-Lite object (container or item), written from its callers.
package com.baidu.cyberplayer.utils;

public class ContentNode {
	protected String id = "";
	protected String parentId = "";
	protected String title = "";
	protected String upnpClass = "";
	protected String date = "";

	public void parse(XmlNode element) {
		id = valueOf(element.getAttributeValue("id"));
		parentId = valueOf(element.getAttributeValue("parentID"));
		for (int i = 0; i < element.getNodeCount(); i++) {
			XmlNode child = element.getNode(i);
			String name = child.getName();
			if (name.equals("dc:title")) {
				title = valueOf(child.getValue());
			} else if (name.equals("upnp:class")) {
				upnpClass = valueOf(child.getValue());
			} else if (name.equals("dc:date")) {
				date = valueOf(child.getValue());
			} else {
				parseChild(child);
			}
		}
	}

	protected void parseChild(XmlNode child) {
	}

	static String valueOf(String s) {
		return null == s ? "" : s;
	}

	public boolean isContainer() {
		return false;
	}

	public boolean isItem() {
		return false;
	}

	public String getId() {
		return id;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setUpnpClass(String upnpClass) {
		this.upnpClass = upnpClass;
	}
}
