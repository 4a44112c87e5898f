package com.baidu.cyberplayer.core;

import android.content.Context;

/**
 * Finds the host app's resource ids by name, in the package of the given context.
 */
class ResourceFinder {
    private final Context context;

    ResourceFinder(Context context) {
        this.context = context;
    }

    /** @return the id resource's value, or 0 when the app has no id of that name */
    public int findId(String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }
}
