/*
 * Runs one of four database jobs as a no-argument Kotlin function, chosen by kind and fed by the
 * untyped source, target and now fields that the constructors fill. Each invoke call casts source
 * and target to the types its branch expects, so callers must pair kind with matching objects: a
 * router and a token for 0, a license JSON object and a license manager for 1, a product context
 * and a JSON array for 2, and a product context and an image string otherwise. The result is
 * whatever the branch's last database call returns, or Unit for the license branch.
 */
package app.routes;

import app.core.DateParser;
import app.core.DbMapUtils;
import app.core.JsonAccess;
import kotlin.Unit;
import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Database work selected by {@link #kind}: 0 refreshes a session, 1 stores a license response,
 * 2 imports catalog products, anything else sets a product image.
 */
public final class DbTask implements Function0 {
    /**
     * Read on every invoke; any value other than 0, 1 or 2 falls through to the product image
     * branch.
     */
    public final int kind;
    public final Object target;
    /**
     * Kinds 0 to 2 write this as a time value (last_seen, the sync and clock settings,
     * created_at), but the default branch binds it as the product id in its WHERE clause.
     */
    public final long now;
    public final Object source;

    /**
     * The argument order differs from the other constructor, so callers must match each position
     * to the field it fills.
     */
    public DbTask(ProductContext products, Object target, long now, int kind) {
        this.source = products;
        this.target = target;
        this.now = now;
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0: {
                // The router's primary object must be an AppDatabase; only last_seen changes, and
                // a token with no session row updates nothing.
                ApiRouter router = (ApiRouter) this.source;
                String token = (String) this.target;
                return ((AppDatabase) router.primary).database.executeSql("UPDATE sessions SET last_seen=? WHERE token=?", Long.valueOf(this.now), token);
            }
            case 1: {
                JsonObject source = (JsonObject) this.source;
                LicenseManager target = (LicenseManager) this.target;
                // Each optional field below is written only when present and parseable, so a
                // response that omits a key leaves the previously stored setting unchanged.
                Number trialEnd = DateParser.parseEpochMillis((JsonElement) source.get("trial_end"));
                if (trialEnd != null) {
                    long longValue = trialEnd.longValue();
                    LicenseManager.saveSetting(target, "trial_end", String.valueOf(longValue));
                }
                Number installedAt = DateParser.parseEpochMillis((JsonElement) source.get("installed_at"));
                if (installedAt != null) {
                    // The setting key is install_at, not installed_at, so readers of this setting
                    // must use that spelling.
                    LicenseManager.saveSetting(target, "install_at", String.valueOf(installedAt.longValue()));
                }
                String stringOrNull = JsonAccess.getPrimitiveString(source, "status");
                if (stringOrNull != null) {
                    LicenseManager.saveSetting(target, "license_status", stringOrNull);
                }
                // A numeric price is stored truncated to a whole number, so 12.9 becomes "12"; any
                // other non-null native value is stored through toString.
                JsonElement jsonElement = (JsonElement) source.get("price");
                if (jsonElement != null) {
                    Object nativeValue = JsonAccess.toNativeValue(jsonElement);
                    if (nativeValue != null) {
                        Number number = nativeValue instanceof Number ? (Number) nativeValue : null;
                        String value = number != null ? Long.valueOf(number.longValue()).toString() : null;
                        LicenseManager.saveSetting(target, "server_price", value == null ? nativeValue.toString() : value);
                    }
                }
                String stringOrNull2 = JsonAccess.getPrimitiveString(source, "latest_version");
                if (stringOrNull2 != null) {
                    LicenseManager.saveSetting(target, "latest_version", stringOrNull2);
                }
                String stringOrNull3 = JsonAccess.getPrimitiveString(source, "min_version");
                if (stringOrNull3 != null) {
                    LicenseManager.saveSetting(target, "min_version", stringOrNull3);
                }
                String stringOrNull4 = JsonAccess.getPrimitiveString(source, "download_url");
                if (stringOrNull4 != null) {
                    LicenseManager.saveSetting(target, "download_url", stringOrNull4);
                }
                // The key's presence triggers the write: an object is stored as JSON text, while
                // null or any non-object value sets the setting to an empty string.
                if (source.containsKey("update")) {
                    Object obj2 = source.get("update");
                    JsonObject jsonObject = obj2 instanceof JsonObject ? (JsonObject) obj2 : null;
                    LicenseManager.saveSetting(target, "update_info", jsonObject != null ? jsonObject.toString() : "");
                }
                String stringOrNull5 = JsonAccess.getPrimitiveString(source, "gateway");
                if (stringOrNull5 != null) {
                    LicenseManager.saveSetting(target, "license_gateway", stringOrNull5);
                }
                String stringOrNull6 = JsonAccess.getPrimitiveString(source, "license_name");
                if (stringOrNull6 != null) {
                    LicenseManager.saveSetting(target, "license_name", stringOrNull6);
                }
                String stringOrNull7 = JsonAccess.getPrimitiveString(source, "admin_wa");
                if (stringOrNull7 != null) {
                    LicenseManager.saveSetting(target, "admin_wa", stringOrNull7);
                }
                Long catalogVersion = JsonAccess.getLong(source, "catalog_version");
                if (catalogVersion != null) {
                    LicenseManager.saveSetting(target, "catalog_latest", String.valueOf(catalogVersion.longValue()));
                }
                // A true flag stores "1"; false stores "0" and also records max_seen_time; a
                // missing or non-boolean flag writes neither setting.
                Boolean booleanOrNull = JsonAccess.getBoolean(source, "clock_warning");
                long j = this.now;
                if (Intrinsics.areEqual(booleanOrNull, Boolean.TRUE)) {
                    LicenseManager.saveSetting(target, "clock_warning", "1");
                } else if (Intrinsics.areEqual(booleanOrNull, Boolean.FALSE)) {
                    LicenseManager.saveSetting(target, "clock_warning", "0");
                    Number serverTime = DateParser.parseEpochMillis((JsonElement) source.get("server_time"));
                    // Stores the earlier of server_time and now, so a server time of 1000 with now
                    // at 900 stores 900; without a parseable server_time it stores now.
                    LicenseManager.saveSetting(target, "max_seen_time", String.valueOf(serverTime != null ? Math.min(serverTime.longValue(), j) : j));
                }
                // Written on every run of this branch, even when the response carried none of the
                // keys above.
                LicenseManager.saveSetting(target, "last_license_sync", String.valueOf(j));
                return Unit.INSTANCE;
            }
            case 2: {
                JsonArray catalog = (JsonArray) this.target;
                ProductContext products = (ProductContext) this.source;
                // Maps lower-cased category names to ids so catalog categories match existing ones
                // regardless of case; Locale.ROOT keeps the lower-casing independent of the device
                // language.
                HashMap categoryIds = new HashMap();
                for (Object row : products.getApp().database.query("SELECT id, name FROM categories")) {
                    Map category = (Map) row;
                    String name = DbMapUtils.getString("name", category);
                    // A category row with a null name fails here and aborts the whole import.
                    Intrinsics.checkNotNull(name);
                    String nameKey = name.toLowerCase(Locale.ROOT);
                    Intrinsics.checkNotNullExpressionValue(nameKey, "toLowerCase(...)");
                    categoryIds.put(nameKey, DbMapUtils.getLong("id", category));
                }
                AppDatabase app = products.getApp();
                // New categories created below get sort values after the current maximum, or start
                // at 1 when the table is empty.
                long maxSort = DbMapUtils.queryLong(app.database, "SELECT COALESCE(MAX(sort),0) FROM categories");
                Iterator catalogIterator = catalog.iterator();
                while (true) {
                    Object product = null;
                    if (!catalogIterator.hasNext()) {
                        break;
                    }
                    JsonElement element = (JsonElement) catalogIterator.next();
                    // Non-object elements are skipped, as are objects without a code further down.
                    if (element instanceof JsonObject) {
                        product = element;
                    }
                    JsonObject productJson = (JsonObject) product;
                    if (productJson != null) {
                        String code = JsonAccess.getPrimitiveString(productJson, "code");
                        if (code != null) {
                            // Products whose code already exists are left untouched, so running
                            // the import again only adds missing products and never changes
                            // existing prices.
                            if (DbMapUtils.queryRow(app.database, "SELECT id FROM products WHERE code=?", code) == null) {
                                String categoryName = JsonAccess.getPrimitiveString(productJson, "category");
                                if (categoryName == null) {
                                    categoryName = "Lainnya";
                                }
                                String categoryKey = categoryName.toLowerCase(Locale.ROOT);
                                Intrinsics.checkNotNullExpressionValue(categoryKey, "toLowerCase(...)");
                                Long knownId = (Long) categoryIds.get(categoryKey);
                                long categoryId;
                                if (knownId != null) {
                                    categoryId = knownId.longValue();
                                } else {
                                    // The sort counter and the cache are updated together so a
                                    // later product in the same new category reuses this row; with
                                    // a maximum sort of 4 the first new category gets 5 and the
                                    // next 6.
                                    maxSort++;
                                    categoryId = app.database.insert("INSERT INTO categories(name, sort) VALUES(?,?)", categoryName, Long.valueOf(maxSort));
                                    Long newId = Long.valueOf(categoryId);
                                    String newKey = categoryName.toLowerCase(Locale.ROOT);
                                    Intrinsics.checkNotNullExpressionValue(newKey, "toLowerCase(...)");
                                    categoryIds.put(newKey, newId);
                                }
                                // A product without a name is stored under its code.
                                String productName = JsonAccess.getPrimitiveString(productJson, "name");
                                if (productName == null) {
                                    productName = code;
                                }
                                Long categoryIdValue = Long.valueOf(categoryId);
                                Long priceValue = JsonAccess.getLong(productJson, "price");
                                Long price = Long.valueOf(priceValue != null ? priceValue.longValue() : 0);
                                String image = JsonAccess.getPrimitiveString(productJson, "image");
                                int best = Intrinsics.areEqual(JsonAccess.getBoolean(productJson, "best"), Boolean.TRUE) ? 1 : 0;
                                long now = this.now;
                                Long createdAt = Long.valueOf(now);
                                Long catalogPrice = JsonAccess.getLong(productJson, "price");
                                // Inserted with zero stock and zero average cost, active, a null
                                // barcode, created_at equal to updated_at, catalog_rev 1 and the
                                // catalog price copied from price (0 when missing).
                                app.database.insert("INSERT INTO products(code, barcode, name, category_id, price, avg_cost, stock, image, best, active, created_at, updated_at,\n                       catalog_code, catalog_price, catalog_rev) VALUES(?,?,?,?,?,0,0,?,?,1,?,?,?,?,1)", code, null, productName, categoryIdValue, price, image, Integer.valueOf(best), createdAt, Long.valueOf(now), code, Long.valueOf(catalogPrice != null ? catalogPrice.longValue() : 0));
                            }
                        }
                    }
                }
                // Marks the catalog as linked even when every element was skipped or the array was
                // empty.
                return app.database.executeSql("INSERT OR REPLACE INTO settings(key, value) VALUES('catalog_linked','1')");
            }
            default: {
                ProductContext products = (ProductContext) this.source;
                String image = (String) this.target;
                AppDatabase app = products.getApp();
                // The image goes to the product whose id is held in the now field, while
                // updated_at comes from the app clock.
                return app.database.executeSql("UPDATE products SET image=?, updated_at=? WHERE id=?", image, app.currentTime(), Long.valueOf(this.now));
            }
        }
    }

    public DbTask(Object source, long now, Object target, int kind) {
        this.kind = kind;
        this.source = source;
        this.now = now;
        this.target = target;
    }
}
