/* The Bluetooth event channel: while Dart listens, the activity sends Bluetooth events to its sink. */
package bridge

import com.taltevik.taltevik_mobile.MainActivity
import io.flutter.plugin.common.EventChannel

class BluetoothEventStreamHandler(private val activity: MainActivity) : EventChannel.StreamHandler {
    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        activity.bluetoothEventSink = events
    }

    override fun onCancel(arguments: Any?) {
        activity.bluetoothEventSink = null
    }
}
