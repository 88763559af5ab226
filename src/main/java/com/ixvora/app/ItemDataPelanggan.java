/*
 * Holds one record as public fields: six Strings, including separate server and local ids, plus an
 * int jmlLangganan. The constructor copies its seven arguments in field order, without checks.
 */
package com.ixvora.app;

public class ItemDataPelanggan {
    public String idServer;
    public String idLocal;
    public String nama;
    public String nik;
    public String alamat;
    public String noHp;
    public int jmlLangganan;

    public ItemDataPelanggan(String idServer, String idLocal, String nama, String nik, String alamat, String noHp, int jmlLangganan) {
        this.idServer = idServer;
        this.idLocal = idLocal;
        this.nama = nama;
        this.nik = nik;
        this.alamat = alamat;
        this.noHp = noHp;
        this.jmlLangganan = jmlLangganan;
    }
}
