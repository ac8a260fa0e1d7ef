/*
 * Replacement for the USB serial driver library (not served here): one serial port of a driver.
 * Stop bits are 1, 2, or 3 for 1.5; parity is 0 none, 1 odd, 2 even, 3 mark, 4 space.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

public interface UsbSerialPort {
    void open(UsbDeviceConnection connection) throws IOException;

    void close() throws IOException;

    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    void setDTR(boolean value) throws IOException;

    void setRTS(boolean value) throws IOException;

    /** Writes all of src or throws; timeout is in milliseconds for each transfer. */
    void write(byte[] src, int timeout) throws IOException;

    /** Reads one transfer into dest and returns its length, 0 when timeout ms pass (0 waits). */
    int read(byte[] dest, int timeout) throws IOException;
}
