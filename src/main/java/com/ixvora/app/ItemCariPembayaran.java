/*
 * Holds one payment search result as six public, mutable String fields, set in constructor order
 * with no checks; total and qty are kept as text.
 */
package com.ixvora.app;

public class ItemCariPembayaran {
    public String tipe;
    public String noHp;
    public String nama;
    public String tgl;
    public String total;
    public String qty;

    public ItemCariPembayaran(String tipe, String noHp, String nama, String tgl, String total, String qty) {
        this.tipe = tipe;
        this.noHp = noHp;
        this.nama = nama;
        this.tgl = tgl;
        this.total = total;
        this.qty = qty;
    }
}
