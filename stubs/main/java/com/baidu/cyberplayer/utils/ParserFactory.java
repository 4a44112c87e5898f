// Stand-in: the renamed UPnP stack's parser factory.
package com.baidu.cyberplayer.utils;

public class ParserFactory {
	public static XmlParser createParser() {
		return new XmlParser();
	}
}
