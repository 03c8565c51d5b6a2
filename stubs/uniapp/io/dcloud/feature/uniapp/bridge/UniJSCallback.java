/*
 * Stand-in for the uni-app runtime: a JS callback handed to a module method.
 */
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);
}
