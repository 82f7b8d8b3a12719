/*
 * Process-wide OCR state held in one shared instance. init checks the six InputData values, stores
 * the scan screen's title, colour and scan time, and keeps the corporation name that
 * OcrCloud.login returns. startActivityForOcr records the scan kind, clears old results, wraps the
 * caller's listener so it answers at most once, and opens CaptureActivity. That screen and
 * CameraPreviewCallback read the mode, settings and preview size from here. setResult files the
 * fields by mode before the listener is answered, so onFinish can read them.
 */
package com.webank.mbank.ocr;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.lorbera.stubs.OcrCloud;
import com.webank.mbank.ocr.ui.CaptureActivity;

import java.io.Serializable;

/**
 * OCR entry point: init logs in with the InputData in the Bundle and keeps the scan screen's
 * settings; startActivityForOcr opens the scan screen, which answers the listener once.
 */
public class WbCloudOcrSDK {

    /**
     * Scan kinds. setResult keeps bank cards, driver licences and the three ID-card kinds in their
     * own fields, and every other kind (the three vehicle-licence ones) as an original and
     * transcript pair.
     */
    public enum WBOCRTYPEMODE {
        WBOCRSDKTypeBankSide,
        WBOCRSDKTypeDriverLicenseSide,
        WBOCRSDKTypeNormal,
        WBOCRSDKTypeFrontSide,
        WBOCRSDKTypeBackSide,
        WBOCRSDKTypeVehicleLicenseNormal,
        WBOCRSDKTypeVehicleLicenseFrontSide,
        WBOCRSDKTypeVehicleLicenseBackSide
    }

    public interface OcrLoginListener {
        void onLoginSuccess();

        void onLoginFailed(String errorCode, String errorMsg);
    }

    public interface IDCardScanResultListener {
        /** resultCode "0" means a card was recognised. */
        void onFinish(String resultCode, String reason);
    }

    /**
     * Serializable so that init can read it back from the Bundle under "inputData" with
     * getSerializable.
     */
    public static class InputData implements Serializable {
        /**
         * Index i holds the value named INPUT_NAMES[i], in the constructor's order.
         */
        final String[] values;

        public InputData(String order, String appId, String version, String nonce, String userId, String sign) {
            values = new String[]{order, appId, version, nonce, userId, sign};
        }
    }

    /**
     * The name of the first empty input value is reported as errorMsg, checked in the
     * constructor's parameter order.
     */
    private static final String[] INPUT_NAMES = {"order", "appId", "version", "nonce", "userId", "sign"};
    /**
     * Created eagerly; CaptureActivity and CameraPreviewCallback read the state that init and
     * startActivityForOcr leave here.
     */
    private static final WbCloudOcrSDK INSTANCE = new WbCloudOcrSDK();

    private String titleBarContent;
    private String titleBarColor;
    /**
     * Milliseconds before the scan screen gives up.
     */
    private long scanTime;
    private String protocolCorpName;
    private WBOCRTYPEMODE modeType;
    /**
     * The wrapper made by startActivityForOcr; null before any scan and once the scan has
     * answered.
     */
    private IDCardScanResultListener scanResultListener;
    private JSONObject bankCardResult;
    private JSONObject resultReturn;
    private JSONObject driverLicenseResult;
    private JSONObject vehicleLicenseResultOriginal;
    private JSONObject vehicleLicenseResultTranscript;
    /**
     * Preview size passed to recognition with each frame; 0 until set.
     */
    private int previewWidth;
    private int previewHeight;
    private int orientation;

    public static WbCloudOcrSDK getInstance() {
        return INSTANCE;
    }

    /**
     * Checks stop at the first problem and report it with code -20000: a missing InputData gives
     * "inputData", otherwise the first empty value's name, e.g. an empty appId gives "appId". On
     * failure nothing is stored. TextUtils.isEmpty treats null and "" alike.
     */
    public void init(Context context, Bundle data, OcrLoginListener listener) {
        InputData inputData = (InputData) data.getSerializable("inputData");
        if (inputData == null) {
            listener.onLoginFailed("-20000", "inputData");
            return;
        }
        for (int i = 0; i < INPUT_NAMES.length; i++) {
            if (TextUtils.isEmpty(inputData.values[i])) {
                listener.onLoginFailed("-20000", INPUT_NAMES[i]);
                return;
            }
        }
        titleBarContent = data.getString("title_bar_content", "");
        titleBarColor = data.getString("title_bar_color", "#ffffff");
        // Each key falls back on its own, e.g. a Bundle with only title_bar_color keeps the empty
        // title and 20 * 1000 = 20000 ms.
        scanTime = data.getLong("scan_time", 20 * 1000);
        String[] v = inputData.values;
        // Login runs on the calling thread; success is reported once it returns, whatever name it
        // gave.
        protocolCorpName = OcrCloud.login(v[0], v[1], v[2], v[3], v[4], v[5]);
        listener.onLoginSuccess();
    }

    /**
     * All five results are reset first, so no getter returns a previous scan's fields once a new
     * scan starts.
     */
    public void startActivityForOcr(Context context, final IDCardScanResultListener listener, WBOCRTYPEMODE mode) {
        modeType = mode;
        bankCardResult = null;
        resultReturn = null;
        driverLicenseResult = null;
        vehicleLicenseResultOriginal = null;
        vehicleLicenseResultTranscript = null;
        // Each call makes a new wrapper and replaces the field, so an answer that comes through an
        // older scan's wrapper fails the identity check and is dropped.
        scanResultListener = new IDCardScanResultListener() {
            @Override
            public void onFinish(String resultCode, String reason) {
                // A scan answers once: the first answer clears the listener and later ones are dropped.
                if (scanResultListener != this) {
                    return;
                }
                // Cleared before the caller runs, so a scan started inside the caller's onFinish
                // keeps its own listener, and CaptureActivity.onResume sees null and closes.
                scanResultListener = null;
                listener.onFinish(resultCode, reason);
            }
        };
        context.startActivity(new Intent(context, CaptureActivity.class));
    }

    /** Keeps the recognised fields under the current mode's result. */
    public void setResult(JSONObject result) {
        // Needs modeType, which startActivityForOcr sets.
        switch (modeType) {
            case WBOCRSDKTypeBankSide:
                bankCardResult = result;
                break;
            case WBOCRSDKTypeDriverLicenseSide:
                driverLicenseResult = result;
                break;
            case WBOCRSDKTypeNormal:
            case WBOCRSDKTypeFrontSide:
            case WBOCRSDKTypeBackSide:
                resultReturn = result;
                break;
            default:
                // Vehicle kinds: the two nested objects "original" and "transcript" are kept
                // apart.
                vehicleLicenseResultOriginal = result.getJSONObject("original");
                vehicleLicenseResultTranscript = result.getJSONObject("transcript");
        }
    }

    /** The listener of the scan in progress; null once that scan has answered. */
    public IDCardScanResultListener getIDCardScanResultListener() {
        return scanResultListener;
    }

    public WBOCRTYPEMODE getModeType() {
        return modeType;
    }

    public JSONObject getBankCardResult() {
        return bankCardResult;
    }

    public JSONObject getResultReturn() {
        return resultReturn;
    }

    public JSONObject getDriverLicenseResult() {
        return driverLicenseResult;
    }

    public JSONObject getVehicleLicenseResultOriginal() {
        return vehicleLicenseResultOriginal;
    }

    public JSONObject getVehicleLicenseResultTranscript() {
        return vehicleLicenseResultTranscript;
    }

    public String getProtocolCorpName() {
        return protocolCorpName;
    }

    public String getTitleBarContent() {
        return titleBarContent;
    }

    public String getTitleBarColor() {
        return titleBarColor;
    }

    public long getScanTime() {
        return scanTime;
    }

    public int getPreviwWidth() {
        return previewWidth;
    }

    public void setPreviwWidth(int previewWidth) {
        this.previewWidth = previewWidth;
    }

    public int getPreviewHeight() {
        return previewHeight;
    }

    public void setPreviewHeight(int previewHeight) {
        this.previewHeight = previewHeight;
    }

    /** No setting asks for plain auto focus, so the continuous modes are tried first. */
    public boolean isShoudAutoFocus() {
        return false;
    }

    /**
     * Passed by CaptureActivity to WeCameraView.setColorRotation when the preview starts.
     */
    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }
}
