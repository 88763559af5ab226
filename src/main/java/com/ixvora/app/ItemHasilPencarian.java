/*
 * Holds one search result as five public String fields, copied from the constructor arguments in
 * the same order. itemJumlahMeteran is text too, so it needs parsing before any arithmetic.
 */
package com.ixvora.app;

public class ItemHasilPencarian {
    public String itemTipeWatermeter;
    public String itemNoHp;
    public String itemNama;
    public String itemNoMeteran;
    public String itemJumlahMeteran;

    public ItemHasilPencarian(String itemTipeWatermeter, String itemNoHp, String itemNama, String itemNoMeteran, String itemJumlahMeteran) {
        this.itemTipeWatermeter = itemTipeWatermeter;
        this.itemNoHp = itemNoHp;
        this.itemNama = itemNama;
        this.itemNoMeteran = itemNoMeteran;
        this.itemJumlahMeteran = itemJumlahMeteran;
    }
}
