/*
 * Stand-in for the uni-app runtime: the page instance a module is bound to. Global events go to
 * the listener that the host sets, and app paths resolve against the app's www folder on disk.
 */
package io.dcloud.feature.uniapp;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.util.Map;
import java.util.function.BiConsumer;

public class UniSDKInstance {
    private final Context context;
    private BiConsumer<String, Map<String, Object>> globalEventListener;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void setGlobalEventListener(BiConsumer<String, Map<String, Object>> listener) {
        globalEventListener = listener;
    }

    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        if (globalEventListener != null) {
            globalEventListener.accept(eventName, params);
        }
    }

    /**
     * "a/b.json" gives file:///data/.../files/www/a/b.json; "" gives the www folder with a
     * trailing slash.
     */
    public Uri rewriteUri(Uri uri, String type) {
        String path = uri.getPath() == null ? "" : uri.getPath();
        File www = new File(context.getFilesDir(), "www");
        return Uri.parse("file://" + www.getAbsolutePath() + "/" + path);
    }
}
