package com.seldabex.logistics.mobile.eventemmiter;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.modules.core.DeviceEventManagerModule;

/**
 * Sends native events to JavaScript, which listens through DeviceEventEmitter.
 */
public class EventEmitterModule extends ReactContextBaseJavaModule {
    /**
     * Static and set in the constructor, like VinScannerModule's, so emitEvent can be called
     * without a module instance.
     */
    private static ReactApplicationContext reactContext;

    public EventEmitterModule(ReactApplicationContext context) {
        super(context);
        reactContext = context;
    }

    public static void emitEvent(String eventName) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, null);
    }

    @Override
    public String getName() {
        return "EventEmitter";
    }
}
