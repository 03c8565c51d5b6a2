/*
 * Runs each plug-in job end to end by sending text commands through the AppStart base class, then
 * asserting on what came back. Results are looked up as JSON objects by labels such as "callback
 * writeToBlue" or "event myEvent", using the last match or all of them, and returned values are
 * checked as lines in host.output. restart() sits between a setting and its read wherever the test
 * checks what outlives a new start. Printers are StubPrinter devices, so print tests compare the
 * exact hex bytes a printer kept. Bluetooth, speech and permission tests read the Robolectric
 * shadows.
 */
package com.mivano.wh_print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.speech.tts.TextToSpeech;

import com.alibaba.fastjson.JSONObject;
import com.mivano.wh_print.bitmap.DZConfigure;
import com.mivano.wh_print.printer.BrBle;
import com.mivano.wh_print.printer.BrBluetooth;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;

import printerstub.StubPrinter;

/**
 * One test a job, through the hooks class and the module as the example host joins them.
 */
public class JobsTest extends AppStart {

    @Test
    public void settingsAreSavedAcrossAStart() throws Exception {
        call("getFeedPaperLength");
        // Before anything is set, the feed length is 110. That is the 0x6E seen in every default
        // receipt footer below.
        assertEquals(110, last("callback getFeedPaperLength").getIntValue("type"));
        call("setFeedPaperLength 200");
        call("setHalfCutter 0");
        call("setPrintAfterCutter 0");
        // The reads after restart() can only see values that outlived the start. The 200 is
        // checked both as a return line and as a callback.
        restart();
        call("getFeedPaperLength");
        call("getHalfCutter");
        call("getPrintAfterCutter");
        assertTrue(host.output.contains("return getFeedPaperLength 200"));
        assertEquals(200, last("callback getFeedPaperLength").getIntValue("type"));
        assertEquals(0, last("callback getHalfCutter").getIntValue("type"));
        assertEquals(0, last("callback getPrintAfterCutter").getIntValue("type"));
    }

    @Test
    public void savedConnectionTypeIsInForceAfterAStart() throws Exception {
        // The connection type set before each restart is the one DZConfigure uses afterwards: 1
        // switches it to BLE and 0 switches it back to classic.
        assertFalse(DZConfigure.instance().isUseBLE());
        call("setConnectType 1");
        restart();
        call("getConnectType");
        assertEquals(1, last("callback getConnectType").getIntValue("type"));
        assertTrue(DZConfigure.instance().isUseBLE());
        call("setConnectType 0");
        restart();
        assertFalse(DZConfigure.instance().isUseBLE());
    }

    @Test
    public void speechReachesTheEngineOnceReady() throws Exception {
        call("speakState");
        assertEquals(1, last("callback speakState").getIntValue("state"));
        call("setPitch 1.5");
        call("setSpeechRate 0.5");
        call("speakText '你好'");
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals(Arrays.asList("你好"), shadowOf(tts).getSpokenTextList());
        // mParams is a hidden field of TextToSpeech, so it is read by reflection. Pitch and rate
        // arrive multiplied by 100, so 1.5 becomes 150 and 0.5 becomes 50.
        android.os.Bundle params = ReflectionHelpers.getField(tts, "mParams");
        assertEquals(150, params.getInt(TextToSpeech.Engine.KEY_PARAM_PITCH));
        assertEquals(50, params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
        call("stopSpeak");
        assertTrue(shadowOf(tts).isStopped());
    }

    @Test
    public void searchListsClassicPrinters() throws Exception {
        // One classic and one BLE printer are in range. The StubPrinter broadcasts ACTION_FOUND
        // only when it is not BLE, so exactly one found event and a one-entry device list are
        // expected.
        printer(SPP, false);
        printer(BLE, true);
        call("cancelPrint");
        call("searchSPPDevices 300");
        JSONObject found = last("event myEventBlueSearch");
        // Each found device is event code 3 with its mac. The finished search answers state 4,
        // with the device list as a JSON string.
        assertEquals(3, found.getIntValue("code"));
        assertEquals(SPP, found.getString("mac"));
        JSONObject done = last("callback searchSPPDevices");
        assertEquals(4, done.getIntValue("state"));
        assertEquals("[{\"name\":\"P01\",\"mac\":\"" + SPP + "\"}]", done.getString("devices"));
        assertEquals(1, all("event myEventBlueSearch").size());
    }

    @Test
    public void cancelSearchStopsDiscoveryAndAnswers() throws Exception {
        printer(SPP, false);
        long start = System.currentTimeMillis();
        // The search is given 100000 ms. The elapsed-time check shows cancelSearchSPPDevices ended
        // it long before that, and the printer seen in the first 300 ms must still be in the
        // answer.
        call("&searchSPPDevices 100000");
        call("wait 300");
        call("cancelSearchSPPDevices");
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        JSONObject done = last("callback searchSPPDevices");
        assertEquals(4, done.getIntValue("state"));
        assertTrue(done.getString("devices").contains(SPP));
        assertTrue(System.currentTimeMillis() - start < 100000);
    }

    @Test
    public void permissionsAreAskedAndChecked() throws Exception {
        call("requestPermissions");
        ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
        // The request must ask for exactly WHPrint.permissions, in the same order.
        assertEquals(Arrays.asList(WHPrint.permissions), Arrays.asList(request.requestedPermissions));
        // deny and grant answer the pending request. The check after a denial gives 0, and the
        // check after a grant gives 1.
        call("deny");
        call("checkedSelfPermission 'android.permission.BLUETOOTH_CONNECT'");
        assertEquals(0, last("callback checkedSelfPermission").getIntValue("state"));
        call("requestPermissions");
        call("grant");
        call("checkedSelfPermission 'android.permission.BLUETOOTH_CONNECT'");
        assertEquals(1, last("callback checkedSelfPermission").getIntValue("state"));
    }

    @Test
    public void connectWatchAndCloseOverSpp() throws Exception {
        // With model 28 the printer answers 28 to the model query, which the connect answer
        // reports as "M28". paperOut is false because the printer answers 0x12, with bit 0x20
        // clear, to the paper query.
        printer(SPP, false).model = 28;
        call("setConnectType 0");
        call("ListenToBlue");
        call("connectToBlue {'deviceId':'" + SPP + "'}");
        JSONObject answer = last("callback connectToBlue");
        assertEquals(1, answer.getIntValue("state"));
        assertEquals("M28", answer.getString("model"));
        assertEquals(false, answer.getBoolean("paperOut"));
        assertEquals("P01", answer.getString("deviceName"));
        // Over SPP a connect shows as event 1011 and a close as event 1012. The BLE test below
        // expects 1031 and 1032 instead.
        assertEquals(1011, last("event myEvent").getIntValue("code"));
        call("checkedIsConnect");
        assertEquals(1, last("callback checkedIsConnect").getIntValue("isConn"));
        call("checkedPrinterIsConnect");
        call("isConnecting");
        assertTrue(host.output.contains("return checkedPrinterIsConnect 1"));
        assertTrue(host.output.contains("return isConnecting false"));
        call("closeBlue");
        call("checkedIsConnect");
        assertEquals(0, last("callback checkedIsConnect").getIntValue("isConn"));
        assertTrue(all("event myEvent").stream().anyMatch(e -> e.getIntValue("code") == 1012));
    }

    @Test
    public void connectWatchAndCloseOverBle() throws Exception {
        printer(BLE, true);
        call("setConnectType 1");
        call("ListenToBlue");
        call("connectToBlue {'deviceId':'" + BLE + "'}");
        assertEquals(1, last("callback connectToBlue").getIntValue("state"));
        assertEquals(1031, last("event myEvent").getIntValue("code"));
        // The first GATT is taken from BrBle's default instance by reflection. That lets the test
        // see that connecting to a second printer closes it.
        BluetoothGatt first = ReflectionHelpers.getField(BrBle.getmDefault(), "mGatt");
        printer("66:22:33:44:55:03", true);
        call("connectToBlue {'deviceId':'66:22:33:44:55:03'}");
        assertTrue(shadowOf(first).isClosed());
        call("checkedIsConnect");
        assertEquals(1, last("callback checkedIsConnect").getIntValue("isConn"));
        call("closeBlue");
        call("checkedIsConnect");
        assertEquals(0, last("callback checkedIsConnect").getIntValue("isConn"));
        assertEquals(1032, last("event myEvent").getIntValue("code"));
    }

    @Test
    public void printerModelIsRead() throws Exception {
        // With the default model 0 the info answer is "Normal". With 28, the raw value comes back
        // as hexCode.
        StubPrinter printer = connected(BLE, true);
        call("readPrinterInfo");
        assertEquals("Normal", last("callback readPrinterInfo").getString("model"));
        printer.model = 28;
        call("readPrinterInfo");
        assertEquals(28, last("callback readPrinterInfo").getIntValue("hexCode"));
    }

    @Test
    public void receiptPrintSendsHeaderRasterAndFooter() throws Exception {
        StubPrinter printer = connected(SPP, false);
        // Only bytes received after this point are compared, so what was sent while connecting is
        // left out.
        int before = printer.received().length;
        call("writeToBlue {'base64':'data:image/png;base64," + png(384, 6) + "','imageType':0}");
        JSONObject answer = last("callback writeToBlue");
        assertEquals(1, answer.getIntValue("state"));
        assertTrue(answer.getBoolean("printAll"));
        String sent = hex(Arrays.copyOfRange(printer.received(), before, printer.received().length));
        // paper and motor queries, header, a bare block of 3 rows, two 3-row chunks, footer
        String row = "FF".repeat(24) + "00".repeat(24);
        String blank = "00".repeat(48);
        // A 384-dot row is 48 bytes. 1D7630 00 3000 0300 declares 0x30 = 48 bytes wide and 3 rows,
        // so the 6 image rows go out as two 3-row chunks. The first chunk is expected half FF,
        // half 00, and the second is all blank. The footer feeds 0x6E = 110 dots and cuts with
        // 1D5601.
        assertEquals("100402" + "100401" + "1B633000" + "1B53" + blank.repeat(3)
                + "1D76300030000300" + row.repeat(3) + "1D76300030000300" + blank.repeat(3)
                + "1B4A6E" + "1D5601", sent);
    }

    @Test
    public void writesSendOnlyTheGivenSlice() throws Exception {
        byte[] data = {1, 2, 3, 4};
        StubPrinter spp = connected(SPP, false);
        int before = spp.received().length;
        // Offset 1 and length 2 mean that, of 01 02 03 04, only 02 03 may arrive.
        BrBluetooth.getmDefault().writeBuffer(data, 1, 2, 0);
        // The SPP printer reads its socket on its own polling thread, so the test waits before
        // looking. The BLE printer records bytes inside the write callback, so its check needs no
        // wait.
        call("wait 200");
        assertEquals("0203", hex(Arrays.copyOfRange(spp.received(), before, spp.received().length)));
        StubPrinter ble = connected(BLE, true);
        before = ble.received().length;
        BrBle.getmDefault().writeBuffer(data, 1, 2, 0);
        assertEquals("0203", hex(Arrays.copyOfRange(ble.received(), before, ble.received().length)));
    }

    @Test
    public void cutterSettingsChangeTheFooter() throws Exception {
        StubPrinter printer = connected(SPP, false);
        call("setHalfCutter 0");
        call("setFeedPaperLength 300");
        call("writeToBlue {'base64':'" + png(8, 1) + "'}");
        // A feed of 300 is sent as 255 (FF) plus 45 (2D). Half cutter 0 turns the default cut byte
        // 01 into 00.
        assertTrue(hex(printer.received()).endsWith("1B4AFF1B4A2D1D5600"));
        call("setPrintAfterCutter 0");
        call("writeToBlue {'base64':'" + png(8, 1) + "'}");
        // With print-after-cutter 0 the footer stops after the feed, with no 1D56 cut.
        assertTrue(hex(printer.received()).endsWith("1B4AFF1B4A2D"));
    }

    @Test
    public void labelPrintOverBleInPageMode() throws Exception {
        StubPrinter printer = printer(BLE, true);
        printer.model = 28;
        call("setConnectType 1");
        call("connectToBlue {'deviceId':'" + BLE + "'}");
        call("writeToBlue {'base64':['" + png(200, 3) + "','" + png(200, 3) + "'],'printLabel':1,"
                + "'labelWidth':200,'labelHeight':100,'times':2,'sendCMDLevel':1,'level':5}");
        // Two images printed twice still give a single writeToBlue callback.
        assertEquals(1, all("callback writeToBlue").size());
        String sent = hex(printer.received());
        // In 1B57 the area 0000C8006400 is 200 wide and 100 high, low byte first. This matches
        // labelWidth and labelHeight.
        assertTrue(sent.contains("1F553905" + "1F55130D" + "1E483C" + "1B633000" + "1F553802" + "1B4C"
                + "1B5400" + "18" + "1B570000" + "0000C8006400" + "1B2400001D240000"));
        // The page ends with 0C, then two 110-dot feeds and the default cut.
        assertTrue(sent.endsWith("0C1B4A6E1B4A6E1D5601"));
        // 1D7630001900 opens a raster block 0x19 = 25 bytes wide, which is the 200 dots of each
        // image. It must appear exactly twice.
        assertEquals(2, sent.split("1D7630001900").length - 1);
    }

    @Test
    public void copiesAndPaperOutAreReported() throws Exception {
        StubPrinter printer = connected(SPP, false);
        // While paperOut is set the printer answers 0x32, with bit 0x20 set. The first callback is
        // then state -6, and the last reports index 1 of total 2.
        printer.paperOut = true;
        call("writeToBlue {'base64':'" + png(16, 2) + "','times':2}");
        assertEquals(-6, all("callback writeToBlue").get(0).getIntValue("state"));
        JSONObject copy = last("callback writeToBlue");
        assertEquals(1, copy.getIntValue("index"));
        assertEquals(2, copy.getIntValue("total"));
    }

    @Test
    public void cancelPrintStopsAPrint() throws Exception {
        StubPrinter printer = connected(SPP, false);
        // A full print would be 48 bytes × 1200 rows = 57600 raster bytes. The test cancels once
        // 3000 bytes have arrived, then expects state 2 and a shorter total.
        call("&writeToBlue {'base64':'" + png(384, 1200) + "'}");
        while (printer.received().length < 3000) Thread.sleep(1);
        call("cancelPrint");
        assertEquals(2, last("callback writeToBlue").getIntValue("state"));
        assertTrue(printer.received().length < 384 / 8 * 1200);
    }

    @Test
    public void imageTools() throws Exception {
        call("getGrayBitmap {'base64':'data:image/png;base64," + png(40, 20) + "','canvasWidth':'80','rotation':1}");
        JSONObject gray = last("callback getGrayBitmap");
        assertEquals(80, gray.getIntValue("width"));
        // Rotation 1 turns 40×20 into 20×40. Scaling that to the 80-dot canvas is ×4, which gives
        // 80×160. "iVBOR" is how base64 of the PNG signature begins.
        assertEquals(160, gray.getIntValue("height"));
        assertTrue(gray.getString("base64").startsWith("iVBOR"));
        call("getHeight 100, 50, 384");
        // Both heights match height × 384 / width: 50×384/100 = 192 and 50×384/200 = 96.
        assertEquals(192, last("callback getHeight").getIntValue("height"));
        call("getBitmapHeight 200, 50");
        assertEquals(96, last("callback getBitmapHeight").getIntValue("height"));
    }

    @Test
    public void httpServerServesAssetsAndRuns() throws Exception {
        int port = freePort();
        call("httpRun");
        call("httpStart " + port);
        call("httpRun");
        call("fetch http://localhost:" + port + "/zi.json");
        call("httpStop");
        call("httpRun");
        // httpRun is expected to report 0 before start, 1 while running and 0 after stop.
        assertEquals(Arrays.asList(0, 1, 0), all("callback httpRun").stream().map(o -> o.getIntValue("state")).collect(java.util.stream.Collectors.toList()));
        assertTrue(host.output.contains("fetch http://localhost:" + port + "/zi.json 200 {\"字\":{\"pinyin\":\"zì\",\"strokes\":6}}"));
    }

    @Test
    public void httpServerServesFilesOnDisk() throws Exception {
        // The fetch below expects /a.json to be served from this file once loadHttpData and
        // httpSetDebugPath have run.
        File www = new File(host.app.getFilesDir(), "www/cnchar-data/a.json");
        www.getParentFile().mkdirs();
        Files.write(www.toPath(), "{\"a\":1}".getBytes("UTF-8"));
        call("loadHttpData");
        call("httpSetDebugPath");
        int port = freePort();
        call("httpStart " + port);
        call("fetch http://localhost:" + port + "/a.json");
        // After httpFilePath points at the cache directory, with a trailing slash, b.txt is
        // expected at /b.txt after a second start on the same port.
        call("httpFilePath '" + host.app.getCacheDir() + "/'");
        call("file b.txt bee");
        call("httpStart " + port);
        call("fetch http://localhost:" + port + "/b.txt");
        call("httpStop");
        assertTrue(host.output.contains("fetch http://localhost:" + port + "/a.json 200 {\"a\":1}"));
        assertTrue(host.output.contains("fetch http://localhost:" + port + "/b.txt 200 bee"));
    }

    @Test
    public void versionIsTheAppsVersionName() throws Exception {
        call("getVersion");
        assertEquals("1.0.0", last("callback getVersion").getString("version"));
    }

    @Test
    public void checkUpFileFindsCacheFiles() throws Exception {
        call("file a/b.txt hello");
        // checkUpFile must answer true for a path written by the file command and false for one
        // never written.
        call("checkUpFile 'a/b.txt'");
        call("checkUpFile 'missing.txt'");
        assertTrue(host.output.contains("return checkUpFile true"));
        assertTrue(host.output.contains("return checkUpFile false"));
    }

    /**
     * Port 0 lets the system choose a free port. The socket is closed on return so the server
     * under test can bind the same number.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
