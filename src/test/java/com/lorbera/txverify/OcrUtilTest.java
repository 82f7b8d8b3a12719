/*
 * Drives OcrUtil's doDetect through HostExample with OCR_OPTIONS and per-test overrides. A
 * key-check server is started before each test and stopped after it. The tests check the msg of
 * each answer and that the latest dialog, which must exist, is no longer showing.
 */
package com.lorbera.txverify;

import static com.lorbera.txverify.HostExample.OCR_OPTIONS;
import static com.lorbera.txverify.HostExample.options;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OcrUtilTest {
    private HttpServer keyCheck;
    private OcrUtil module;

    @Before
    public void setUp() throws Exception {
        keyCheck = HostExample.startKeyCheck();
        module = HostExample.attach(new OcrUtil(), Robolectric.buildActivity(Activity.class).setup().get());
    }

    @After
    public void tearDown() {
        HostExample.stopKeyCheck(keyCheck);
    }

    /**
     * Overrides are passed as name then value, as in detect("uin", ""). They go to options
     * together with OCR_OPTIONS.
     */
    private List<Object> detect(Object... overrides) throws Exception {
        return HostExample.call(module, "doDetect", options(OCR_OPTIONS, overrides));
    }

    /**
     * Each answer must be a fastjson JSONObject; any other type at that index fails the cast.
     */
    private static String msg(List<Object> answers, int index) {
        return ((JSONObject) answers.get(index)).getString("msg");
    }

    @Test
    public void goodCallReachesKeyCheckRefusalAndLeavesNoDialog() throws Exception {
        assertEquals("key for uin u1 refused: this key-check stand-in accepts no key", msg(detect(), 0));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void badFieldIsNamed() throws Exception {
        assertEquals("uin is null", msg(detect("uin", ""), 0));
        // The text "null" is reported the same way as an empty uin, as "is null".
        assertEquals("nonce is null", msg(detect("nonce", "null"), 0));
        assertEquals("type is invalid", msg(detect("type", 9), 0));
    }

    @Test
    public void emptyStoredFieldFailsOcrLogin() throws Exception {
        List<Object> answers = detect();
        // sign is changed only after doDetect has answered once, so startOcr reads the stored
        // field. Its answer is expected at index 1 of the list that detect returned.
        module.sign = "";
        module.startOcr();
        assertEquals("传入参数有误！sign", msg(answers, 1));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
