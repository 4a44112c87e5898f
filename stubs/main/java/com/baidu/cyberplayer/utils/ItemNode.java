// Stand-in: the renamed UPnP stack's DIDL-Lite item with its res elements; the first res is the
// media, a further one is the attached resource (e.g. subtitles).
package com.baidu.cyberplayer.utils;

import java.util.ArrayList;
import java.util.List;

public class ItemNode extends ContentNode {
	private final List<ResourceNode> resources = new ArrayList<ResourceNode>();
	String scriptStatus;

	public static boolean isItem(XmlNode element) {
		return "item".equals(element.getName());
	}

	@Override
	protected void parseChild(XmlNode child) {
		if (child.getName().equals("res")) {
			ResourceNode res = new ResourceNode();
			res.parse(child);
			resources.add(res);
		}
	}

	@Override
	public boolean isItem() {
		return true;
	}

	public void setResource(String url, String protocolInfo) {
		ResourceNode res = new ResourceNode();
		res.setUrl(url);
		res.setAttribute("protocolInfo", protocolInfo);
		if (resources.isEmpty()) {
			resources.add(res);
		} else {
			resources.set(0, res);
		}
	}

	public void addResource(ResourceNode res) {
		resources.add(res);
	}

	public void setScriptStatus(String status) {
		scriptStatus = status;
	}

	public List<ResourceNode> getResourceList() {
		return resources;
	}

	public ResourceNode getResource(int index) {
		return resources.get(index);
	}

	public ResourceNode getAttachedResource() {
		return resources.size() > 1 ? resources.get(1) : null;
	}

	public String getDate() {
		return date;
	}

	public String getProtocolInfo() {
		return resources.isEmpty() ? "" : resources.get(0).getProtocolInfo();
	}

	public String getResUrl() {
		return resources.isEmpty() ? "" : resources.get(0).getUrl();
	}

	public String getMimeType() {
		return resources.isEmpty() ? "" : resources.get(0).getMimeType();
	}

	public long getSize() {
		try {
			return Long.parseLong(resources.get(0).getAttribute("size"));
		} catch (RuntimeException e) {
			return 0;
		}
	}
}
