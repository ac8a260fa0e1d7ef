package com.taltevik.taltevik_mobile;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the Dart side of the app's channels through the engine's messenger: calls a method
 * channel's handler on the main thread and keeps its reply, and listens on the event channels,
 * keeping every event with its channel.
 */
public final class DartSide {
    public static final String PREFIX = "com.taltevik.taltevik_mobile/";
    public static final String[] EVENT_CHANNELS = {
        "usb_serial_events", "bluetooth_serial_events", "ble_gatt_events", "asset_ble_locator_events", "nfc_events"
    };

    public final BinaryMessenger messenger;
    public final List<Event> events = Collections.synchronizedList(new ArrayList<>());

    public DartSide(MainActivity activity) {
        messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    /** Listens on every event channel that has a handler. */
    public DartSide listenAll() {
        for (String name : EVENT_CHANNELS) {
            EventChannel.StreamHandler handler = messenger.getStreamHandler(PREFIX + name);
            if (handler != null) handler.onListen(null, event -> events.add(new Event(name, event)));
        }
        return this;
    }

    /** Calls method on the channel (its short name or full name) and runs the main looper. */
    public Reply call(String channel, String method, Map<String, Object> args) {
        String name = channel.startsWith(PREFIX) ? channel : PREFIX + channel;
        MethodChannel.MethodCallHandler handler = messenger.getMethodCallHandler(name);
        if (handler == null) throw new IllegalArgumentException("no handler on " + name);
        Reply reply = new Reply();
        handler.onMethodCall(new MethodCall(method, args), reply);
        idle();
        return reply;
    }

    /** The events of one type sent on a channel, as maps, in order. */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> events(String channel, String type) {
        List<Map<String, Object>> found = new ArrayList<>();
        synchronized (events) {
            for (Event e : events) {
                Map<String, Object> map = (Map<String, Object>) e.event;
                if (e.channel.equals(channel) && type.equals(map.get("type"))) found.add(map);
            }
        }
        return found;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until condition holds, for work that other threads post; fails after 10 s. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in 10 s");
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static final class Event {
        public final String channel;
        public final Object event;

        Event(String channel, Object event) {
            this.channel = channel;
            this.event = event;
        }
    }

    /** A reply: answered once, with a value, an error code and message, or as not implemented. */
    public static final class Reply implements MethodChannel.Result {
        public volatile boolean answered;
        public volatile boolean notImplemented;
        public volatile Object value;
        public volatile String errorCode;
        public volatile String errorMessage;

        @Override
        public void success(Object result) {
            answer();
            value = result;
        }

        @Override
        public void error(String code, String message, Object details) {
            answer();
            errorCode = code;
            errorMessage = message;
        }

        @Override
        public void notImplemented() {
            answer();
            notImplemented = true;
        }

        private void answer() {
            if (answered) throw new AssertionError("answered twice");
            answered = true;
        }

        @Override
        public String toString() {
            if (notImplemented) return "notImplemented";
            return errorCode != null ? "error " + errorCode + ": " + errorMessage : "success " + value;
        }
    }
}
