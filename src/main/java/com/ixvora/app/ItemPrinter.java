/*
 * Wraps a single BluetoothDevice in a public, mutable field set by the constructor.
 */
package com.ixvora.app;

import android.bluetooth.BluetoothDevice;

public class ItemPrinter {

    public BluetoothDevice device;

    public ItemPrinter(BluetoothDevice device) {
        this.device = device;
    }
}
