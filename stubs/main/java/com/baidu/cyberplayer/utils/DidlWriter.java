// Stand-in: the renamed UPnP stack's DIDL-Lite writer. Values are written as given: the callers
// escape them beforehand where needed.
package com.baidu.cyberplayer.utils;

import java.util.Map;

public class DidlWriter {
	private final StringBuilder out = new StringBuilder();

	public void write(ContentNode node) {
		String tag = node.isContainer() ? "container" : "item";
		out.append("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\"")
				.append(" xmlns:dc=\"http://purl.org/dc/elements/1.1/\"")
				.append(" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">")
				.append('<').append(tag).append(" id=\"").append(node.getId()).append("\" parentID=\"")
				.append(node.getParentId()).append("\" restricted=\"1\">")
				.append("<dc:title>").append(node.getTitle()).append("</dc:title>")
				.append("<upnp:class>").append(node.upnpClass).append("</upnp:class>");
		if (node instanceof ItemNode) {
			ItemNode item = (ItemNode) node;
			if (null != item.scriptStatus) {
				out.append("<scriptStatus>").append(item.scriptStatus).append("</scriptStatus>");
			}
			for (ResourceNode res : item.getResourceList()) {
				out.append('<').append(res.getName());
				for (Map.Entry<String, String> a : res.attributes.entrySet()) {
					out.append(' ').append(a.getKey()).append("=\"").append(a.getValue()).append('"');
				}
				out.append('>').append(res.getUrl()).append("</").append(res.getName()).append('>');
			}
		}
		out.append("</").append(tag).append("></DIDL-Lite>");
	}

	@Override
	public String toString() {
		return out.toString();
	}
}
