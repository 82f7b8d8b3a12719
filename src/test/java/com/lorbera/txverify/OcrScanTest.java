/*
 * Robolectric tests of the OCR scan run through OcrUtil. doDetect, with type as the card kind, is
 * first answered with the key check's refusal. startOcr then opens CaptureActivity, which the test
 * builds from the started intent before creating its surface by hand and feeding the shadow camera
 * preview frames. Every answer lands in one list, refusal first, so the tests check counts and the
 * last entry.
 */
package com.lorbera.txverify;

import static android.os.Looper.getMainLooper;
import static com.lorbera.txverify.HostExample.OCR_OPTIONS;
import static com.lorbera.txverify.HostExample.options;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;
import com.webank.mbank.ocr.R;
import com.webank.mbank.ocr.WbCloudOcrSDK;
import com.webank.mbank.ocr.camera.CameraManager;
import com.webank.mbank.ocr.ui.CaptureActivity;
import com.webank.mbank.ocr.ui.OcrProtocalActivity;
import com.webank.mbank.ocr.ui.component.WeCameraView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The scan behind the key check: doDetect is refused, then startOcr runs as its success path would. */
@RunWith(RobolectricTestRunner.class)
public class OcrScanTest {
    /** One whole NV21 frame of the 640x480 preview that the camera's supported sizes give. */
    private static final int WHOLE_FRAME = 640 * 480 * 3 / 2;

    private HttpServer keyCheck;
    private Activity host;
    private OcrUtil module;
    private List<Object> answers;
    private ActivityController<CaptureActivity> scan;

    @Before
    public void setUp() throws Exception {
        keyCheck = HostExample.startKeyCheck();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        module = HostExample.attach(new OcrUtil(), host);
        // Camera 0 is a back camera turned 90 degrees; without it the scan cannot open a camera,
        // which is the path noCameraEndsScan takes by clearing it.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
    }

    @After
    public void tearDown() {
        HostExample.stopKeyCheck(keyCheck);
    }

    /** Runs the scan screen that startOcr opens, with its surface created as the display would. */
    private void startScan(int type) throws Exception {
        // Each scan gets a new list, since startScan can run several times in one test.
        answers = HostExample.call(module, "doDetect", options(OCR_OPTIONS, "type", type));
        module.startOcr();
        // setup drives create, start and resume, so onResume finds the listener set and waits for
        // the surface.
        scan = Robolectric.buildActivity(CaptureActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        SurfaceHolder holder = cameraView().getSurfaceView().getHolder();
        // The fake holder creates no surface itself; calling surfaceCreated on each callback lets
        // CaptureActivity open the camera and start the preview.
        for (SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        shadowOf(getMainLooper()).idle();
    }

    private WeCameraView cameraView() {
        return (WeCameraView) scan.get().findViewById(R.id.wbcf_ocr_camera_view);
    }

    private Camera camera() {
        return ((CameraManager) ReflectionHelpers.getField(scan.get(), "cameraManager")).getCamera();
    }

    /** Hands the open camera one preview frame and returns the last answer. */
    private JSONObject frame(int length) {
        // In these tests a buffer of WHOLE_FRAME bytes is recognised and a shorter one is not.
        shadowOf(camera()).invokePreviewCallback(new byte[length]);
        shadowOf(getMainLooper()).idle();
        // When the frame brings no answer, this is still the previous one, e.g. the refusal.
        return (JSONObject) answers.get(answers.size() - 1);
    }

    /**
     * msg is a JSON string for most card kinds and a JSONObject for vehicle licences, so callers
     * cast to match.
     */
    private static Object success(JSONObject answer) {
        assertEquals("success", answer.getString("code"));
        return answer.get("msg");
    }

    @Test
    public void bankCardFrameAnswersItsFields() throws Exception {
        startScan(1);
        assertEquals("6222000000000000000", JSON.parseObject((String) success(frame(WHOLE_FRAME))).getString("bankcardNo"));
        assertTrue(scan.get().isFinishing());
    }

    @Test
    public void eachCardKindAnswersInItsShape() throws Exception {
        // The scans run one after another on the same module; each startActivityForOcr clears the
        // last scan's results.
        startScan(3);
        JSONObject idCard = JSON.parseObject((String) success(frame(WHOLE_FRAME)));
        assertTrue(idCard.containsKey("idcard") && idCard.containsKey("office"));
        startScan(2);
        assertTrue(((String) success(frame(WHOLE_FRAME))).contains("\"licenseNo\""));
        startScan(6);
        // Type 6 answers an object whose original is a JSON string and whose transcript is an
        // object; for type 7 the transcript is present but empty.
        JSONObject vehicle = (JSONObject) success(frame(WHOLE_FRAME));
        assertTrue(vehicle.getString("original").contains("\"plateNo\""));
        assertTrue(vehicle.getJSONObject("transcript").containsKey("approvedPassengers"));
        startScan(7);
        assertTrue(((JSONObject) success(frame(WHOLE_FRAME))).getJSONObject("transcript").isEmpty());
    }

    @Test
    public void nothingRecognisedAnswersFailureAtScanTime() throws Exception {
        // start is taken before onCreate posts the timeout. Idling until start + 19999 ms leaves
        // only the refusal; one more second passes the default 20000 ms scan time, and the failure
        // answer arrives.
        long start = SystemClock.uptimeMillis();
        startScan(1);
        // One byte short, the frame is not recognised and brings no answer.
        frame(WHOLE_FRAME - 1);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(start + 19_999 - SystemClock.uptimeMillis()));
        assertEquals(1, answers.size());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("识别失败", ((JSONObject) answers.get(1)).getString("msg"));
        assertTrue(scan.get().isFinishing());
    }

    @Test
    public void noCameraEndsScan() throws Exception {
        // With no camera info the camera cannot open, and the scan ends at once with a failure
        // answer.
        ShadowCamera.clearCameraInfo();
        startScan(1);
        assertEquals(2, answers.size());
        assertEquals("识别失败", ((JSONObject) answers.get(1)).getString("msg"));
        assertTrue(scan.get().isFinishing());
    }

    @Test
    public void chosenPreviewSizeReachesCameraSdkAndView() throws Exception {
        startScan(1);
        Camera.Size size = camera().getParameters().getPreviewSize();
        // Only the area is checked, since width and height may come in either order; the SDK keeps
        // 640 by 480 for recognition.
        assertEquals(640 * 480, size.width * size.height);
        assertEquals(1, camera().getParameters().getFocusAreas().size());
        assertEquals(640, WbCloudOcrSDK.getInstance().getPreviwWidth());
        assertEquals(480, WbCloudOcrSDK.getInstance().getPreviewHeight());
        // Turned by 90 degrees, the 480x640 preview is cropped to cover the view, centred.
        WeCameraView view = cameraView();
        SurfaceView surface = view.getSurfaceView();
        // E.g. for a 1080x1920 view, 1920 * 480 / 640 = 1440 exceeds 1080, so the surface is
        // 1440x1920 and its left is (1080 - 1440) / 2 = -180.
        int width = Math.max(view.getWidth(), view.getHeight() * 480 / 640);
        assertEquals(width, surface.getWidth());
        assertEquals(width * 640 / 480, surface.getHeight());
        assertEquals((view.getWidth() - width) / 2, surface.getLeft());
        // CaptureActivity logs the preview rect under its simple class name once WeCameraView
        // reports it.
        assertTrue(ShadowLog.getLogsForTag("CaptureActivity").stream().anyMatch(log -> log.msg.startsWith("preview rect")));
    }

    /** Opens the protocol page from the scan screen's link; the scan screen pauses under it. */
    private ActivityController<OcrProtocalActivity> openProtocolPage() {
        scan.get().findViewById(R.id.wbcf_ocr_protocol_link).performClick();
        // Robolectric does not pause the scan screen when another activity starts, so it is paused
        // by hand so that its later resume runs onResume.
        scan.pause();
        return Robolectric.buildActivity(OcrProtocalActivity.class, shadowOf(scan.get()).getNextStartedActivity()).setup();
    }

    @Test
    public void linkOpensProtocolPageOfLoginCorporationOverTrustedCertificateOnly() throws Exception {
        startScan(1);
        OcrProtocalActivity page = openProtocolPage().get();
        WebView webView = (WebView) page.findViewById(R.id.wbcf_protocol_ocr_webview);
        // The page URL carries the corporation name that login gave for the sample appId.
        assertEquals("https://ida.ocrvendor.example/s/h5/protocolProvider.html?name=corp-app1", shadowOf(webView).getLastLoadedUrl());
        // The page colours its status bar with the guide background colour.
        assertEquals(page.getColor(R.color.wb_ocr_sdk_guide_bg), page.getWindow().getStatusBarColor());
        List<String> answer = new ArrayList<>();
        // An SSL error must be cancelled and never allowed to proceed.
        shadowOf(webView).getWebViewClient().onReceivedSslError(webView, new SslErrorHandler() {
            @Override
            public void proceed() {
                answer.add("proceed");
            }

            @Override
            public void cancel() {
                answer.add("cancel");
            }
        }, null);
        assertEquals(Arrays.asList("cancel"), answer);
    }

    @Test
    public void leftButtonAndBackClosePageAndScanGoesOn() throws Exception {
        startScan(1);
        OcrProtocalActivity page = openProtocolPage().get();
        page.findViewById(R.id.wbcf_protocol_ocr_left_button).performClick();
        assertTrue(page.isFinishing());
        page = openProtocolPage().get();
        page.onBackPressed();
        assertTrue(page.isFinishing());
        // After either close, resuming finds the listener still set and reopens the camera, so a
        // whole frame answers success.
        scan.resume();
        assertFalse(scan.get().isFinishing());
        success(frame(WHOLE_FRAME));
    }

    @Test
    public void homeKeyOnProtocolPageEndsScanOnce() throws Exception {
        startScan(1);
        OcrProtocalActivity page = openProtocolPage().get();
        // The home-key broadcast reaches the protocol page, which ends the scan with a failure and
        // closes itself.
        page.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        shadowOf(getMainLooper()).idle();
        assertEquals("识别失败", ((JSONObject) answers.get(1)).getString("msg"));
        assertTrue(page.isFinishing());
        // Resuming sees the listener cleared and closes the scan; the timeout then finds no
        // listener, so no third answer is added.
        scan.resume();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20_000));
        assertTrue(scan.get().isFinishing());
        assertEquals(2, answers.size());
    }
}
