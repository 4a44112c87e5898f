package com.baidu.cyberplayer.dlna;

import com.baidu.cyberplayer.utils.DlnaDispatcher;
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
    private DlnaDispatcher dispatcher;

    private DLNAManager() {
        dispatcher = new DlnaDispatcher();
        // Each handler is registered on the same dispatcher when the instance is built, so all of
        // them are in place before getInstance returns.
        dispatcher.registry().register(new bv());
        dispatcher.registry().register(new bt());
        dispatcher.registry().register(new bu());
        dispatcher.registry().register(new bw());
        dispatcher.registry().register(new bq());
    }

    public static DLNAManager getInstance() {
        if (null == instance) {
            instance = new DLNAManager();
        }

        return instance;
    }
}
