// Stand-in: the renamed UPnP stack's state variable (org.cybergarage.upnp.StateVariable).
package com.baidu.cyberplayer.utils;

import org.cybergarage.upnp.AllowedValueRange;
import org.cybergarage.xml.Node;

public class StateVariable extends org.cybergarage.upnp.StateVariable {
	public StateVariable(Node serviceNode, Node stateVarNode) {
		super(serviceNode, stateVarNode);
	}

	public AllowedValueRange getRange() {
		return getAllowedValueRange();
	}
}
