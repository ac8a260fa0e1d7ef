package com.taltevik.taltevik_mobile;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start command: launches MainActivity under Robolectric as Android would, then plays the Dart
 * side from standard input. Each line holds a channel name, a method name and the arguments as
 * JSON (a JSON object {"uint8": [...]} stands for a Dart Uint8List). It prints every reply, as it
 * is answered, and every event the app sends on any event channel. The main looper's clock follows
 * real time, so the app's timeouts run as they would. At the end of input it waits up to three
 * seconds for replies still pending, then destroys the activity.
 */
@RunWith(RobolectricTestRunner.class)
public class DartConsole {
    private static final String EOF = "\u0000";

    public static void main(String[] args) {
        org.junit.runner.Result result = new JUnitCore().run(DartConsole.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        DartSide dart = new DartSide(controller.get()).listenAll();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread input = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = reader.readLine()) != null; ) lines.add(line);
            } catch (Exception e) {
                System.err.println("input: " + e);
            }
            lines.add(EOF);
        });
        input.setDaemon(true);
        input.start();

        Map<DartSide.Reply, String> pending = new LinkedHashMap<>();
        int printedEvents = 0;
        long last = System.nanoTime();
        long endOfInput = 0;
        while (endOfInput == 0 || (!pending.isEmpty() && System.nanoTime() - endOfInput < 3_000_000_000L)) {
            String line = lines.poll(20, TimeUnit.MILLISECONDS);
            long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
            last = now;
            if (line == EOF) {
                endOfInput = now;
            } else if (line != null && !line.isBlank()) {
                String[] parts = line.trim().split("\\s+", 3);
                try {
                    Object args = parts.length > 2 ? fromJson(new JSONTokener(parts[2]).nextValue()) : null;
                    pending.put(dart.call(parts[0], parts.length > 1 ? parts[1] : "", asArguments(args)), parts[1]);
                } catch (Exception e) {
                    System.out.println("input error: " + e);
                }
            }
            for (; printedEvents < dart.events.size(); printedEvents++) {
                DartSide.Event event = dart.events.get(printedEvents);
                System.out.println("event " + event.channel + " " + toJson(event.event));
            }
            for (Iterator<Map.Entry<DartSide.Reply, String>> it = pending.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<DartSide.Reply, String> entry = it.next();
                DartSide.Reply reply = entry.getKey();
                if (!reply.answered) continue;
                it.remove();
                String answer = reply.notImplemented ? "notImplemented"
                    : reply.errorCode != null ? "error " + reply.errorCode + " " + JSONObject.quote(reply.errorMessage)
                    : "ok " + toJson(reply.value);
                System.out.println("reply " + entry.getValue() + " " + answer);
            }
        }
        for (String method : pending.values()) System.out.println("reply " + method + " unanswered");
        controller.pause().stop().destroy();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asArguments(Object args) {
        if (args == null || args instanceof Map) return (Map<String, Object>) args;
        throw new IllegalArgumentException("arguments must be a JSON object");
    }

    private static Object fromJson(Object json) throws Exception {
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            if (object.length() == 1 && object.optJSONArray("uint8") != null) {
                JSONArray values = object.getJSONArray("uint8");
                byte[] bytes = new byte[values.length()];
                for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) values.getInt(i);
                return bytes;
            }
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) list.add(fromJson(array.get(i)));
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }

    private static String toJson(Object value) {
        if (value instanceof String) return JSONObject.quote((String) value);
        Object wrapped = JSONObject.wrap(value);
        return wrapped == null ? "null" : wrapped.toString();
    }
}
