package app.core;

import app.routes.HttpException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Utilitas JSON: baca field, validasi angka, konversi antara JSON dan nilai native.
 */
public abstract class JsonAccess {

    /**
     * A missing key, or a value that is not an h1.w_2, gives null.
     */
    public static final String getPrimitiveString(h1.s jsonObj, String key) {
        Object obj = jsonObj.get(key);
        if (!(obj instanceof h1.w_2)) {
            obj = null;
        }
        h1.w_2 primitive = (h1.w_2) obj;
        if (primitive != null) {
            return h1.j_2.b(primitive);
        }
        return null;

    }

    public static final String getTrimmedString(h1.s jsonObj, String key) {
        String primitiveString = getPrimitiveString(jsonObj, key);
        if (primitiveString != null) {
            return X0.i_2.D(primitiveString).toString();
        }
        return null;
    }

    /**
     * Commas are mapped to dots first, so "3,5" reads as 3.5. Empty text after trimming gives
     * null. Any other unparseable text throws an HttpException naming the key.
     */
    public static final Double getDouble(h1.s jsonObj, String key) {
        String primitiveString = getPrimitiveString(jsonObj, key);
        if (primitiveString != null) {
            String replace = X0.q_2.h(primitiveString, ',', '.');
            String trimmed = X0.i_2.D(replace).toString();
            if (trimmed != null) {
                String str = trimmed.length() > 0 ? trimmed : null;
                if (str != null) {
                   Double parsed = X0.o_2.a(trimmed);
                   if (!(parsed == null)) {
                       return parsed;
                   }
                   throw new HttpException("Nilai '" + key + "' harus berupa angka");

                }
            }

        }
        return null;
    }

    /**
     * The check is case-sensitive: only "true" or "1" give true. "TRUE", "yes" and "0" give false,
     * and a missing key gives null.
     */
    public static final Boolean getBoolean(h1.s jsonObj, String key) {
        String str = getPrimitiveString(jsonObj, key);
        if (str != null) {
            return str.equals("true") || str.equals("1");
        }
        return null;
    }

    /**
     * A missing key or any non-h1.d_2 value gives null, never an exception.
     */
    public static final h1.d_2 getArray(h1.s jsonObj, String key) {
        Object obj = jsonObj.get(key);
        return obj instanceof h1.d_2 ? (h1.d_2) obj : null;
    }

    /**
     * h1.p_2 and null both map to null. Long is tried before Double, so "5" stays 5L rather than
     * 5.0. Booleans become 1L and 0L. Non-primitive elements come back as their JSON text.
     */
    public static final Object toNativeValue(h1.i_2 element) {
        if (element == null || element instanceof h1.p_2) {
            return null;
        }
        if (element instanceof h1.w_2) {
            h1.w_2 primitive = (h1.w_2) element;
            boolean isString = primitive.b();
            String content = primitive.a();
            if (isString) return content;
            Long parsedLong = X0.p_2.d(content);
            if (!(parsedLong == null)) return parsedLong;

            Double parsedDouble = X0.o_2.a(content);
            if (!(parsedDouble == null)) return parsedDouble;

            if ("true".equals(content)) return 1L;
            if ("false".equals(content)) return 0L;

            return content;
        }
        return element.toString();
    }

    /**
     * Integer text parses directly. Otherwise the text is read as a double and rounded half up:
     * "2.5" gives 3 and "-2.5" gives -2. Empty gives null, and anything else throws.
     */
    public static final Long getLong(h1.s jsonObj, String key) {
        String str = getPrimitiveString(jsonObj, key);
        if (str != null) {
            String trimmed = X0.i_2.D(str).toString();
            if (trimmed != null) {
                String str2 = trimmed.length() > 0 ? trimmed : null;
                if (str2 != null) {
                     Long parsedLong = X0.p_2.d(trimmed);
                     if (parsedLong != null) return parsedLong;
                     else {
                         Double parsedDouble = X0.o_2.a(trimmed);
                         Long rounded = parsedDouble != null ? Long.valueOf(Math.round(parsedDouble)) : null;

                         if (rounded == null) throw new HttpException("Nilai '" + key + "' harus berupa angka");
                         else {
                             return rounded;
                         }
                     }
                }
            }
        }
        return null;
    }

    /**
     * Turns native values into JSON elements, recursing into maps, iterables and Object arrays.
     * Types it does not list are emitted as their toString text.
     */
    public static final h1.i_2 toJsonElement(Object value) {
        if (value == null) {
            return h1.p_2.INSTANCE;
        } else {
            int i1 = 0;
            if (value instanceof h1.i_2) {
                return (h1.i_2) value;
            } else if (value instanceof String) {
                return h1.j_2.a((String) value);
            } else {
                boolean isDouble = value instanceof Double;
                if (isDouble) {
                    // NaN and infinities yield NaN here, never 0, so they keep the Double branch.
                    double remainder = ((Number) value).doubleValue() % (double) 1.0F;
                    // Bilangan bulat yang masih aman disimpan sebagai long.
                    if (remainder == (double) 0.0F && Math.abs((double) ((Number) value).doubleValue()) < 1.0E15D) {
                        // A whole double below 1e15 is stored as a Long, so 3.0 serializes as 3.
                        Long whole = (long) ((Number) value).doubleValue();
                        int i2 = h1.j_2.a;
                        return new h1.m_2(whole, false);
                    }
                    int i2 = h1.j_2.a;
                    return new h1.m_2((Number) value, false);

                } else if (value instanceof Float) {
                    // Widening exposes float error: 0.1f becomes 0.10000000149011612, so it stays
                    // a Double.
                    return toJsonElement((double) ((Number) value).floatValue());
                } else if (value instanceof Number) {
                    int i2 = h1.j_2.a;
                    return new h1.m_2((Number) value, false);
                } else if (value instanceof Boolean) {
                    int i2 = h1.j_2.a;
                    return new h1.m_2((Boolean) value, false);
                } else if (value instanceof Map) {
                    Iterable entries = ((Map) value).entrySet();
                    int capacity = E0.u_2.c(E0.j_2.g(entries, 10));
                    // LinkedHashMap keeps the source map's iteration order, and its capacity is
                    // never below 16.
                    LinkedHashMap jsonObj = new LinkedHashMap(capacity < 16 ? 16 : capacity);

                    Object entry;
                    // Keys go through String.valueOf, so a null key becomes "null". Keys 1 and "1"
                    // collide, and the later entry wins.
                    for (Iterator iterator = entries.iterator(); iterator.hasNext(); jsonObj.put(String.valueOf(((Map.Entry) entry).getKey()), toJsonElement(((Map.Entry) entry).getValue()))) {
                        entry = iterator.next();
                    }

                    return new h1.s(jsonObj);
                } else if (value instanceof Iterable) {
                    Iterable items = (Iterable) value;
                    Collection list = (Collection) (new ArrayList(E0.j_2.g((Iterable) value, 10)));

                    Object item;
                    for (Iterator iterator = items.iterator(); iterator.hasNext(); list.add(toJsonElement(item))) {
                        item = iterator.next();
                    }

                    return new h1.d_2((List) list);
                } else if (value instanceof Object[]) {
                    ArrayList elements = new ArrayList(((Object[]) value).length);
                    int i = ((Object[]) value).length;

                    while (i1 < i) {
                        Object element = ((Object[]) value)[i1];
                        elements.add(toJsonElement(element));
                        ++i1;
                    }

                    return new h1.d_2(elements);
                }
                return h1.j_2.a(value.toString());
            }
        }
    }
}
