/*
 * Collects device, network and app details once and serves them as nested JSON for the stat
 * reporter. The singleton constructor builds three inner collectors from the application context,
 * and each one gathers its values right away. Each collector builds its JSON on the first toJson
 * call and returns that cached object after that, so device and network values reflect the state
 * at first getInstance. Only the ak and sdkVersion entries of the app JSON are rewritten on each
 * call, which lets setters called later still show up. The manager also keeps the current video
 * URL, which the reporter uses when a report has no URL.
 */
package com.baidu.cyberplayer.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.util.Locale;

import org.json.JSONObject;

public class StatInfoManager {

	private static StatInfoManager instance;
	private DeviceInfo deviceInfo;
	private NetworkState networkState;
	private AppInfo appInfo;
	private Context context;
	private String currentVideoUrl;
	
	/**
	 * 获得操作系统信息
	 */
	class DeviceInfo {
		
		private String osType = "android";
		private String osVersion;
		private int osVersionInt;
		private String model;
		private String brand;
		private String arch;
		private int screenWidth;
		private int screenHeight;
		private String language;
		private String uniqueId;
		private String imei;
		private String androidId;
		private String cuid; //发给服务器的唯一设备号
		
		/**
		 * Built on the first toJson call and cached, so field changes after that are not
		 * reflected.
		 */
		private JSONObject json;
		
		public DeviceInfo(Context context) {
			collectInfo(context);
		}
		
		/**
		 * Everything sits inside one outer try, so an exception at any step leaves the later
		 * fields at their defaults; for example, if the window manager call throws, the screen
		 * size, imei and cuid stay unset.
		 */
		private void collectInfo(Context context) {
			try {
				// 获得手机很多信息
				osVersion = android.os.Build.VERSION.RELEASE;
				osVersionInt = android.os.Build.VERSION.SDK_INT;
				model = android.os.Build.MODEL;
				brand = android.os.Build.BRAND;
				arch = android.os.Build.CPU_ABI;
				
				Locale locale = Locale.getDefault();
				language = locale.getLanguage();
				
				// 获得AndroidId
				androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
				
				// The unique id is the same value as androidId.
				uniqueId = androidId;
				
				DisplayMetrics dm = new DisplayMetrics();
				WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
				windowManager.getDefaultDisplay().getMetrics(dm);

				// Width is always the shorter side, so the values do not depend on orientation: a
				// landscape 1920x1080 display gives width 1080 and height 1920.
				if (dm.widthPixels > dm.heightPixels) {
					screenWidth = dm.heightPixels;
					screenHeight = dm.widthPixels;
				} else {
					screenWidth = dm.widthPixels;
					screenHeight = dm.heightPixels;
				}

				// 获得IMEI
				boolean canReadPhoneState = context
						.checkCallingOrSelfPermission(
								"android.permission.READ_PHONE_STATE") != PackageManager.PERMISSION_DENIED;
				// Any result other than PERMISSION_DENIED counts as granted; imei stays null when
				// the permission is denied or the platform refuses the read anyway.
				if (canReadPhoneState) {
					TelephonyManager phoneManager = (TelephonyManager) context
							.getSystemService(Context.TELEPHONY_SERVICE);
					// The SecurityException is caught here so a refused read does not skip the
					// cuid step below.
					try {
						imei = phoneManager.getDeviceId();
					} catch (SecurityException e) {
						Logger.debug("StatBasicInfo", "" + e.getMessage());
					}
				}
				
				// 获取设备cuid
				try {
					String deviceid = Settings.System.getString(context.getContentResolver(), "com.baidu.deviceid");
					// cuid is set only when the first setting is non-empty. A missing seed becomes
					// "0", and the seed is reversed after the "|", so deviceid "abc" with seed
					// "123" gives "abc|321".
					if (null != deviceid && !deviceid.equals("")) {
						String seed = Settings.System.getString(context.getContentResolver(), "bd_setting_i");
						if (TextUtils.isEmpty(seed))
							seed = "0";
						String seedString = new StringBuffer(seed).reverse().toString();
						cuid = deviceid + "|" + seedString;
					}
				} catch (Exception e) {
					Logger.debug("StatBasicInfo", "" + e.getMessage());
				}
			} catch (Exception e) {
				Logger.debug("StatBasicInfo", "" + e.getMessage());
			}

		}

		/**
		 * With the platform JSONObject, putting a null value adds no key, so unset fields such as
		 * a null imei are absent from the output.
		 */
		public JSONObject toJson() {

			if (json == null) {
				try {
					json = new JSONObject();
					json.put("osType", osType);
					json.put("osVersion", osVersion);
					json.put("osVersionInt", osVersionInt);
					json.put("model", model);
					json.put("brand", brand);
					json.put("arch", arch);
					json.put("screenWidth", screenWidth);
					json.put("screenHeight", screenHeight);
					json.put("language", language);
					json.put("uniqueId", uniqueId);
					json.put("imei", imei);
					json.put("androidId", androidId);
					json.put("cuid", cuid);
				} catch (Exception e) {
					Logger.debug("StatBasicInfo", "" + e.getMessage());
				}
			}
			return json;
		}
	}
	
	class NetworkState {
		private String networkType;
		private String operatorName;
		private String operator;
		private JSONObject json;

		public NetworkState(Context context) {
			collectInfo(context);
		}

		/**
		 * If a telephony call throws, the operator fields stay null but an already computed
		 * networkType is kept.
		 */
		private void collectInfo(Context context) {
			try {
				networkType = getNetworkType(context);
				operator = ((TelephonyManager) context.getSystemService(context.TELEPHONY_SERVICE)).getNetworkOperator();
				operatorName = ((TelephonyManager) context.getSystemService(context.TELEPHONY_SERVICE)).getNetworkOperatorName();
			} catch (Exception e) {
				Logger.debug("StatBasicInfo", "" + e.getMessage());
			}
		}

		/**
		 * Checks run in order. No manager, or no available active network, gives "NONE". Wi-Fi
		 * connected or connecting gives "WIFI". Mobile connected or connecting gives a generation
		 * label. Anything else gives "".
		 */
		public String getNetworkType(Context context) {
			ConnectivityManager mng = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			String type = "NONE";
			if (null == mng) {
				return type;
			}
			NetworkInfo info = mng.getActiveNetworkInfo();
			if (info == null || !info.isAvailable()) {
				return type;
			}
			NetworkInfo wifiInfo = mng.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (null != wifiInfo) {
				NetworkInfo.State state = wifiInfo.getState();

				if (null != state) {
					if (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING) {
						type = "WIFI";
						return type;
					}
				}
			}
			NetworkInfo gprsInfo = mng.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (null != gprsInfo) {
				NetworkInfo.State state = gprsInfo.getState();
				gprsInfo.getSubtypeName();
				if (null != state) {
					if (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING) {
						// The generation comes from the active network's subtype: LTE maps to
						// "4G", HSPA to "3G", EDGE to "2G", and any unlisted subtype to "UNKNOWN".
						switch (info.getSubtype()) {
						case TelephonyManager.NETWORK_TYPE_1xRTT:
						case TelephonyManager.NETWORK_TYPE_CDMA:
						case TelephonyManager.NETWORK_TYPE_EDGE:
						case TelephonyManager.NETWORK_TYPE_GPRS:
						case TelephonyManager.NETWORK_TYPE_IDEN:
							type = "2G";
							break;
						case TelephonyManager.NETWORK_TYPE_EHRPD:
						case TelephonyManager.NETWORK_TYPE_HSDPA:
						case TelephonyManager.NETWORK_TYPE_HSPA:
						case TelephonyManager.NETWORK_TYPE_HSPAP:
						case TelephonyManager.NETWORK_TYPE_HSUPA:
						case TelephonyManager.NETWORK_TYPE_UMTS:
						case TelephonyManager.NETWORK_TYPE_EVDO_0:
						case TelephonyManager.NETWORK_TYPE_EVDO_A:
						case TelephonyManager.NETWORK_TYPE_EVDO_B:
							type = "3G";
							break;
						case TelephonyManager.NETWORK_TYPE_LTE:
							type = "4G";
							break;
						default:
							type = "UNKNOWN";
							break;
						}
						return type;
					}
				}
			}
			// 有可用网络，但WIFI和移动网络都未连接
			return "";
		}

		/**
		 * Cached like the device JSON, so the network type stays the one seen when the manager was
		 * created.
		 */
		public JSONObject toJson() {
			if (json == null) {
				try {
					json = new JSONObject();
					json.put("operator", operator);
					json.put("operatorName", operatorName);
					json.put("networkType", networkType);
				} catch (Exception e) {
					Logger.debug("StatBasicInfo", "" + e.getMessage());
				}
			}
			return json;
		}
	}
	
	class AppInfo {
		private String appName;
		private String packageName;
		private String versionCode;
		private String versionName;
		private String ak;
		private String sdkVersion;
		private JSONObject json;
		
		public AppInfo(Context context) {
			collectInfo(context);
		}
		
		/**
		 * versionCode is kept as a string, e.g. 42 becomes "42". A failure leaves the later fields
		 * null.
		 */
		private void collectInfo(Context context){
			try {
				packageName = context.getPackageName();
				
				PackageManager manager =  context.getPackageManager();
				PackageInfo info = manager.getPackageInfo(packageName, 0);
				versionName = info.versionName;
				versionCode = "" + info.versionCode;
				
				appName = (String) manager.getApplicationLabel(info.applicationInfo);
				
			} catch (Exception e) {
				Logger.debug("StatBasicInfo", "" + e.getMessage());
			}
		}
		
		/**
		 * Null is ignored, so a key set once cannot be cleared through this setter.
		 */
		public void setAk(String ak) {
			if(ak != null) {
				this.ak = ak;
			}
		}

		public void setSdkVersion(String sdkVersion) {
			if(sdkVersion != null) {
				this.sdkVersion = sdkVersion;
			}
		}
		
		/**
		 * The four base keys are cached, while ak and sdkVersion are put again on every call into
		 * the same returned object, so values set later appear in later reports.
		 */
		public JSONObject toJson() {
			try {
				if(json == null) {
					json = new JSONObject();
					json.put("appName", appName);
					json.put("packageName", packageName);
					json.put("versionCode", versionCode);
					json.put("versionName", versionName);
				}
				
				json.put("ak", ak);
				json.put("sdkVersion", sdkVersion);
				
			} catch (Exception e) {
				Logger.debug("StatBasicInfo", "" + e.getMessage());
			}
			return json;
		}

	};
	
	/**
	 * The collectors run in the constructor, so all device and network reads happen on the thread
	 * that first calls getInstance. The application context is also handed to ContextHolder.
	 */
	private StatInfoManager(Context ctx) {
		context = ctx.getApplicationContext();
		deviceInfo = new DeviceInfo(context);
		networkState = new NetworkState(context);
		appInfo = new AppInfo(context);
		ContextHolder.getInstance().setContext(context);
	}

	/**
	 * As with the reporter, a null context yields null only before the first creation; afterwards
	 * the argument is ignored.
	 */
	public static StatInfoManager getInstance(Context context) {
		if (instance == null) {
			if (context == null) {
				return null;
			}
			instance = new StatInfoManager(context);
		}
		return instance;
	}
	
	
	/**
	 * The outer object is new on each call, but the nested objects are the shared cached instances
	 * from the collectors.
	 */
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		
		try {
			json.put("device", deviceInfo.toJson());
			json.put("network", networkState.toJson());
			json.put("app", appInfo.toJson());
		} catch (Exception e) {
			Logger.debug("StatBasicInfo", "" + e.getMessage());
		}
		
		return json;
	}
	
	public void setAk(String ak) {
		appInfo.setAk(ak);
	}
	
	/**
	 * @param sdkVersion sdk版本号
	 */
	public void setSdkVersion(String sdkVersion) {
		appInfo.setSdkVersion(sdkVersion);
	}

	public String getCurrentVideoUrl() {
		return currentVideoUrl;
	}

	public void setCurrentVideoUrl(String currentVideoUrl) {
		// Null or empty URLs are ignored, so the last non-empty URL stays in place until a new one
		// is set.
		if(currentVideoUrl != null && !currentVideoUrl.equals("")) this.currentVideoUrl = currentVideoUrl;
	}

}
