/*
 * Checks PreviewScaler against a 400x400 view. Fit scales 1600x900 by its longer side to 400x225.
 * Crop scales it by its shorter side to 711x400, since 1600*400/900 = 711.1.
 */
package com.webank.mbank.ocr.ui.component;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PreviewScalerTest {
    private static final Size SQUARE = new Size(400, 400);

    @Test
    public void fitKeepsAspectInsideView() {
        assertEquals("400x225", PreviewScaler.scaleToFit(new Size(1600, 900), SQUARE).toString());
        assertEquals("225x400", PreviewScaler.scaleToFit(new Size(900, 1600), SQUARE).toString());
    }

    @Test
    public void cropKeepsAspectCoveringView() {
        assertEquals("711x400", PreviewScaler.scaleToCrop(new Size(1600, 900), SQUARE).toString());
        assertEquals("400x711", PreviewScaler.scaleToCrop(new Size(900, 1600), SQUARE).toString());
    }
}
