/*
 * Builds one PrefixTable on the application context at construction, and every providePrefixTable
 * call returns that same instance.
 */
package com.oblato.vinwrapper.direct;

import android.app.Application;

public class ScannerFactoryImpl implements ScannerFactory {
    private final PrefixTable prefixTable;

    public ScannerFactoryImpl(Application application) {
        prefixTable = new PrefixTable(application);
    }

    @Override
    public PrefixTable providePrefixTable() {
        return prefixTable;
    }
}
