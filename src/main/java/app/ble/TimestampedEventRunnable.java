/*
 * Delivers one event map to an EventSink with a "timestamp" entry of the current milliseconds
 * added. Because it is a Runnable, the sink call happens on whatever thread runs the handler it is
 * posted to, and the timestamp is taken when run executes, not when the task is built.
 */
package app.ble;

import io.flutter.plugin.common.EventChannel;

import java.util.Map;

import maps.ChannelMaps;
import pairs.ChannelPair;

/** Adds a timestamp to an event map and forwards it to the EventSink. */
public final class TimestampedEventRunnable implements Runnable {
    public final int kind;
    public final EventChannel.EventSink sink;
    public final Map map;

    public TimestampedEventRunnable(EventChannel.EventSink sink, Map map, int kind) {
        this.kind = kind;
        this.sink = sink;
        this.map = map;
    }

    @Override
    public final void run() {
        // Both branches make the same call, so kind does not change what is sent.
        switch (this.kind) {
            case 0:
                this.sink.success(ChannelMaps.plus(this.map,
                    new ChannelPair("timestamp", System.currentTimeMillis())));
                return;
            default:
                this.sink.success(ChannelMaps.plus(this.map,
                    new ChannelPair("timestamp", System.currentTimeMillis())));
                return;
        }
    }
}
