package com.baidu.cyberplayer.utils;

import android.content.Context;
import android.net.ConnectivityManager;

public class NetworkInfo {
	/**
	 * Read once at construction. getTypeName does not follow later network changes.
	 */
	private final android.net.NetworkInfo active;

	public NetworkInfo(Context context) {
		active = activeInfo(context);
	}

	private static android.net.NetworkInfo activeInfo(Context context) {
		ConnectivityManager mng = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No manager or no active network gives null, which isConnected reports as false.
		return mng == null ? null : mng.getActiveNetworkInfo();
	}

	/**
	 * Unlike the instance, this asks again on every call.
	 */
	public static boolean isConnected(Context context) {
		android.net.NetworkInfo info = activeInfo(context);
		return info != null && info.isConnected();
	}

	public String getTypeName() {
		return active == null ? null : active.getTypeName();
	}
}
