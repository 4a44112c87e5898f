// Stand-in: the renamed UPnP stack's device change listener (org.cybergarage.upnp.device.DeviceChangeListener).
package com.baidu.cyberplayer.utils;

public interface DeviceStatusListener {
	void onDeviceAdded(DlnaDevice dev);

	void onDeviceRemoved(DlnaDevice dev);
}
