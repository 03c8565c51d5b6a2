/*
 * Runs at app start and hands the Application to each of the plug-in's singletons: preferences,
 * printer manager, speech engine and HTTP manager.
 */
package com.mivano.wh_print;

import android.app.Application;

import com.mivano.wh_print.TTS.TTSUtils;
import com.mivano.wh_print.bitmap.DZConfigure;
import com.mivano.wh_print.data.SharedPreManager;
import com.mivano.wh_print.http.WHHttpManager;
import com.mivano.wh_print.printer.WHPrinterManager;

import io.dcloud.feature.uniapp.UniAppHookProxy;

/**
 * The plug-in's hooks class: the uni-app runtime calls onCreate at app start.
 */
public class WHPrintAppProxy implements UniAppHookProxy {

    @Override
    public void onCreate(Application application) {
        // Preferences are opened first because the last step reads the saved connection mode from
        // them.
        SharedPreManager.getInstance().InitSharePre(application);
        WHPrinterManager.getInstance().initManager(application);
        TTSUtils.getInstance().init(application);
        WHHttpManager.getInstance().initAssetManager(application.getAssets());
        WHHttpManager.getInstance().initAppContext(application);
        // 恢复保存的连接方式
        DZConfigure.instance().setUseBLE(SharedPreManager.getInstance().isUseBle());
    }

    /**
     * Nothing is set up for subprocesses.
     */
    @Override
    public void onSubProcessCreate(Application application) {
    }
}
