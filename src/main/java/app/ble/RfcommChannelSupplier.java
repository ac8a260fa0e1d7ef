/*
 * Appends socket candidates for each listed RFCOMM channel of a device to a shared list, in the
 * order of the channel list. call returns Unit.INSTANCE because the list is the real output.
 * Each channel gives one or two labelled RfcommSocketOpener entries, secure and insecure. They
 * follow the same ordering rule as UuidSocketSupplier, except that insecure-first is also turned
 * off while other targets are being tried.
 */
package app.ble;

import com.taltevik.taltevik_mobile.MainActivity;

import core.ChannelPair;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;

/** Adds the RFCOMM channel socket candidates for a device. */
public final class RfcommChannelSupplier implements Callable<Object> {
    public final boolean ignoreOtherTargets;
    public final List channels;
    public final BluetoothDevice device;
    public final List otherTargets;
    public final boolean preferInsecure;
    public final boolean allowInsecure;
    public final ArrayList candidates;
    public final MainActivity activity;

    public RfcommChannelSupplier(boolean ignoreOtherTargets, List channels, BluetoothDevice device, List otherTargets, boolean preferInsecure, boolean allowInsecure, ArrayList candidates, MainActivity activity) {
        this.ignoreOtherTargets = ignoreOtherTargets;
        this.channels = channels;
        this.device = device;
        this.otherTargets = otherTargets;
        this.preferInsecure = preferInsecure;
        this.allowInsecure = allowInsecure;
        this.candidates = candidates;
        this.activity = activity;
    }

    @Override public final Object call() {
        boolean ignoreTargets = this.ignoreOtherTargets;
        List list = this.channels;
        if (!ignoreTargets) {
            list.isEmpty();
        }
        // Each element must be a Number, otherwise the cast fails while iterating; an empty list
        // adds nothing.
        for (Number number : (List<Number>) list) {
            int intValue = number.intValue();
            List targets = this.otherTargets;
            // Insecure first only when no other targets are tried, unless those are ignored
            boolean insecureFirst = (!ignoreTargets && !targets.isEmpty()) ? false : this.preferInsecure;
            BluetoothDevice bluetoothDevice = this.device;
            ArrayList arrayList = this.candidates;
            MainActivity mainActivity = this.activity;
            // The choice depends only on fields, so every channel gets the same order. For
            // example, ignoreOtherTargets false, two other targets, and preferInsecure and
            // allowInsecure both true give channel 3 as rfcomm_channel:3 with mode 2, followed by
            // the insecure entry with mode 3.
            if (insecureFirst && this.allowInsecure) {
                arrayList.add(new ChannelPair("rfcomm_channel_insecure:" + intValue, new RfcommSocketOpener(mainActivity, bluetoothDevice, intValue, 0)));
                arrayList.add(new ChannelPair("rfcomm_channel:" + intValue, new RfcommSocketOpener(mainActivity, bluetoothDevice, intValue, 1)));
            } else {
                arrayList.add(new ChannelPair("rfcomm_channel:" + intValue, new RfcommSocketOpener(mainActivity, bluetoothDevice, intValue, 2)));
                // With allowInsecure false each channel yields only its secure entry.
                if (this.allowInsecure) {
                    arrayList.add(new ChannelPair("rfcomm_channel_insecure:" + intValue, new RfcommSocketOpener(mainActivity, bluetoothDevice, intValue, 3)));
                }
            }
        }
        return Unit.INSTANCE;
    }
}
