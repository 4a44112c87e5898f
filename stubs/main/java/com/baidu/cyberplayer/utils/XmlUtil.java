// Stand-in: the renamed UPnP stack's XML helper.
package com.baidu.cyberplayer.utils;

public class XmlUtil {
	// Turns text that is still XML-escaped (no markup left in it) back into markup.
	public static String unescapeXml(String text) {
		if (null == text || text.indexOf('<') >= 0) {
			return text;
		}
		return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&apos;", "'").replace("&amp;", "&");
	}
}
