/*
 * An attached resource entry held in FileItem.resItem. It adds protocol info, a URL and a format
 * string to ContentItem, and each stays null until set.
 */
package com.baidu.cyberplayer.dlna;

/**
 * 文件附带的资源，如字幕。
 */
public class ResourceItem extends ContentItem {
    private String protocolInfo;
    private String resURL;
    private String format;

    public String getProtocolInfo() { return protocolInfo; }
    public void setProtocolInfo(String protocolInfo) { this.protocolInfo = protocolInfo; }
    public String getResURL() { return resURL; }
    public void setResURL(String resURL) { this.resURL = resURL; }
    public String getFormat() { return format; }
    public void setFormat(String format) { this.format = format; }
}
