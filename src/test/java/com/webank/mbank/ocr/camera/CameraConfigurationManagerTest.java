package com.webank.mbank.ocr.camera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;

import com.webank.mbank.ocr.tools.CameraGlobalDataUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

/** The preview size that CameraConfigurationManager chooses from the supported sizes and the screen. */
@RunWith(RobolectricTestRunner.class)
public class CameraConfigurationManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        CameraGlobalDataUtils.getInstance(context).setCameraResolution(null);
    }

    /** The size chosen on a 1080x1920 screen; sizes are width, height pairs, the first the default. */
    private Point choose(int... sizes) {
        CameraGlobalDataUtils.getInstance(context).setCameraResolution(null);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        shadowOf(parameters).initSupportedPreviewSizes();
        for (int i = 0; i < sizes.length; i += 2) {
            shadowOf(parameters).addSupportedPreviewSize(sizes[i], sizes[i + 1]);
        }
        parameters.setPreviewSize(sizes[0], sizes[1]);
        new CameraConfigurationManager(context, new Point(1080, 1920), false).initCameraParameters(parameters, camera);
        camera.release();
        return CameraGlobalDataUtils.getInstance(context).getCameraResolution();
    }

    @Test
    public void choosesExactScreenSizeElseLargestSuitableElseFallbacks() {
        assertEquals(new Point(1920, 1080), choose(640, 480, 2560, 1440, 1920, 1080));
        assertEquals(new Point(2560, 1440), choose(640, 480, 2560, 1440, 1280, 720));
        assertEquals(new Point(640, 480), choose(800, 800, 640, 480));
        assertEquals(new Point(800, 800), choose(800, 800, 480, 480));
    }
}
