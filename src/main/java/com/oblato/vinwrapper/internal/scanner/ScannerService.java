package com.oblato.vinwrapper.internal.scanner;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.oblato.vinscanner.scanner.NativeVinUtil;
import com.oblato.vinwrapper.direct.PrefixTable;
import com.oblato.vinwrapper.direct.util.VinLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Syncs the VIN prefix table from a server off the main thread: on "scanner:sync" it fetches
 * http://<server>/prefixes (one prefix a line), caches it for that server and applies it.
 */
public class ScannerService extends JobIntentService {
    private static final int JOB_ID = 0x56494E;

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, ScannerService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        if (!"scanner:sync".equals(intent.getAction())) {
            return;
        }

        String server = intent.getStringExtra("scanner:server");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://" + server + "/prefixes").openConnection();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    VinLog.e("prefix sync: " + server + " answered " + connection.getResponseCode());
                    return;
                }

                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                StringBuilder table = new StringBuilder();
                for (String line; (line = reader.readLine()) != null; ) {
                    table.append(line).append('\n');
                }

                // A failed fetch never gets here, so the cached table stays as it was.
                new PrefixTable(this).setPrefixTable(server, table.toString());
                NativeVinUtil.setPrefixTable(table.toString());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            VinLog.e("prefix sync from " + server + " failed: " + e);
        }
    }
}
