// Stand-in: the renamed UPnP stack's device, a view on org.cybergarage.upnp.Device over the same
// description nodes. Only the members that the DLNA files call.
package com.baidu.cyberplayer.utils;

import java.net.URL;

import org.cybergarage.upnp.Device;
import org.cybergarage.xml.Node;

public class DlnaDevice extends Device {
	public DlnaDevice(Node rootNode, Node deviceNode) {
		super(rootNode, deviceNode);
	}

	static DlnaDevice wrap(Device dev) {
		if (null == dev) {
			return null;
		}
		return dev instanceof DlnaDevice ? (DlnaDevice) dev : new DlnaDevice(dev.getRootNode(), dev.getDeviceNode());
	}

	public String getUdn() {
		return getUDN();
	}

	public boolean matchesId(String udn) {
		return getUDN().equals(udn);
	}

	public boolean isType(String type) {
		return isDeviceType(type);
	}

	public String getManufacturer() {
		return getManufacture();
	}

	@Override
	public Service getService(String type) {
		org.cybergarage.upnp.Service service = super.getService(type);
		return null == service ? null : new Service(service.getServiceNode());
	}

	public AddressInfo getAddressInfo() {
		try {
			return new AddressInfo(new URL(getLocation()).getHost());
		} catch (Exception e) {
			return null;
		}
	}

	public static class AddressInfo {
		private final String ipAddress;

		AddressInfo(String ipAddress) {
			this.ipAddress = ipAddress;
		}

		public String getIpAddress() {
			return ipAddress;
		}
	}
}
