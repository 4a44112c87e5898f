/*
 * Reports whether the device is online and, if it is, the connection type name taken from the
 * package's NetworkInfo class.
 */
package com.baidu.cyberplayer.utils;

import android.content.Context;

public class NetworkUtil {
	private static final String TAG = NetworkUtil.class.getSimpleName();

	public static String getNetworkType(Context context) {
		NetworkInfo nwInfo = new NetworkInfo(context);
		// Both the offline case and a null type name give the string "connectionless".
		if (false == NetworkInfo.isConnected(context))
			return "connectionless";
		String nwType = nwInfo.getTypeName();
		if (null == nwType)
			nwType = "connectionless";
		return nwType;
	}

	public static boolean isConnected(Context context) {
		return NetworkInfo.isConnected(context);
	}
}
