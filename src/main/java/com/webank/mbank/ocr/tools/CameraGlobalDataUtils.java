package com.webank.mbank.ocr.tools;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.WindowManager;

/**
 * Display size, the preview size chosen once per process, and the card frame on the screen.
 */
public class CameraGlobalDataUtils {
    /** An ID-1 card (ID and bank cards) is 85.6 mm by 54 mm. */
    private static final double CARD_RATIO = 85.6 / 54;

    private static CameraGlobalDataUtils instance;

    private Context context;
    /**
     * Null until setCameraResolution is called.
     */
    private Point cameraResolution;

    public static synchronized CameraGlobalDataUtils getInstance(Context context) {
        if (instance == null) {
            instance = new CameraGlobalDataUtils();
        }
        // Holds the application context, never an Activity; each call replaces it.
        instance.context = context.getApplicationContext();
        return instance;
    }

    /** The whole display, the status bar included. */
    public Point getRealDisplaySize() {
        Point size = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(size);
        return size;
    }

    public Point getCameraResolution() {
        return cameraResolution;
    }

    public void setCameraResolution(Point cameraResolution) {
        this.cameraResolution = cameraResolution;
    }

    /** A bank card is an ID-1 card too. */
    public Rect getBankFramingRect(Point screen) {
        return getIDCardFramingRect(screen);
    }

    /** A centred card-shaped rect nine tenths as wide as the screen, or as high where that is less. */
    public Rect getIDCardFramingRect(Point screen) {
        // A 1080x1920 screen gives width 972, height 613 and Rect(54, 653, 1026, 1266).
        int width = screen.x * 9 / 10;
        int height = (int) (width / CARD_RATIO);
        // Landscape, e.g. 1920x1080: height 1090 exceeds 972, so height becomes 972 and width
        // 1540.
        if (height > screen.y * 9 / 10) {
            height = screen.y * 9 / 10;
            width = (int) (height * CARD_RATIO);
        }
        int left = (screen.x - width) / 2;
        int top = (screen.y - height) / 2;
        return new Rect(left, top, left + width, top + height);
    }
}
