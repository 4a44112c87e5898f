// Stand-in: the renamed UPnP stack's DIDL-Lite res element (URL and its attributes).
package com.baidu.cyberplayer.utils;

import java.util.LinkedHashMap;
import java.util.Map;

public class ResourceNode {
	private String name = "res";
	private String url = "";
	final Map<String, String> attributes = new LinkedHashMap<String, String>();

	void parse(XmlNode element) {
		url = ContentNode.valueOf(element.getValue()).trim();
		for (String key : new String[] { "protocolInfo", "size", "duration", "resolution" }) {
			String value = element.getAttributeValue(key);
			if (null != value && value.length() > 0) {
				attributes.put(key, value);
			}
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setAttribute(String key, String value) {
		attributes.put(key, value);
	}

	// "" when the attribute is absent
	public String getAttribute(String key) {
		return ContentNode.valueOf(attributes.get(key));
	}

	public String getProtocolInfo() {
		return getAttribute("protocolInfo");
	}

	public String getProtocol() {
		return getProtocolInfo();
	}

	// third field of protocolInfo, as in "http-get:*:video/mp4:*"
	public String getMimeType() {
		String[] fields = getProtocolInfo().split(":");
		return fields.length > 2 ? fields[2] : "";
	}

	public boolean isValid() {
		return url.length() > 0 && getProtocolInfo().length() > 0;
	}
}
