package com.baidu.cyberplayer.utils;

/**
 * The SDK's version, which CyberPlayer logs beside the core's version and hands to the statistics.
 */
public class VersionManager {
    // the SDK version BVideoView reports as SDK_VERSION
    private static final String CURRENT_VERSION = "1.17.1";

    private static VersionManager instance = null;

    /**
     * Created lazily under the class lock. It holds nothing but the constant.
     */
    public static synchronized VersionManager getInstance() {
        if (instance == null) {
            instance = new VersionManager();
        }
        return instance;
    }

    public String getCurrentVersion() {
        return CURRENT_VERSION;
    }
}
