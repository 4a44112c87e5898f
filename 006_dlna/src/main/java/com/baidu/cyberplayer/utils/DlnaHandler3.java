package com.baidu.cyberplayer.utils;

/**
 * A handler that DLNAManager registers on its dispatcher; nothing more is called on it.
 */
public class DlnaHandler3 {
}
