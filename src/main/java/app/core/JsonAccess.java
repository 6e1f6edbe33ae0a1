/*
 * Reads typed fields from a kotlinx JsonObject and converts between JSON elements and plain Java
 * values. The string, boolean and number getters all go through getPrimitiveString, so arrays,
 * objects and missing keys read as null. getDouble and getLong also throw ApiException when text
 * is present but not numeric. toNativeValue maps JSON to String, Long or Double values, and
 * toJsonElement walks maps, iterables and arrays recursively in the other direction.
 */
package app.core;

import app.routes.ApiException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;
import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonNull;
import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.JsonPrimitive;

/**
 * Utilitas JSON: baca field, validasi angka, konversi antara JSON dan nilai native.
 */
public abstract class JsonAccess {

    /**
     * A missing key, or a value that is not a JsonPrimitive, gives null.
     */
    public static final String getPrimitiveString(JsonObject json, String key) {
        Object value = json.get(key);
        if (!(value instanceof JsonPrimitive)) {
            value = null;
        }
        JsonPrimitive primitive = (JsonPrimitive) value;
        if (primitive != null) {
            // JsonNull is itself a JsonPrimitive whose contentOrNull is null, so an explicit JSON
            // null reads the same as a missing key.
            return JsonElementKt.getContentOrNull(primitive);
        }
        return null;

    }

    public static final String getTrimmedString(JsonObject json, String key) {
        String primitiveString = getPrimitiveString(json, key);
        if (primitiveString != null) {
            // Whitespace-only text becomes an empty string, not null.
            return StringsKt.trim(primitiveString).toString();
        }
        return null;
    }

    /**
     * Commas are mapped to dots first, so "3,5" reads as 3.5. Empty text after trimming gives
     * null. Any other unparseable text throws an ApiException naming the key.
     */
    public static final Double getDouble(JsonObject json, String key) {
        String primitiveString = getPrimitiveString(json, key);
        if (primitiveString != null) {
            // Every comma is replaced, so text such as "1,234.5" becomes "1.234.5" and throws.
            String dotted = StringsKt.replace(primitiveString, ',', '.', false);
            String trimmed = StringsKt.trim(dotted).toString();
            if (trimmed.length() > 0) {
                Double parsed = StringsKt.toDoubleOrNull(trimmed);
                if (!(parsed == null)) {
                    return parsed;
                }
                throw new ApiException("Nilai '" + key + "' harus berupa angka");
            }
        }
        return null;
    }

    public static final Boolean getBoolean(JsonObject json, String key) {
        String text = getPrimitiveString(json, key);
        if (text != null) {
            // No trimming or case folding is done. Only the exact text "true" or "1" gives true,
            // while "TRUE", "yes" or " true" give false.
            return text.equals("true") || text.equals("1");
        }
        return null;
    }

    /**
     * A missing key or any non-JsonArray value gives null, never an exception.
     */
    public static final JsonArray getArray(JsonObject json, String key) {
        Object value = json.get(key);
        return value instanceof JsonArray ? (JsonArray) value : null;
    }

    /**
     * JsonNull and null both map to null. Long is tried before Double, so "5" stays 5L rather than
     * 5.0. Booleans become 1L and 0L. Non-primitive elements come back as their JSON text.
     */
    public static final Object toNativeValue(JsonElement element) {
        if (element == null || element instanceof JsonNull) {
            return null;
        }
        if (element instanceof JsonPrimitive) {
            JsonPrimitive primitive = (JsonPrimitive) element;
            boolean isString = primitive.isString();
            // For a non-string primitive this is the literal JSON text, such as "12", "1.5" or
            // "true".
            String content = primitive.getContent();
            if (isString) return content;
            Long parsedLong = StringsKt.toLongOrNull(content);
            if (!(parsedLong == null)) return parsedLong;

            // Text such as 1e3 fails the Long parse and becomes the Double 1000.0.
            Double parsedDouble = StringsKt.toDoubleOrNull(content);
            if (!(parsedDouble == null)) return parsedDouble;

            // JSON booleans reach this point because neither number parse accepts them.
            if ("true".equals(content)) return 1L;
            if ("false".equals(content)) return 0L;

            return content;
        }
        // Objects and arrays come back as their serialized JSON text.
        return element.toString();
    }

    public static final Long getLong(JsonObject json, String key) {
        String text = getPrimitiveString(json, key);
        if (text != null) {
            String trimmed = StringsKt.trim(text).toString();
            if (trimmed.length() > 0) {
                Long parsedLong = StringsKt.toLongOrNull(trimmed);
                if (parsedLong != null) return parsedLong;
                else {
                    Double parsedDouble = StringsKt.toDoubleOrNull(trimmed);
                    // Decimals are rounded with Math.round, so "2.5" gives 3 and "-2.5" gives -2.
                    // Commas are not mapped here, so "3,5" throws.
                    Long rounded = parsedDouble != null ? Long.valueOf(Math.round(parsedDouble)) : null;

                    if (rounded == null) throw new ApiException("Nilai '" + key + "' harus berupa angka");
                    else {
                        return rounded;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Recursively converts a Java value into a JsonElement. Existing elements pass through, null
     * becomes JsonNull, and whole Doubles are narrowed to longs.
     */
    public static final JsonElement toJsonElement(Object value) {
        if (value == null) {
            return JsonNull.INSTANCE;
        } else {
            int index = 0;
            if (value instanceof JsonElement) {
                return (JsonElement) value;
            } else if (value instanceof String) {
                return JsonElementKt.JsonPrimitive((String) value);
            } else {
                boolean isDouble = value instanceof Double;
                if (isDouble) {
                    double remainder = ((Number) value).doubleValue() % 1.0;
                    // Bilangan bulat yang masih aman disimpan sebagai long.
                    if (remainder == 0.0 && Math.abs(((Number) value).doubleValue()) < 1.0E15D) {
                        Long whole = (long) ((Number) value).doubleValue();
                        return JsonElementKt.JsonPrimitive(whole);
                    }
                    return JsonElementKt.JsonPrimitive((Number) value);

                } else if (value instanceof Float) {
                    // A Float is widened to double and sent back through this method, so 2.0f also
                    // ends up as the long 2.
                    return toJsonElement((double) ((Number) value).floatValue());
                } else if (value instanceof Number) {
                    // Other Number types, such as Integer, Long or BigDecimal, are wrapped
                    // unchanged.
                    return JsonElementKt.JsonPrimitive((Number) value);
                } else if (value instanceof Boolean) {
                    return JsonElementKt.JsonPrimitive((Boolean) value);
                } else if (value instanceof Map) {
                    Set<? extends Map.Entry<?, ?>> entries = ((Map<?, ?>) value).entrySet();
                    // Capacity is sized from the entry count, with a floor of 16.
                    int capacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(entries, 10));
                    LinkedHashMap<String, JsonElement> fields = new LinkedHashMap<>(capacity < 16 ? 16 : capacity);

                    for (Map.Entry<?, ?> entry : entries) {
                        // Keys are turned into text with String.valueOf, so a null key becomes
                        // "null". Keys with the same text collapse, and the later entry wins.
                        // Insertion order follows the source map's iteration.
                        fields.put(String.valueOf(entry.getKey()), toJsonElement(entry.getValue()));
                    }

                    return new JsonObject(fields);
                } else if (value instanceof Iterable) {
                    Iterable items = (Iterable) value;
                    // Iterable is checked before Object[], so any collection becomes a JsonArray
                    // in its iteration order.
                    ArrayList<JsonElement> list = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(items, 10));

                    for (Object item : items) {
                        list.add(toJsonElement(item));
                    }

                    return new JsonArray(list);
                } else if (value instanceof Object[]) {
                    ArrayList<JsonElement> elements = new ArrayList<>(((Object[]) value).length);
                    int length = ((Object[]) value).length;

                    while (index < length) {
                        Object element = ((Object[]) value)[index];
                        elements.add(toJsonElement(element));
                        ++index;
                    }

                    return new JsonArray(elements);
                }
                // Any other object becomes a JSON string of its toString text.
                return JsonElementKt.JsonPrimitive(value.toString());
            }
        }
    }
}
