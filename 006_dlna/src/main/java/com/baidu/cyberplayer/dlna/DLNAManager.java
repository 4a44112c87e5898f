/*
 * Keeps one shared manager that owns a dispatcher whose registry gets five handlers at
 * construction. The private constructor means instances come only from getInstance.
 */
package com.baidu.cyberplayer.dlna;

import com.baidu.cyberplayer.utils.DlnaDispatcher;
import com.baidu.cyberplayer.utils.DlnaHandler1;
import com.baidu.cyberplayer.utils.DlnaHandler2;
import com.baidu.cyberplayer.utils.DlnaHandler3;
import com.baidu.cyberplayer.utils.DlnaHandler4;
import com.baidu.cyberplayer.utils.DlnaHandler5;

public class DLNAManager implements IDLNAManager {
    private static DLNAManager instance = null;
    private DlnaDispatcher dispatcher;

    private DLNAManager() {
        dispatcher = new DlnaDispatcher();
        dispatcher.registry().register(new DlnaHandler1());
        dispatcher.registry().register(new DlnaHandler2());
        dispatcher.registry().register(new DlnaHandler3());
        dispatcher.registry().register(new DlnaHandler4());
        dispatcher.registry().register(new DlnaHandler5());
    }

    /**
     * Builds the manager only while the static field is still null, so later calls return the
     * object, dispatcher and handlers made by the first call.
     */
    public static DLNAManager getInstance() {
        if (null == instance) {
            instance = new DLNAManager();
        }

        return instance;
    }
}
