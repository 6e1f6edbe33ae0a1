/*
 * Carries per-request state for route handlers: the database handle, the raw request, path params,
 * the signed-in user and a lazily parsed JSON body. Query-param helpers trim values and treat
 * blanks as absent. On top of them sit numeric parsing, paging bounds and a reporting date range.
 * Bad input fails through ApiErrors, ConfigUtils or ApiException.
 */
package app.routes;

import app.actions.SignInCallback;
import app.core.ApiErrors;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.ranges.RangesKt;
import kotlinx.serialization.json.JsonObject;
import kotlin.text.StringsKt;
import kotlin.jvm.internal.Intrinsics;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

public final class RequestContext {
    public final AppDatabase app;
    public final ApiRequest request;
    public final Lazy lazyBody;
    /**
     * Path parameters such as "id", kept apart from the query parameters in request.params.
     */
    public final HashMap params;
    /**
     * Stays null until set elsewhere; requireUser turns null into a 401.
     */
    public CurrentUser currentUser;

    public RequestContext(AppDatabase app, ApiRequest request, HashMap params) {
        Intrinsics.checkNotNullParameter(app, "app");
        this.app = app;
        this.request = request;
        this.params = params;
        // The body is parsed at most once, on the first jsonBody call.
        this.lazyBody = LazyKt.lazy(new SignInCallback(3, this));
    }

    public static long requireId(RequestContext context) {
        // Reads the path params, not the query string. A missing or non-numeric id is treated as
        // not found.
        String idStr = (String) context.params.get("id");
        if (idStr != null) {
            Long id = StringsKt.toLongOrNull(idStr);
            if (id != null) return id.longValue();
        }
        ApiErrors.throwNotFound("Data tidak ditemukan");
        throw null;
    }

    public static int getLimit(RequestContext context, int defaultLimit) {
        Long limit = context.getLongParam("limit");
        int value = limit != null ? (int) limit.longValue() : defaultLimit;
        // The result is clamped to 1..1000: limit=5000 gives 1000, limit=0 gives 1, and an absent
        // limit uses defaultLimit, itself clamped.
        return RangesKt.coerceIn(value, 1, 1000);
    }

    public final JsonObject jsonBody() {
        return (JsonObject) this.lazyBody.getValue();
    }

    public final CurrentUser requireUser() {
        CurrentUser user = this.currentUser;
        if (user == null) {
            throw new ApiException("Silakan login dulu", "UNAUTHORIZED", 401);
        }
        return user;
    }

    public final int getOffset() {
        Long offset = getLongParam("offset");
        int value = offset != null ? (int) offset.longValue() : 0;
        // A negative offset becomes 0, so offset=-5 reads from the start.
        return value < 0 ? 0 : value;
    }

    public final DatePeriod getDateRange() {
        DateTimeFormatter formatter = DateUtils.ISO_DATE_FORMATTER;
        LocalDate today = DateUtils.epochMillisToLocalDate(app.currentTime());
        LocalDate start = DateUtils.parseIsoDate(getParam("from"));
        if (start == null) {
            // With no "from", the range starts on the first day of the current month.
            start = today.withDayOfMonth(1);
        }
        LocalDate end = DateUtils.parseIsoDate(getParam("to"));
        if (end == null) {
            // If "from" lies in the future and "to" is absent, the end equals the start, giving a
            // one-day range instead of an inverted one.
            end = (getParam("from") != null && start.isAfter(today)) ? start : today;
        }
        // A reversed range is swapped, so from the 10th to the 3rd becomes the 3rd to the 10th.
        if (end.isBefore(start)) {
            Intrinsics.checkNotNull(start);
            return new DatePeriod(end, start);
        } else {
            Intrinsics.checkNotNull(start);
            return new DatePeriod(start, end);
        }
    }

    public final String getParam(String key) {
        String value = (String) ((Map) this.request.params).get(key);
        if (value != null) {
            String trimmed = StringsKt.trim(value).toString();
            // Whitespace-only values come back as null, the same as a missing key.
            if (trimmed != null && trimmed.length() > 0) return trimmed;
        }
        return null;
    }

    public final Long getLongParam(String key) {
        String text = getParam(key);
        if (text != null) {
            Long value = StringsKt.toLongOrNull(text);
            if (value != null) return value;
            // A present but non-numeric value, such as limit=abc, is an error. Only an absent or
            // blank value yields null.
            ConfigUtils.failWithMessage("Parameter '", key, "' harus angka");
            throw null;
        }
        return null;
    }
}
