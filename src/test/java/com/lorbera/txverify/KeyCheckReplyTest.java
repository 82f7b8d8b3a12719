/*
 * Runs FaceVerify.doVerify and OcrUtil.doDetect against a key check whose reply body this test
 * sets, and expects both modules to give the same msg. That msg names a missing code or state,
 * passes on the reply's own msg for state BUSY, or reports a failed request when nothing listens.
 */
package com.lorbera.txverify;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import io.dcloud.feature.uniapp.common.UniModule;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

/** How both modules read the key check's reply, from a server of this test's own. */
@RunWith(RobolectricTestRunner.class)
public class KeyCheckReplyTest {
    /**
     * The server reads this on each request, so one server serves every case in turn.
     */
    private String reply;

    @After
    public void tearDown() {
        System.clearProperty("wehttp.host");
    }

    /**
     * Each call attaches a new activity and returns the msg of the first answer.
     */
    private String answer(UniModule module, String method, String options) throws Exception {
        HostExample.attach(module, Robolectric.buildActivity(Activity.class).setup().get());
        return ((JSONObject) HostExample.call(module, method, JSONObject.parseObject(options)).get(0)).getString("msg");
    }

    private void assertBothModulesAnswer(String expected) throws Exception {
        assertEquals(expected, answer(new FaceVerify(), "doVerify", HostExample.FACE_OPTIONS));
        assertEquals(expected, answer(new OcrUtil(), "doDetect", HostExample.OCR_OPTIONS));
    }

    @Test
    public void replyWithoutCodeOrStateOrWithRefusal() throws Exception {
        // Port 0 lets the system pick a free loopback port; the handler answers 200 with the
        // body's exact length.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty("wehttp.host", "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            reply = "{\"state\":\"OK\",\"msg\":\"m\"}";
            assertBothModulesAnswer("code is null");
            reply = "{\"code\":\"200\",\"msg\":\"m\"}";
            assertBothModulesAnswer("state is null");
            // With code 200 and state BUSY, the reply's msg comes back unchanged.
            reply = "{\"code\":\"200\",\"state\":\"BUSY\",\"msg\":\"try later\"}";
            assertBothModulesAnswer("try later");
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void unreachableKeyCheckFails() throws Exception {
        int port;
        // The socket only finds a free port and then closes, so nothing listens there when the
        // modules connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        System.setProperty("wehttp.host", "http://127.0.0.1:" + port);
        assertBothModulesAnswer("key check request failed");
    }
}
