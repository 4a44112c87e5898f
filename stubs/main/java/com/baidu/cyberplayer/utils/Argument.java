// Stand-in: the renamed UPnP stack's action argument (org.cybergarage.upnp.Argument), value only.
package com.baidu.cyberplayer.utils;

public class Argument {
	private final String value;

	Argument(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
