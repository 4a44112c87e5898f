// Stand-in: the renamed UPnP stack's root of a browsed tree; parses the container out of a
// BrowseMetadata DIDL-Lite result.
package com.baidu.cyberplayer.utils;

public class DidlRootContainer extends ContainerNode {
	@Override
	public void parse(XmlNode element) {
		XmlNode container = element.getNode("container");
		super.parse(null == container ? element : container);
	}
}
