package com.baidu.cyberplayer.dlna;

/**
 * DLNA播放控制回调接口，当DLNA接口调用之后，会回调该接口。
 */
public interface DLNAActionListener {
    /**
     * Values 0 and below are results of this library's own calls: zero is success, and each
     * negative value names one kind of failure.
     */
    int ACTION_SUCCESS = 0;
    int ACTION_FAILURE = -1;
    int ACTION_INVALID_RENDER = -2;
    int ACTION_NULL_POINTER = -3;
    int ACTION_AUTH_ERROR = -4;
    int ACTION_INVALID_SERVER = -5;

    /**
     * The codes from here on mirror the HTTP status numbers they are named after, such as 206 for
     * a partial response and 416 for a bad range.
     */
    int CONTINUE = 100;
    int OK = 200;
    int PARTIAL_CONTENT = 206;
    int BAD_REQUEST = 400;
    int INVALID_RANGE = 416;
    int INTERNAL_SERVER_ERROR = 500;
    /**
     * The codes 401 to 501 below reuse numbers that HTTP gives other meanings, so an errorCode in
     * this block cannot be read as an HTTP status alone.
     */
    int INVALID_ACTION = 401;
    int INVALID_ARGS = 402;
    int OUT_OF_SYNC = 403;
    int INVALID_VAR = 404;
    /**
     * 412 is the HTTP number for a failed precondition, and 501 is used here for a failed action.
     */
    int PRECONDITION_FAILED = 412;
    int ACTION_FAILED = 501;

    /**
     * 调用enableDLNA后的回调，表MediaServer是否建立成功。
     * @param succeeded 成功代表DLANService成功建立，好友可以发现；失败代表DLANService建立失败，好友无法发现
     * @param errorCode 错误码
     * @param msg 错误提示消息
     */
    void onEnableDLNA(boolean succeeded, int errorCode, String msg);

    /**
     * 调用disableDLNA后的回调，表MediaServer停止结果。
     * @param succeeded 成功代表DLANService停止服务成功，好友无法发现；失败代表DLANService停止服务失败
     * @param errorCode 错误码
     * @param msg 错误提示消息
     */
    void onDisableDLNA(boolean succeeded, int errorCode, String msg);

    /**
     * 调用selectRenderDevice后的回调。
     * @param succeeded 成功代表选定设备成功，失败表示选定设备失败
     * @param errorCode 错误码
     * @param msg 错误提示消息
     */
    void onSelectRenderDevice(boolean succeeded, int errorCode, String msg);

    /**
     * 调用setMediaURI后的回调。
     * @param succeeded 成功表示切片可以进行播放，失败表示切片无法播放
     * @param errorCode 错误码
     * @param msg 错误提示消息
     */
    void onSetMediaURI(boolean succeeded, int errorCode, String msg);

    /**
     * 调用play后的回调。
     * @param succeeded 成功表示选定的好友正在进行切片播放，失败表示播放错误
     * @param errorCode 错误码
     * @param msg 错误提示消息
     */
    void onPlay(boolean succeeded, int errorCode, String msg);

    /**
     * 调用pause后的回调。
     * @param succeeded 成功表示选定的好友正在暂停播放切片，失败表示暂停播放错误
     * @param errorCode 错误码
     * @param msg 错误提示消息
     */
    void onPause(boolean succeeded, int errorCode, String msg);

    /**
     * 调用stop后的回调。
     * @param succeeded 成功表示选定的好友正在停止播放切片，失败表示停止播放错误
     * @param errorCode 错误码
     * @param msg 错误提示消息
     */
    void onStop(boolean succeeded, int errorCode, String msg);

    /**
     * 调用seek后的回调。
     * @param succeeded 成功表示选定的好友正在seek切片，失败表示播放错误
     * @param errorCode 错误码
     * @param msg 错误提示消息
     */
    void onSeek(boolean succeeded, int errorCode, String msg);

    /**
     * 调用getVolume后的回调，返回选定好友的音量值。
     * @param succeeded 成功表示获取volume值成功，失败表示获取volume值失败
     * @param errorCode 错误码
     * @param currentVolume 当前Volume值
     * @param msg 错误提示消息
     */
    void onGetVolume(boolean succeeded, int errorCode, int currentVolume, String msg);

    /**
     * 调用setVolume后的回调。
     * @param succeeded 成功表示设置音量成功，失败表示设置音量失败
     * @param errorCode 错误码
     * @param msg 错误提示消息
     */
    void onSetVolume(boolean succeeded, int errorCode, String msg);

    /**
     * 调用getMuteStat后的回调。
     * @param succeeded 成功表示设置获取静音时状态成功，失败表示获取静音状态失败
     * @param errorCode 错误码
     * @param currentMuteStat 静音状态，true代表静音处于打开状态；false代表静音处于关闭状态；
     * @param msg 错误提示消息
     */
    void onGetMute(boolean succeeded, boolean currentMuteStat, int errorCode, String msg);

    /**
     * 调用setMuteStat后的回调。
     * @param succeeded 成功表示静音设置成功，失败表示静音设置失败
     * @param errorCode 错误码
     * @param msg 错误提示消息
     */
    void onSetMute(boolean succeeded, int errorCode, String msg);

    /**
     * 调用getSupportedProtocols后的回调。
     * @param succeeded 成功表示获取播放切片支持协议列表成功，else获取播放切片支持协议列表 失败
     * @param protocols ,分割的协议列表。
     * @param errorCode 错误码
     * @param msg 错误提示消息
     */
    void onGetSupportedProtocols(boolean succeeded, String protocols, int errorCode, String msg);
}
