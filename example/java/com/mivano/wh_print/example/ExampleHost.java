package com.mivano.wh_print.example;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;
import com.mivano.wh_print.printer.WHTools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import io.dcloud.feature.uniapp.UniAppHookProxy;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import printerstub.StubPrinter;

/**
 * Example host: plays the uni-app runtime's part under Robolectric. It starts the app with the
 * plug-in as package.json declares it, then runs the calls file named by -Dcalls one line at a
 * time, as an app's JavaScript would.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    public final List<String> output = Collections.synchronizedList(new ArrayList<>());
    public Application app;
    public Activity activity;
    public UniModule module;

    @Test
    public void run() throws Exception {
        start();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")), UTF_8)) {
            line(line);
        }
        for (StubPrinter printer : StubPrinter.all()) {
            print("printer " + printer.mac + " got " + printer.received().length + " bytes in " + printer.file);
        }
        print("spoken " + JSON.toJSONString(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList()));
    }

    /**
     * App start: the phone's Bluetooth is on, the runtime calls the hooks class, creates the module
     * bound to the Activity, and the speech engine comes up.
     */
    public void start() throws Exception {
        BluetoothAdapter.getDefaultAdapter().enable();
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        JSONObject android = JSON.parseObject(new String(Files.readAllBytes(Paths.get("package.json")), UTF_8))
                .getJSONObject("_dp_nativeplugin").getJSONObject("android");
        UniAppHookProxy hooks = (UniAppHookProxy) Class.forName(android.getString("hooksClass")).getDeclaredConstructor().newInstance();
        hooks.onCreate(app);
        String moduleClass = android.getJSONArray("plugins").getJSONObject(0).getString("class");
        module = (UniModule) Class.forName(moduleClass).getDeclaredConstructor().newInstance();
        UniSDKInstance instance = new UniSDKInstance(activity);
        instance.setGlobalEventListener((name, params) -> print("event " + name + " " + JSON.toJSONString(params)));
        module.mUniSDKInstance = instance;
        module.mWXSDKInstance = instance;
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    public void line(String line) throws Exception {
        String[] parts = line.trim().split("\\s+", 2);
        String[] args = parts.length > 1 ? parts[1].split("\\s+") : new String[0];
        switch (parts[0]) {
            case "":
                break;
            case "printer":
                StubPrinter.add(args[0], args[1], args[2].equals("ble"), new File("target/printers", args[0].replace(':', '-') + ".bin"));
                break;
            case "paper":
                StubPrinter.find(args[0]).paperOut = args[1].equals("out");
                break;
            case "model":
                StubPrinter.find(args[0]).model = Integer.parseInt(args[1]);
                break;
            case "grant":
            case "deny":
                answerPermissions(parts[0].equals("grant"));
                break;
            case "file":
                File file = new File(app.getCacheDir(), args[0]);
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), parts[1].split("\\s+", 2)[1].getBytes(UTF_8));
                break;
            case "fetch":
                HttpURLConnection connection = (HttpURLConnection) new URL(args[0]).openConnection();
                int status = connection.getResponseCode();
                byte[] body = WHTools.InputStreamTOByte(status < 400 ? connection.getInputStream() : connection.getErrorStream());
                print("fetch " + args[0] + " " + status + " " + new String(body, UTF_8));
                break;
            case "wait":
                runFor(Long.parseLong(args[0]));
                break;
            default:
                if (parts[0].startsWith("&")) {
                    call(parts[0].substring(1), parts.length > 1 ? parts[1] : "", false);
                } else if (!parts[0].startsWith("#")) {
                    call(parts[0], parts.length > 1 ? parts[1] : "", true);
                }
        }
    }

    /**
     * Calls a @UniJSMethod by name with comma-separated JSON arguments, a callback taking the
     * place of each UniJSCallback parameter. With settle it waits until the work that the call
     * started has finished; without, it goes on at once, as an app's JavaScript does.
     */
    public Object call(String name, String jsonArguments, boolean settle) throws Exception {
        JSONArray arguments = JSON.parseArray("[" + jsonArguments + "]");
        for (java.lang.reflect.Method method : module.getClass().getMethods()) {
            if (!method.getName().equals(name) || !method.isAnnotationPresent(UniJSMethod.class)) continue;
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[types.length];
            int next = 0;
            for (int i = 0; i < types.length; i++) {
                values[i] = types[i] == UniJSCallback.class
                        ? (UniJSCallback) data -> print("callback " + name + " " + JSON.toJSONString(data))
                        : TypeUtils.cast(arguments.get(next++), types[i], ParserConfig.getGlobalInstance());
            }
            // The call runs on this thread: the clock goes on meanwhile, so its waits end.
            Thread clock = new Thread(() -> {
                try {
                    while (true) {
                        Thread.sleep(10);
                        ShadowSystemClock.advanceBy(Duration.ofMillis(10));
                    }
                } catch (InterruptedException e) {
                    // the call has returned
                }
            });
            clock.start();
            Object result;
            try {
                result = method.invoke(module, values);
            } finally {
                clock.interrupt();
                clock.join();
            }
            if (method.getReturnType() != void.class) print("return " + name + " " + result);
            if (settle) settle();
            return result;
        }
        throw new NoSuchMethodException(name);
    }

    private void answerPermissions(boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
        } else {
            shadowOf(app).denyPermissions(request.requestedPermissions);
        }
        module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /**
     * Keeps the main looper and the clock running until the plug-in's worker threads have been
     * idle in their pools for 100 ms.
     */
    public void settle() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60000;
        int idle = 0;
        while (idle < 10 && System.currentTimeMillis() < deadline) {
            tick();
            idle = workerBusy() ? 0 : idle + 1;
        }
    }

    public void runFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            tick();
        }
    }

    // Robolectric's SystemClock stands still unless the looper moves it: move it with real time.
    private static void tick() throws InterruptedException {
        Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    // A worker is idle while it waits in its pool for a task, or runs a connection's read loop,
    // which waits on its link for as long as the link is up.
    private static boolean workerBusy() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (!thread.getKey().getName().startsWith("pool-")) continue;
            boolean idle = false;
            for (StackTraceElement frame : thread.getValue()) {
                idle |= frame.getMethodName().equals("getTask") || frame.getMethodName().equals("readLoop");
            }
            if (!idle) return true;
        }
        return false;
    }

    private void print(String line) {
        output.add(line);
        System.out.println(line);
    }
}
