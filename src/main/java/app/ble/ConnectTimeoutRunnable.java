/*
 * Timer tasks posted on BleGattBridge's handler. Kind 0 stops the scan, kind 1 fails a connect
 * that took too long, and any other kind acts as the watchdog for the single GATT operation in
 * flight.
 */
package app.ble;

/** Timeout tasks of BleGattBridge: scan stop, connect timeout and GATT operation timeout. */
public final class ConnectTimeoutRunnable implements Runnable {
    public final int kind;  // 0 = 停止扫描，1 = 连接超时，2 = 单步 GATT 操作超时
    public final BleGattBridge manager;

    public ConnectTimeoutRunnable(BleGattBridge manager, int kind) {
        this.kind = kind;
        this.manager = manager;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.manager.stopScan(true);
                return;
            case 1:
                this.manager.failConnect("connect_timeout", "连接外挂盒超时");
                return;
            default: {
                BleGattBridge m = this.manager;
                GattOperation op = m.currentOp;
                // An empty currentOp means the operation already finished, so a stale watchdog
                // does nothing.
                if (op != null) {
                    m.currentOp = null;  // 先出队再回调
                    String name = op.name;
                    // The operation's own fail runs before the connection is failed or reset, so
                    // its caller is answered with gatt_timeout first.
                    op.fail("gatt_timeout", "GATT 操作超时（" + name + "）");
                    if (m.connectResult != null) {
                        // 连接尚未完成：按连接失败处理
                        m.failConnect("gatt_timeout", "GATT 操作超时（" + name + "），已断开");
                    } else {
                        // 连接已建立：断开连接
                        m.resetConnection("GATT 操作超时（" + name + "），已断开以防回调串位", true);
                    }
                }
                return;
            }
        }
    }
}
