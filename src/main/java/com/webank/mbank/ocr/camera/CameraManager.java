/*
 * Owns the single android.hardware.Camera used by the capture screen and drives its lifecycle.
 * openDriver opens a back camera, sets display orientation and attaches the preview surface. It
 * then has CameraConfigurationManager apply parameters and installs CameraPreviewCallback.
 * startPreview starts frames, requestPreviewFrame tells the callback which Handler receives them,
 * and closeDriver detaches and releases the camera. Open failures are not thrown; they are
 * reported through CameraCallback with code -11 in one shared CameraResult. The camera field is
 * the shared state: it is cleared whenever the camera is released, and the public methods that use
 * it check it for null first.
 */
package com.webank.mbank.ocr.camera;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.webank.mbank.ocr.WbCloudOcrSDK;
import com.webank.mbank.ocr.tools.CameraGlobalDataUtils;
import com.webank.mbank.ocr.ui.CaptureActivity;
import com.webank.normal.tools.WLogger;

import java.lang.ref.WeakReference;

/**
 * Camera操作
 */
public class CameraManager {
    private final static String TAG = "CameraManager";

    /**
     * Preview frames are delivered here, which we pass on to the registered handler.
     */
    private CameraPreviewCallback previewCallback;
    /***
     * Camera instance
     */
    private Camera camera;
    /**
     * The configuration manager
     */
    private CameraConfigurationManager configManager;
    /***
     * Camera set information
     */
    private Camera.CameraInfo cameraInfo;
    /***
     * Context
     */
    private Context context;
    /***
     * Preview state
     */
    private boolean previewing = false;

    /**
     * Passed to CameraConfigurationManager as the screen resolution for preview-size matching and
     * focus-area mapping.
     */
    private Point realDisplaySize;

    /***
     * Camera call back
     */
    private CameraCallback callback;
    /***
     * result
     */
    private CameraResult result;

    /**
     * @param weakReferenceAc the capture activity
     * @param callback        receives error results
     * @param isBankIdCard    whether a bank card is being scanned
     */
    public CameraManager(WeakReference<CaptureActivity> weakReferenceAc, CameraCallback callback, boolean isBankIdCard) {
        WLogger.d(TAG, "CameraManager: ");
        // The weak reference must still hold the activity here, because its application context is
        // read without a null check. Only that application context is kept by this object.
        context = weakReferenceAc.get().getApplicationContext();

        /**
         * 获取包含状态栏高度差异下的尺寸
         */
        realDisplaySize = CameraGlobalDataUtils.getInstance(context).getRealDisplaySize();
        this.configManager = new CameraConfigurationManager(context, realDisplaySize, isBankIdCard);
        this.previewCallback = new CameraPreviewCallback(weakReferenceAc, isBankIdCard);
        this.result = new CameraResult();
        this.callback = callback;
    }

    /**
     * 打开相机；id 无效时打开第一个后置摄像头
     *
     * @param id
     * @return Camera instance
     */
    private Camera openCamera(int id) {
        // With one camera, index 0 is opened whichever way it faces; a valid id opens that camera;
        // otherwise the first back-facing camera is opened. cameraInfo always ends up describing
        // the opened camera, because the loop breaks right after reading the matching info, and
        // setCameraDisplayOrientation relies on that. Returns null when no camera qualifies.
        Camera camera = null;
        cameraInfo = new Camera.CameraInfo();
        int numCameras = Camera.getNumberOfCameras();
        if (numCameras > 0) {
            if (1 == numCameras) {
                camera = Camera.open(0);
                Camera.getCameraInfo(0, cameraInfo);
            } else if (id >= 0 && id < numCameras) {
                camera = Camera.open(id);
                Camera.getCameraInfo(id, cameraInfo);
            } else {
                for (int i = 0; i < numCameras; i++) {
                    Camera.getCameraInfo(i, cameraInfo);
                    if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        camera = Camera.open(i);
                        WLogger.i(TAG, "打开相机成功");
                        break;
                    }
                }
            }
        } else {
            camera = null;
        }
        return camera;
    }

    /**
     * 将屏幕旋转常量转换为角度
     */
    private static int getRotationDegrees(int rotation) {
        // Unrecognised rotation values fall through to 0 degrees.
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        return degrees;
    }

    /**
     * 获取Display
     */
    private static Display getDefaultDisplay(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return windowManager.getDefaultDisplay();
    }

    private void notifyError(int what, String extra) {
        // The same CameraResult instance is reused, so each error overwrites the code and message
        // that an earlier callback received.
        result.setCode(what);
        result.setMessage(extra);
        if (callback != null) {
            callback.onResult(result);
        }
    }

    /***
     * 设置相机预览方向
     */
    private void setCameraDisplayOrientation() {
        // Example: a back camera with sensor orientation 90 on a screen at rotation 0 gives (90 -
        // 0 + 360) % 360 = 90. A front camera with orientation 270 at rotation 90 gives (270 + 90)
        // % 360 = 0, then (360 - 0) % 360 = 0. The degree goes to WbCloudOcrSDK as well as the
        // camera.
        int cameraRotationOffset = cameraInfo.orientation;
        // 获取Display信息
        Display display = getDefaultDisplay(context);
        int currentAngle = getRotationDegrees(display.getOrientation());
        int result;
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (cameraRotationOffset + currentAngle) % 360;
            result = (360 - result) % 360;
        } else {
            result = (cameraRotationOffset - currentAngle + 360) % 360;
        }
        WLogger.d(TAG, "ocrdev camera.setDisplayOrientation(result) " + result);
        WbCloudOcrSDK.getInstance().setOrientation(result);
        camera.setDisplayOrientation(result);
    }

    /***
     * 获取CameraConfiguration，包含Resolution分辨率、FramingRect视图大小
     *
     * @return CameraConfigurationManager
     */
    public CameraConfigurationManager getConfigManager() {
        return configManager;
    }

    /**
     * 将预览帧交给指定的 handler
     */
    public void requestPreviewFrame(Handler handler) {
        // The handler is stored only while a camera is open; otherwise the call has no effect.
        Camera theCamera = camera;
        if (theCamera != null) {
            previewCallback.setHandler(handler);
        }
    }

    /**
     * 打开Driver，初始化Camera、Surface以及Camera的参数
     *
     * @param holder Surface
     */
    public void openDriver(SurfaceHolder holder) {
        // Does nothing when a camera is already open, so repeated calls keep the existing camera.
        if (camera == null) {
            Camera theCamera;
            try {
                theCamera = openCamera(-1);
                if (theCamera == null) {
                    notifyError(-11, "Open Camera error:camera is null ");
                    return;
                }
                // The field is set before setCameraDisplayOrientation because that method reads
                // camera directly.
                camera = theCamera;
                setCameraDisplayOrientation();
                theCamera.setPreviewDisplay(holder);

                Camera.Parameters parameters;
                try {
                    parameters = theCamera.getParameters();
                } catch (Exception e) {
                    e.printStackTrace();
                    // The opened camera is released and the field cleared, so a later openDriver
                    // call can try again.
                    theCamera.release();
                    camera = null;
                    notifyError(-11, "get Camera.Parameters error:parameters is null ");
                    return;
                }
                // Parameters are applied before the preview callback is installed. Any exception
                // from here on reaches the outer catch, which releases the camera.
                configManager.initCameraParameters(parameters, theCamera);
                camera.setPreviewCallback(previewCallback);
                WLogger.d(TAG, "setDesiredCameraParameters");
            } catch (Exception e) {
                // camera is non-null only if it was assigned above, so a failed open leaves
                // nothing to release. Release errors are swallowed and the field is cleared either
                // way.
                if (camera != null) {
                    try {
                        camera.release();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    } finally {
                        camera = null;
                    }
                }
                notifyError(-11, "Open Camera error: " + e.toString());
                e.printStackTrace();
            }
        }
    }

    /**
     * Only records state and does not touch the camera; startPreview skips the start call while
     * this is true.
     */
    public void setPreviewing(boolean isPreviewing) {
        this.previewing = isPreviewing;
    }

    public boolean isPreviewing() {
        return previewing;
    }

    public CameraPreviewCallback getPreviewCallback() {
        return previewCallback;
    }

    public void startPreview() {
        WLogger.d(TAG, "startPreview ---------");
        Camera theCamera = camera;
        // previewing is set only once startPreview succeeds, so a later call tries again.
        if (theCamera != null && !previewing) {
            try {
                theCamera.startPreview();
                previewing = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /***
     * 手电筒 开启
     */
    public void turnOnFlash() {
        // Reads the current parameters and changes only the flash mode. Failures are logged and
        // not reported through CameraCallback.
        if (camera != null) {
            try {
                Camera.Parameters parameters = camera.getParameters();
                parameters.setFlashMode("torch");
                camera.setParameters(parameters);
            } catch (RuntimeException e) {
                WLogger.w(TAG, "Could not set flash mode: " + e);
            }
        }
    }

    /***
     * 手电筒 关闭
     */
    public void turnOffFlash() {
        if (camera != null) {
            try {
                Camera.Parameters parameters = camera.getParameters();
                parameters.setFlashMode("off");
                camera.setParameters(parameters);
            } catch (RuntimeException e) {
                WLogger.w(TAG, "Could not set flash mode: " + e);
            }
        }
    }

    /**
     * 获取Camera
     *
     * @return Camera
     */
    public Camera getCamera() {
        return camera;
    }

    /**
     * 关闭Driver，停止预览，同时释放Camera
     */
    public void closeDriver() {
        // The camera field is cleared after release, so a later openDriver call opens it again.
        if (camera != null) {
            try {
                // The flag is cleared first, and the surface and preview callback are detached
                // before stopPreview and release, so frames stop going to CameraPreviewCallback
                // before the camera is stopped.
                setPreviewing(false);
                camera.setPreviewDisplay(null);
                camera.setPreviewCallback(null);
                camera.stopPreview();
                camera.release();
            } catch (Exception e) {
                e.printStackTrace();
                // release is attempted again after any failure in the steps above, and the field
                // is cleared in finally regardless.
                camera.release();
            } finally {
                camera = null;
            }
        }
    }

    /***
     * 相机回调接口
     */
    public static interface CameraCallback {
        /**
         * Invoked directly from openDriver, on the thread that called it, for each open failure.
         */
        public void onResult(CameraResult result);
    }

    /**
     * 错误回调，返回给用户
     */
    public class CameraResult {
        /**
         * -11 is the only other code set in this file, used for every open failure.
         */
        private int code = 0; // 0代表正常
        private String message = null;

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }
}
