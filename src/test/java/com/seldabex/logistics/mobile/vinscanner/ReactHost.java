package com.seldabex.logistics.mobile.vinscanner;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.soloader.SoLoader;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

/** Plays React Native's part: the bridge, with JavaScript's side printing and recording what it gets. */
public class ReactHost {
    public final ReactApplicationContext context;
    public final List<NativeModule> modules;

    /** A context on the bridge, and the package's modules initialized on it, as React Native makes them. */
    public ReactHost(List<String> calls) {
        SoLoader.setInTestMode();
        context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        context.initializeWithInstance(javaScript(CatalystInstance.class, calls));
        modules = new VinScannerPackage().createNativeModules(context);
        modules.forEach(NativeModule::initialize);
    }

    /** JavaScript's side of an interface: each call that answers nothing is printed and recorded as "Type.method[args]". */
    public static <T> T javaScript(Class<T> type, List<String> calls) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            Class<?> answer = method.getName().equals("getJSModule") ? (Class<?>) args[0] : method.getReturnType();
            if (answer.isInterface()) {
                return javaScript(answer, calls);
            }
            String call = type.getSimpleName() + "." + method.getName() + Arrays.toString(args);
            System.out.println("JavaScript gets " + call);
            calls.add(call);
            return null;
        }));
    }
}
