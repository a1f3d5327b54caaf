/*
 * Readers that CaptureActivity tries on frames, each switched through Scanner.isReaderEnabled.
 */
package com.oblato.vinwrapper.direct;

public enum ReaderType {
    ONED_READER,
    TWOD_READER,
    FB_ML_READER
}
