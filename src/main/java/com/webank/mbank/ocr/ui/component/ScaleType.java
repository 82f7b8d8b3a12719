package com.webank.mbank.ocr.ui.component;

/**
 * How the preview is scaled into its view: FIT shows it whole, CROP covers the view; START, CENTER
 * and END place it at the top, middle or bottom.
 */
public enum ScaleType {
    FIT_CENTER,
    FIT_START,
    FIT_END,
    /**
     * CROP_CENTER lets the preview overflow the view equally on either side.
     */
    CROP_CENTER,
    CROP_START,
    CROP_END
}
