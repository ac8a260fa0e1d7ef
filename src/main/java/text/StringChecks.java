/* String tests for arguments: blank, and null-safe equality. */
package text;

import java.util.Objects;

public final class StringChecks {
    private StringChecks() {
    }

    public static boolean isBlank(String value) {
        return value.trim().isEmpty();
    }

    public static boolean areEqual(String a, String b) {
        return Objects.equals(a, b);
    }
}
