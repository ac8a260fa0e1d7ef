/* Turns a caught throwable into a FailureMarker, so that the caller can test the outcome by type. */
package compat;

import core.FailureMarker;

public final class ErrorReporter {
    private ErrorReporter() {
    }

    public static Object capture(Throwable throwable) {
        return new FailureMarker(throwable);
    }
}
