/*
 * Adds a child count and a searchable flag to ContentItem. Both are plain fields that start at 0
 * and false.
 */
package com.baidu.cyberplayer.dlna;

/**
 * 服务端的目录。
 */
public class ContainerItem extends ContentItem {
    private int childCount;
    private boolean searchable;

    public int getChildCount() { return childCount; }
    public void setChildCount(int childCount) { this.childCount = childCount; }
    public boolean isSearchable() { return searchable; }
    public void setSearchable(boolean searchable) { this.searchable = searchable; }
}
