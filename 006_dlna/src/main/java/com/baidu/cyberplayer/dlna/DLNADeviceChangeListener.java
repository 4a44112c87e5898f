package com.baidu.cyberplayer.dlna;

/**
 * DLNA设备变化监听器，当有DLNA服务端或者播放端设备接入或者离开时会收到通知。
 */
public interface DLNADeviceChangeListener {
    /**
     * 当有一新的DLNA设备接入网络时收到通知。
     *
     * @param type 表示设备类型，DLNA服务端或者播放端设备。
     * @param did  表示一新的DLNA设备的标识。
     */
    void onDeviceAdded(DeviceType type, String did);

    /**
     * 当有一DLNA设备离开网络时收到通知。
     *
     * @param type 表示设备类型，DLNA服务端或者播放端设备。
     * @param did  表示一DLNA设备的标识。
     */
    void onDeviceRemoved(DeviceType type, String did);
}
