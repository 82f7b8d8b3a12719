/*
 * Stand-in for the OCR cloud, a sign-in service and a recognition service that can't be had here.
 * login accepts any non-empty parameters and returns the corporation name for the protocol page
 * ("<name>$$$<type>"). recognize finds nothing in a frame that is not a whole NV21 frame of the
 * given size; for a whole frame it returns the fields of a SAMPLE card of that kind: the values
 * are samples, not read from the frame.
 */
package com.lorbera.stubs;

import com.alibaba.fastjson.JSONObject;

public final class OcrCloud {

    public static String login(String order, String appId, String version, String nonce, String userId, String sign) {
        for (String parameter : new String[]{order, appId, version, nonce, userId, sign}) {
            if (parameter == null || parameter.isEmpty()) {
                throw new IllegalArgumentException("OCR login needs every parameter");
            }
        }
        return "corp-" + appId + "$$$1";
    }

    /**
     * @param cardKind the scan mode's name, e.g. WBOCRSDKTypeBankSide, WBOCRSDKTypeFrontSide or
     *                 WBOCRSDKTypeVehicleLicenseNormal; a vehicle licence answers its front page as
     *                 "original" and its back page as "transcript", a side not asked for empty
     */
    public static JSONObject recognize(String cardKind, byte[] nv21, int width, int height) {
        if (nv21 == null || width <= 0 || height <= 0 || nv21.length != width * height * 3 / 2) {
            return null;
        }
        boolean front = !cardKind.endsWith("BackSide");
        boolean back = !cardKind.endsWith("FrontSide");
        if (cardKind.contains("Bank")) {
            return fields("bankcardNo", "6222000000000000000", "bankcardValidDate", "12/30");
        }
        if (cardKind.contains("DriverLicense")) {
            return fields("name", "Sample Name", "licenseNo", "110105194912310000", "driveClass", "C1",
                    "validDate", "20200101-20300101");
        }
        if (cardKind.contains("VehicleLicense")) {
            JSONObject pages = new JSONObject();
            pages.put("original", front ? fields("plateNo", "SAMPLE-001", "vehicleType", "small car",
                    "owner", "Sample Owner", "vin", "SAMPLE00000000000") : new JSONObject());
            pages.put("transcript", back ? fields("approvedPassengers", "5", "curbWeight", "1500kg",
                    "inspectionRecord", "valid until 203001") : new JSONObject());
            return pages;
        }
        JSONObject idCard = new JSONObject(true);
        if (front) {
            idCard.putAll(fields("name", "Sample Name", "sex", "F", "nation", "Han", "birth", "19491231",
                    "address", "Sample Address", "idcard", "11010519491231002X"));
        }
        if (back) {
            idCard.putAll(fields("office", "Sample Office", "validDate", "20200101-20400101"));
        }
        return idCard;
    }

    private static JSONObject fields(String... namesAndValues) {
        JSONObject fields = new JSONObject(true);
        for (int i = 0; i < namesAndValues.length; i += 2) {
            fields.put(namesAndValues[i], namesAndValues[i + 1]);
        }
        return fields;
    }
}
