package com.lorbera.txverify;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorbera.stubs.KeyCheckServer;
import com.sun.net.httpserver.HttpServer;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: does the uni-app host's part under Robolectric, and nothing more. It starts the
 * key-check stand-in on a free loopback port and points wehttp.host at it (unless -Dwehttp.host
 * is given), builds an Activity, creates the module named by -Dmodule, sets its mUniSDKInstance
 * to a host instance holding that Activity, calls the @UniJSMethod named by -Dmethod with the
 * JSON object in -Doptions and a callback that prints what it gets, runs the main Looper until
 * the callback has come, and prints whether a loading dialog is still showing.
 * <pre>
 * mvn -q test -Dtest=HostExample -Dmodule=OcrUtil -Dmethod=doDetect -Doptions='{"uin":"u1",...}'
 * </pre>
 * A plain test run leaves it out; the tests join the modules through its helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    /** Sample options that pass every check of each module; the README's start command gives the same. */
    static final String FACE_OPTIONS = "{\"uin\":\"u1\",\"key\":\"k1\",\"type\":1,\"userId\":\"user1\",\"nonce\":\"n1\","
            + "\"appId\":\"app1\",\"order\":\"order1\",\"sign\":\"sign1\",\"faceId\":\"face1\",\"keyLicence\":\"licence1\","
            + "\"name\":\"Sample Name\",\"cardNum\":\"11010519491231002X\",\"showResult\":true}";
    /**
     * FACE_OPTIONS without faceId, keyLicence, name, cardNum and showResult.
     */
    static final String OCR_OPTIONS = "{\"uin\":\"u1\",\"key\":\"k1\",\"type\":1,\"userId\":\"user1\",\"nonce\":\"n1\","
            + "\"appId\":\"app1\",\"order\":\"order1\",\"sign\":\"sign1\"}";

    @Test
    public void run() throws Exception {
        // An external host given by -Dwehttp.host is used as it is and never stopped here.
        HttpServer keyCheck = System.getProperty("wehttp.host") == null ? startKeyCheck() : null;
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            // The module class is looked up in com.lorbera.txverify and needs a public no-argument
            // constructor.
            UniModule module = attach((UniModule) Class.forName("com.lorbera.txverify." + System.getProperty("module"))
                    .getDeclaredConstructor().newInstance(), activity);
            List<Object> answers = call(module, System.getProperty("method"), JSON.parseObject(System.getProperty("options")));
            System.out.println(answers.isEmpty() ? "no callback came" : "callback: " + JSON.toJSONString(answers.get(0)));
            // getLatestDialog is null when no dialog was shown.
            Dialog dialog = ShadowDialog.getLatestDialog();
            System.out.println("loading dialog showing: " + (dialog != null && dialog.isShowing()));
        } finally {
            stopKeyCheck(keyCheck);
        }
    }

    /** Starts the key-check stand-in on a free loopback port and points wehttp.host at it. */
    static HttpServer startKeyCheck() throws IOException {
        HttpServer keyCheck = KeyCheckServer.start(0);
        // Port 0 lets the system pick a free port, which is read back here.
        System.setProperty("wehttp.host", "http://127.0.0.1:" + keyCheck.getAddress().getPort());
        return keyCheck;
    }

    static void stopKeyCheck(HttpServer keyCheck) {
        if (keyCheck != null) {
            keyCheck.stop(0);
            // Cleared only for a server started here, so an external -Dwehttp.host stays set.
            System.clearProperty("wehttp.host");
        }
    }

    /** The sample options with overrides given as name, value pairs; a null value removes the name. */
    static JSONObject options(String sample, Object... overrides) {
        JSONObject options = JSON.parseObject(sample);
        // Overrides come in name, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < overrides.length; i += 2) {
            if (overrides[i + 1] == null) {
                options.remove(overrides[i]);
            } else {
                options.put((String) overrides[i], overrides[i + 1]);
            }
        }
        return options;
    }

    /** Sets the module's host instance to one that holds the activity, as the host does. */
    static <T extends UniModule> T attach(T module, Activity activity) {
        module.mUniSDKInstance = new UniSDKInstance(activity);
        return module;
    }

    /**
     * Calls the module's @UniJSMethod with a callback that collects what it gets, and runs the
     * main Looper until the first answer has come (30 seconds at most).
     */
    static List<Object> call(UniModule module, String method, JSONObject options) throws Exception {
        List<Object> answers = new ArrayList<>();
        // Every public method with the name and the annotation is invoked, overloads included;
        // each must take a JSONObject and a callback.
        for (Method candidate : module.getClass().getMethods()) {
            if (candidate.getName().equals(method) && candidate.isAnnotationPresent(UniJSMethod.class)) {
                // The list keeps collecting after call returns, so later answers can be read from
                // it.
                candidate.invoke(module, options, (UniJSCallback) answers::add);
            }
        }
        // Wall-clock deadline; on timeout the list comes back empty rather than failing.
        long end = System.currentTimeMillis() + 30_000;
        while (answers.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // The sleep lets answers from other threads, such as the key-check request, arrive
            // between idles.
            Thread.sleep(10);
        }
        return answers;
    }
}
