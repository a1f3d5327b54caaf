/*
 * Plain JUnit checks of VinUtil's check-digit validation and of its removal of a leading import
 * mark, mostly varying one valid VIN by a single character.
 */
package com.oblato.vinwrapper.direct.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VinUtilTest {
    @Test
    public void checkDigitDecides() {
        assertTrue(VinUtil.isValid("1HGCM82633A004352"));
        // Only the final character changes, yet the VIN is refused because the check digit no
        // longer matches.
        assertFalse(VinUtil.isValid("1HGCM82633A004353"));
        // A remainder of 10 is written X.
        assertTrue(VinUtil.isValid("1M8GDM9AXKP042788"));
    }

    @Test
    public void refusesIOQAndOtherLengths() {
        // Two letter O stand where the zeros were.
        assertFalse(VinUtil.isValid("1HGCM82633AOO4352"));
        assertFalse(VinUtil.isValid("1HGCM82633A00435"));
        assertFalse(VinUtil.isValid("1HGCM82633A0043521"));
        assertFalse(VinUtil.isValid("1hgcm82633a004352"));
        assertFalse(VinUtil.isValid(null));
    }

    @Test
    public void dropsOnlyTheImportMark() {
        assertEquals("1HGCM82633A004352", VinUtil.getFBCorrectionIfNeeded("I1HGCM82633A004352"));
        assertEquals("1HGCM82633A004352", VinUtil.getFBCorrectionIfNeeded("1HGCM82633A004352"));
        assertEquals("X1HGCM82633A004352", VinUtil.getFBCorrectionIfNeeded("X1HGCM82633A004352"));
        assertNull(VinUtil.getFBCorrectionIfNeeded(null));
    }
}
