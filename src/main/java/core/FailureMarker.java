/* Stands in place of a value whose computation threw; it holds what was thrown. */
package core;

public final class FailureMarker {
    public final Throwable exception;

    public FailureMarker(Throwable exception) {
        this.exception = exception;
    }
}
