/*
 * Stand-in for the uni-app runtime: the hooks a plug-in's hooksClass implements; the runtime
 * calls onCreate at app start.
 */
package io.dcloud.feature.uniapp;

import android.app.Application;

public interface UniAppHookProxy {
    void onCreate(Application application);

    void onSubProcessCreate(Application application);
}
