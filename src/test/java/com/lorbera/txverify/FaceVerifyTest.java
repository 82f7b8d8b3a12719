/*
 * Robolectric tests of the option checks in FaceVerify.doVerify, run against the key-check server
 * that HostExample starts, which refuses the sample uin u1. A call that passes every check ends in
 * that refusal, and a bad option is named in a failed answer. The last test calls
 * openCloudFaceService directly to reach the face SDK login.
 */
package com.lorbera.txverify;

import static com.lorbera.txverify.HostExample.FACE_OPTIONS;
import static com.lorbera.txverify.HostExample.options;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;
import com.webank.facelight.ui.FaceVerifyStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FaceVerifyTest {
    private HttpServer keyCheck;
    private FaceVerify module;

    @Before
    public void setUp() throws Exception {
        keyCheck = HostExample.startKeyCheck();
        module = HostExample.attach(new FaceVerify(), Robolectric.buildActivity(Activity.class).setup().get());
    }

    @After
    public void tearDown() {
        HostExample.stopKeyCheck(keyCheck);
    }

    /**
     * Overrides go to HostExample.options as name, value pairs. Exactly one failed answer is
     * expected, and its msg is returned.
     */
    private String verify(Object... overrides) throws Exception {
        List<Object> answers = HostExample.call(module, "doVerify", options(FACE_OPTIONS, overrides));
        assertEquals(1, answers.size());
        JSONObject answer = (JSONObject) answers.get(0);
        assertEquals("failed", answer.getString("code"));
        return answer.getString("msg");
    }

    /**
     * Reaching this refusal shows that every local check passed.
     */
    private static boolean refused(String msg) {
        return msg.startsWith("key for uin u1 refused");
    }

    @Test
    public void goodCallReachesKeyCheckRefusalAndLeavesNoDialog() throws Exception {
        assertTrue(refused(verify()));
        // The loading dialog must be closed once the answer has come.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void badFieldIsNamed() throws Exception {
        // An empty string and the text "null" both count as absent, type 3 is rejected, and a null
        // override removes sign.
        assertEquals("uin is null", verify("uin", ""));
        assertEquals("key is null", verify("key", "null"));
        assertEquals("type is invalid", verify("type", 3));
        assertEquals("sign is null", verify("sign", null));
    }

    @Test
    public void idNumberIsCheckedForTypeOneOnly() throws Exception {
        // A lower-case x as the last character passes, as does dropping showResult. The next two
        // cardNum values differ from the sample and are rejected.
        assertTrue(refused(verify("cardNum", "11010519491231002x", "showResult", null)));
        assertEquals("cardNum is invalid", verify("cardNum", "110105194912310021"));
        assertEquals("cardNum is invalid", verify("cardNum", "110105194913310021"));
        // With type 2, faceId, name and cardNum may all be missing, so the card number is checked
        // only for type 1.
        assertTrue(refused(verify("type", 2, "faceId", null, "name", null, "cardNum", null)));
    }

    @Test
    public void faceSdkLoginRefusesLicenceOrNamesEmptyField() throws Exception {
        List<Object> answers = HostExample.call(module, "doVerify", options(FACE_OPTIONS));
        // The module still holds the doVerify callback and the fields it read, so each direct call
        // adds the next answer to the same list.
        module.openCloudFaceService(FaceVerifyStatus.Mode.GRADE, module.appId, module.order, module.sign, module.faceId);
        assertEquals("登录刷脸sdk失败！keyLicence is refused", ((JSONObject) answers.get(1)).getString("msg"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // An empty order is reported as orderNo and an empty faceId as faceId.
        module.openCloudFaceService(FaceVerifyStatus.Mode.GRADE, module.appId, "", module.sign, module.faceId);
        assertEquals("传入参数有误！orderNo is empty", ((JSONObject) answers.get(2)).getString("msg"));
        module.openCloudFaceService(FaceVerifyStatus.Mode.GRADE, module.appId, module.order, module.sign, "");
        assertEquals("传入参数有误！faceId is empty", ((JSONObject) answers.get(3)).getString("msg"));
    }
}
