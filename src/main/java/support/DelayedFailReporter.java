/*
 * Posted by a queued connect step that failed: fails the connect that is still pending with the
 * step's message. It runs after the queue has moved on, so the failure does not reset the
 * connection from inside the queue; a connect answered meanwhile is left alone.
 */
package support;

import app.ble.BleGattBridge;

public final class DelayedFailReporter implements Runnable {
    public final BleGattBridge bridge;
    public final String name;
    public final String message;

    /** kind tags the posting step, as each step passes its own. */
    public DelayedFailReporter(BleGattBridge bridge, String name, String message, int kind) {
        this.bridge = bridge;
        this.name = name;
        this.message = message;
    }

    @Override
    public void run() {
        if (bridge.connectResult != null) {
            bridge.failConnect("connect_failed", name + "：" + message);
        }
    }
}
