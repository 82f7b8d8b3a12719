package com.webank.mbank.ocr.ui.component;

/**
 * Scales a preview size to a view size, keeping the preview's aspect ratio.
 */
public class PreviewScaler {

    /** The largest size of src's aspect ratio that fits inside dst. */
    public static Size scaleToFit(Size src, Size dst) {
        return scale(src, dst, false);
    }

    /** The smallest size of src's aspect ratio that covers dst. */
    public static Size scaleToCrop(Size src, Size dst) {
        return scale(src, dst, true);
    }

    private static Size scale(Size src, Size dst, boolean cover) {
        // Compares aspect ratios by cross-multiplying in long, so there is no division and no int
        // overflow.
        boolean srcWider = (long) src.width * dst.height > (long) dst.width * src.height;
        // E.g. src 480x640 into dst 1080x1920: fit gives 1080x1440, crop gives 1440x1920.
        if (srcWider != cover) {
            return new Size(dst.width, (int) ((long) dst.width * src.height / src.width));
        }
        return new Size((int) ((long) dst.height * src.width / src.height), dst.height);
    }
}
