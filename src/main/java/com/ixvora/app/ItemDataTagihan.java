/*
 * Holds one bill's data in eighteen public, mutable fields, filled by the constructor in the same
 * order as its parameters with no checks or conversion. Every value except paid is a String, so
 * readings, usage and money amounts are carried as text and need parsing before any arithmetic.
 */
package com.ixvora.app;

public class ItemDataTagihan {
    public String kodeTagihan;
    public String noMeteran;
    public String nama;
    public String alamat;
    public String tipe;
    public String watermeter;
    public String meterSebelumnya;
    public String meterSekarang;
    public String qtyPakai;
    public String beban;
    public String nominalPakai;
    public String pajak;
    public String servis;
    public String total;
    /**
     * This is the only non-String field, and it sits between total and noHp in the constructor's
     * parameter list, so callers must keep that argument order.
     */
    public int paid;
    public String noHp;
    public String namaPams;
    public String tgl;

    public ItemDataTagihan(String kodeTagihan, String noMeteran, String nama, String alamat, String tipe, String watermeter, String meterSebelumnya, String meterSekarang, String qtyPakai, String beban, String nominalPakai, String pajak, String servis, String total, int paid, String noHp, String namaPams, String tgl) {
        this.kodeTagihan = kodeTagihan;
        this.noMeteran = noMeteran;
        this.nama = nama;
        this.alamat = alamat;
        this.tipe = tipe;
        this.watermeter = watermeter;
        this.meterSebelumnya = meterSebelumnya;
        this.meterSekarang = meterSekarang;
        this.qtyPakai = qtyPakai;
        this.beban = beban;
        this.nominalPakai = nominalPakai;
        this.pajak = pajak;
        this.servis = servis;
        this.total = total;
        this.paid = paid;
        this.noHp = noHp;
        this.namaPams = namaPams;
        this.tgl = tgl;
    }
}
