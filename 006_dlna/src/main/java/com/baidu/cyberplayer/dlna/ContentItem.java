/*
 * The base for browse results, with a type tag, object and parent ids and a title, all settable
 * without checks. ContainerItem, FileItem and ResourceItem extend it. contentType stays null until
 * it is set, so it is not tied to the subclass.
 */
package com.baidu.cyberplayer.dlna;

/**
 * 浏览服务端得到的内容项：目录、文件或文件附带的资源。
 */
public class ContentItem {
    /**
     * One constant for each kind of item that extends this class.
     */
    public enum ContentType {
        CONTAINER_ITEM,
        FILE_ITEM,
        RESOURCE_ITEM
    }

    private ContentType contentType;
    private String objectId;
    private String parentId;
    private String title;

    public ContentType getContentType() { return contentType; }
    public void setContentType(ContentType contentType) { this.contentType = contentType; }
    public String getObjectId() { return objectId; }
    public void setObjectId(String objectId) { this.objectId = objectId; }
    public String getParentId() { return parentId; }
    public void setParentId(String parentId) { this.parentId = parentId; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
}
