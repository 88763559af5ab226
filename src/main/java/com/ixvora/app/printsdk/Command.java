package com.ixvora.app.printsdk;

/**
 * ESC/POS commands for the thermal printer. ESC_Align is ESC a n: the print screens set byte 2 to
 * the alignment (0 left, 1 centre, 2 right) before each write.
 */
public class Command {
    public static byte[] ESC_Align = {0x1B, 'a', 0x00};
}
