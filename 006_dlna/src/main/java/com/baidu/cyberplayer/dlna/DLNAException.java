/*
 * A checked exception that carries only a message, with no cause.
 */
package com.baidu.cyberplayer.dlna;

/**
 * 控制点查询动作失败时抛出，错误码已交给DLNAErrorListener。
 */
public class DLNAException extends Exception {
    public DLNAException(String message) {
        super(message);
    }
}
