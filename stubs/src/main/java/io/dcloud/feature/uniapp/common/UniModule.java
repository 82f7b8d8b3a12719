/*
 * Stand-in for the uni-app host's module base class (the host program is not rebuilt here): the
 * host creates the module and sets mUniSDKInstance before it calls a method.
 */
package io.dcloud.feature.uniapp.common;

public abstract class UniModule {
    public UniSDKInstance mUniSDKInstance;
}
