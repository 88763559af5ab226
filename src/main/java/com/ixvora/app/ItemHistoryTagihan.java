/*
 * Holds one history entry as fourteen public String fields and an int isUpload, filled by a
 * constructor that assigns each argument to the same-named field in order. Nothing is parsed or
 * checked, so values such as total stay exactly as the caller formatted them, and any field is
 * null if null was passed.
 */
package com.ixvora.app;

public class ItemHistoryTagihan {

    public String kodeTagihan, noMeteran, nama, alamat, tipe, watermeter, meterSebelumnya,
            meterSekarang, qtyPakai, beban, nominalPakai, pajak, servis, total;
    public int isUpload;

    public ItemHistoryTagihan(String kodeTagihan, String noMeteran, String nama, String alamat, String tipe, String watermeter, String meterSebelumnya,
                              String meterSekarang, String qtyPakai, String beban, String nominalPakai, String pajak, String servis,
                              String total, int isUpload) {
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
        this.isUpload = isUpload;
    }
}
