// Stand-in: the renamed UPnP stack's device list (org.cybergarage.upnp.DeviceList).
package com.baidu.cyberplayer.utils;

import java.util.ArrayList;

public class DlnaDeviceList extends ArrayList<DlnaDevice> {
	public DlnaDevice getDevice(int index) {
		return get(index);
	}
}
