/*
 * Timer task for AssetBleLocator. Kind 0 ends the scan through stopScan(true); any other kind
 * fails the pending alert connect with alert_timeout. It acts unconditionally whenever it runs.
 */
package app.ble;

/** Stops the locator scan or fails the alert connect, by kind. */
public final class AlertTimeoutRunnable implements Runnable {
    public final int kind;
    public final AssetBleLocator manager;

    public AlertTimeoutRunnable(AssetBleLocator manager, int kind) {
        this.kind = kind;
        this.manager = manager;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                manager.stopScan(true);
                return;
            default:
                manager.failConnect("alert_timeout", "连接寻物标签触发响铃超时");
                return;
        }
    }
}
