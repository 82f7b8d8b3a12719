package com.webank.mbank.ocr.tools;

/**
 * Network and result settings of the OCR SDK.
 */
public class WbCloudOcrConfig {
    /**
     * One process-wide set of settings; both flags start false.
     */
    private static final WbCloudOcrConfig INSTANCE = new WbCloudOcrConfig();

    private boolean ipv6;
    /** Whether a result carries the cropped card image. */
    private boolean retCrop;

    public static WbCloudOcrConfig getInstance() {
        return INSTANCE;
    }

    public boolean isIpv6() {
        return ipv6;
    }

    public void setIpv6(boolean ipv6) {
        this.ipv6 = ipv6;
    }

    public void setRetCrop(boolean retCrop) {
        this.retCrop = retCrop;
    }
}
