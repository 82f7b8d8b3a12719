/*
 * Exposes one JS-callable uni-app method that validates caller options, confirms a uin/key pair
 * with an HTTP GET, then logs into a face-verification SDK and runs its capture flow. Every
 * outcome reaches the JS callback as a JSON object whose "code" is "success" or "failed" and whose
 * "msg" is either a string or a nested object. doVerify stores the validated options in instance
 * fields, and openCloudFaceService reads nonce, userId, keyLicence, showResult and c_type from
 * those fields, so it relies on doVerify having filled them first. A spinner dialog is shown
 * before the request and closed on each failure path or on SDK login.
 */
package com.lorbera.txverify;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSONObject;
import com.webank.facelight.contants.WbFaceError;
import com.webank.facelight.contants.WbFaceVerifyResult;
import com.webank.facelight.listerners.WbCloudFaceVeirfyLoginListner;
import com.webank.facelight.listerners.WbCloudFaceVeirfyResultListener;
import com.webank.facelight.tools.IdentifyCardValidate;
import com.webank.facelight.tools.WbCloudFaceVerifySdk;
import com.webank.facelight.ui.FaceVerifyStatus;
import com.webank.mbank.wehttp2.WeOkHttp;
import com.webank.mbank.wehttp2.WeReq;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.IOException;
import java.io.Serializable;

/**
 * Keeps per-call state in mutable fields that the asynchronous handlers read when they complete,
 * so each call to doVerify overwrites what the previous call stored.
 */
public class FaceVerify extends UniModule {

    /**
     * Assigned only when the SDK instance's context is an Activity and never reset, so a later
     * call without an Activity context keeps the earlier one instead of failing.
     */
    Context context = null;

    String userId="";
    String nonce="";
    String appId="";
    String name="";
    String cardNum="";
    String order="";
    String sign="";
    String faceId="";
    String keyLicence="";
    /**
     * 1 selects ID-card comparison and requires faceId, name and cardNum; 2 selects no comparison;
     * doVerify rejects any other value before it is used.
     */
    int c_type = 1;
    private ProgressDialog progressDlg;

    /**
     * Neither of these two flags is changed in this class; they are passed to the SDK as
     * enableCloseEyes and playVoice.
     */
    boolean isEnableCloseEyes = false;
    boolean isPlayVoice = true;
    /**
     * One flag drives both the SDK's success page and its fail page.
     */
    boolean showResult = false;

    /**
     * Replaced on every doVerify call; the network and SDK handlers invoke whatever callback is
     * stored when they finish.
     */
    UniJSCallback callback;

    /**
     * Checks fields in a fixed order and reports only the first one that fails, so its name
     * appears in "msg"; the remote key check and SDK login start only after every check passes.
     */
    @UniJSMethod(uiThread = true)
    public void doVerify(JSONObject options, UniJSCallback callback) {
        this.callback = callback;

        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
            context = mUniSDKInstance.getContext();
        }

        if (context == null) {
            JSONObject map = new JSONObject();
            map.put("code", "failed");
            map.put("msg", "context is null");
            callback.invoke(map);
            return;
        }

        // The permission request is asynchronous; execution continues at once without waiting for
        // the user's answer, and no result is handled here.
        int requestCode = 8;
        //动态授权
        ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);

        // fastjson's getBooleanValue yields false for a missing key, so result pages stay hidden
        // unless the caller asks for them.
        showResult = options.getBooleanValue("showResult");
        String uin = options.getString("uin");
        String key = options.getString("key");
        // The literal string "null" counts as missing too, the same as an empty or absent value.
        if (TextUtils.isEmpty(uin) || "null".equals(uin)) {
            JSONObject map = new JSONObject();
            map.put("code", "failed");
            map.put("msg", "uin is null");
            callback.invoke(map);
            return;
        }
        if (TextUtils.isEmpty(key) || "null".equals(key)) {
            JSONObject map = new JSONObject();
            map.put("code", "failed");
            map.put("msg", "key is null");
            callback.invoke(map);
            return;
        }

        // getIntValue yields 0 for a missing key, so omitting "type" gives 0, which fails the
        // range check below.
        c_type = options.getIntValue("type");
        if (c_type < 1 || c_type > 2) {
            JSONObject map = new JSONObject();
            map.put("code", "failed");
            map.put("msg", "type is invalid");
            callback.invoke(map);
            return;
        }

        // userId, nonce and appId are kept in fields because openCloudFaceService reads them later
        // instead of taking them as parameters.
        userId = options.getString("userId");
        if (TextUtils.isEmpty(userId) || "null".equals(userId)) {
            JSONObject map = new JSONObject();
            map.put("code", "failed");
            map.put("msg", "userId is null");
            callback.invoke(map);
            return;
        }

        nonce = options.getString("nonce");
        if (TextUtils.isEmpty(nonce) || "null".equals(nonce)) {
            JSONObject map = new JSONObject();
            map.put("code", "failed");
            map.put("msg", "nonce is null");
            callback.invoke(map);
            return;
        }

        appId = options.getString("appId");
        if (TextUtils.isEmpty(appId) || "null".equals(appId)) {
            JSONObject map = new JSONObject();
            map.put("code", "failed");
            map.put("msg", "appId is null");
            callback.invoke(map);
            return;
        }

        order = options.getString("order");
        if (TextUtils.isEmpty(order) || "null".equals(order)) {
            JSONObject map = new JSONObject();
            map.put("code", "failed");
            map.put("msg", "order is null");
            callback.invoke(map);
            return;
        }

        sign = options.getString("sign");
        if (TextUtils.isEmpty(sign) || "null".equals(sign)) {
            JSONObject map = new JSONObject();
            map.put("code", "failed");
            map.put("msg", "sign is null");
            callback.invoke(map);
            return;
        }

        // faceId is read for every call, so type 2 never hands the SDK an earlier call's value;
        // only type 1 requires it.
        faceId = options.getString("faceId");
        if (c_type==1){
            if (TextUtils.isEmpty(faceId) || "null".equals(faceId)) {
                JSONObject map = new JSONObject();
                map.put("code", "failed");
                map.put("msg", "faceId is null");
                callback.invoke(map);
                return;
            }
        }

        // Required for both types; it is passed to the SDK together with the login data.
        keyLicence = options.getString("keyLicence");
        if (TextUtils.isEmpty(keyLicence) || "null".equals(keyLicence)) {
            JSONObject map = new JSONObject();
            map.put("code", "failed");
            map.put("msg", "keyLicence is null");
            callback.invoke(map);
            return;
        }

        // name and cardNum are read and checked only for type 1; a type 2 call leaves whatever an
        // earlier call stored.
        if (c_type==1){
            name = options.getString("name");
            cardNum = options.getString("cardNum");
            if (TextUtils.isEmpty(name) || "null".equals(name)) {
                JSONObject map = new JSONObject();
                map.put("code", "failed");
                map.put("msg", "name is null");
                callback.invoke(map);
                return;
            }
            if (TextUtils.isEmpty(cardNum) || "null".equals(cardNum)) {
                JSONObject map = new JSONObject();
                map.put("code", "failed");
                map.put("msg", "cardNum is null");
                callback.invoke(map);
                return;
            }
            // Lowercase x becomes uppercase before validation, e.g. a number ending in "x" is
            // checked and compared in its "X" form.
            if (cardNum.contains("x")) {
                cardNum = cardNum.replace('x', 'X');
            }
            String validateResult = IdentifyCardValidate.validate_effective(cardNum);
            // Passes only when the validator returns exactly the normalized number; any other
            // returned string is reported as invalid.
            if (!validateResult.equals(cardNum)) {
                JSONObject map = new JSONObject();
                map.put("code", "failed");
                map.put("msg", "cardNum is invalid");
                callback.invoke(map);
                return;
            }
        }

        // The spinner stays up through the key check; failures below hide it, while success leaves
        // it showing until SDK login ends.
        initProgress();

        WeOkHttp weOkHttp = new WeOkHttp();
        // Sets three 20-second timeouts on this client before the request is issued.
        weOkHttp.config().timeout(20L, 20L, 20L);
        // The response body is mapped onto LYXXSignResponse through the callback's type parameter.
        weOkHttp.get(getLYXXSignUrl(uin,key))
                .execute(new WeReq.Callback<LYXXSignResponse>() {
                    @Override
                    public void onStart(WeReq req) {
                    }

                    @Override
                    public void onSuccess(WeReq req, LYXXSignResponse response) {

                        String code = response.code;
                        String state = response.state;
                        String msg = response.msg;

                        // Checking code and state for empty before the comparison below also keeps
                        // equals from running on a null.
                        if (TextUtils.isEmpty(code) || "null".equals(code)) {
                            hideLoading();
                            JSONObject map = new JSONObject();
                            map.put("code", "failed");
                            map.put("msg", "code is null");
                            FaceVerify.this.callback.invoke(map);
                            return;
                        }
                        if (TextUtils.isEmpty(state) || "null".equals(state)) {
                            hideLoading();
                            JSONObject map = new JSONObject();
                            map.put("code", "failed");
                            map.put("msg", "state is null");
                            FaceVerify.this.callback.invoke(map);
                            return;
                        }

                        // Only the exact pair "200" and "OK" continues, and the SDK always runs in
                        // GRADE mode.
                        if (code.equals("200") && state.equals("OK")) {
                            // The sign value from the options is passed as the SDK's apiTicket.
                            openCloudFaceService(FaceVerifyStatus.Mode.GRADE, appId, order, sign, faceId);
                        } else {
                            hideLoading();
                            JSONObject map = new JSONObject();
                            map.put("code", "failed");
                            // The server's msg is forwarded as given and may itself be null.
                            map.put("msg", msg);
                            FaceVerify.this.callback.invoke(map);
                            return;
                        }
                    }

                    @Override
                    public void onFailed(WeReq req, WeReq.ErrType errType, int errCode, String rawData, IOException e) {
                        hideLoading();
                        JSONObject map = new JSONObject();
                        map.put("code", "failed");
                        map.put("msg", "key check request failed");
                        FaceVerify.this.callback.invoke(map);
                        return;
                    }

                    @Override
                    public void onFinish() {
                    }
                });
    }

    /**
     * 校验 uin 与 key 的请求地址
     */
    private String getLYXXSignUrl(String uin, String key) {
        // uin and key are appended as given, with no encoding, so callers must pass values that
        // are already URL-safe.
        return "https://mvapi.face-check.example/zbo/GetCheckKey/?uin=" + uin + "&key=" + key;
    }

    private void initProgress() {
        // Dismissing any earlier dialog keeps repeated calls from stacking spinners.
        if (progressDlg != null) {
            progressDlg.dismiss();
        }
        // Both branches build the same dialog; only older platforms also force the inverse
        // background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            progressDlg = new ProgressDialog(context);
        } else {
            progressDlg = new ProgressDialog(context);
            // 设置背景色
            progressDlg.setInverseBackgroundForced(true);
        }
        progressDlg.setMessage("加载中...");
        progressDlg.setIndeterminate(true);
        progressDlg.setCanceledOnTouchOutside(false);
        progressDlg.setCancelable(true);
        progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // This later call overrides setCancelable(true), so neither the back key nor an outside
        // touch closes the spinner; only hideLoading or a login failure does.
        progressDlg.setCancelable(false);
        progressDlg.show();
    }

    private void hideLoading() {
        if (progressDlg != null) {
            progressDlg.dismiss();
        }
    }

    /**
     * 开始刷脸
     */
    public void openCloudFaceService(FaceVerifyStatus.Mode mode, String appId, String orderNo, String apiTicket, String faceId) {
        // faceId, order, appId and the ticket come in as parameters, while nonce, userId,
        // keyLicence, showResult and c_type come from the fields set by doVerify.
        Log.d("TypeModuleFactory", "openCloudFaceService");
        Bundle data = new Bundle();
        // The literal "1.0.0" is passed in the fourth constructor position alongside the login
        // values.
        WbCloudFaceVerifySdk.InputData in = new WbCloudFaceVerifySdk.InputData(faceId, orderNo, appId, "1.0.0",
                nonce, userId,
                apiTicket, mode, keyLicence);
        // The SDK reads its settings from this bundle by key, with the login data stored under
        // "inputData" as a serialized object.
        data.putSerializable("inputData", in);
        data.putBoolean("showSuccessPage", showResult);
        data.putBoolean("showFailPage", showResult);
        data.putString("colorMode", "white");
        data.putBoolean("videoUpload", false);
        data.putBoolean("enableCloseEyes", isEnableCloseEyes);
        data.putBoolean("playVoice", isPlayVoice);
        // Coming from doVerify, c_type is always 1 or 2, so exactly one compareType is set.
        if (c_type == 1) {
            data.putString("compareType", "idCard");
        } else if (c_type == 2) {
            data.putString("compareType", "none");
        }
        // SDK logging is turned off here, and video upload is turned off above.
        data.putBoolean("isEnableLog", false);

        Log.d("TypeModuleFactory", "WbCloudFaceVerifySdk initSdk");
        // Verification can only start after login succeeds, so startWbFaceVeirifySdk is called
        // from inside the login-success handler.
        WbCloudFaceVerifySdk.getInstance().initSdk(context, data, new WbCloudFaceVeirfyLoginListner() {
            @Override
            public void onLoginSuccess() {
                Log.i("TypeModuleFactory", "onLoginSuccess");
                hideLoading();
                WbCloudFaceVerifySdk.getInstance().startWbFaceVeirifySdk(context, new WbCloudFaceVeirfyResultListener() {
                    @Override
                    public void onFinish(WbFaceVerifyResult result) {
                        // Three outcomes: success returns liveRate and similarity as a nested
                        // object; failure returns the SDK error fields; a null result or null
                        // error returns a fixed text message.
                        if (result != null) {
                            if (result.isSuccess()) {
                                JSONObject data = new JSONObject();
                                data.put("liveRate", result.getLiveRate());
                                data.put("similarity", result.getSimilarity());
                                JSONObject map = new JSONObject();
                                map.put("code", "success");
                                map.put("msg", data);
                                callback.invoke(map);
                                return;
                            } else {
                                // domain, code, desc and reason are copied into a nested object so
                                // the caller sees the SDK's own failure details.
                                WbFaceError error = result.getError();
                                if (error != null) {
                                    JSONObject data = new JSONObject();
                                    data.put("domain", error.getDomain());
                                    data.put("code", error.getCode());
                                    data.put("desc", error.getDesc());
                                    data.put("reason", error.getReason());
                                    JSONObject map = new JSONObject();
                                    map.put("code", "failed");
                                    map.put("msg", data);
                                    callback.invoke(map);
                                    return;
                                } else {
                                    JSONObject map = new JSONObject();
                                    map.put("code", "failed");
                                    map.put("msg", "人脸验证返回error为空！");
                                    callback.invoke(map);
                                    return;
                                }
                            }
                        } else {
                            JSONObject map = new JSONObject();
                            map.put("code", "failed");
                            map.put("msg", "sdk返回结果为空！");
                            callback.invoke(map);
                            return;
                        }
                    }
                });
            }

            @Override
            public void onLoginFailed(WbFaceError error) {
                Log.i("TypeModuleFactory", "onLoginFailed!");
                // Dismisses the dialog field directly instead of going through hideLoading.
                progressDlg.dismiss();
                //登录失败
                if (error != null) {
                    Log.d("TypeModuleFactory", "登录失败！" + "domain=" +
                            error.getDomain() + " ;code= "
                            + error.getCode() + " ;desc="
                            + error.getDesc() + ";reason=" + error.getReason());
                    // A parameter-domain error gets a bad-parameters message, and any other domain
                    // gets a login-failure message; both append the error's desc.
                    if (error.getDomain().equals("WBFaceErrorDomainParams")) {
                        //传入参数有误
                        JSONObject map = new JSONObject();
                        map.put("code", "failed");
                        map.put("msg", "传入参数有误！" + error.getDesc());
                        callback.invoke(map);
                        return;
                    } else {
                        JSONObject map = new JSONObject();
                        map.put("code", "failed");
                        map.put("msg", "登录刷脸sdk失败！" + error.getDesc());
                        callback.invoke(map);
                        return;
                    }
                } else {
                    JSONObject map = new JSONObject();
                    map.put("code", "failed");
                    map.put("msg", "sdk返回error为空！");
                    callback.invoke(map);
                    return;
                }
            }
        });
    }

    /**
     * Shape of the key-check reply: code and state decide whether verification proceeds, and msg
     * is forwarded to the caller when it does not.
     */
    public static class LYXXSignResponse implements Serializable {
        public String code;
        public String state;
        public String msg;
    }
}
