/*
 * Static entry point that holds the process-wide ScannerFactory and keeps the native VIN prefix
 * table current. A cached table for the server is loaded into NativeVinUtil at once, and
 * ScannerService is queued to fetch one when none is cached, when a sync is forced, or when the
 * server differs from the previous call. It also tracks which reader types are enabled. initialize
 * must run before queryAndUpdatePrefixes, which dereferences factory().
 */
package com.oblato.vinwrapper.direct;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.oblato.vinscanner.scanner.NativeVinUtil;
import com.oblato.vinwrapper.FBDetector;
import com.oblato.vinwrapper.internal.scanner.ScannerService;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class Scanner {
    private static final String DEFAULT_SERVER = "api.vin-prefixes.example";
    private static ScannerFactory factory;
    /**
     * All three reader types start enabled; FB_ML_READER is in the set without the ML Kit check
     * that enableReader applies.
     */
    private static Set<ReaderType> enabledReaders =
            new HashSet<>( Arrays.asList(ReaderType.ONED_READER, ReaderType.TWOD_READER, ReaderType.FB_ML_READER) );
    private static String lastServer;

    public static void initialize(Application application) {
        initialize(application, DEFAULT_SERVER);
    }

    public static void initialize(Application application, String server) {
        String theServer = TextUtils.isEmpty( server ) ? DEFAULT_SERVER : server;

        factory = getNewProperScannerFactoryImpl( application );
        // Initialization always forces a sync, so a cached table is used immediately and then
        // refreshed by the service.
        queryAndUpdatePrefixes(application, theServer, true);
    }

    private static ScannerFactory getNewProperScannerFactoryImpl( Application application ) {
        return new ScannerFactoryImpl( application );
    }

    public static ScannerFactory factory() {
        return factory;
    }

    /**
     * Updates the local prefix list.
     * <p>
     * If the cached prefix table is null, the service will run.
     */
    public static void queryAndUpdatePrefixes(Context context, String server) {
        queryAndUpdatePrefixes(context, server, false);
    }

    public static void queryAndUpdatePrefixes(Context context, String server, boolean forceSync) {
        if( TextUtils.isEmpty( server ) ){
            server = DEFAULT_SERVER;
        }

        //Force sync if last sync was using different server.
        if ( !server.equalsIgnoreCase(lastServer) ) {
            forceSync = true;
        }
        // lastServer starts null, so the first call always forces a sync; switching from "a" to
        // "A" does not, because the comparison ignores case.
        lastServer = server;

        String prefixCache = factory().providePrefixTable().getPrefixTable( server );
        if (prefixCache == null) {
            startScannerService(context, server);
        } else {
            NativeVinUtil.setPrefixTable(prefixCache);

            if (forceSync) {
                startScannerService(context, server);
            }
        }
    }

    private static void startScannerService(Context context, String server) {
        Intent intent = new Intent(context, ScannerService.class);
        intent.setAction( "scanner:sync" );
        intent.putExtra( "scanner:server", server );
        ScannerService.enqueueWork( context, intent );
    }

    /**
     * Returns false only when enabling FB_ML_READER while the ML Kit classes cannot be loaded;
     * disabling always returns true.
     */
    public static boolean enableReader( ReaderType readerType,boolean enable ) {
        if ( enable ) {
            if ( readerType == ReaderType.FB_ML_READER && !FBDetector.canUseFirebaseMLKit() ) {
                return false;
            }

            enabledReaders.add( readerType );
        } else {
            enabledReaders.remove( readerType );
        }

        return true;
    }

    public static boolean isReaderEnabled( ReaderType readerType ) { return enabledReaders.contains( readerType ); }
}
