/*
 * Holds the single local HTTP server and the settings it starts with. Callers set the asset
 * manager, the cnchar path and the debug flag. ListenPort then builds a WHHttpSever bound to
 * localhost on the given port, copies those settings into it, starts it and reports the outcome to
 * a uni-app JS callback as {state, msg}. Settings changed after ListenPort take effect only on the
 * next ListenPort call.
 */
package com.mivano.wh_print.http;

import android.content.Context;
import android.content.res.AssetManager;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

public class WHHttpManager {


    WHHttpSever httpSever = null;
    AssetManager assetManager = null;

    private boolean debugPath = false;
    String cnCharPath = "cnchar-data/";
    private Context appContext = null;
    /**
     * Clearing the field makes isRun return false and lets ListenPort build a fresh server.
     */
    public  void closeListen(){
        if(httpSever!=null){
            httpSever.closeAllConnections();
            httpSever.stop();
            httpSever = null;
        }
    }

    private static volatile WHHttpManager singletonHttp = null;

    private WHHttpManager() {
    }

    public static WHHttpManager getInstance() {
        if (singletonHttp == null) {
            synchronized (WHHttpManager.class) {
                if (singletonHttp == null) {
                    singletonHttp = new WHHttpManager();
                }
            }
        }
        return singletonHttp;
    }
    public boolean isRun(){
        if(httpSever==null){
            return false;
        }
        return  httpSever.isAlive();
    }
    public void initAssetManager(AssetManager as){
        assetManager = as;

    }
    public void initDataFile(){
    }
    public void initAppContext(Context ctx){
        appContext = ctx;
    }
    public void setDebugPathState(boolean b) {
        debugPath = b;

    }
    public void ListenPort(int port,  UniJSCallback callback){
        String strMsg = "";
        int ret = 0;
        if(httpSever!=null){
            // A running server is stopped first, so a second call, even with the same port,
            // restarts it.
            closeListen();
        }
        if(httpSever==null) httpSever = new WHHttpSever("localhost",port);
        httpSever.setCnCharPath(cnCharPath);
        httpSever.asset = assetManager;
        httpSever.setDebugPath(debugPath);
        try {
            // start throws, for example when the port cannot be bound; the catch turns that into
            // state 0 with the exception text.
            httpSever.start();
            ret =  1;
            strMsg = "";
        } catch (Exception e) {
            ret = 0;
            strMsg = e.toString();
            System.out.print(e);

        }
        if(null!=callback) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("state", ret);
            // state 1 carries a fixed success message; state 0 carries the exception text.
            if(1==ret) {
                jsonObject.put( "msg","初始化成功");
            }else{
                jsonObject.put("msg",strMsg);
            }
            callback.invoke(jsonObject);
        }
    }

    public void setCnCharPath(String cnCharPath){
        this.cnCharPath = cnCharPath;
    }

}
