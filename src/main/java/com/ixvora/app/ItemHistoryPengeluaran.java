/*
 * Plain holder for one history entry: six public String fields and an int isUpload, each copied
 * unchanged from the constructor argument of the same name.
 */
package com.ixvora.app;

public class ItemHistoryPengeluaran {

    public String id, tgl, kode, kategori, catatan, total;
    public int isUpload;

    public ItemHistoryPengeluaran(String id, String tgl, String kode, String kategori, String catatan, String total, int isUpload) {
        this.id = id;
        this.tgl = tgl;
        this.kode = kode;
        this.kategori = kategori;
        this.catatan = catatan;
        this.total = total;
        this.isUpload = isUpload;
    }
}
