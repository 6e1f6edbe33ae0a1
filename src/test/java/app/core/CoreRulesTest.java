/*
 * Checks the database-free rules of the core helpers: the JsonAccess readers and converters,
 * DateParser, UsernameValidator and DecimalRounding.compareVersions. obj parses text with the
 * kotlinx Json reader into a JsonObject. badRequest runs an action that must throw an ApiException
 * with status 400 and a message containing the given text. Each test feeds in edge cases such as
 * blank, null, missing or wrong-type values and compares against fixed expected values.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.routes.ApiException;
import app.routes.DateUtils;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonNull;
import kotlinx.serialization.json.JsonObject;

import org.junit.Test;

/** The rules of app.core's own utilities that need no database. */
public class CoreRulesTest {

    private static JsonObject obj(String json) {
        return (JsonObject) Json.Default.parseToJsonElement(json);
    }

    private static void badRequest(String expectedText, Runnable action) {
        // fail sits outside the catch and throws an AssertionError, so an action that returns
        // normally fails the test; an ApiException with another status or text fails the
        // assertions.
        try {
            action.run();
            fail("no ApiException");
        } catch (ApiException e) {
            assertEquals(400, e.statusCode);
            assertTrue(e.getMessage(), e.getMessage().contains(expectedText));
        }
    }

    @Test
    public void jsonNumbersReadCommasRoundHalfUpAndRefuseText() {
        // "3,5" reads as 3.5 with the comma as decimal point; blank, null, a missing key and an
        // array give null, and the text "abc" is a 400 whose message names the key in quotes.
        JsonObject o = obj("{\"a\":\"3,5\",\"b\":\" \",\"c\":\"abc\",\"d\":\"2.5\",\"e\":\"-2.5\",\"f\":7,\"n\":null,\"arr\":[1]}");
        assertEquals(3.5, JsonAccess.getDouble(o, "a"), 0);
        assertEquals(7.0, JsonAccess.getDouble(o, "f"), 0);
        assertNull(JsonAccess.getDouble(o, "b"));
        assertNull(JsonAccess.getDouble(o, "n"));
        assertNull(JsonAccess.getDouble(o, "missing"));
        assertNull(JsonAccess.getDouble(o, "arr"));
        badRequest("'c'", () -> JsonAccess.getDouble(o, "c"));

        assertEquals(Long.valueOf(7), JsonAccess.getLong(o, "f"));
        // Long rounds half up toward positive infinity, the same as Math.round: 2.5 gives 3 and
        // -2.5 gives -2.
        assertEquals(Long.valueOf(3), JsonAccess.getLong(o, "d"));
        assertEquals(Long.valueOf(-2), JsonAccess.getLong(o, "e"));
        assertNull(JsonAccess.getLong(o, "b"));
        assertNull(JsonAccess.getLong(o, "n"));
        badRequest("'c'", () -> JsonAccess.getLong(o, "c"));
    }

    @Test
    public void jsonTextFlagsAndArraysFollowTheirNullRules() {
        JsonObject o = obj("{\"t\":true,\"one\":\"1\",\"up\":\"TRUE\",\"zero\":0,\"s\":\"  ab \",\"arr\":[1,2],\"o\":{\"x\":1},\"n\":null}");
        // Only true and the text "1" read as true; "TRUE" in capitals and the number 0 give false,
        // and a missing key gives null.
        assertEquals(Boolean.TRUE, JsonAccess.getBoolean(o, "t"));
        assertEquals(Boolean.TRUE, JsonAccess.getBoolean(o, "one"));
        assertEquals(Boolean.FALSE, JsonAccess.getBoolean(o, "up"));
        assertEquals(Boolean.FALSE, JsonAccess.getBoolean(o, "zero"));
        assertNull(JsonAccess.getBoolean(o, "missing"));
        // Text is trimmed; an object or null gives no primitive string, and getArray gives null
        // for a non-array or a missing key.
        assertEquals("ab", JsonAccess.getTrimmedString(o, "s"));
        assertNull(JsonAccess.getPrimitiveString(o, "o"));
        assertNull(JsonAccess.getPrimitiveString(o, "n"));
        assertEquals(2, JsonAccess.getArray(o, "arr").size());
        assertNull(JsonAccess.getArray(o, "o"));
        assertNull(JsonAccess.getArray(o, "missing"));
    }

    @Test
    public void nativeValuesConvertToJsonAndBack() {
        // A LinkedHashMap keeps insertion order, which the expected JSON text depends on.
        Map<Object, Object> map = new LinkedHashMap<>();
        map.put("b", 3.0);
        map.put("a", Arrays.asList(2.5, "x", null, true));
        map.put(1, new Object[] {1L, 0.1f});
        map.put(null, LocalDate.of(2024, 1, 2));
        // Whole doubles print without .0 (3.0 as 3), keys become text (1 as "1", null as "null"),
        // the float 0.1f widens to the double 0.10000000149011612, and a LocalDate prints as ISO
        // text.
        assertEquals("{\"b\":3,\"a\":[2.5,\"x\",null,true],\"1\":[1,0.10000000149011612],\"null\":\"2024-01-02\"}",
                JsonAccess.toJsonElement(map).toString());
        // 1.0E15 keeps its exponent form, unlike 3.0, which prints as 3.
        assertEquals("1.0E15", JsonAccess.toJsonElement(1.0E15).toString());
        assertEquals(JsonNull.INSTANCE, JsonAccess.toJsonElement(null));

        // Converting back, whole numbers become Long (3.0 gives 3L), fractions stay Double, text
        // stays String, true and false become 1L and 0L, and an object comes back as its JSON
        // text.
        assertEquals(5L, JsonAccess.toNativeValue(JsonAccess.toJsonElement(5)));
        assertEquals(3L, JsonAccess.toNativeValue(JsonAccess.toJsonElement(3.0)));
        assertEquals(2.5, JsonAccess.toNativeValue(JsonAccess.toJsonElement(2.5)));
        assertEquals("5", JsonAccess.toNativeValue(JsonAccess.toJsonElement("5")));
        assertEquals(1L, JsonAccess.toNativeValue(JsonAccess.toJsonElement(true)));
        assertEquals(0L, JsonAccess.toNativeValue(JsonAccess.toJsonElement(false)));
        assertNull(JsonAccess.toNativeValue(JsonAccess.toJsonElement(null)));
        assertNull(JsonAccess.toNativeValue(null));
        assertEquals("{\"x\":[1]}", JsonAccess.toNativeValue(obj("{\"x\":[1]}")));
    }

    @Test
    public void datesParseFromEpochsIsoTextAndDayPrefixes() {
        ZoneId zone = ZoneId.systemDefault();
        // Ten-digit text is taken as seconds and multiplied by 1000; the 13-digit number is kept
        // as milliseconds.
        assertEquals(Long.valueOf(1700000000000L), DateParser.parseEpochMillis(JsonElementKt.JsonPrimitive("1700000000")));
        assertEquals(Long.valueOf(1700000000123L), DateParser.parseEpochMillis(JsonElementKt.JsonPrimitive(1700000000123L)));
        // Zoned ISO text with Z or with +07:00 gives the same instant, because 10:04:05 at +07:00
        // is 03:04:05 UTC.
        assertEquals(Long.valueOf(1704164645000L), DateParser.parseEpochMillis(JsonElementKt.JsonPrimitive("2024-01-02T03:04:05Z")));
        assertEquals(Long.valueOf(1704164645000L), DateParser.parseEpochMillis(JsonElementKt.JsonPrimitive("2024-01-02 10:04:05+07:00")));
        // Text without a zone is trimmed and read in the system default zone.
        assertEquals(Long.valueOf(LocalDateTime.of(2024, 1, 2, 3, 4, 5).atZone(zone).toInstant().toEpochMilli()),
                DateParser.parseEpochMillis(JsonElementKt.JsonPrimitive(" 2024-01-02 03:04:05 ")));
        // A leading yyyy-MM-dd followed by other text falls back to the start of that day.
        assertEquals(Long.valueOf(DateUtils.startOfDayMillis(LocalDate.of(2024, 1, 2))),
                DateParser.parseEpochMillis(JsonElementKt.JsonPrimitive("2024-01-02xyz")));
        // null, JSON null, blank text, the text "null", a word and an object all give null rather
        // than an error.
        for (JsonElement none : new JsonElement[] {null, JsonNull.INSTANCE, JsonElementKt.JsonPrimitive(" "),
                JsonElementKt.JsonPrimitive("null"), JsonElementKt.JsonPrimitive("kemarin"), obj("{\"d\":1}")}) {
            assertNull(String.valueOf(none), DateParser.parseEpochMillis(none));
        }
    }

    @Test
    public void usernamesAreTrimmedAndLimitedToLettersDigitsAndMarks() {
        // Surrounding spaces are trimmed, and letters (accented ones too), digits, underscore, dot
        // and hyphen are kept.
        assertEquals("kasir_1.a-b", UsernameValidator.validateUsername("  kasir_1.a-b "));
        assertEquals("andré", UsernameValidator.validateUsername("andré"));
        // After trimming, "ab" has two characters, below the minimum of 3, and null gets the same
        // message; an inner space and "@" are refused.
        badRequest("minimal 3", () -> UsernameValidator.validateUsername(" ab "));
        badRequest("minimal 3", () -> UsernameValidator.validateUsername(null));
        badRequest("hanya boleh", () -> UsernameValidator.validateUsername("kasir satu"));
        badRequest("hanya boleh", () -> UsernameValidator.validateUsername("kasir@toko"));
    }

    @Test
    public void versionsCompareNumericallyPartByPart() {
        // Parts compare as numbers, so 1.10 is above 1.9 and 2.0 is below 10.0. A missing part
        // counts as 0, so 1.2 equals " 1.2.0 " once it is trimmed, and the -beta suffix is
        // ignored, so 3-beta equals 3.
        assertTrue(DecimalRounding.compareVersions("1.10", "1.9") > 0);
        assertTrue(DecimalRounding.compareVersions("1.9", "1.10") < 0);
        assertEquals(0, DecimalRounding.compareVersions("1.2", " 1.2.0 "));
        assertTrue(DecimalRounding.compareVersions("1.2", "1.2.1") < 0);
        assertEquals(0, DecimalRounding.compareVersions("3-beta", "3"));
        assertTrue(DecimalRounding.compareVersions("2.0", "10.0") < 0);
    }
}
