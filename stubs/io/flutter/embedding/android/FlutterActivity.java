/*
 * Stand-in for Flutter's Android embedding (the host program, not served by any registry here).
 * As Flutter does, onCreate makes an engine and hands it to configureFlutterEngine, where the app
 * binds its channels. No Dart VM runs: whoever holds the engine's messenger plays the Dart side.
 */
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(flutterEngine);
    }

    /** Flutter registers its generated plugins here; this app has none outside its own channels. */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
