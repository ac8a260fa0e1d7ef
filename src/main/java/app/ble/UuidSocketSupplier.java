/*
 * Fills a shared candidate list with labelled socket openers for one service UUID of a device. The
 * list is the real output, so call returns Unit.INSTANCE. Each entry pairs a label, uuid: or
 * uuid_insecure: followed by the UUID, with a UuidSocketOpener whose mode number tells apart the
 * four ways an entry can be created.
 */
package app.ble;

import core.ChannelPair;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.Callable;

import kotlin.Unit;

/** Adds the UUID socket candidates for a device, the insecure one first when both flags are set. */
public final class UuidSocketSupplier implements Callable<Object> {
    public final boolean preferInsecure;
    public final boolean allowInsecure;
    public final ArrayList candidates;
    public final UUID uuid;
    public final BluetoothDevice device;

    public UuidSocketSupplier(boolean preferInsecure, boolean allowInsecure, ArrayList candidates, UUID uuid, BluetoothDevice device) {
        this.preferInsecure = preferInsecure;
        this.allowInsecure = allowInsecure;
        this.candidates = candidates;
        this.uuid = uuid;
        this.device = device;
    }
    
    @Override public final Object call() {
        ArrayList arrayList = this.candidates;
        UUID uuid = this.uuid;
        BluetoothDevice bluetoothDevice = this.device;
        boolean insecureFirst = this.preferInsecure;
        boolean insecureAllowed = this.allowInsecure;
        // Insecure goes first only when it is both preferred and allowed. For example,
        // preferInsecure true with allowInsecure false adds only the uuid: entry with mode 2,
        // while false with true adds uuid: (mode 2) and then uuid_insecure: (mode 3).
        if (insecureFirst && insecureAllowed) {
            arrayList.add(new ChannelPair("uuid_insecure:" + uuid, new UuidSocketOpener(bluetoothDevice, 0, uuid)));
            arrayList.add(new ChannelPair("uuid:" + uuid, new UuidSocketOpener(bluetoothDevice, 1, uuid)));
        } else {
            arrayList.add(new ChannelPair("uuid:" + uuid, new UuidSocketOpener(bluetoothDevice, 2, uuid)));
            // Without allowInsecure no insecure candidate is added at all, whatever preferInsecure
            // says.
            if (insecureAllowed) {
                arrayList.add(new ChannelPair("uuid_insecure:" + uuid, new UuidSocketOpener(bluetoothDevice, 3, uuid)));
            }
        }
        return Unit.INSTANCE;
    }
}
