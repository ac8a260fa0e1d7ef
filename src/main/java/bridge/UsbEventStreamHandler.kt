/* The USB event channel: while Dart listens, the activity sends USB events to its sink. */
package bridge

import com.taltevik.taltevik_mobile.MainActivity
import io.flutter.plugin.common.EventChannel

class UsbEventStreamHandler(private val activity: MainActivity) : EventChannel.StreamHandler {
    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        activity.usbEventSink = events
    }

    override fun onCancel(arguments: Any?) {
        activity.usbEventSink = null
    }
}
