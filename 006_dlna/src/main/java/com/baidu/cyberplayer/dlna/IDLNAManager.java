package com.baidu.cyberplayer.dlna;

/**
 * The type DLNAManager is handed out as; nothing is called on it.
 */
public interface IDLNAManager {
}
