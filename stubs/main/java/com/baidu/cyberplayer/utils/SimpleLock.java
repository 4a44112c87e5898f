// Stand-in: the renamed UPnP stack's mutex (org.cybergarage.util.Mutex).
package com.baidu.cyberplayer.utils;

import org.cybergarage.util.Mutex;

public class SimpleLock extends Mutex {
}
