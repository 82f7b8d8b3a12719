/*
 * Shows a protocol page in a WebView and lets the user leave it by the back key, the left header
 * button or the home key. onCreate gets the SDK singleton, sets the layout and the status-bar
 * color, then calls initView. initView builds the page address from the SDK's protocol corp name,
 * wires the buttons and calls setupWebView, which configures the WebView and loads that address
 * last. A HomeKeyManager is started in onResume and stopped in onPause. On a home press its
 * listener reports a cancel to the SDK's ID-card result listener and finishes the activity.
 */
package com.webank.mbank.ocr.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.tencent.bugly.webank.crashreport.CrashReport;
import com.webank.mbank.ocr.R;
import com.webank.mbank.ocr.WbCloudOcrSDK;
import com.webank.mbank.ocr.tools.WbCloudOcrConfig;
import com.webank.mbank.ocr.ui.component.HomeKeyManager;
import com.webank.mbank.ocr.ui.component.StatusBarUtil;
import com.webank.normal.tools.WLogger;

public class OcrProtocalActivity extends Activity {

    private static final String TAG = OcrProtocalActivity.class.getSimpleName();

    private WebView webView;

    /**
     * Set in initView before setupWebView runs, because setupWebView loads it as its final step.
     */
    private String protocolUrl;
    private LinearLayout leftButton;

    private void loadUrl(String url) {
        webView.loadUrl(url);
    }

    private void applyStatusBarColor() {
        StatusBarUtil.setColor(this,
                getResources().getColor(R.color.wb_ocr_sdk_guide_bg));
    }

    /**
     * Assigned in onCreate before initView, because the HomeKeyHandler built in initView keeps
     * this reference.
     */
    private WbCloudOcrSDK ocrSdk;

    private void initView() {
        keyWatcher = new HomeKeyManager(this);
        keyWatcher.setHomeKeyListener(new HomeKeyHandler(ocrSdk, this));
        String protocolCorpName = WbCloudOcrSDK.getInstance().getProtocolCorpName();
        WLogger.d(TAG, "protocolCorpName=" + protocolCorpName);
        // The corp name may use "$$$" as a separator, and turning it into "|" lets one split
        // handle both forms. For example, "abc$$$3" becomes "abc|3" and splits into ["abc", "3"].
        protocolCorpName = protocolCorpName.replace("$$$", "|");
        WLogger.d(TAG, "after protocolCorpName=" + protocolCorpName);
        String[] corpNameParts = protocolCorpName.split("\\|");
        String corpName = null;
        String htmlName = "Provider.html?name=";
        // Part 0 is the name and a part 1 equal to "3" selects the partner page, while later parts
        // are only logged. A lone "abc" keeps the provider page with name abc.
        for (int i = 0; i < corpNameParts.length; i++) {
            WLogger.d(TAG, "tmp[" + i + "]=" + corpNameParts[i]);
            if (i == 0) {
                corpName = corpNameParts[0];
            } else if (i == 1 && corpNameParts[1].equals("3")) {
                htmlName = "Partner.html?name=";
            }
        }
        // The host is chosen by the config's IPv6 flag, and the page name and corp name are
        // appended as they are, with no escaping.
        protocolUrl = "https://" + ((WbCloudOcrConfig.getInstance().isIpv6()) ?
                "idav6.ocrvendor.example/s/h5/protocol" : "ida.ocrvendor.example/s/h5/protocol") +
                htmlName + corpName;
        WLogger.d(TAG, "url=" + protocolUrl);

        leftButton = findViewById(R.id.wbcf_protocol_ocr_left_button);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OcrProtocalActivity.this.finish();
            }
        });
        // Any exception while finding or setting up the WebView is printed and reported to the
        // crash reporter instead of ending the activity, and then no page is loaded.
        try {
            webView = findViewById(R.id.wbcf_protocol_ocr_webview);
            webView.setBackgroundColor(Color.TRANSPARENT);
            setupWebView();
        } catch (Exception e) {
            e.printStackTrace();
            CrashReport.postCatchedException(new Exception("webViewError" + e.toString()));
        }
    }

    protected void setupWebView() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Hides the WebView and everything in it from accessibility services, on API 16 and
            // above only.
            webView.setImportantForAccessibility(WebView.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        }
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                WLogger.d(TAG, "onPageFinished");
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                WLogger.d(TAG, "onPageStarted");
            }

            @Override
            public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
                // 证书无效时取消加载，不信任该页面
                WLogger.e(TAG, "webview访问网址ssl证书无效！取消加载");
                // Cancelling on every SSL error means the page never loads over a certificate the
                // system rejects.
                handler.cancel();
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return super.shouldInterceptRequest(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                WLogger.d(TAG, url);
                // Https links are loaded again into this same WebView and consumed by returning
                // true. Any other scheme returns false, so the WebView handles it itself.
                if (url.startsWith("https://")) {
                    loadUrl(url);
                    return true;
                }

                return false;
            }

        });
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WLogger.d(TAG, "this phone SafeBrowsingEnabled=" + webSettings.getSafeBrowsingEnabled());
            webSettings.setSafeBrowsingEnabled(false);
        }
        webSettings.setSavePassword(false);
        webSettings.setAllowFileAccess(false);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setAppCacheEnabled(false);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheMaxSize(0);
        webSettings.setDatabasePath(getDir("databases", Context.MODE_PRIVATE).getPath());
        webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setAllowUniversalAccessFromFileURLs(false);

        // Removing these interface names means page script cannot call them if the system had
        // registered them. Three names are removed on KitKat and below, and one on Honeycomb and
        // above.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            webView.removeJavascriptInterface("searchBoxJavaBridge_");
            webView.removeJavascriptInterface("accessibility");
            webView.removeJavascriptInterface("accessibilityTraversal");
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.removeJavascriptInterface("searchBoxJavaBridge_");
        }
        // Returning true consumes long presses, so the WebView's default long-press handling does
        // not run.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        // Loaded only after the client and the settings are in place, so the first request already
        // uses them.
        loadUrl(protocolUrl);

    }

    @Override
    public void onBackPressed() {
        WLogger.d(TAG, "退出授权协议页面");
        super.onBackPressed();
        OcrProtocalActivity.this.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        WLogger.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        ocrSdk = WbCloudOcrSDK.getInstance();
        setContentView(R.layout.wb_cloud_ocr_protocol_layout);
        applyStatusBarColor();

        initView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        WLogger.i(TAG, "onDestroy");
    }

    private HomeKeyManager keyWatcher;

    @Override
    public void onPause() {
        WLogger.d(TAG, "onPause");
        super.onPause();
        // keyWatcher is created at the start of initView, and the null check covers any pause
        // before it exists.
        if (keyWatcher != null) {
            keyWatcher.stopWatch();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        WLogger.d(TAG, "onResume");
        if (keyWatcher != null) {
            keyWatcher.startWatch();
        }
    }

    @Override
    public void onStart() {
        WLogger.d(TAG, "onStart");
        super.onStart();
    }

    @Override
    public void onStop() {
        WLogger.i(TAG, "onStop");
        super.onStop();
    }

    /**
     * 监听HOME
     */
    static class HomeKeyHandler implements HomeKeyManager.HomeKeyListener {

        /**
         * Shared with the activity's ocrSdk, which was set in onCreate.
         */
        private WbCloudOcrSDK ocrSdk;
        private Activity activity;

        public HomeKeyHandler(WbCloudOcrSDK ocr, Activity activity) {
            this.ocrSdk = ocr;
            this.activity = activity;
        }

        @Override
        public void onHomePressed() {
            WLogger.e(TAG, "onHomePressed");
            // The cancel code "200100" reaches the listener only when one is set. The activity
            // finishes in either case.
            if (ocrSdk.getIDCardScanResultListener() != null) {
                ocrSdk.getIDCardScanResultListener().onFinish("200100", "手机home键：用户授权中取消");
            }
            activity.finish();
        }

        @Override
        public void onHomeLongPressed() {
            WLogger.e(TAG, "onHomeLongPressed");
        }
    }

}
