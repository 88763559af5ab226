package com.ixvora.app;

/**
 * One unpaid bill in the payment form's detail grid: month, bill code, usage and amount.
 */
public class ClassItemDetailTagihan {
    public String bulan, kodeTagihan;
    public int jmlMeteran, jmlTagihan;

    public ClassItemDetailTagihan(String bulan, String kodeTagihan, int jmlMeteran, int jmlTagihan) {
        this.bulan = bulan;
        this.kodeTagihan = kodeTagihan;
        this.jmlMeteran = jmlMeteran;
        this.jmlTagihan = jmlTagihan;
    }
}
