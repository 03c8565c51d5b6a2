/*
 * Each test drives a failing case through the host and checks the state, msg or code that the JS
 * side got in the last callback or myEvent event.
 */
package com.mivano.wh_print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothStatusCodes;
import android.speech.tts.TextToSpeech;

import com.alibaba.fastjson.JSONObject;
import com.mivano.wh_print.TTS.TTSUtils;
import com.mivano.wh_print.printer.BrBle;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import printerstub.StubPrinter;

/**
 * The error answers the JS side gets.
 */
public class JobErrorsTest extends AppStart {

    @Test
    public void getGrayBitmapRejectsMissingImageAndWidth() throws Exception {
        // The three calls cover a missing image, a missing canvasWidth, and an empty canvasWidth,
        // which gets its own message.
        call("getGrayBitmap {'canvasWidth':80}");
        assertEquals(0, last("callback getGrayBitmap").getIntValue("state"));
        call("getGrayBitmap {'base64':'" + png(8, 8) + "'}");
        assertEquals("canvasWidth为空", last("callback getGrayBitmap").getString("msg"));
        call("getGrayBitmap {'base64':'" + png(8, 8) + "','canvasWidth':''}");
        assertEquals("canvasWidth为0", last("callback getGrayBitmap").getString("msg"));
    }

    @Test
    public void connectFailures() throws Exception {
        call("ListenToBlue");
        call("connectToBlue {}");
        assertEquals("deviceId为空", last("callback connectToBlue").getString("msg"));
        call("setConnectType 0");
        // The printer is added and then removed, so the address is well formed but nothing
        // answers. The failure is reported twice, in the callback and as event 1013.
        printer(SPP, false);
        StubPrinter.removeAll();
        call("connectToBlue {'deviceId':'" + SPP + "'}");
        assertEquals(0, last("callback connectToBlue").getIntValue("state"));
        assertEquals(1013, last("event myEvent").getIntValue("code"));
        call("setConnectType 1");
        // A short address fails the BLE address check with event 1033.
        call("connectToBlue {'deviceId':'66:22:33'}");
        assertEquals(0, last("callback connectToBlue").getIntValue("state"));
        JSONObject event = last("event myEvent");
        assertEquals(1033, event.getIntValue("code"));
        assertEquals("bad mac address!", event.getString("msg"));
        // A well-formed address with no stub printer behind it; the GATT that was opened for it
        // must end up closed.
        call("connectToBlue {'deviceId':'66:22:33:44:55:09'}");
        assertEquals(0, last("callback connectToBlue").getIntValue("state"));
        assertTrue(shadowOf((BluetoothGatt) ReflectionHelpers.getField(BrBle.getmDefault(), "mGatt")).isClosed());
    }

    @Test
    public void writeToBlueFailures() throws Exception {
        call("setConnectType 0");
        // Not connected yet, which gives -1, unlike the 0 for bad data once connected.
        call("writeToBlue {'base64':'" + png(8, 8) + "'}");
        assertEquals(-1, last("callback writeToBlue").getIntValue("state"));
        connected(SPP, false);
        call("writeToBlue {'base64':''}");
        assertEquals(0, last("callback writeToBlue").getIntValue("state"));
        // Base64 text that does not convert to an image gets the message asserted below.
        call("writeToBlue {'base64':'bm90IGFuIGltYWdl'}");
        assertEquals("图片数据转换为空", last("callback writeToBlue").getString("msg"));
    }

    @Test
    public void blePrintFailsWhenAWriteIsRejected() throws Exception {
        connected(BLE, true);
        BluetoothGatt gatt = ReflectionHelpers.getField(BrBle.getmDefault(), "mGatt");
        // Every characteristic write now returns the busy code, so the job must fail with state 0.
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        call("writeToBlue {'base64':'" + png(8, 8) + "'}");
        assertEquals(0, last("callback writeToBlue").getIntValue("state"));
    }

    @Test
    public void speechEngineThatFailedSpeaksNothing() throws Exception {
        // Calls onInit directly as if the engine had failed. start already reported SUCCESS, so
        // this overrides it.
        TTSUtils.getInstance().onInit(TextToSpeech.ERROR);
        call("speakState");
        assertEquals(0, last("callback speakState").getIntValue("state"));
        // Speaking is refused with state 0 as well.
        call("speakText 'hi'");
        assertEquals(0, last("callback speakText").getIntValue("state"));
    }

    @Test
    public void searchWithBluetoothOffFails() throws Exception {
        // Turns the adapter off after start turned it on, so the search is refused.
        BluetoothAdapter.getDefaultAdapter().disable();
        call("searchSPPDevices 100");
        assertEquals(0, last("callback searchSPPDevices").getIntValue("state"));
    }
}
