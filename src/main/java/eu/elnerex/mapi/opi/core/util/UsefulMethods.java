package eu.elnerex.mapi.opi.core.util;

import java.util.Collections;
import java.util.List;

public final class UsefulMethods {

    private UsefulMethods() {
    }

    public static boolean notNull(Object object) {
        return object != null;
    }

    /** True for text that is neither null nor empty. */
    public static boolean notAnEmptyString(String text) {
        return text != null && !text.isEmpty();
    }

    /** A read-only view of the list; null gives an empty list. */
    public static <T> List<T> unmodifiableList(List<T> list) {
        return list == null ? Collections.emptyList() : Collections.unmodifiableList(list);
    }
}
