/*
 * A single-method interface, so a lambda can implement it.
 */
package com.baidu.cyberplayer.dlna;

/**
 * 控制点动作失败时的回调，收到UPnP错误码与错误描述。
 */
public interface DLNAErrorListener {
    void OnError(int code, String message);
}
