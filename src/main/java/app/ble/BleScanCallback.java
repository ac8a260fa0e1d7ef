/*
 * One ScanCallback type serves two scanners. The kind chosen at construction decides whether
 * results and failures go to AssetBleLocator or to BleGattBridge, and target is cast to that
 * class, so a mismatched kind throws ClassCastException on the first callback. Batched results are
 * handled one at a time through the same path as single results. A scan failure clears the
 * scanning flag, cancels the scan timeout and sends an error event followed by scan_stopped.
 */
package app.ble;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import java.util.List;

import maps.ChannelMaps;
import pairs.ChannelPair;

/** Forwards BLE scan callbacks to the locator or the bridge, by kind. */
public final class BleScanCallback extends ScanCallback {
    public final int kind;      // 0 = AssetBleLocator 寻物标签扫描；1 = BleGattBridge 外挂盒扫描
    public final Object target;

    public BleScanCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onBatchScanResults(List results) {
        switch (this.kind) {
            case 0:
                // The raw List is cast without a check; ScanCallback delivers ScanResult elements
                // here.
                for (ScanResult result : (List<ScanResult>) results) {
                    AssetBleLocator.handleScanResult((AssetBleLocator) this.target, result);
                }
                return;
            default:
                for (ScanResult result : (List<ScanResult>) results) {
                    ((BleGattBridge) this.target).onScanResult(result);
                }
                return;
        }
    }

    @Override
    public final void onScanFailed(int errorCode) {
        switch (this.kind) {
            case 0: {
                AssetBleLocator locator = (AssetBleLocator) this.target;
                locator.scanning = false;
                // Removing the timeout keeps it from calling stopScan later for a scan that the
                // system has already ended.
                locator.mainHandler.removeCallbacks(locator.scanTimeoutTask);
                // The error event goes out before scan_stopped, so listeners learn the cause
                // before the stop.
                locator.sendEvent(ChannelMaps.mapOf(
                    new ChannelPair("type", "error"),
                    new ChannelPair("code", "scan_failed"),
                    new ChannelPair("message", "BLE 信标扫描失败（错误码 " + errorCode + "）")));
                locator.sendEvent(ChannelMaps.singleMap(
                    new ChannelPair("type", "scan_stopped")));
                return;
            }
            default: {
                BleGattBridge bridge = (BleGattBridge) this.target;
                bridge.scanning = false;
                bridge.handler.removeCallbacks(bridge.scanTimeout);
                // The bridge reports through its own emitError with the code concatenated
                // directly, and keeps the same order: the error first, then scan_stopped.
                bridge.emitError("scan_failed", "BLE 扫描失败（错误码 " + errorCode + "）");
                bridge.sendEvent(ChannelMaps.singleMap(
                    new ChannelPair("type", "scan_stopped")));
                return;
            }
        }
    }

    @Override
    public final void onScanResult(int callbackType, ScanResult result) {
        switch (this.kind) {
            case 0:
                AssetBleLocator.handleScanResult((AssetBleLocator) this.target, result);
                return;
            default:
                ((BleGattBridge) this.target).onScanResult(result);
                return;
        }
    }
}
