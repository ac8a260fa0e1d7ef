/*
 * Handles connection-state and MTU callbacks on the handler thread for two kinds of connection:
 * the box bridge and the asset-tag locator. A successful box connection sends a connected event
 * and asks for a larger MTU. The MTU reply sends an mtu event and, while a connect is still
 * pending, starts service discovery, which ServiceDiscoveryTask then checks. Any other box state
 * either fails the pending connect or resets an established one. Callbacks from a gatt that is no
 * longer current are dropped, and for connection-state callbacks that gatt is also closed.
 */
package app.ble;

import kotlin.jvm.internal.Intrinsics;
import core.ChannelPair;
import logging.Logger;
import maps.ChannelMaps;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;

/**
 * Mode 0: connection state of the box (code = new state, value = status).
 * Mode 1: MTU change (code = status, value = MTU).
 * Other modes: connection state of the asset tag locator.
 */
public final class ConnectionStateTask implements Runnable {
    public final int mode;
    public final BluetoothGatt gatt;
    /**
     * Holds a BleGattBridge in modes 0 and 1 and an AssetBleLocator otherwise; run casts it by
     * mode, so a wrong pairing throws ClassCastException.
     */
    public final Object target;
    public final int code;
    public final int value;

    /**
     * Always builds an MTU task (mode 1).
     */
    public ConnectionStateTask(int code, int value, BluetoothGatt bluetoothGatt, BleGattBridge bleGattBridge) {
        mode = 1;
        gatt = bluetoothGatt;
        target = bleGattBridge;
        this.code = code;
        this.value = value;
    }

    public ConnectionStateTask(BluetoothGatt bluetoothGatt, Object obj, BluetoothGattCallback bluetoothGattCallback, int code, int value, int mode) {
        this.mode = mode;
        gatt = bluetoothGatt;
        target = obj;
        this.code = code;
        this.value = value;
    }
    
    @Override public final void run() {
        BluetoothGatt bluetoothGatt = this.gatt;
        Object obj = this.target;
        int code = this.code;
        int value = this.value;
        switch (mode) {
            case 0:
                BleGattBridge bleGattBridge = (BleGattBridge) obj;
                // A state change from an old gatt closes that gatt so its client is released; a
                // failure to close is only logged.
                if (!Intrinsics.areEqual(bluetoothGatt, bleGattBridge.gatt)) {
                    try {
                        bluetoothGatt.close();
                    } catch (Throwable e) {
                        Logger.log(e);
                    }
                    return;
                }
                // Connected (2) with status 0 is the only success case; for example, newState 2
                // with status 8 falls through to the failure path below.
                if (code == BluetoothProfile.STATE_CONNECTED && value == BluetoothGatt.GATT_SUCCESS) {
                    ChannelPair[] pairs = new ChannelPair[3];
                    pairs[0] = new ChannelPair("type", "connected");
                    String str = bleGattBridge.connectedAddress;
                    pairs[1] = new ChannelPair("address", str);
                    Long l = bleGattBridge.generation;
                    pairs[2] = new ChannelPair("generation", l);
                    bleGattBridge.sendEvent(ChannelMaps.of(pairs));
                    // If the MTU request cannot be started, discovery is started directly instead,
                    // and the connect fails only when both fail. When requestMtu succeeds,
                    // discovery waits for the MTU reply handled in mode 1.
                    if (!bluetoothGatt.requestMtu(bleGattBridge.negotiatedMtu) && !bluetoothGatt.discoverServices()) {
                        bleGattBridge.failConnect("discover_failed", "服务发现失败");
                        return;
                    }
                    return;
                }
                String reason;
                // A clean status leaves reason null, so a normal disconnect carries no GATT code.
                if (value == BluetoothGatt.GATT_SUCCESS) {
                    reason = null;
                } else {
                    reason = "GATT 状态码 " + value;
                }
                // A non-null connectResult means a connect call is still waiting for its answer,
                // so that call is failed; otherwise the open connection is reset with the reason.
                if (bleGattBridge.connectResult != null) {
                    String suffix;
                    if (reason != null) {
                        suffix = "（" + reason + "）";
                    } else {
                        suffix = null;
                    }
                    // With no reason the suffix becomes empty, so the message is just the base
                    // text.
                    if (suffix == null) {
                        suffix = "";
                    }
                    bleGattBridge.failConnect("connect_failed", "连接外挂盒失败".concat(suffix));
                    return;
                }
                bleGattBridge.resetConnection(reason, true);
                return;
            case 1:
                BleGattBridge mtuBridge = (BleGattBridge) obj;
                if (!Intrinsics.areEqual(bluetoothGatt, mtuBridge.gatt)) {
                    return;
                }
                // Only a successful exchange updates defaultMtu; on failure the previous value is
                // still reported in the event.
                if (code == BluetoothGatt.GATT_SUCCESS) {
                    mtuBridge.defaultMtu = Integer.valueOf(value);
                }
                ChannelPair[] mtuPairs = new ChannelPair[3];
                mtuPairs[0] = new ChannelPair("type", "mtu");
                Integer num = mtuBridge.defaultMtu;
                mtuPairs[1] = new ChannelPair("mtu", num);
                Long generation = mtuBridge.generation;
                mtuPairs[2] = new ChannelPair("generation", generation);
                mtuBridge.sendEvent(ChannelMaps.of(mtuPairs));
                // Discovery starts here only during a pending connect; an MTU change on an open
                // connection only sends the event.
                if (mtuBridge.connectResult != null && !bluetoothGatt.discoverServices()) {
                    mtuBridge.failConnect("discover_failed", "服务发现失败");
                    return;
                }
                return;
            default:
                AssetBleLocator assetBleLocator = (AssetBleLocator) obj;
                // Uses equals directly, so a null locator gatt also counts as a mismatch, and the
                // callback's gatt is closed.
                if (!bluetoothGatt.equals(assetBleLocator.gatt)) {
                    try {
                        bluetoothGatt.close();
                    } catch (Throwable th) {
                        Logger.log(th);
                    }
                    return;
                }
                if (code == BluetoothProfile.STATE_CONNECTED && value == BluetoothGatt.GATT_SUCCESS) {
                    if (!bluetoothGatt.discoverServices()) {
                        assetBleLocator.failConnect("discover_failed", "寻物标签服务发现失败");
                    }
                    return;
                }
                // Any other state or status fails the locator connect, with the raw status in the
                // message.
                assetBleLocator.failConnect("connect_failed", "连接寻物标签失败（GATT " + value + "）");
                return;
        }
    }
}
