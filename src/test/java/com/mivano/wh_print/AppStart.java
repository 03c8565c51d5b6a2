/*
 * Base for the plug-in's tests. Before each test, restart tears down what the last app left in
 * static state and starts a fresh ExampleHost. call then feeds the host lines in its script
 * syntax, and all and last parse the JSON the host printed. printer and connected add a stub
 * printer and drive setConnectType and connectToBlue.
 */
package com.mivano.wh_print;

import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.mivano.wh_print.TTS.TTSUtils;
import com.mivano.wh_print.bitmap.DZConfigure;
import com.mivano.wh_print.data.SharedPreManager;
import com.mivano.wh_print.example.ExampleHost;
import com.mivano.wh_print.http.WHHttpManager;
import com.mivano.wh_print.printer.BrBle;
import com.mivano.wh_print.printer.BrBluetooth;
import com.mivano.wh_print.printer.BrExecutorConn;
import com.mivano.wh_print.printer.BrExecutorRead;
import com.mivano.wh_print.printer.BrExecutorSearch;
import com.mivano.wh_print.printer.WHPrinterManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import printerstub.StubPrinter;

/**
 * Starts the app with the plug-in as the example host does, each time as a new process.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppStart {
    /**
     * Fixed stub addresses; printer names each one P plus its last two characters, so SPP gets
     * P01.
     */
    protected static final String SPP = "66:22:33:44:55:01";
    protected static final String BLE = "66:22:33:44:55:02";
    protected ExampleHost host;

    @Before
    public void startApp() throws Exception {
        restart();
    }

    /**
     * The old process ends (its threads, connections and port go) and a new one starts.
     */
    protected void restart() throws Exception {
        // Links and thread pools are shut down first, while the old singletons can still reach
        // them. Once the fields below are nulled, those objects could no longer be found.
        WHHttpManager.getInstance().closeListen();
        // getmDefault can be null when the app never used that port type.
        if (BrBluetooth.getmDefault() != null) BrBluetooth.getmDefault().closeConnectedNotSign();
        if (BrBle.getmDefault() != null) BrBle.getmDefault().closeConnectedNotSign();
        BrExecutorConn.shutdown();
        BrExecutorSearch.shutdown();
        BrExecutorRead.shutdown();
        StubPrinter.removeAll();
        // Nulled by reflection because the fields are static and outlive each test.
        // TTSUtils.getInstance, for one, then builds a new object.
        ReflectionHelpers.setStaticField(SharedPreManager.class, "pref", null);
        ReflectionHelpers.setStaticField(SharedPreManager.class, "instance", null);
        ReflectionHelpers.setStaticField(BrBluetooth.class, "mDefault", null);
        ReflectionHelpers.setStaticField(BrBle.class, "mDefault", null);
        ReflectionHelpers.setStaticField(WHPrinterManager.class, "instance", null);
        ReflectionHelpers.setStaticField(TTSUtils.class, "instance", null);
        ReflectionHelpers.setStaticField(WHHttpManager.class, "singletonHttp", null);
        ReflectionHelpers.setStaticField(DZConfigure.class, "instanceConfigure", null);
        host = new ExampleHost();
        host.start();
    }

    protected void call(String line) throws Exception {
        host.line(line);
    }

    protected StubPrinter printer(String mac, boolean ble) throws Exception {
        // Builds a script line such as "printer 66:22:33:44:55:02 P02 ble".
        call("printer " + mac + " P" + mac.substring(15) + (ble ? " ble" : " spp"));
        return StubPrinter.find(mac);
    }

    protected StubPrinter connected(String mac, boolean ble) throws Exception {
        StubPrinter printer = printer(mac, ble);
        // 1 selects BLE and 0 SPP, matching the printer's own link type.
        call("setConnectType " + (ble ? 1 : 0));
        // Single quotes work because fastjson parses the argument leniently.
        call("connectToBlue {'deviceId':'" + mac + "'}");
        return printer;
    }

    /**
     * The JSON of every output line that starts with the prefix, e.g. "callback connectToBlue".
     */
    protected List<JSONObject> all(String prefix) {
        List<JSONObject> list = new ArrayList<>();
        // Holds the synchronized list's lock while iterating, since callbacks and events can add
        // lines from other threads.
        synchronized (host.output) {
            for (String line : host.output) {
                // The trailing space keeps "callback connect" from matching "callback
                // connectToBlue"; the rest of the line must be a JSON object.
                if (line.startsWith(prefix + " ")) list.add(JSON.parseObject(line.substring(prefix.length() + 1)));
            }
        }
        return list;
    }

    protected JSONObject last(String prefix) {
        List<JSONObject> list = all(prefix);
        // Fails the test, naming the prefix, when no such line was printed.
        assertFalse("no " + prefix, list.isEmpty());
        return list.get(list.size() - 1);
    }

    /**
     * A PNG of width x height, white with a black block in its top left quarter.
     */
    protected static String png(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        // For 8 by 8 this blackens x and y from 0 to 3, a 4 by 4 block.
        for (int x = 0; x < width / 2; x++) for (int y = 0; y < height / 2; y++) bitmap.setPixel(x, y, Color.BLACK);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        // NO_WRAP keeps the text on one line, so it fits inside a single script line.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    protected static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        // Two upper-case digits per byte, so {0x1B, 0x40} gives "1B40".
        for (byte b : bytes) sb.append(String.format("%02X", b));
        return sb.toString();
    }
}
