package com.oblato.vinwrapper.direct;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The VIN prefix tables synced from the servers, one a server, kept in the app's SharedPreferences.
 */
public class PrefixTable {
    private final SharedPreferences preferences;

    public PrefixTable(Context context) {
        preferences = context.getSharedPreferences("vin_prefix_tables", Context.MODE_PRIVATE);
    }

    /** Returns null while no table was synced from that server. */
    public String getPrefixTable(String server) {
        return preferences.getString(server, null);
    }

    public void setPrefixTable(String server, String table) {
        preferences.edit().putString(server, table).apply();
    }
}
