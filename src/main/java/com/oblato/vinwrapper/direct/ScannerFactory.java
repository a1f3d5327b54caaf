/*
 * Hands out the PrefixTable that the scanner's parts share.
 */
package com.oblato.vinwrapper.direct;

public interface ScannerFactory {
    PrefixTable providePrefixTable();
}
