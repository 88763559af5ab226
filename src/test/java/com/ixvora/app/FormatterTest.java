/*
 * Checks the rupiah formatter, which groups thousands with dots, and the date formatter, which
 * turns a date with or without a time into day, month name and year.
 */
package com.ixvora.app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FormatterTest {
    @Test
    public void toIdrMengelompokkanRibuanDenganTitik() {
        assertEquals("1.500.000", Formatter.toIdr(1500000));
        assertEquals("0", Formatter.toIdr(0));
        assertEquals("999", Formatter.toIdr(999));
    }

    @Test
    public void formatDateMonthMenerimaTanggalDenganAtauTanpaJam() {
        assertEquals("05 Maret 2024", Formatter.formatDateMonth("2024-03-05 10:20:30"));
        assertEquals("31 Desember 2023", Formatter.formatDateMonth("2023-12-31"));
    }
}
