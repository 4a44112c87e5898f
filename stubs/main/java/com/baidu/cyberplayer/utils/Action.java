// Stand-in: the renamed UPnP stack's action, handing on to org.cybergarage.upnp.Action (SOAP control).
package com.baidu.cyberplayer.utils;

import org.cybergarage.xml.Node;

public class Action extends org.cybergarage.upnp.Action {
	public Action(Node serviceNode, Node actionNode) {
		super(serviceNode, actionNode);
	}

	public void setArgument(String name, String value) {
		setArgumentValue(name, value);
	}

	public boolean invoke() {
		return postControlAction();
	}

	public int getIntArgument(String name) {
		return getArgumentIntegerValue(name);
	}

	public UpnpError getError() {
		return new UpnpError(getControlStatus());
	}
}
