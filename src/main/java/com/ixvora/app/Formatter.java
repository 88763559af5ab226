package com.ixvora.app;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
 * Formats amounts and dates for display. toIdr groups thousands with dots (1500000 becomes
 * "1.500.000"); the callers add "Rp. " themselves. formatDateMonth turns a created value
 * "2024-03-05" or "2024-03-05 10:20:30" into "05 Maret 2024".
 */
public class Formatter {
    private static final String[] BULAN = {"Januari", "Februari", "Maret", "April", "Mei", "Juni",
            "Juli", "Agustus", "September", "Oktober", "November", "Desember"};

    public static String toIdr(int nominal) {
        DecimalFormatSymbols simbol = new DecimalFormatSymbols();
        simbol.setGroupingSeparator('.');
        return new DecimalFormat("#,##0", simbol).format(nominal);
    }

    public static String formatDateMonth(String tanggal) {
        String[] bagian = tanggal.substring(0, 10).split("-");
        return bagian[2] + " " + BULAN[Integer.parseInt(bagian[1]) - 1] + " " + bagian[0];
    }
}
