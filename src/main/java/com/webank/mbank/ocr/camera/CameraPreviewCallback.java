package com.webank.mbank.ocr.camera;

import android.hardware.Camera;
import android.os.Handler;

import com.alibaba.fastjson.JSONObject;
import com.lorbera.stubs.OcrCloud;
import com.webank.mbank.ocr.WbCloudOcrSDK;
import com.webank.mbank.ocr.ui.CaptureActivity;

import java.lang.ref.WeakReference;

/**
 * While a Handler is set, hands each preview frame to the recognition service; the first
 * recognised fields go to the Handler as a message's obj, and the Handler is then dropped.
 */
public class CameraPreviewCallback implements Camera.PreviewCallback {

    private final WeakReference<CaptureActivity> activity;
    private final boolean isBankIdCard;
    private Handler handler;

    public CameraPreviewCallback(WeakReference<CaptureActivity> activity, boolean isBankIdCard) {
        this.activity = activity;
        this.isBankIdCard = isBankIdCard;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Read once, so the check and the send below use the same Handler even if the field is
        // cleared meanwhile.
        Handler target = handler;
        CaptureActivity captureActivity = activity.get();
        if (target == null || captureActivity == null || captureActivity.isFinishing()) {
            return;
        }
        WbCloudOcrSDK sdk = WbCloudOcrSDK.getInstance();
        // A bank-card callback always recognises as BankSide, whatever mode the SDK holds.
        WbCloudOcrSDK.WBOCRTYPEMODE mode = isBankIdCard ? WbCloudOcrSDK.WBOCRTYPEMODE.WBOCRSDKTypeBankSide : sdk.getModeType();
        JSONObject result = OcrCloud.recognize(mode.name(), data, sdk.getPreviwWidth(), sdk.getPreviewHeight());
        if (result != null) {
            // Cleared before sending, so later frames return early and only one result is ever
            // sent.
            handler = null;
            target.obtainMessage(0, result).sendToTarget();
        }
    }
}
