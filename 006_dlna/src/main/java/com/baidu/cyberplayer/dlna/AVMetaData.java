/*
 * A plain mutable holder with one getter and one setter per field and no checks. The strings stay
 * null and scriptOpened stays false until they are set. DlnaExample fills the video URL, title and
 * script URL before passing the object to setMediaData.
 */
package com.baidu.cyberplayer.dlna;

/**
 * 推送给播放端的媒体信息：视频地址、MIME类型、标题，以及弹幕/字幕脚本地址与开关。
 */
public class AVMetaData {
    private String videoURL;
    private String mimeType;
    private String title;
    private String scriptURL;
    private String scriptMimeType;
    /**
     * Starts false and changes only through setScriptOpened.
     */
    private boolean scriptOpened;

    public String getVideoURL() { return videoURL; }
    public void setVideoURL(String videoURL) { this.videoURL = videoURL; }
    public String getMimeType() { return mimeType; }
    public void setMimeType(String mimeType) { this.mimeType = mimeType; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getScriptURL() { return scriptURL; }
    public void setScriptURL(String scriptURL) { this.scriptURL = scriptURL; }
    public String getScriptMimeType() { return scriptMimeType; }
    public void setScriptMimeType(String scriptMimeType) { this.scriptMimeType = scriptMimeType; }
    public boolean getScriptOpened() { return scriptOpened; }
    public void setScriptOpened(boolean scriptOpened) { this.scriptOpened = scriptOpened; }
}
