/*
 * Wraps one process-wide SharedPreferences file behind a lazily created singleton, with typed
 * GetData/SaveData overloads and named accessors for the BLE, cutter and feed-length settings.
 * InitSharePre must be called with a Context before anything is stored. Until then every getter
 * returns the default it was given and every save is dropped without notice. Saves use apply, so
 * new values are visible in memory at once and reach disk later.
 */
package com.mivano.wh_print.data;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreManager {

    /**
     * Static and shared by all callers; it is set by the first successful InitSharePre and never
     * replaced afterwards.
     */
    private static volatile SharedPreferences pref = null;

    private static volatile SharedPreManager instance = null;

    private SharedPreManager() {
    }


    /**
     * Double-checked locking: the volatile field lets other threads see the fully built instance
     * without taking the lock on each call.
     */
    public static SharedPreManager getInstance() {
        if (instance == null) {
            synchronized (SharedPreManager.class) {
                if (instance == null) {
                    instance = new SharedPreManager();
                }
            }
        }
        return instance;
    }

    public void InitSharePre(Context context) {

        // Only the first context is used; later calls with another context leave the open file
        // unchanged.
        if (pref == null) {
            pref = context.getSharedPreferences(CommString.prefName, Context.MODE_PRIVATE);

        }
    }


    public boolean isUseBle(){
        return GetData(CommString.UseBLE,false);
    }
    public void saveUseBLE(boolean useBLE){
        SaveData(CommString.UseBLE,useBLE);
    }

    public boolean isPrintCutter(){
      // With no stored value the cutter is reported as on; the half cutter below defaults to on as
      // well.
      return   GetData(CommString.PrintCutter,true);

    }
    public void savePrintCutter(boolean printCutter){
        SaveData(CommString.PrintCutter,printCutter);
    }
    public boolean isHalfCutter(){
        return   GetData(CommString.PrintHalfCutter,true);
    }
    public void saveHalfCutter(boolean halfCutter){
        SaveData(CommString.PrintHalfCutter,halfCutter);
    }
    public int getFeedPaperLength(){
        // With no stored value the feed length is 110.
        return     GetData(CommString.FeedPaperLength,110);
    }
    public void saveFeedPaperLength(int feedPaperLength){
        SaveData(CommString.FeedPaperLength,feedPaperLength);
    }

    public   String GetData(String key, String defaultvalue) {

        if (pref != null) {
            return pref.getString(key, defaultvalue);
        } else {
            return defaultvalue;
        }

    }
    public   Boolean GetData(String key, Boolean defaultvalue) {

        if (pref != null) {
            return pref.getBoolean(key, defaultvalue);
        } else {
            return defaultvalue;
        }

    }
    /**
     * As with the other overloads, SharedPreferences throws ClassCastException if the key was
     * stored with a different type.
     */
    public  int GetData(String key, int defaultvalue) {

        if (pref != null) {
            return pref.getInt(key, defaultvalue);
        } else {
            return defaultvalue;
        }

    }

    public  void SaveData(String key, String value) {

        if (pref != null) {

            SharedPreferences.Editor editor = pref.edit();

            editor.putString(key, value);

            // apply returns at once and reports no disk-write failure.
            editor.apply();

        }

    }

    public  void SaveData(String key, int value) {

        if (pref != null) {

            SharedPreferences.Editor editor = pref.edit();

            editor.putInt(key, value);

            editor.apply();

        }

    }

    public  void SaveData(String key, Boolean value) {

        if (pref != null) {

            SharedPreferences.Editor editor = pref.edit();

            editor.putBoolean(key, value);

            editor.apply();

        }

    }
}
