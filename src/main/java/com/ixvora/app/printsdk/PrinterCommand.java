package com.ixvora.app.printsdk;

/**
 * Builds ESC/POS commands that take an argument.
 */
public class PrinterCommand {
    /**
     * ESC J n: prints what is in the buffer and feeds the paper n dots.
     */
    public static byte[] POS_Set_PrtAndFeedPaper(int n) {
        return new byte[]{0x1B, 'J', (byte) n};
    }
}
