/*
 * Robolectric tests of the prefix sync. Each test starts a local prefix server on a free port that
 * serves stubs/prefixes.txt, and stops it afterwards. Scanner enqueues a sync, and runSync runs
 * that work directly on the service. The tests check two things: the table cached per server
 * address in PrefixTable, and the table the native VIN check uses.
 */
package com.oblato.vinwrapper.internal.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.oblato.vinscanner.scanner.NativeVinUtil;
import com.oblato.vinwrapper.direct.PrefixTable;
import com.oblato.vinwrapper.direct.Scanner;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;

import prefixserver.PrefixServer;

@RunWith(RobolectricTestRunner.class)
public class ScannerServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String address;

    @Before
    public void startServer() throws Exception {
        server = PrefixServer.start(0, Paths.get("stubs/prefixes.txt"));
        // Port 0 lets the system pick a free port. The resulting host:port string is both the
        // server to sync from and the cache key.
        address = "localhost:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Runs the sync work that Scanner enqueued, as Android hands it to the service. */
    private void runSync(String server) {
        Robolectric.setupService(ScannerService.class).onHandleWork(new Intent("scanner:sync").putExtra("scanner:server", server));
    }

    @Test
    public void initializeSyncsCachesAndAppliesTheTable() {
        Scanner.initialize(app, address);
        runSync(address);

        assertEquals("1HG\nJHM\nWVW\n1FA\n", new PrefixTable(app).getPrefixTable(address));
        assertTrue(NativeVinUtil.isValidVin("1HGCM82633A004352"));
        assertFalse(NativeVinUtil.isValidVin("2HGCM82633A004352"));

        // A cached table is applied at once, before any new sync.
        NativeVinUtil.setPrefixTable("2HG");
        Scanner.queryAndUpdatePrefixes(app, address);
        assertTrue(NativeVinUtil.isValidVin("1HGCM82633A004352"));
    }

    @Test
    public void aFailedFetchKeepsTheCache() {
        new PrefixTable(app).setPrefixTable(address, "JHM\n");
        // With the server stopped, the fetch fails, and the cached JHM table must survive it.
        server.stop(0);
        Scanner.initialize(app, address);
        runSync(address);

        assertEquals("JHM\n", new PrefixTable(app).getPrefixTable(address));
        // Caches are kept per server address, so an address never synced has none.
        assertNull(new PrefixTable(app).getPrefixTable("api.vin-prefixes.example"));
    }
}
