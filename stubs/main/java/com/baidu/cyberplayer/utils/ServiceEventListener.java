// Stand-in: the renamed UPnP stack's event listener (org.cybergarage.upnp.event.EventListener).
package com.baidu.cyberplayer.utils;

public interface ServiceEventListener {
	void handleServiceEvent(String sid, long seq, String varName, String value);
}
