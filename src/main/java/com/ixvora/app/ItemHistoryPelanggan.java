/*
 * Holds one history entry as seven public text fields plus an int isUpload, all set once by the
 * constructor in parameter order, with no parsing, checks or null handling.
 */
package com.ixvora.app;

public class ItemHistoryPelanggan {

    public String idServer, idLocal, nama, nik, alamat, noHp, jmlLangganan;
    public int isUpload;

    public ItemHistoryPelanggan(String idServer, String idLocal, String nama, String nik, String alamat, String noHp,
                                String jmlLangganan, int isUpload) {
        this.idServer = idServer;
        this.idLocal = idLocal;
        this.nama = nama;
        this.nik = nik;
        this.alamat = alamat;
        this.noHp = noHp;
        this.jmlLangganan = jmlLangganan;
        this.isUpload = isUpload;
    }
}
