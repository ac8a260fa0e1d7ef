/* Argument checks and equality used by the GATT callbacks and tasks. */
package checks;

import java.util.Objects;

public final class ArgChecks {
    private ArgChecks() {
    }

    public static void checkNotNullParameter(String name, Object value) {
        NullChecks.checkParameterNotNull(name, value);
    }

    public static void checkNotNullExpressionValue(String expression, Object value) {
        NullChecks.checkExpressionNotNull(expression, value);
    }

    /** True when both are null or a equals b, as a callback's gatt against the current one. */
    public static boolean matches(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean areEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
