/*
 * Chooses a preview size, focus mode and focus/metering area for an OCR capture screen, then
 * writes them to the camera. initCameraParameters is the entry point. It picks a preview size,
 * searching the supported sizes only once and caching the result in CameraGlobalDataUtils so later
 * instances reuse it. It then calls applyCameraParameters, which writes size, NV21 format, focus
 * mode and focus area to the camera and reports the size to WbCloudOcrSDK. The focus area comes
 * from the framing rectangle fixed in the constructor.
 */
package com.webank.mbank.ocr.camera;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;

import com.webank.mbank.ocr.WbCloudOcrSDK;
import com.webank.mbank.ocr.tools.CameraGlobalDataUtils;
import com.webank.normal.tools.WLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Configuration管理
 */
public class CameraConfigurationManager {
    private static final String TAG = "CameraConfigurationManager";

    private static final Pattern COMMA_PATTERN = Pattern.compile(",");
    private final Context context;
    private Point cameraResolution;
    private Point screenResolution;
    private Rect framingRect;
    /**
     * Set to true only in applyCameraParameters, when a continuous focus mode is chosen; nothing
     * in this class resets it.
     */
    private boolean continuousFocus = false;

    private CameraGlobalDataUtils globalDataUtils;

    /**
     * The framing rectangle is computed once here from the given screen size, with isBankIdCard
     * choosing the bank card or ID card rectangle; getFocusArea always uses this stored rectangle.
     */
    public CameraConfigurationManager(Context context, Point needScreenResolution, boolean isBankIdCard) {
        this.context = context;
        this.screenResolution = needScreenResolution;
        globalDataUtils = CameraGlobalDataUtils.getInstance(context);
        // 重新计算尺寸，获取对应尺寸
        this.framingRect = isBankIdCard ? globalDataUtils.getBankFramingRect(this.screenResolution) : globalDataUtils.getIDCardFramingRect(this.screenResolution);
    }

    /**
     * Reads, one time, values from the camera that are needed by the app.
     */
    void initCameraParameters(Camera.Parameters parameters, Camera camera) {

        // The size search runs only while nothing is cached; otherwise the cached size is reused
        // as is.
        if (globalDataUtils.getCameraResolution() == null) {
            cameraResolution = findBestPreviewSize(parameters, screenResolution);
            globalDataUtils.setCameraResolution(cameraResolution);
        } else {
            this.cameraResolution = globalDataUtils.getCameraResolution();
            WbCloudOcrSDK.getInstance().setPreviwWidth(cameraResolution.x);
            WbCloudOcrSDK.getInstance().setPreviewHeight(cameraResolution.y);
        }
        // applyCameraParameters reads cameraResolution, so this call must come after one of the
        // branches above has set it.
        applyCameraParameters(parameters, camera);
    }

    /**
     * Maps framingRect from screen pixels into the camera area space of -1000..1000 per axis,
     * swapping axes: screen top and height feed the area's left and width, and screen left and
     * width feed its top and height. Example: on a 1080x1920 screen, a rect with left 90, top 480,
     * right 990, bottom 1080 gives left -500, top -834 (integer division truncates), width 625 and
     * height 1666, so Rect(-500, -834, 125, 832).
     */
    public Rect getFocusArea() {
        /* 重新计算对焦取值范围start */
        int left = framingRect.top * 2000 / screenResolution.y - 1000;
        int top = framingRect.left * 2000 / screenResolution.x - 1000;
        int width = framingRect.height() * 2000 / screenResolution.y;
        int height = framingRect.width() * 2000 / screenResolution.x;
        /* 重新计算对焦取值范围end */
        return new Rect(left, top, width + left, height + top);
    }

    public boolean isContinuousFocus() {
        return continuousFocus;
    }

    /**
     * Returns an exact transposed screen match if there is one. Otherwise it returns the largest
     * size that passes the pixel and aspect filters, then 640x480 if the camera lists it, and
     * finally the camera's current preview size.
     */
    private static Point findBestPreviewSize(Camera.Parameters parameters, Point screenResolution) {
        WLogger.d(TAG, "MODEL=" + Build.MODEL);
        Camera.Size cameraDefaultPreviewSize = parameters.getPreviewSize();
        WLogger.d(TAG, "camera default resolution " + cameraDefaultPreviewSize.width + "x"
                + cameraDefaultPreviewSize.height);

        List<Camera.Size> rawSupportedSizes = parameters.getSupportedPreviewSizes();
        if (rawSupportedSizes == null) {
            WLogger.w(TAG, "Device returned no supported preview sizes; using default");
            return new Point(cameraDefaultPreviewSize.width, cameraDefaultPreviewSize.height);
        }

        for (Camera.Size size : rawSupportedSizes) {
            WLogger.d(TAG, "preview-SIZE width=" + size.width + " height=" + size.height);
        }
        // Sort by size, descending
        List<Camera.Size> supportedPreviewSizes = new ArrayList<Camera.Size>(rawSupportedSizes);
        // Sorts by descending pixel count, so index 0 after filtering is the largest surviving
        // size and exact matches are met largest first.
        Collections.sort(supportedPreviewSizes, new Comparator<Camera.Size>() {

            @Override
            public int compare(Camera.Size a, Camera.Size b) {
                int aPixels = a.height * a.width;
                int bPixels = b.height * b.width;
                if (bPixels < aPixels) {
                    return -1;
                }
                if (bPixels > aPixels) {
                    return 1;
                }
                return 0;
            }
        });
        // The screen ratio is x over y while each camera size is tested as height over width. So a
        // 1080x1920 screen (0.5625) keeps a 1920x1080 preview (0.5625) but drops 640x480 (0.75,
        // off by 0.1875).
        double screenAspectRatio = (double) screenResolution.x / (double) screenResolution.y;

        // Remove sizes that are too small or whose aspect ratio differs too much from the screen
        Iterator<Camera.Size> it = supportedPreviewSizes.iterator();
        while (it.hasNext()) {
            Camera.Size supportedPreviewSize = it.next();
            int realWidth = supportedPreviewSize.width;
            int realHeight = supportedPreviewSize.height;
            // Sizes under 153600 pixels, the area of 320x480, are removed along with off-ratio
            // sizes.
            if (realWidth * realHeight < 320 * 480
                    || Math.abs((double) realHeight / realWidth - screenAspectRatio) > 0.15) {
                it.remove();
                continue;
            }
            // 某些品牌手机分辨率可能会出现宽高颠倒的情况 宽高颠倒的情况不能相等
            if (realHeight == screenResolution.x && realWidth == screenResolution.y) {
                Point exactPoint = new Point(realWidth, realHeight);
                WLogger.d(TAG, "found preview resolution exactly matching screen resolutions: " + exactPoint);
                return exactPoint;
            }
        }

        // A nonempty list here means at least one size passed both filters.
        if (!supportedPreviewSizes.isEmpty()) {
            // 挑一个最合适的预览 0
            Camera.Size largestPreview = supportedPreviewSizes.get(0);
            Point largestSize = new Point(largestPreview.width, largestPreview.height);
            WLogger.d(TAG, "using largest suitable preview resolution: " + largestSize);
            return largestSize;
        }

        // If there is nothing at all suitable, try 640x480, else return current preview size
        if (supportedPreviewSizes.isEmpty()) {
            // Searches the unfiltered list, so 640x480 is accepted even though it failed the
            // filters above.
            for (Camera.Size size : rawSupportedSizes) {
                if (size.width == 640 && size.height == 480) {
                    return new Point(size.width, size.height);
                }
            }
        }

        Point defaultResolution = new Point(cameraDefaultPreviewSize.width, cameraDefaultPreviewSize.height);
        WLogger.i(TAG, "No suitable preview resolutions, using default: " + defaultResolution);
        return defaultResolution;
    }

    /**
     * Needs cameraResolution from initCameraParameters. Autofocus is forced when the fixed account
     * activity resolves or the SDK asks for it. Otherwise the first supported mode among
     * continuous-video, continuous-picture and auto is used, with fixed as the fallback.
     */
    void applyCameraParameters(Camera.Parameters parameters, Camera camera) {
        try {
            WLogger.d(TAG, "Setting preview size: " + cameraResolution);
            parameters.setPreviewSize(cameraResolution.x, cameraResolution.y);

            WLogger.d(TAG, "ocrdev cameraResolution--findBestPreviewResolution" + cameraResolution.toString());
            WbCloudOcrSDK.getInstance().setPreviwWidth(cameraResolution.x);
            WbCloudOcrSDK.getInstance().setPreviewHeight(cameraResolution.y);

            parameters.setPreviewFormat(ImageFormat.NV21);

            if (hasGioneeAccount() || WbCloudOcrSDK.getInstance().isShoudAutoFocus()) {
                WLogger.d(TAG, "FOCUS_MODE_AUTOFUCUS" + WbCloudOcrSDK.getInstance().isShoudAutoFocus());
                parameters.setFocusMode("auto");
            } else if (parameters.getSupportedFocusModes().contains("continuous-video")) {
                parameters.setFocusMode("continuous-video");
                continuousFocus = true;
                WLogger.d(TAG, "FOCUS_MODE_CONTINUOUS_VIDEO");
            } else if (parameters.getSupportedFocusModes().contains("continuous-picture")) {
                parameters.setFocusMode("continuous-picture");
                continuousFocus = true;
                WLogger.d(TAG, "FOCUS_MODE_CONTINUOUS_PICTURE");
            } else if (parameters.getSupportedFocusModes().contains("auto")) {
                parameters.setFocusMode("auto");
                WLogger.d(TAG, "FOCUS_MODE_AUTO");
            } else {
                parameters.setFocusMode("fixed");
                WLogger.d(TAG, "FOCUS_MODE_FIXED");
            }
            // Metering reuses the same single focus area, but is set only when focus areas are
            // supported too.
            if (parameters.getMaxNumFocusAreas() > 0) {
                List<Camera.Area> areas = new ArrayList<>();
                Rect focusArea = getFocusArea();
                areas.add(new Camera.Area(focusArea, 1000));
                parameters.setFocusAreas(areas);
                if (parameters.getMaxNumMeteringAreas() > 0) {
                    parameters.setMeteringAreas(areas);
                }
            }
            // All changes above are only staged on the parameters object and take effect here. If
            // the camera rejects them, the catch below runs.
            camera.setParameters(parameters);
        } catch (Exception e) {
            e.printStackTrace();
            // The camera kept its own parameters, so the SDK decodes frames at its real preview size.
            Camera.Size previewSize = camera.getParameters().getPreviewSize();
            WbCloudOcrSDK.getInstance().setPreviwWidth(previewSize.width);
            WbCloudOcrSDK.getInstance().setPreviewHeight(previewSize.height);
        }
    }

    /**
     * 检测是否存在金立账号
     *
     * @return true 存在金立账号
     */
    public boolean hasGioneeAccount() {
        // Returns true when at least one activity resolves for the fixed package and class name in
        // this intent. The lookup is made on every applyCameraParameters call.
        Intent intent = new Intent();
        intent.setClassName("com.gionee.account", "com.gionee.account.activity.LoginActivity");
        List<android.content.pm.ResolveInfo> infos = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return infos.size() > 0;
    }
}
