/*
 * Eight event kinds, each delivered with a string value by onEventReceived.
 */
package com.baidu.cyberplayer.dlna;

/**
 * DLNADeviceEventListener收到的事件类型。
 */
public enum DLNAEventType {
    RENDER_STATE_UPDATE,
    POSITION_UPDATE,
    DURATION_UPDATE,
    SOURCE_CHANGE,
    SYNC_SUCCESS,
    RENDER_TIMEOUT,
    SERVER_TIMEOUT,
    CONTENT_DIRECTORY_UPDATE
}
