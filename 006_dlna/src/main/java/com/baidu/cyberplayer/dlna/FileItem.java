/*
 * A file entry from a browse. It adds a date, a size, protocol info, a MIME type, a resource URL
 * and at most one attached ResourceItem to ContentItem. All are plain settable fields without
 * checks.
 */
package com.baidu.cyberplayer.dlna;

/**
 * 服务端的文件，可带一个附属资源（如字幕）。
 */
public class FileItem extends ContentItem {
    private String date;
    private String protocolInfo;
    private String resURL;
    /**
     * A long, so sizes past the int range fit; it is 0 until set.
     */
    private long size;
    private String mimeType;
    /**
     * Null until set, and it holds one attached resource at most.
     */
    private ResourceItem resItem;

    public String getDate() { return date; }
    public void setDate(String date) { this.date = date; }
    public String getProtocolInfo() { return protocolInfo; }
    public void setProtocolInfo(String protocolInfo) { this.protocolInfo = protocolInfo; }
    public String getResURL() { return resURL; }
    public void setResURL(String resURL) { this.resURL = resURL; }
    public long getSize() { return size; }
    public void setSize(long size) { this.size = size; }
    public String getMimeType() { return mimeType; }
    public void setMimeType(String mimeType) { this.mimeType = mimeType; }
    public ResourceItem getResItem() { return resItem; }
    public void setResItem(ResourceItem resItem) { this.resItem = resItem; }
}
