package com.baidu.cyberplayer.dlna;

import java.util.List;

public interface IDLNAServiceProvider {
    void initialize(String aK, String shareKey);

    public void enableDLNA();

    public void disableDLNA();

    /**
     * The boolean result reports whether the listener was registered. The interface does not say
     * whether a listener added twice is called twice.
     */
    public boolean addActionCallBack(DLNAActionListener l);

    public boolean addEventListener(DLNADeviceEventListener l);

    public boolean addDeviceChangeListener(DLNADeviceChangeListener l);

    public List<String> getRenderList();

    /**
     * The name should be one of the entries returned by getRenderList. The outcome arrives later
     * through onSelectRenderDevice, not as a return value.
     */
    public void selectRenderDevice(String mediaRenderName);

    public void setMediaURI(String mediaURI);

    public void play();

    public void pause();

    public void stop();

    /**
     * The seek target is passed as a String with no format enforced here.
     */
    public void seek(String seekTarget);

    public void getVolume();

    public void setVolume(int volume);

    public void getMuteStat();

    public void setMuteStat(boolean mute);

    public String getMediaDuration();

    public String getMediaPosition();

    public String getRenderState();

    public void getSupportedProtocols();
}
