/*
 * React Native calls createNativeModules for this package, and the package answers with the
 * scanner module and the event emitter.
 */
package com.seldabex.logistics.mobile.vinscanner;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.seldabex.logistics.mobile.eventemmiter.EventEmitterModule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Registers the VIN scanner's native modules with React Native.
 */
public class VinScannerPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Creating EventEmitterModule here stores the context that its static emitEvent uses.
        return Arrays.asList(new VinScannerModule(reactContext), new EventEmitterModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // The package adds modules only and no native views.
        return Collections.emptyList();
    }
}
