/*
 * Runs one scan that startActivityForOcr opened. onCreate builds the title bar from the SDK's
 * settings, creates the CameraManager and starts the scan_time timeout. The camera opens when the
 * surface is created, or on resume if the surface already exists, and closes on each pause.
 * Recognised fields arrive on the main-thread handler, camera errors through CameraCallback, and
 * the timeout through scanTimeout. All three go to finishScan, which answers the SDK's listener if
 * one is still set and then finishes.
 */
package com.webank.mbank.ocr.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.webank.mbank.ocr.R;
import com.webank.mbank.ocr.WbCloudOcrSDK;
import com.webank.mbank.ocr.camera.CameraManager;
import com.webank.mbank.ocr.ui.component.WeCameraView;
import com.webank.normal.tools.WLogger;

import java.lang.ref.WeakReference;

/**
 * The scan screen: opens the camera once its surface exists, hands preview frames to recognition
 * and answers the scan's listener once: "0" with the result kept in the SDK, the camera's error,
 * or SCAN_TIMEOUT when nothing is recognised within scan_time.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback {

    private static final String TAG = CaptureActivity.class.getSimpleName();

    /**
     * Result code given to the listener when scan_time passes with no result.
     */
    private static final String SCAN_TIMEOUT = "-12";

    private WbCloudOcrSDK ocrSdk;
    private CameraManager cameraManager;
    private WeCameraView cameraView;
    private boolean hasSurface;

    /** Receives the recognised fields from CameraPreviewCallback. */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The fields are stored before the listener runs, so the caller's onFinish can read
            // them through the SDK getters.
            ocrSdk.setResult((JSONObject) msg.obj);
            finishScan("0", "success");
        }
    };

    /**
     * Posted on the same handler as the results, so removeCallbacksAndMessages in onDestroy
     * cancels it. If it fires after a result, finishScan finds the listener cleared and only
     * finishes.
     */
    private final Runnable scanTimeout = new Runnable() {
        @Override
        public void run() {
            finishScan(SCAN_TIMEOUT, "no card recognised within scan_time");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ocrSdk = WbCloudOcrSDK.getInstance();
        setContentView(R.layout.wb_cloud_ocr_capture_layout);
        TextView title = findViewById(R.id.wbcf_ocr_title_bar);
        title.setText(ocrSdk.getTitleBarContent());
        title.setBackgroundColor(Color.parseColor(ocrSdk.getTitleBarColor()));
        findViewById(R.id.wbcf_ocr_protocol_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(CaptureActivity.this, OcrProtocalActivity.class));
            }
        });
        cameraView = findViewById(R.id.wbcf_ocr_camera_view);
        cameraView.getSurfaceView().getHolder().addCallback(this);
        boolean isBankCard = ocrSdk.getModeType() == WbCloudOcrSDK.WBOCRTYPEMODE.WBOCRSDKTypeBankSide;
        cameraManager = new CameraManager(new WeakReference<>(this), new CameraManager.CameraCallback() {
            @Override
            public void onResult(CameraManager.CameraResult result) {
                // A camera failure ends the scan with the camera's numeric code as text.
                finishScan(String.valueOf(result.getCode()), result.getMessage());
            }
        }, isBankCard);
        // Timed from onCreate, not from camera start: with the default 20000 ms the scan ends 20 s
        // after the screen is created.
        handler.postDelayed(scanTimeout, ocrSdk.getScanTime());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The scan was answered while another screen showed (home key on the protocol page).
        if (ocrSdk.getIDCardScanResultListener() == null) {
            finish();
            return;
        }
        // Without a surface the camera waits for surfaceCreated.
        if (hasSurface) {
            startCamera();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Released on every pause; onResume reopens it if the surface still exists, as after
        // returning from the protocol page.
        cameraManager.closeDriver();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void startCamera() {
        cameraManager.openDriver(cameraView.getSurfaceView().getHolder());
        // The preview starts only if a camera was opened.
        if (cameraManager.getCamera() == null) {
            return;
        }
        cameraManager.startPreview();
        // Recognised frames come back as messages to handleMessage.
        cameraManager.requestPreviewFrame(handler);
        cameraView.setColorRotation(ocrSdk.getOrientation(), new WeCameraView.PreviewRectCallback() {
            @Override
            public void onBorderRectChanged(Rect rect) {
                WLogger.d(TAG, "border rect " + rect);
            }

            @Override
            public void onPreviewRectChanged(Rect rect) {
                WLogger.d(TAG, "preview rect " + rect);
            }
        });
    }

    /**
     * A null listener means the scan has already answered (with a result, an error or the
     * timeout); the screen closes either way.
     */
    private void finishScan(String resultCode, String reason) {
        WbCloudOcrSDK.IDCardScanResultListener listener = ocrSdk.getIDCardScanResultListener();
        if (listener != null) {
            listener.onFinish(resultCode, reason);
        }
        finish();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The flag keeps a second surfaceCreated from opening the camera twice.
        if (!hasSurface) {
            hasSurface = true;
            startCamera();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // onResume then leaves the camera closed until a new surface arrives.
        hasSurface = false;
    }
}
