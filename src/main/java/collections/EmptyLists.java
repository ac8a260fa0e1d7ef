/* The shared empty list that stands for an absent list argument or result. */
package collections;

import java.util.Collections;
import java.util.List;

public final class EmptyLists {
    public static final List EMPTY = Collections.emptyList();

    private EmptyLists() {
    }
}
