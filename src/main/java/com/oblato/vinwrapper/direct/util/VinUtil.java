package com.oblato.vinwrapper.direct.util;

/**
 * VIN rules: 17 characters without I, O and Q, and the North American check digit in place 9.
 */
public class VinUtil {
    // A character's value is its index here modulo 10; the dots stand for I, O, Q and the gaps.
    private static final String VALUES = "0123456789.ABCDEFGH..JKLMN.P.R..STUVWXYZ";
    private static final int[] WEIGHTS = {8, 7, 6, 5, 4, 3, 2, 10, 0, 9, 8, 7, 6, 5, 4, 3, 2};

    public static boolean isValid(String vin) {
        if (vin == null || vin.length() != 17) {
            return false;
        }

        int sum = 0;
        for (int i = 0; i < 17; i++) {
            char c = vin.charAt(i);
            int index = Character.isLetterOrDigit(c) ? VALUES.indexOf(c) : -1;
            if (index < 0) {
                return false;
            }
            sum += (index % 10) * WEIGHTS[i];
        }

        int check = sum % 11;
        return vin.charAt(8) == (check == 10 ? 'X' : (char) ('0' + check));
    }

    /**
     * Code 39 labels of imported cars may carry the import mark "I" before the 17 characters.
     */
    public static String getFBCorrectionIfNeeded(String value) {
        if (value != null && value.length() == 18 && value.startsWith("I")) {
            return value.substring(1);
        }
        return value;
    }
}
