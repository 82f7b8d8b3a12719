/*
 * Stand-in for the uni-app host's callback type (the host program is not rebuilt here): the host
 * hands the module one of these, and invoke passes a value back to JavaScript.
 */
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);
}
