/* Logs throwables that a callback swallows. */
package logging;

import android.util.Log;

public final class Logger {
    private Logger() {
    }

    public static void log(Throwable throwable) {
        Log.w("TALTEVIK", throwable.toString(), throwable);
    }
}
