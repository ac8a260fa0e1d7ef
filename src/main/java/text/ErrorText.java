/* Message and label text: a value behind a prefix, or wrapped between a prefix and a suffix. */
package text;

public final class ErrorText {
    private ErrorText() {
    }

    public static String prefixed(int value, String prefix) {
        return prefix + value;
    }

    public static String wrap(String prefix, String text, String suffix) {
        return prefix + text + suffix;
    }

    public static String wrap(int value, String prefix, String suffix) {
        return prefix + value + suffix;
    }
}
