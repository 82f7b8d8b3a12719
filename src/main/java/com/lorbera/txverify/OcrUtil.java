/*
 * Exposes a uni-app JS method that runs a document-scanning OCR flow and reports every outcome
 * through a single JS callback as a JSON object with "code" ("success" or "failed") and "msg".
 * doDetect validates the options, stores them in fields, and checks uin and key with an HTTP GET
 * to a key-check service. Only a "200"/"OK" reply leads to startOcr, which logs in to the OCR SDK,
 * opens its scan screen and maps the scanned mode to a result getter. The loading dialog spans the
 * key check and the SDK login, and is dismissed on each failure path or on login success.
 */
package com.lorbera.txverify;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSONObject;
import com.webank.mbank.ocr.WbCloudOcrSDK;
import com.webank.mbank.ocr.tools.WbCloudOcrConfig;
import com.webank.mbank.wehttp2.WeOkHttp;
import com.webank.mbank.wehttp2.WeReq;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.IOException;

public class OcrUtil extends UniModule {

	/**
	 * Set only when the module's context is an Activity and never cleared, so a later call from a
	 * non-Activity context keeps the earlier one rather than failing the null check.
	 */
	Context context = null;
	/**
	 * Replaced on each doDetect call; the asynchronous listeners read this field, so an earlier
	 * call still in flight reports to the most recent callback.
	 */
	UniJSCallback callback;

	String openApiAppVersion = "1.0.0";

	/**
	 * The values below are filled by doDetect and read later by startOcr. Each is assigned before
	 * it is validated, so a rejected call can leave some fields holding its values.
	 */
	String userId = "";
	String nonce = "";
	String appId = "";
	String order = "";
	String sign = "";
	int ocr_type = 1;

	private ProgressDialog progressDlg;
	private WbCloudOcrSDK.WBOCRTYPEMODE type = WbCloudOcrSDK.WBOCRTYPEMODE.WBOCRSDKTypeVehicleLicenseNormal;

	@UniJSMethod(uiThread = true)
	public void doDetect(JSONObject options, UniJSCallback callback) {
		this.callback = callback;
		if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
			this.context = mUniSDKInstance.getContext();
		}

		if (context == null) {
			JSONObject ret = new JSONObject();
			ret.put("code", "failed");
			ret.put("msg", "context is null");
			callback.invoke(ret);
			return;
		}

		// requestPermissions returns at once, so validation and the key check go ahead without
		// waiting for the user's answer.
		ActivityCompat.requestPermissions((Activity) context, new String[]{
				Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.CAMERA
		}, 2);

		String uin = options.getString("uin");
		String key = options.getString("key");
		// Each required option fails when empty or when it is the literal text "null". They are
		// checked in a fixed order, and only the first failure is reported.
		if(TextUtils.isEmpty(uin) || "null".equals(uin)){
			JSONObject ret = new JSONObject();
			ret.put("code", "failed");
			ret.put("msg", "uin is null");
			callback.invoke(ret);
			return;
		}
		if(TextUtils.isEmpty(key) || "null".equals(key)){
			JSONObject ret = new JSONObject();
			ret.put("code", "failed");
			ret.put("msg", "key is null");
			callback.invoke(ret);
			return;
		}

		userId = options.getString("userId");
		if(TextUtils.isEmpty(userId) || "null".equals(userId)){
			JSONObject ret = new JSONObject();
			ret.put("code", "failed");
			ret.put("msg", "userId is null");
			callback.invoke(ret);
			return;
		}
		nonce = options.getString("nonce");
		if(TextUtils.isEmpty(nonce) || "null".equals(nonce)){
			JSONObject ret = new JSONObject();
			ret.put("code", "failed");
			ret.put("msg", "nonce is null");
			callback.invoke(ret);
			return;
		}
		appId = options.getString("appId");
		if(TextUtils.isEmpty(appId) || "null".equals(appId)){
			JSONObject ret = new JSONObject();
			ret.put("code", "failed");
			ret.put("msg", "appId is null");
			callback.invoke(ret);
			return;
		}
		order = options.getString("order");
		if(TextUtils.isEmpty(order) || "null".equals(order)){
			JSONObject ret = new JSONObject();
			ret.put("code", "failed");
			ret.put("msg", "order is null");
			callback.invoke(ret);
			return;
		}
		sign = options.getString("sign");
		if(TextUtils.isEmpty(sign) || "null".equals(sign)){
			JSONObject ret = new JSONObject();
			ret.put("code", "failed");
			ret.put("msg", "sign is null");
			callback.invoke(ret);
			return;
		}
		// getIntValue yields 0 for an absent key, so a missing type is reported as invalid. For
		// example, type 4 passes, while 0 or 9 fails.
		ocr_type = options.getIntValue("type");
		if(ocr_type < 1 || ocr_type > 8){
			JSONObject ret = new JSONObject();
			ret.put("code", "failed");
			ret.put("msg", "type is invalid");
			callback.invoke(ret);
			return;
		}

		// The dialog stays up through the key check and the SDK login. startOcr's login listener
		// dismisses it.
		initProgress();
		WeOkHttp okHttpClient = new WeOkHttp();
		okHttpClient.config()
				.timeout(20L, 20L, 20L);
		okHttpClient.get(getLYXXSignUrl(uin, key))
				.execute(new WeReq.Callback<FaceVerify.LYXXSignResponse>() {
					@Override
					public void onStart(WeReq request) {
					}

					@Override
					public void onFailed(WeReq request, WeReq.ErrType errType, int httpCode, String errMsg
							, IOException e) {
						hideLoading();
						JSONObject ret = new JSONObject();
						ret.put("code", "failed");
						ret.put("msg", "key check request failed");
						OcrUtil.this.callback.invoke(ret);
					}

					@Override
					public void onSuccess(WeReq request, FaceVerify.LYXXSignResponse response) {
						String code=response.code;
						String state=response.state;
						String msg=response.msg;
						if(TextUtils.isEmpty(code) || "null".equals(code)){
							hideLoading();
							JSONObject ret = new JSONObject();
							ret.put("code", "failed");
							ret.put("msg", "code is null");
							OcrUtil.this.callback.invoke(ret);
							return;
						}
						if(TextUtils.isEmpty(state) || "null".equals(state)){
							hideLoading();
							JSONObject ret = new JSONObject();
							ret.put("code", "failed");
							ret.put("msg", "state is null");
							OcrUtil.this.callback.invoke(ret);
							return;
						}
						// Both conditions must hold; any other code/state pair forwards the
						// service's msg as the failure text. Loading is not hidden here, because
						// startOcr's login callbacks do that.
						if (code.equals("200") && state.equals("OK")) {
							startOcr();
						} else {
							hideLoading();
							JSONObject ret = new JSONObject();
							ret.put("code", "failed");
							ret.put("msg", msg);
							OcrUtil.this.callback.invoke(ret);
						}
					}

					@Override
					public void onFinish() {
					}
				});
	}

	private void initProgress() {
		// Dismisses a dialog left from an earlier call before creating a new one, so only one
		// dialog is ever shown.
		if (progressDlg != null) {
			progressDlg.dismiss();
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			progressDlg = new ProgressDialog(context);
		} else {
			progressDlg = new ProgressDialog(context);
			progressDlg.setInverseBackgroundForced(true);
		}
		progressDlg.setMessage("加载中...");
		progressDlg.setIndeterminate(true);
		progressDlg.setCanceledOnTouchOutside(false);
		// The later setCancelable(false) overrides this one, so the user cannot dismiss the
		// spinner while the request runs.
		progressDlg.setCancelable(true);
		progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDlg.setCancelable(false);
		progressDlg.show();
	}
	private void hideLoading() {
		if (progressDlg != null) {
			progressDlg.dismiss();
		}
	}

	/**
	 * Builds the key-check GET URL, appending uin and key to the query as given.
	 */
	private String getLYXXSignUrl(String uin, String key) {
		StringBuilder url = new StringBuilder();
		url.append("https://checkkey-service.example/zbo/GetCheckKey/")
				.append("?uin=").append(uin)
				.append("&key=").append(key);
		return url.toString();
	}

	/**
	 * Relies on the fields doDetect stores, so it must run only after doDetect has validated them.
	 * Login and scanning are asynchronous, and the result goes to the stored callback.
	 */
	public void startOcr(){
		Bundle param = new Bundle();
		WbCloudOcrSDK.InputData inputData = new WbCloudOcrSDK.InputData(order, appId, openApiAppVersion,
				nonce, userId, sign);

		// 扫描页标题栏文字
		String title="识别";

		// Maps the numeric type to an SDK mode and a title-bar text: 1 bank card, 2 driver
		// license, 3 to 5 ID card modes, 6 to 8 vehicle license modes. doDetect only gets here
		// with 1 to 8, so the default applies only to direct calls with another stored value.
		switch (ocr_type) {
			case 1:
				type= WbCloudOcrSDK.WBOCRTYPEMODE.WBOCRSDKTypeBankSide;
				title = "银行卡识别";
				break;
			case 2:
				type= WbCloudOcrSDK.WBOCRTYPEMODE.WBOCRSDKTypeDriverLicenseSide;
				title = "驾驶证识别";
				break;
			case 3:
				type= WbCloudOcrSDK.WBOCRTYPEMODE.WBOCRSDKTypeNormal;
				title = "身份证识别";
				break;
			case 4:
				type= WbCloudOcrSDK.WBOCRTYPEMODE.WBOCRSDKTypeFrontSide;
				title = "身份证识别";
				break;
			case 5:
				type= WbCloudOcrSDK.WBOCRTYPEMODE.WBOCRSDKTypeBackSide;
				title = "身份证识别";
				break;
			case 6:
				type= WbCloudOcrSDK.WBOCRTYPEMODE.WBOCRSDKTypeVehicleLicenseNormal;
				title = "行驶证识别";
				break;
			case 7:
				type= WbCloudOcrSDK.WBOCRTYPEMODE.WBOCRSDKTypeVehicleLicenseFrontSide;
				title = "行驶证识别";
				break;
			case 8:
				type= WbCloudOcrSDK.WBOCRTYPEMODE.WBOCRSDKTypeVehicleLicenseBackSide;
				title = "行驶证识别";
				break;
			default:
				type= WbCloudOcrSDK.WBOCRTYPEMODE.WBOCRSDKTypeBankSide;
				title = "银行卡识别";
		}

		param.putSerializable("inputData", inputData);
		param.putString("title_bar_color", "#ffffff");
		param.putString("title_bar_content", title);
		param.putString("water_mask_text", "仅供本次业务使用");
		// Passes 20 * 1000 = 20000 under the "scan_time" key.
		param.putLong("scan_time", 20 * 1000);
		param.putString("ocr_flag", "1");

		WbCloudOcrConfig.getInstance().setIpv6(false);
		WbCloudOcrConfig.getInstance().setRetCrop(false);

		// Login must succeed before the scan activity may be started. Both listener branches
		// dismiss the loading dialog first.
		WbCloudOcrSDK.getInstance().init(context, param, new WbCloudOcrSDK.OcrLoginListener() {

			@Override
			public void onLoginSuccess() {
				hideLoading();
				WbCloudOcrSDK.getInstance().startActivityForOcr(context,
						new WbCloudOcrSDK.IDCardScanResultListener() {

							@Override
							public void onFinish(String resultCode, String reason) {

								// Only the result code "0" counts as success; any other code
								// reports a fixed failure message and ignores the reason.
								if ("0".equals(resultCode)) {
									// Reads the mode back from the SDK instead of the local type
									// field to choose which result getter to call.
									WbCloudOcrSDK.WBOCRTYPEMODE modeType = WbCloudOcrSDK.getInstance().getModeType();

									if (modeType.equals(WbCloudOcrSDK.WBOCRTYPEMODE.WBOCRSDKTypeBankSide)) {
										JSONObject ret = new JSONObject();
										ret.put("code", "success");
										ret.put("msg", WbCloudOcrSDK.getInstance().getBankCardResult().toString());
										callback.invoke(ret);
									} else if (modeType.equals(WbCloudOcrSDK.WBOCRTYPEMODE.WBOCRSDKTypeNormal) ||
											modeType.equals(WbCloudOcrSDK.WBOCRTYPEMODE.WBOCRSDKTypeFrontSide) ||
											modeType.equals(WbCloudOcrSDK.WBOCRTYPEMODE.WBOCRSDKTypeBackSide)) {
										JSONObject ret = new JSONObject();
										ret.put("code", "success");
										ret.put("msg", WbCloudOcrSDK.getInstance().getResultReturn().toString());
										callback.invoke(ret);
									} else if (modeType.equals(WbCloudOcrSDK.WBOCRTYPEMODE.WBOCRSDKTypeDriverLicenseSide)) {
										JSONObject ret = new JSONObject();
										ret.put("code", "success");
										ret.put("msg", WbCloudOcrSDK.getInstance().getDriverLicenseResult().toString());
										callback.invoke(ret);
									}  else {
										JSONObject original=new JSONObject();
										original.put("original", WbCloudOcrSDK.getInstance().getVehicleLicenseResultOriginal().toString());
										original.put("transcript", WbCloudOcrSDK.getInstance().getVehicleLicenseResultTranscript());
										JSONObject ret = new JSONObject();
										ret.put("code", "success");
										ret.put("msg", original);
										callback.invoke(ret);
									}

								} else {
									JSONObject ret = new JSONObject();
									ret.put("code", "failed");
									ret.put("msg", "识别失败");
									callback.invoke(ret);
								}
							}
						}, type);
			}

			@Override
			public void onLoginFailed(String errorCode, String errorMsg) {
				hideLoading();
				// The code "-20000" gets its own message prefix. Any other code gets a generic
				// prefix that includes both the code and the SDK's message.
				if (errorCode.equals("-20000")) {
					JSONObject ret = new JSONObject();
					ret.put("code", "failed");
					ret.put("msg", "传入参数有误！" + errorMsg);
					callback.invoke(ret);
				} else {
					JSONObject ret = new JSONObject();
					ret.put("code", "failed");
					ret.put("msg", "登录OCR sdk失败！" + "errorCode= " + errorCode + " ;errorMsg=" + errorMsg);
					callback.invoke(ret);
				}
			}
		});

	}
}
