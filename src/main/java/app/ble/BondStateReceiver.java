/*
 * Handles bond-state broadcasts for BleGattBridge. While pairing is shown, the operation watchdog
 * and the connect timeout are stretched; when bonding ends, the current operation is restarted or
 * failed and the queue moves on. State is shared with the bridge through bondingAddress,
 * connectedAddress, bondPending, currentOp and the handler's timers. Only the bonding and bonded
 * states send events, each tagged with the bridge's current generation.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;

import kotlin.jvm.internal.Intrinsics;
import maps.ChannelMaps;
import pairs.ChannelPair;

/**
 * 跟踪外挂盒的蓝牙配对状态：配对期间延长看门狗，配对结束后恢复或结束挂起的 GATT 操作。
 */
public final class BondStateReceiver extends BroadcastReceiver {
    public final BleGattBridge manager;

    public BondStateReceiver(BleGattBridge manager) {
        this.manager = manager;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (!Intrinsics.areEqual(intent != null ? intent.getAction() : null,
                BluetoothDevice.ACTION_BOND_STATE_CHANGED)) return;
        BluetoothDevice device;
        // On API 33 and up the device is read through the typed getParcelableExtra;
        // older levels use the untyped getParcelableExtra.
        if (Build.VERSION.SDK_INT >= 33) {
            device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice.class);
        } else {
            device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        }
        BleGattBridge m = this.manager;
        // bondingAddress takes priority over connectedAddress when both are set.
        String target = m.bondingAddress != null ? m.bondingAddress : m.connectedAddress;
        // 其他设备的配对事件直接忽略
        if (device == null
            || target == null
            || Intrinsics.areEqual(device.getAddress(), target)) {
            // A broadcast without a device, or one arriving while neither address is set, still
            // reaches this point and is processed.
            int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
            int previous = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);
            // The reported address falls back to the target when the device gives none, and is
            // null when both are missing.
            String address = device != null && device.getAddress() != null ? device.getAddress() : target;
            Handler handler = m.handler;
            ConnectTimeoutRunnable watchdog = m.opTimeout;
            switch (state) {
                case BluetoothDevice.BOND_BONDING:
                    // 配对弹窗期间把看门狗与连接超时延长到 60 秒
                    if (m.currentOp != null) {
                        // Removing before posting leaves a single pending copy of each timer;
                        // posting alone would schedule it twice.
                        handler.removeCallbacks(watchdog);
                        handler.postDelayed(watchdog, BleGattBridge.BOND_OP_TIMEOUT_MS);
                    }
                    if (m.connectResult != null) {
                        handler.removeCallbacks(m.connectTimeout);
                        handler.postDelayed(m.connectTimeout, BleGattBridge.BOND_OP_TIMEOUT_MS);
                    }
                    // 通知调用方配对已开始
                    m.sendEvent(ChannelMaps.mapOf(
                        new ChannelPair("type", "bonding"),
                        new ChannelPair("address", address),
                        new ChannelPair("generation", m.generation)));
                    return;
                case BluetoothDevice.BOND_BONDED:
                    // 通知调用方配对完成
                    m.sendEvent(ChannelMaps.mapOf(new ChannelPair("type", "bonded"),
                        new ChannelPair("address", address),
                        new ChannelPair("generation", m.generation)));
                    // bondPending set means the current operation is to be started again once
                    // bonding completes.
                    if (m.bondPending) {
                        m.bondPending = false;
                        handler.removeCallbacks(watchdog);
                        GattOperation op = m.currentOp;
                        if (op != null && m.gatt != null) {
                            boolean started = false;
                            // A SecurityException from start is treated the same as start
                            // returning false.
                            try {
                                started = op.start();
                            } catch (SecurityException ignored) {
                                // 按启动失败处理
                            }
                            if (started) {
                                // Once the step is restarted, the watchdog goes back to the normal
                                // 10 second limit.
                                handler.postDelayed(watchdog, BleGattBridge.OP_TIMEOUT_MS);
                            } else {
                                // currentOp is cleared before fail and runNextOp follows, so the
                                // queue does not stall on the refused step.
                                m.currentOp = null;
                                op.fail("gatt_busy", "配对后恢复 GATT 操作失败（" + op.name + "）");
                                m.runNextOp();
                            }
                        } else if (op != null) {
                            m.currentOp = null;
                            op.fail("not_connected", "外挂盒已断开");
                            m.runNextOp();
                        }
                    } else if (m.currentOp != null) {
                        handler.removeCallbacks(watchdog);
                        handler.postDelayed(watchdog, BleGattBridge.OP_TIMEOUT_MS);
                    }
                    return;
                case BluetoothDevice.BOND_NONE:
                    if (previous != BluetoothDevice.BOND_BONDING) return;  // 非配对流程内的解绑不扰动连接
                    // A failed or cancelled pairing fails the waiting operation with bond_failed;
                    // runNextOp runs even when no operation was current.
                    if (m.bondPending) {
                        m.bondPending = false;
                        handler.removeCallbacks(watchdog);
                        GattOperation op = m.currentOp;
                        m.currentOp = null;
                        if (op != null) {
                            op.fail("bond_failed", "蓝牙安全配对失败或已取消，请在弹窗输入 6 位配对码后重试");
                        }
                        m.runNextOp();
                    } else if (m.currentOp != null) {
                        handler.removeCallbacks(watchdog);
                        handler.postDelayed(watchdog, BleGattBridge.OP_TIMEOUT_MS);
                    }
                    return;
                // Other states, including ERROR from a missing extra, are ignored.
                default:
            }
        }
    }
}
