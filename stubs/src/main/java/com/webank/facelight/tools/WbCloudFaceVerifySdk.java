/*
 * Stand-in for the face SDK's entry point. The face SDK, a camera device plus a compare server, is
 * not rebuilt here, and its licence check on keyLicence stays in force: initSdk checks the
 * parameters in the Bundle, then refuses the licence, which can't be verified here. So no session
 * is ever logged in, and startWbFaceVeirifySdk answers a failed result that says so.
 */
package com.webank.facelight.tools;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.webank.facelight.contants.WbFaceError;
import com.webank.facelight.contants.WbFaceVerifyResult;
import com.webank.facelight.listerners.WbCloudFaceVeirfyLoginListner;
import com.webank.facelight.listerners.WbCloudFaceVeirfyResultListener;
import com.webank.facelight.ui.FaceVerifyStatus;

import java.io.Serializable;

public class WbCloudFaceVerifySdk {
    private static final WbCloudFaceVerifySdk INSTANCE = new WbCloudFaceVerifySdk();

    public static WbCloudFaceVerifySdk getInstance() {
        return INSTANCE;
    }

    public static class InputData implements Serializable {
        static final String[] NAMES = {"faceId", "orderNo", "appId", "version", "nonce", "userId", "sign", "mode", "keyLicence"};
        final String[] values;

        public InputData(String faceId, String orderNo, String appId, String version, String nonce, String userId,
                         String sign, FaceVerifyStatus.Mode mode, String keyLicence) {
            values = new String[]{faceId, orderNo, appId, version, nonce, userId, sign,
                    mode == null ? null : mode.name(), keyLicence};
        }
    }

    public void initSdk(Context context, Bundle data, WbCloudFaceVeirfyLoginListner listener) {
        InputData in = (InputData) data.getSerializable("inputData");
        if (in == null) {
            listener.onLoginFailed(new WbFaceError("WBFaceErrorDomainParams", "11000", "inputData is null",
                    "the Bundle holds no inputData"));
            return;
        }
        // faceId is checked only when the face is compared with an ID card.
        for (int i = "idCard".equals(data.getString("compareType")) ? 0 : 1; i < in.values.length; i++) {
            if (TextUtils.isEmpty(in.values[i])) {
                listener.onLoginFailed(new WbFaceError("WBFaceErrorDomainParams", "11000", InputData.NAMES[i] + " is empty",
                        "inputData." + InputData.NAMES[i] + " is missing or empty"));
                return;
            }
        }
        listener.onLoginFailed(new WbFaceError("WBFaceErrorDomainLicence", "12000", "keyLicence is refused",
                "the licence can't be verified here, so this stand-in refuses it"));
    }

    public void startWbFaceVeirifySdk(Context context, WbCloudFaceVeirfyResultListener listener) {
        listener.onFinish(new WbFaceVerifyResult(false, null, null, new WbFaceError("WBFaceErrorDomainSession",
                "13000", "no face session is logged in", "initSdk has not logged in")));
    }
}
