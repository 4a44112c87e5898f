// Stand-in: the renamed UPnP stack's control point base, handing on to org.cybergarage.upnp.ControlPoint
// (it.cnr.isti.domoware.cyberdomo:upnp-stack). Only the members that the DLNA files call.
package com.baidu.cyberplayer.utils;

import org.cybergarage.upnp.ControlPoint;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.device.DeviceChangeListener;

public class BaseDlnaController extends ControlPoint {
	public boolean startControlPoint() {
		return start();
	}

	public boolean stopControlPoint() {
		return stop();
	}

	public DlnaDeviceList getDevices() {
		DlnaDeviceList list = new DlnaDeviceList();
		org.cybergarage.upnp.DeviceList devices = getDeviceList();
		for (int i = 0; i < devices.size(); i++) {
			list.add(DlnaDevice.wrap(devices.getDevice(i)));
		}
		return list;
	}

	@Override
	public DlnaDevice getDevice(String udn) {
		return DlnaDevice.wrap(super.getDevice(udn));
	}

	// removal reports the device to the listeners, as a byebye does
	@Override
	public void removeDevice(Device device) {
		super.removeDevice(device);
	}

	// drops the event subscriptions held on the device
	public void dismissDevice(Device device) {
		if (null != device) {
			unsubscribe(device);
		}
	}

	public void addServiceEventListener(final ServiceEventListener listener) {
		addEventListener(listener::handleServiceEvent);
	}

	public void addDeviceStatusListener(final DeviceStatusListener listener) {
		addDeviceChangeListener(new DeviceChangeListener() {
			public void deviceAdded(Device dev) {
				listener.onDeviceAdded(DlnaDevice.wrap(dev));
			}

			public void deviceRemoved(Device dev) {
				listener.onDeviceRemoved(DlnaDevice.wrap(dev));
			}
		});
	}
}
