/*
 * Makes the RFCOMM socket of one UUID candidate. Modes 0 and 3 make an insecure socket, modes 1
 * and 2 a secure one; the mode tells apart the four ways UuidSocketSupplier adds a candidate.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;

import java.util.UUID;
import java.util.concurrent.Callable;

public final class UuidSocketOpener implements Callable<Object> {
    public final BluetoothDevice device;
    public final int mode;
    public final UUID uuid;

    public UuidSocketOpener(BluetoothDevice device, int mode, UUID uuid) {
        this.device = device;
        this.mode = mode;
        this.uuid = uuid;
    }

    @Override
    public Object call() throws Exception {
        if (mode == 0 || mode == 3) {
            return device.createInsecureRfcommSocketToServiceRecord(uuid);
        }
        return device.createRfcommSocketToServiceRecord(uuid);
    }
}
