package com.baidu.cyberplayer.dlna;

/**
 * 定义了DLNA设备的类型，MEDIA_SERVER表示服务端；MEDIA_RENDERER表示播放端。
 */
public enum DeviceType {
    /**
     * DLNA的服务端。
     */
    MEDIA_SERVER,
    /**
     * DLNA的播放端。
     */
    MEDIA_RENDERER
}
