// Stand-in: the renamed UPnP stack's service, a view on org.cybergarage.upnp.Service.
package com.baidu.cyberplayer.utils;

import org.cybergarage.xml.Node;

public class Service extends org.cybergarage.upnp.Service {
	public Service(Node serviceNode) {
		super(serviceNode);
	}

	@Override
	public Action getAction(String name) {
		org.cybergarage.upnp.Action action = super.getAction(name);
		return null == action ? null : new Action(getServiceNode(), action.getActionNode());
	}

	@Override
	public StateVariable getStateVariable(String name) {
		org.cybergarage.upnp.StateVariable var = super.getStateVariable(name);
		return null == var ? null : new StateVariable(getServiceNode(), var.getStateVariableNode());
	}

	public String getSid() {
		return getSID();
	}
}
