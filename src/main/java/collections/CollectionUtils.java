/* List helpers for the channel handlers: a copy as a list, and the elements that pass a predicate. */
package collections;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public final class CollectionUtils {
    private CollectionUtils() {
    }

    public static <T> List<T> toList(Iterable<? extends T> values) {
        List<T> list = new ArrayList<>();
        for (T value : values) list.add(value);
        return list;
    }

    public static <T> List<T> filter(Iterable<? extends T> values, Predicate<? super T> predicate) {
        List<T> list = new ArrayList<>();
        for (T value : values) {
            if (predicate.test(value)) list.add(value);
        }
        return list;
    }
}
