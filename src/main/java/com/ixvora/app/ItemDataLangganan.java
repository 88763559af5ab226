/*
 * Holds one record as six public Strings, with separate server and local ids both kept as text.
 * The constructor copies its arguments into the fields in the same order, without checks.
 */
package com.ixvora.app;

public class ItemDataLangganan {
    public String idServer;
    public String idLocal;
    public String waterMeter;
    public String tipe;
    public String nomorMeter;
    public String stanAwal;

    public ItemDataLangganan(String idServer, String idLocal, String waterMeter, String tipe, String nomorMeter, String stanAwal) {
        this.idServer = idServer;
        this.idLocal = idLocal;
        this.waterMeter = waterMeter;
        this.tipe = tipe;
        this.nomorMeter = nomorMeter;
        this.stanAwal = stanAwal;
    }
}
