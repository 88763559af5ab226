/*
 * Carries one history entry as fifteen public String fields plus an int isUpload; the constructor
 * copies each argument into the field of the same name, in order, and does nothing else. Amounts
 * and meter readings stay as text, so any number formatting or arithmetic is left to whoever
 * builds or reads the object.
 */
package com.ixvora.app;

public class ItemHistoryPembayaran {

    public String kodeTagihan, noMeteran, nama, tipe, watermeter, meterSebelumnya,
            meterSekarang, qtyPakai, beban, nominalPakai, pajak, servis, jenisBayar, noRef, total;
    public int isUpload;

    public ItemHistoryPembayaran(String kodeTagihan, String noMeteran, String nama, String tipe, String watermeter, String meterSebelumnya,
                                 String meterSekarang, String qtyPakai, String beban, String nominalPakai, String pajak, String servis,
                                 String jenisBayar, String noRef, String total, int isUpload) {
        this.kodeTagihan = kodeTagihan;
        this.noMeteran = noMeteran;
        this.nama = nama;
        this.tipe = tipe;
        this.watermeter = watermeter;
        this.meterSebelumnya = meterSebelumnya;
        this.meterSekarang = meterSekarang;
        this.qtyPakai = qtyPakai;
        this.beban = beban;
        this.nominalPakai = nominalPakai;
        this.pajak = pajak;
        this.servis = servis;
        this.jenisBayar = jenisBayar;
        this.noRef = noRef;
        this.total = total;
        this.isUpload = isUpload;
    }
}
