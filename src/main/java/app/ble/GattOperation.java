/*
 * Abstract step in BleGattBridge's queue. start issues one GATT request and reports whether the
 * stack accepted it; succeed or fail is called later when the step ends. The name is reused in
 * timeout and retry messages.
 */
package app.ble;

/** Base step scheduled through BleGattBridge's operation queue. */
public abstract class GattOperation {
    /** 操作名，用于错误信息。 */
    public final String name;

    public GattOperation(String name) {
        this.name = name;
    }

    /**
     * 发起 GATT 调用。
     *
     * return 同步返回 false 表示调用未被系统受理。
     */
    public abstract boolean start();

    /** 当前操作成功。 */
    public abstract void succeed();

    /** 当前操作失败。 */
    public abstract void fail(String code, String message);
}
