package com.oblato.vinscanner.scanner;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the maker's native VIN library: a VIN passes when it has 17 characters and starts
 * with a prefix of the table last set (any start while no table is set).
 */
public class NativeVinUtil {
    private static volatile List<String> prefixes;

    public static void setPrefixTable(String table) {
        List<String> list = new ArrayList<>();
        for (String line : table.split("\n")) {
            if (!line.trim().isEmpty()) {
                list.add(line.trim());
            }
        }
        prefixes = list;
    }

    public static boolean isValidVin(String vin) {
        if (vin == null || vin.length() != 17) {
            return false;
        }
        List<String> table = prefixes;
        if (table == null) {
            return true;
        }
        for (String prefix : table) {
            if (vin.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
