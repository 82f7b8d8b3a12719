/*
 * Hosts a SurfaceView for the camera preview and sizes it so that the SDK's preview size is scaled
 * to fit or crop within this view and aligned to its start, center or end. Until setColorRotation
 * supplies a rotation, onLayout uses the normal FrameLayout layout. After that, each layout pass
 * runs layoutPreview. layoutPreview computes the child rectangle, reports the border and preview
 * rectangles in parent coordinates to the callback, and lays out every child to that rectangle.
 * setScaleType and setColorRotation both trigger a new layout.
 */
package com.webank.mbank.ocr.ui.component;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.webank.mbank.ocr.WbCloudOcrSDK;

public class WeCameraView extends FrameLayout {

    public interface PreviewRectCallback {
        void onBorderRectChanged(Rect rect);

        void onPreviewRectChanged(Rect rect);
    }

    /**
     * -1 means not yet set, and it keeps onLayout on the default FrameLayout path.
     */
    private int rotation;
    private ScaleType scaleType;

    private Rect borderRect;
    /**
     * The same area as the child rectangle, shifted by this view's left and top into parent
     * coordinates.
     */
    private Rect previewRect;
    private PreviewRectCallback previewRectCallback;
    private SurfaceView surfaceView;

    public WeCameraView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    public WeCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public WeCameraView(Context context) {
        super(context);
        initView(context);
    }

    private void layoutPreview() {
        Log.d("CameraSurfaceView", "camdev" + " layoutSurfaceView");
        final int viewWidth = getMeasuredWidth();
        final int viewHeight = getMeasuredHeight();
        final int left = getLeft();
        final int top = getTop();
        //view 在父布局中的位置
        borderRect = new Rect(left, top, left + viewWidth, top + viewHeight);
        Log.d("CameraSurfaceView", "camdev layoutSurfaceView borderRect :" + borderRect.toString());

        Size viewSize = new Size(viewWidth, viewHeight);
        Size previewSize = new Size(WbCloudOcrSDK.getInstance().getPreviwWidth(), WbCloudOcrSDK.getInstance().getPreviewHeight());

        // A rotation of 90 or 270 swaps the preview's width and height to match the view's
        // orientation, so 1280x720 becomes 720x1280.
        if (rotation == 90 || rotation == 270) {
            previewSize = new Size(WbCloudOcrSDK.getInstance().getPreviewHeight(), WbCloudOcrSDK.getInstance().getPreviwWidth());
            Log.d("CameraSurfaceView", "camdev" + " ps :" + previewSize.toString() + " rotate:" + rotation);
        }
        Size scaledSize;
        // The scaler is chosen by the enum name's prefix: names starting with FIT use scaleToFit
        // and all others use scaleToCrop.
        if (scaleType.name().startsWith("FIT")) {
            scaledSize = PreviewScaler.scaleToFit(previewSize, viewSize);
        } else {
            scaledSize = PreviewScaler.scaleToCrop(previewSize, viewSize);
        }
        Log.d("CameraSurfaceView", "camdev" + " 预览数据流缩放后prs :" + scaledSize.toString());
        int previewLeft = 0;
        int previewTop = 0;
        int previewRight = 0;
        int previewBottom = 0;
        // Each offset is half the amount the scaled preview overflows the view on that axis. It is
        // negative when the preview is smaller than the view, and integer division drops half a
        // pixel on odd differences.
        int leftOffset = (scaledSize.width - viewWidth) / 2;
        int topOffset = (scaledSize.height - viewHeight) / 2;

        // For a 1080x1800 view and a scaled size of 1080x1920, topOffset is 60. CENTER gives
        // (0,-60,1080,1860), START gives (0,0,1080,1920), and END gives (0,-120,1080,1800). Any
        // other constant leaves an empty rectangle at 0,0.
        switch (scaleType) {
            case FIT_CENTER:
            case CROP_CENTER:
                previewLeft = -1 * leftOffset;
                previewRight = viewWidth + leftOffset;
                previewTop = -1 * topOffset;
                previewBottom = viewHeight + topOffset;
                break;
            case FIT_START:
            case CROP_START:
                previewLeft = -1 * leftOffset;
                previewRight = viewWidth + leftOffset;
                previewBottom = viewHeight + topOffset * 2;
                break;
            case FIT_END:
            case CROP_END:
                previewLeft = -1 * leftOffset;
                previewTop = -2 * topOffset;
                previewRight = viewWidth + leftOffset;
                previewBottom = viewHeight;
                break;
            default:
                break;
        }

        Rect mPreviewRect = new Rect(previewLeft, previewTop, previewRight, previewBottom);

        Log.d("CameraSurfaceView", "camdev" + " mPreviewRect:" + mPreviewRect.toString());
        previewRect = new Rect(borderRect.left + previewLeft, borderRect.top + previewTop, borderRect.left + previewRight, borderRect.top + previewBottom);
        if (previewRectCallback != null) {
            Log.d("CameraSurfaceView", "camdev" + " getPreviewRectCallback !=null" + "----------" + borderRect.toString());
            Log.d("CameraSurfaceView", "camdev" + " getPreviewRectCallback !=null" + "----------" + previewRect.toString());
            previewRectCallback.onBorderRectChanged(borderRect);
            previewRectCallback.onPreviewRectChanged(previewRect);
        }

        // Children are laid out with the local rectangle, because child layout coordinates are
        // relative to this view rather than to the parent.
        layoutChildren(mPreviewRect);
    }

    private void initView(Context context) {
        Log.d("CameraSurfaceView", "initView START" + Thread.currentThread().getName());
        surfaceView = new SurfaceView(context);
        scaleType = ScaleType.CROP_CENTER;
        addView(surfaceView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        rotation = -1;
        Log.d("CameraSurfaceView", "initView END" + Thread.currentThread().getName());
    }

    private void layoutChildren(Rect output) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(output.left, output.top, output.right, output.bottom);
        }
    }

    public void setColorRotation(int rotation, PreviewRectCallback previewRectCallback) {
        this.rotation = rotation;
        Log.d("CameraSurfaceView", "camdev" + " this.colorRotateForAI  :" + rotation);
        this.previewRectCallback = previewRectCallback;
        // requestLayout is posted to the view's message queue so it runs on the UI thread, after
        // the rotation and callback are stored.
        post(new Runnable() {
            @Override
            public void run() {
                Log.d("CameraSurfaceView", "camdev" + " updateColorRotateForAI");
                requestLayout();
            }
        });
    }



    public SurfaceView getSurfaceView() {
        return surfaceView;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        Log.d("CameraSurfaceView", "camdev" + " ScreenRect onLayout()" + changed);
        Log.d("CameraSurfaceView", "ScreenRect onLayout() left:" + left + "  top=" + top + "  right=" + right + "  bottom=" + bottom);
        // Both a rotation that is still -1 and a null scale type fall back to the default layout,
        // so layoutPreview never runs without them.
        if (rotation == -1 || scaleType == null) {
            super.onLayout(changed, left, top, right, bottom);
        } else {
            Log.d("CameraSurfaceView", "camdev" + " ScreenRect before" + Thread.currentThread().getName());

            layoutPreview();
        }
    }

    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
        requestLayout();
    }
}
