/*
 * Four device kinds: a generic server and renderer, plus two vendor-specific ones.
 */
package com.baidu.cyberplayer.dlna;

/**
 * getDeviceMap按类型列出设备：服务端、播放端，以及百度路由器服务端与百度电视播放端。
 */
public enum DLNADeviceType {
    MEDIA_SERVER,
    MEDIA_RENDERER,
    MEDIA_SERVER_BAIDU_MINI_ROUTER,
    MEDIA_RENDER_BAIDU_TV
}
