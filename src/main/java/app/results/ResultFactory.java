package app.results;

import app.core.ApiErrors;
import app.routes.HttpResponse;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the API's JSON answers (HttpResponse.FACTORY): ok gives 200 with the value as JSON; error
 * gives {"ok": false, "error": message, "code": code} with the given status.
 */
public final class ResultFactory {
    public static final String JSON_TYPE = "application/json; charset=utf-8";

    public final HttpResponse ok(Object data) {
        return json(200, data);
    }

    public final HttpResponse error(String message, String code, int statusCode) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("ok", Boolean.FALSE);
        body.put("error", message);
        body.put("code", code);
        return json(statusCode, body);
    }

    public final HttpResponse json(int statusCode, Object data) {
        byte[] bytes = ApiErrors.toJsonString(data).getBytes(StandardCharsets.UTF_8);
        return new HttpResponse(statusCode, JSON_TYPE, bytes, new HashMap<String, String>());
    }
}
