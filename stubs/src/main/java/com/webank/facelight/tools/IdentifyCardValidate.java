/*
 * Stand-in for the face SDK's ID-number check (the face SDK is not rebuilt here), with the real
 * rule of GB 11643: 17 digits, the first 6 an area and the next 8 a birth date, then a check
 * character.
 */
package com.webank.facelight.tools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class IdentifyCardValidate {
    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String CHECK_CHARACTERS = "10X98765432";

    /** Returns the number unchanged when it is a valid 18-character ID number, else what is wrong. */
    public static String validate_effective(String number) {
        if (number == null || number.length() != 18) {
            return "an ID number has 18 characters";
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            char c = number.charAt(i);
            if (c < '0' || c > '9') {
                return "the first 17 characters of an ID number are digits";
            }
            sum += (c - '0') * WEIGHTS[i];
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.ROOT);
        format.setLenient(false);
        try {
            if (format.parse(number.substring(6, 14)).after(new Date())) {
                return "the birth date is in the future";
            }
        } catch (ParseException e) {
            return "the birth date is not a real date";
        }
        if (number.charAt(17) != CHECK_CHARACTERS.charAt(sum % 11)) {
            return "the check character does not match";
        }
        return number;
    }
}
