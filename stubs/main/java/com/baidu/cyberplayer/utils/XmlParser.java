// Stand-in: the renamed UPnP stack's XML (DIDL) parser, handing on to the stack's configured parser.
package com.baidu.cyberplayer.utils;

import org.cybergarage.upnp.UPnP;
import org.cybergarage.xml.Node;

public class XmlParser {
	public XmlNode parse(String xml) throws XmlParseException {
		try {
			Node root = UPnP.getXMLParser().parse(xml);
			return null == root ? null : new XmlNode(root);
		} catch (Exception e) {
			throw new XmlParseException(e);
		}
	}
}
