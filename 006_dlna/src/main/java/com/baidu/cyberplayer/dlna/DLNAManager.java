package com.baidu.cyberplayer.dlna;

import com.baidu.cyberplayer.utils.aV;
import com.baidu.cyberplayer.utils.bq;
import com.baidu.cyberplayer.utils.bt;
import com.baidu.cyberplayer.utils.bu;
import com.baidu.cyberplayer.utils.bv;
import com.baidu.cyberplayer.utils.bw;

/**
 * This is a lazy singleton. The null check and assignment have no locking, so two threads calling
 * getInstance at the same moment can each build a separate instance.
 */
public class DLNAManager implements IDLNAManager {
    private static DLNAManager instance = null;
    private aV dispatcher;

    private DLNAManager() {
        dispatcher = new aV();
        // Each handler is registered on the same dispatcher when the instance is built, so all of
        // them are in place before getInstance returns.
        dispatcher.a_19().a(new bv());
        dispatcher.a_19().a(new bt());
        dispatcher.a_19().a(new bu());
        dispatcher.a_19().a(new bw());
        dispatcher.a_19().a(new bq());
    }

    public static DLNAManager getInstance() {
        if (null == instance) {
            instance = new DLNAManager();
        }

        return instance;
    }
}
