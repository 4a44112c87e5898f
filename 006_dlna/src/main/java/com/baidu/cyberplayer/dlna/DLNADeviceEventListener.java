package com.baidu.cyberplayer.dlna;

/**
 * DLNA事件监听器：播放状态、进度、时长、内容目录变化与设备超时。
 */
public interface DLNADeviceEventListener {
    /**
     * @param type  事件类型
     * @param value 事件值，如 HH:mm:ss 进度、播放状态或曲目标题
     */
    void onEventReceived(DLNAEventType type, String value);
}
