/*
 * Declares the control surface for DLNA: setup and enabling, device listeners, choosing a renderer
 * and a server, playback, volume and mute control, and browsing a server's content. Most
 * operations return nothing and report their outcome later through a one-method callback passed in
 * with the call. The duration, position, state, track and selection getters, getDeviceMap and
 * getDeviceIP answer synchronously instead. Names from getDeviceMap feed selectRenderDevice, and
 * the chosen ids and names are read back through the getSelected methods.
 */
package com.baidu.cyberplayer.dlna;

import java.util.List;
import java.util.Map;

public interface IDLNAServiceProvider {
    void initialize(String aK, String shareKey);

    public void enableDLNA(IEnableDLNACallBack callBack);

    public void disableDLNA(IDisableDLNACallBack callBack);

    /**
     * Listener registration reports its outcome directly as a boolean rather than through a
     * callback.
     */
    public boolean addEventListener(DLNADeviceEventListener l);

    public boolean addDeviceChangeListener(DLNADeviceChangeListener l);

    /**
     * The name should be one of the keys returned by getDeviceMap. The outcome arrives later
     * through onSelectRenderDevice, not as a return value.
     */
    public void selectRenderDevice(String mediaRenderName, ISelectRendererDeviceCallBack callBack);

    public void setMediaURI(String mediaURI, ISetMediaURICallBack callBack);

    public void play(IPlayCallBack callBack);

    public void pause(IPauseCallBack callBack);

    public void stop(IStopCallBack callBack);

    public void seek(String seekTarget, ISeekCallBack callBack);

    public void getVolume(IGetVolumeCallBack callBack);

    public void setVolume(int volume, ISetVolumeCallBack callBack);

    public void getMuteStat(IGetMuteCallBack callBack);

    public void setMuteStat(boolean mute, ISetMuteCallBack callBack);

    /**
     * These getters return plain String values at once, so callers get no error code or message
     * with them.
     */
    public String getMediaDuration();

    public String getMediaPosition();

    public String getRenderState();

    public void getSupportedProtocols(IGetSupportedProtocolsCallBack callBack);

    public void selectServerDevice(String devId, String searchPath, ISelectServerDeviceCallBack callBack);

    /**
     * browser and browserFileItems take the same paging arguments (objectId, filter,
     * startingIndex, requestedCount, sortCriteria) and differ only in the result, a list of
     * ContentItem versus a list of FileItem in the callback.
     */
    public void browser(String objectId, String filter, int startingIndex, int requestedCount,
            String sortCriteria, IBrowseCallBack callBack);

    public void browserFileItems(String objectId, String filter, int startingIndex, int requestedCount,
            String sortCriteria, IBrowseFileItemsCallBack callBack);

    public void setMediaMetaData(AVMetaData metaData, ISetMediaMetaDataCallBack callBack);

    public void setSubSwitch(boolean bOpened, ISetSubSwitchCallBack callBack);

    public String getTrackName();

    public String getSelectedRenderId();

    public String getSelectedServerId();

    public String getSelectedRenderName();

    public String getSelectedServerName();

    public Map<String, String> getDeviceMap(DLNADeviceType devType);

    /**
     * Takes a udn rather than one of the name keys that getDeviceMap returns.
     */
    public String getDeviceIP(String udn);

    // per-call callbacks: succeeded, then the call's result, the error code and message
    interface IEnableDLNACallBack { void onEnableDLNA(boolean succeeded, int errorCode, String msg); }
    interface IDisableDLNACallBack { void onDisableDLNA(boolean succeeded, int errorCode, String msg); }
    interface ISelectRendererDeviceCallBack { void onSelectRenderDevice(boolean succeeded, int errorCode, String msg); }
    interface ISelectServerDeviceCallBack { void onSelectServerDevice(boolean succeeded, int errorCode, String msg); }
    interface ISetMediaURICallBack { void onSetMediaURI(boolean succeeded, int errorCode, String msg); }
    interface ISetMediaMetaDataCallBack { void onSetMediaMetaData(boolean succeeded, int errorCode, String msg); }
    interface IPlayCallBack { void onPlay(boolean succeeded, int errorCode, String msg); }
    interface IPauseCallBack { void onPause(boolean succeeded, int errorCode, String msg); }
    interface IStopCallBack { void onStop(boolean succeeded, int errorCode, String msg); }
    interface ISeekCallBack { void onSeek(boolean succeeded, int errorCode, String msg); }
    /**
     * Here currentVolume sits between succeeded and errorCode, whereas
     * DLNAActionListener.onGetVolume puts errorCode before currentVolume, so map arguments by
     * position carefully when bridging the two.
     */
    interface IGetVolumeCallBack { void onGetVolume(boolean succeeded, int currentVolume, int errorCode, String msg); }
    interface ISetVolumeCallBack { void onSetVolume(boolean succeeded, int errorCode, String msg); }
    interface IGetMuteCallBack { void onGetMute(boolean succeeded, boolean currentMuteStat, int errorCode, String msg); }
    interface ISetMuteCallBack { void onSetMute(boolean succeeded, int errorCode, String msg); }
    /**
     * protocols arrives as one String, and DLNAActionListener documents the same value as a
     * comma-separated list.
     */
    interface IGetSupportedProtocolsCallBack { void onGetSupportedProtocols(boolean succeeded, String protocols, int errorCode, String msg); }
    interface IBrowseCallBack { void onBrowse(boolean succeeded, List<ContentItem> items, int errorCode, String msg); }
    interface IBrowseFileItemsCallBack { void onBrowseFileItems(boolean succeeded, List<FileItem> items, int errorCode, String msg); }
    interface ISetSubSwitchCallBack { void onSetSubSwitch(boolean succeeded, int errorCode, String msg); }
}
