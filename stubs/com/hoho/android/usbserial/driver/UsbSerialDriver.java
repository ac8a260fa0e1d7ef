/*
 * Replacement for the USB serial driver library (not served here): a driver found for one USB
 * device, with its serial ports.
 */
package com.hoho.android.usbserial.driver;

import java.util.List;

public interface UsbSerialDriver {
    List<UsbSerialPort> getPorts();
}
