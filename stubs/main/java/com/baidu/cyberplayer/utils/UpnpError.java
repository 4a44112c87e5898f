// Stand-in: the renamed UPnP stack's action status (org.cybergarage.upnp.UPnPStatus).
package com.baidu.cyberplayer.utils;

import org.cybergarage.upnp.UPnPStatus;

public class UpnpError {
	// AVTransport error 710: "Seek mode not supported"
	private static final int SEEK_MODE_NOT_SUPPORTED = 710;

	private final UPnPStatus status;

	public UpnpError(UPnPStatus status) {
		this.status = status;
	}

	public int getErrorCode() {
		return status.getCode();
	}

	public String getErrorDescription() {
		return status.getDescription();
	}

	public static boolean isSeekUnitUnsupported(int code) {
		return code == SEEK_MODE_NOT_SUPPORTED;
	}
}
