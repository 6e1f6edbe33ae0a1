/*
 * Static helpers for route setup code: copying maps, joining strings around a number, building a
 * single-entry map, mapping a provider type to a key, and raising errors.
 */
package app.routes;

import app.core.ApiErrors;
import app.core.IntHolder;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class ConfigUtils {
    public static IntHolder wrapUnmodifiable(HashMap map, int providerType) {
        Collections.unmodifiableMap(new HashMap(map));
        return new IntHolder(providerType);
    }

    /**
     * The number goes between the two strings, so ("a", "b", 3) gives "a3b".
     */
    public static String appendMiddle(String start, String end, int number) {
        return new StringBuilder(start).append(number).append(end).toString();
    }

    public static Map unmodifiableCopy(HashMap map) {
        return Collections.unmodifiableMap(new HashMap(map));
    }

    public static HashMap singletonMap(Class key, IntHolder value) {
        HashMap map = new HashMap();
        map.put(key, value);
        return map;
    }

    /**
     * requiredType.getClass() makes a null argument fail with NullPointerException before the
     * ClassCastException is built.
     */
    public static ClassCastException classCastError(Object requiredType) {
        requiredType.getClass();
        return new ClassCastException();
    }

    public static void copyUnmodifiable(HashMap map) {
        Collections.unmodifiableMap(new HashMap(map));
    }

    /**
     * Types 1 and 2 map to their keys; any other value reaches throw null and raises
     * NullPointerException.
     */
    public static String providerKey(int type) {
        if (type == 1) return "account_selection_token";
        if (type == 2) return "account_selection_state";
        throw null;
    }

    /**
     * The three parts are joined with no separator; if throwBadRequest returns, throw null raises
     * NullPointerException.
     */
    public static void failWithMessage(String message, String left, String right) {
        ApiErrors.throwBadRequest(message + left + right);
        throw null;
    }
}
