/*
 * Stand-in for the uni-app host's page instance (the host program is not rebuilt here): it holds
 * the Context of the page that calls the module.
 */
package io.dcloud.feature.uniapp.common;

import android.content.Context;

public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
