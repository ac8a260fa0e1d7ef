/*
 * Connects the SPP socket in the background. The candidates are the service UUID's sockets (unless
 * skipUuidAttempts), then the RFCOMM channels, and the fallback channels too when the device
 * reports no service UUIDs. Each is tried in turn with MainActivity.connectSpp and a failed
 * socket is closed. On the main thread the first socket that connects is published: an open link
 * is closed first, the new reader starts, a connected event goes out and the call is answered.
 * When none connects, the call gets an error naming every attempt. Either way the connect is no
 * longer pending. A connect that a disconnect cancelled meanwhile closes its socket, publishes
 * nothing and answers an error.
 */
package app.serial;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.ParcelUuid;
import android.util.Log;

import app.ble.RfcommChannelSupplier;
import app.ble.UuidSocketSupplier;

import bluetooth.ConnectThread;

import com.taltevik.taltevik_mobile.MainActivity;

import core.ChannelPair;

import io.flutter.plugin.common.MethodChannel;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import kotlin.Pair;
import kotlin.collections.MapsKt;

import util.Redactor;

public final class BluetoothConnectTask implements Runnable {
    public final BluetoothAdapter adapter;
    public final MainActivity activity;
    public final BluetoothDevice device;
    public final List channels;
    public final List fallbackChannels;
    public final boolean skipUuidAttempts;
    public final UUID uuid;
    public final boolean preferInsecure;
    public final boolean insecureFallback;
    public final MethodChannel.Result result;
    // The newest connect call's task, set and read on the main thread: a disconnect followed by a
    // new connect sets connectPending again, and an older task must not take that for its own.
    private static BluetoothConnectTask latest;

    public BluetoothConnectTask(BluetoothAdapter adapter, MainActivity activity, BluetoothDevice device, List channels, List fallbackChannels, boolean skipUuidAttempts, UUID uuid, boolean preferInsecure, boolean insecureFallback, MethodChannel.Result result) {
        this.adapter = adapter;
        this.activity = activity;
        this.device = device;
        this.channels = channels;
        this.fallbackChannels = fallbackChannels;
        this.skipUuidAttempts = skipUuidAttempts;
        this.uuid = uuid;
        this.preferInsecure = preferInsecure;
        this.insecureFallback = insecureFallback;
        this.result = result;
        latest = this;
    }

    @Override
    public void run() {
        // Discovery slows a connect down, so it is cancelled first.
        try {
            adapter.cancelDiscovery();
        } catch (SecurityException ignored) {
        }
        ArrayList candidates = new ArrayList();
        if (!skipUuidAttempts) {
            new UuidSocketSupplier(preferInsecure, insecureFallback, candidates, uuid, device).call();
        }
        List uuidTargets = new ArrayList(candidates);
        new RfcommChannelSupplier(skipUuidAttempts, channels, device, uuidTargets, preferInsecure, insecureFallback, candidates, activity).call();
        if (!fallbackChannels.isEmpty()) {
            ParcelUuid[] uuids = activity.fetchUuids(device);
            if (uuids == null || uuids.length == 0) {
                new RfcommChannelSupplier(skipUuidAttempts, fallbackChannels, device, uuidTargets, preferInsecure, insecureFallback, candidates, activity).call();
            }
        }
        List<String> failures = new ArrayList<>();
        for (Object item : candidates) {
            ChannelPair candidate = (ChannelPair) item;
            String label = (String) candidate.first;
            BluetoothSocket socket = null;
            Exception error;
            try {
                socket = (BluetoothSocket) ((Callable<?>) candidate.second).call();
                error = MainActivity.connectSpp(socket);
            } catch (Exception e) {
                error = e;
            }
            if (error == null) {
                BluetoothSocket connected = socket;
                activity.mainHandler.post(() -> publish(connected, label));
                return;
            }
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception ignored) {
                }
            }
            // Reflective socket makers wrap the real failure.
            Throwable cause = error instanceof InvocationTargetException && error.getCause() != null ? error.getCause() : error;
            failures.add(label + " -> " + (cause.getMessage() != null ? cause.getMessage() : cause.getClass().getSimpleName()));
        }
        Log.w("TALTEVIK-BT", "BT connect failed: address=" + Redactor.mask(device.getAddress()) + ", attempts=" + failures);
        activity.mainHandler.post(() -> {
            if (latest == this) activity.connectPending = false;
            result.error("connect_failed", "蓝牙连接失败，已尝试: " + String.join("; ", failures), null);
        });
    }

    private void publish(BluetoothSocket socket, String label) {
        if (!activity.connectPending || latest != this) {
            try {
                socket.close();
            } catch (Exception ignored) {
            }
            result.error("connect_failed", "蓝牙连接已被断开操作取消", null);
            return;
        }
        if (activity.bluetoothSocket != null) {
            activity.disconnectBluetooth(true);
        }
        activity.bluetoothSocket = socket;
        activity.connectedBluetoothAddress = device.getAddress();
        ConnectThread reader = new ConnectThread(activity, socket);
        activity.setConnectThread(reader);
        reader.start();
        activity.connectPending = false;
        activity.sendBluetoothEvent(MapsKt.mapOf(new Pair("type", "connected"), new Pair("device", activity.bluetoothDeviceInfo(device)), new Pair("target", label), new Pair("timestamp", System.currentTimeMillis())));
        result.success(MapsKt.mapOf(new Pair("connected", Boolean.TRUE), new Pair("address", device.getAddress()), new Pair("target", label)));
    }
}
