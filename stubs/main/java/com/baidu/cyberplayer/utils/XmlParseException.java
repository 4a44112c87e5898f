// Stand-in: the renamed UPnP stack's parser exception (org.cybergarage.xml.ParserException).
package com.baidu.cyberplayer.utils;

public class XmlParseException extends Exception {
	public XmlParseException(Throwable cause) {
		super(cause);
	}
}
