// Stand-in: the renamed UPnP stack's DIDL-Lite container with the children browsed into it.
package com.baidu.cyberplayer.utils;

import java.util.ArrayList;
import java.util.List;

public class ContainerNode extends ContentNode {
	private final List<ContentNode> children = new ArrayList<ContentNode>();
	private int childCount;
	private int searchable;

	public static boolean isContainer(XmlNode element) {
		return "container".equals(element.getName());
	}

	@Override
	public void parse(XmlNode element) {
		super.parse(element);
		childCount = toInt(element.getAttributeValue("childCount"));
		String s = element.getAttributeValue("searchable");
		searchable = "true".equalsIgnoreCase(s) ? 1 : toInt(s);
	}

	private static int toInt(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	@Override
	public boolean isContainer() {
		return true;
	}

	public void addChild(ContentNode node) {
		children.add(node);
	}

	public int getChildCount() {
		return childCount;
	}

	public int getSearchable() {
		return searchable;
	}

	public int getNodeCount() {
		return children.size();
	}

	public ContentNode getNode(int index) {
		return children.get(index);
	}
}
