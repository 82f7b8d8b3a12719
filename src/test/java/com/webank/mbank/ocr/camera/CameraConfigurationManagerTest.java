/*
 * Checks which preview size CameraConfigurationManager stores in CameraGlobalDataUtils for a
 * 1080x1920 portrait screen, using a Robolectric camera whose supported sizes each test sets.
 * choose clears the stored resolution, opens camera 0 and fills a Parameters copy with the given
 * sizes. It runs initCameraParameters on that copy and returns what was stored. tearDown clears
 * the stored resolution too, so no chosen size carries into the next test. A shadow whose
 * setParameters throws shows what the SDK reports when the device refuses.
 */
package com.webank.mbank.ocr.camera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;

import com.webank.mbank.ocr.WbCloudOcrSDK;
import com.webank.mbank.ocr.tools.CameraGlobalDataUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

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
        // A copy, as a device gives: the camera keeps its own until setParameters takes this one.
        Camera.Parameters parameters = ReflectionHelpers.callConstructor(Camera.Parameters.class, ClassParameter.from(Camera.class, camera));
        parameters.unflatten(camera.getParameters().flatten());
        // This starts an empty list, so the only sizes offered are the pairs passed to choose.
        shadowOf(parameters).initSupportedPreviewSizes();
        for (int i = 0; i < sizes.length; i += 2) {
            shadowOf(parameters).addSupportedPreviewSize(sizes[i], sizes[i + 1]);
        }
        // The first pair becomes the current preview size, the default the manager starts from.
        parameters.setPreviewSize(sizes[0], sizes[1]);
        new CameraConfigurationManager(context, new Point(1080, 1920), false).initCameraParameters(parameters, camera);
        camera.release();
        return CameraGlobalDataUtils.getInstance(context).getCameraResolution();
    }

    @Test
    public void choosesExactScreenSizeElseLargestSuitableElseFallbacks() {
        // 1920x1080 is the 1080x1920 screen turned to landscape, so it is chosen over the larger
        // 2560x1440.
        assertEquals(new Point(1920, 1080), choose(640, 480, 2560, 1440, 1920, 1080));
        // With no exact match, 2560x1440 is chosen over 1280x720 and 640x480.
        assertEquals(new Point(2560, 1440), choose(640, 480, 2560, 1440, 1280, 720));
        // 640x480 replaces the square default 800x800.
        assertEquals(new Point(640, 480), choose(800, 800, 640, 480));
        // When only 800x800 and 480x480 are offered, the default 800x800 stays.
        assertEquals(new Point(800, 800), choose(800, 800, 480, 480));
    }

    /** A device camera that refuses the parameters it is given. */
    @Implements(Camera.class)
    public static class RefusingCamera extends ShadowCamera {
        @Implementation
        protected void setParameters(Camera.Parameters parameters) {
            // Every call throws, so any setParameters made by initCameraParameters fails under
            // this shadow.
            throw new RuntimeException("setParameters failed");
        }
    }

    @Test
    @Config(shadows = RefusingCamera.class)
    public void refusedParametersLeaveSdkAtCameraPreviewSize() {
        // The chosen 1920x1080 is still stored although setParameters throws. The SDK's preview
        // width and height, however, are 640x480 rather than the chosen size.
        assertEquals(new Point(1920, 1080), choose(640, 480, 1920, 1080));
        assertEquals(640, WbCloudOcrSDK.getInstance().getPreviwWidth());
        assertEquals(480, WbCloudOcrSDK.getInstance().getPreviewHeight());
    }
}
