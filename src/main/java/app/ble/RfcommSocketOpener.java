/*
 * Makes the socket of one RFCOMM channel candidate. Modes 0 and 3 make an insecure socket, modes 1
 * and 2 a secure one, as RfcommChannelSupplier adds them.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;

import com.taltevik.taltevik_mobile.MainActivity;

import java.util.concurrent.Callable;

public final class RfcommSocketOpener implements Callable<Object> {
    public final MainActivity activity;
    public final BluetoothDevice device;
    public final int channel;
    public final int mode;

    public RfcommSocketOpener(MainActivity activity, BluetoothDevice device, int channel, int mode) {
        this.activity = activity;
        this.device = device;
        this.channel = channel;
        this.mode = mode;
    }

    @Override
    public Object call() throws Exception {
        return MainActivity.createRfcommSocket(device, channel, mode == 0 || mode == 3);
    }
}
