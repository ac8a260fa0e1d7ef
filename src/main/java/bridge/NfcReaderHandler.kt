/*
 * The NFC channels. Dart starts and stops reader mode on com.taltevik.taltevik_mobile/nfc, and
 * each tag read arrives on com.taltevik.taltevik_mobile/nfc_events with its id in hex and its tech
 * list. readerWanted asks for reader mode at the next chance and readerActive tells that it is on;
 * updateReader turns it on when wanted and not yet on, and otherwise turns an active reader off: so
 * MainActivity's onPause, which marks an active reader wanted again, turns it off until onResume.
 * A start that cannot enable it (NFC off, or enableReaderMode failing) stays wanted, and onResume
 * tries again.
 */
package bridge

import android.nfc.NfcAdapter
import android.nfc.Tag
import com.taltevik.taltevik_mobile.MainActivity
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class NfcReaderHandler(
    val activity: MainActivity,
    messenger: BinaryMessenger
) : MethodChannel.MethodCallHandler, EventChannel.StreamHandler, NfcAdapter.ReaderCallback {
    val methodChannel = MethodChannel(messenger, "com.taltevik.taltevik_mobile/nfc")
    val eventChannel = EventChannel(messenger, "com.taltevik.taltevik_mobile/nfc_events")
    var eventSink: EventChannel.EventSink? = null
    var readerWanted = false
    var readerActive = false

    init {
        methodChannel.setMethodCallHandler(this)
        eventChannel.setStreamHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "startReader" -> {
                if (!readerActive) {
                    readerWanted = true
                    updateReader()
                }
                val adapter = NfcAdapter.getDefaultAdapter(activity)
                when {
                    readerActive -> result.success(true)
                    adapter == null -> result.error("nfc_unavailable", "当前设备不支持 NFC", null)
                    !adapter.isEnabled -> result.error("nfc_disabled", "NFC 未开启", null)
                    // enableReaderMode failed: onResume tries again.
                    else -> result.success(false)
                }
            }
            "stopReader" -> {
                readerWanted = false
                updateReader()
                result.success(true)
            }
            else -> result.notImplemented()
        }
    }

    fun updateReader() {
        val adapter = NfcAdapter.getDefaultAdapter(activity) ?: return
        if (readerWanted && !readerActive) {
            if (!adapter.isEnabled) return
            runCatching {
                adapter.enableReaderMode(activity, this, READER_FLAGS, null)
                readerActive = true
                readerWanted = false
            }
        } else if (readerActive) {
            runCatching { adapter.disableReaderMode(activity) }
            readerActive = false
        }
    }

    // Called on a binder thread; the event goes to the sink on the main thread.
    override fun onTagDiscovered(tag: Tag) {
        val event = mapOf(
            "type" to "tag",
            "id" to tag.id.joinToString("") { String.format("%02X", it) },
            "techList" to tag.techList.toList(),
            "timestamp" to System.currentTimeMillis()
        )
        activity.mainHandler.post { eventSink?.success(event) }
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        eventSink = events
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }

    private companion object {
        const val READER_FLAGS = NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or
            NfcAdapter.FLAG_READER_NFC_F or NfcAdapter.FLAG_READER_NFC_V
    }
}
