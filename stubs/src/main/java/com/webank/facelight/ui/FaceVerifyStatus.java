/*
 * Stand-in for the face SDK's verify modes (the face SDK is not rebuilt here).
 */
package com.webank.facelight.ui;

public class FaceVerifyStatus {
    public enum Mode {
        GRADE
    }
}
