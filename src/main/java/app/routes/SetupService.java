/*
 * Serves store setup and settings on top of the AppDatabase held in app. Covered operations:
 * replacing the store logo, listing settings filtered by role, listing permissions, writing a
 * setting, one-time setup completion and reading the receipt profile. completeSetup checks
 * ensureNotSetUp, an owner account and a store name, in that order. It then stores
 * catalog_enabled, seeds products, and optionally syncs the catalog or loads demo data. Last, it
 * sets setup_done and opens a session for the owner. Settings writes go through runInTransaction
 * with a BackgroundAction carrying the key and value.
 */
package app.routes;

import app.actions.BackgroundAction;
import app.actions.DatabaseHelper;
import app.actions.DemoTask;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import app.core.ApiErrors;
import app.core.DbMapUtils;
import app.core.JsonAccess;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.serialization.json.JsonObject;
import kotlin.Triple;
import kotlin.Pair;
import kotlin.text.StringsKt;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The six fields are untyped: app holds the AppDatabase, and the others the key sets
 * AppDatabase gives it (hidden, editable, shared with non-owners, boolean and numeric settings).
 */
public final class SetupService {
    public Object app;
    public Object hiddenKeys;
    public Object editableKeys;
    public Object sharedKeys;
    public Object booleanKeys;
    public Object numberKeys;

    public SetupService(Object app, Object hiddenKeys, Object editableKeys, Object sharedKeys, Object booleanKeys, Object numberKeys) {
        this.app = app;
        this.hiddenKeys = hiddenKeys;
        this.editableKeys = editableKeys;
        this.sharedKeys = sharedKeys;
        this.booleanKeys = booleanKeys;
        this.numberKeys = numberKeys;
    }

    /**
     * The new image is saved and the setting updated before the old file is touched. The old file
     * is removed only when its name differs from the new one, so an upload that reuses the same
     * filename keeps the file.
     */
    public Map uploadStoreLogo(ApiRequest file, CurrentUser currentUser) {
        AppDatabase storeDb = (AppDatabase) app;
        String previousLogo = storeDb.getSetting("store_logo");
        String logoFile = storeDb.products.saveImage(file, "logo");
        storeDb.runInTransaction(new BackgroundAction(storeDb, "store_logo", logoFile, 7));
        // Remove the replaced logo file from disk.
        if (previousLogo != null && !StringsKt.isBlank(previousLogo) && !previousLogo.equals(logoFile)) {
            File imageFile = new File(storeDb.getImagesDir(), previousLogo);
            // A missing old file is skipped, and delete's boolean result is ignored.
            if (!imageFile.exists()) {
                imageFile = null;
            }
            if (imageFile != null) {
                imageFile.delete();
            }
        }
        // currentUser may be null, in which case no event is recorded.
        if (currentUser != null) {
            storeDb.recordEvent(currentUser, "pengaturan", "Ganti logo toko");
        }
        String logoUrl = AppDatabase.imageUrl(logoFile);
        return MapsKt.mapOf(new Pair("logo_url", logoUrl));
    }

    /**
     * Rows come ordered by key, and LinkedHashMap keeps that order in the result; user is
     * dereferenced for every key that is not hidden.
     */
    public LinkedHashMap listSettings(CurrentUser user) {
        LinkedHashMap settings = new LinkedHashMap();
        AppDatabase storeDb = (AppDatabase) app;
        Iterator rows = storeDb.database.query("SELECT key, value FROM settings ORDER BY key").iterator();
        while (rows.hasNext()) {
            Map row = (Map) rows.next();
            String key = DbMapUtils.getString("key", row);
            // A row with a null key fails here with NullPointerException.
            Intrinsics.checkNotNull(key);
            // Hidden keys are skipped; non-owners only see the shared ones.
            if (!((Set) this.hiddenKeys).contains(key) && (user.isOwner() || ((Set) this.sharedKeys).contains(key))) {
                String value = DbMapUtils.getString("value", (Map) row);
                settings.put(key, value);
            }
        }
        // store_logo_url is added after filtering, so every caller gets it whatever the hidden and
        // shared sets contain.
        String logoFilename = storeDb.getSetting("store_logo");
        String logoUrl = AppDatabase.imageUrl(logoFilename);
        settings.put("store_logo_url", logoUrl);
        return settings;
    }

    /**
     * One entry per permission defined in DbSchema, in that order; allowed is true when the code
     * is in the loaded set. Codes stored in the database but not defined are left out.
     */
    public ArrayList listPermissions() {
        Set allowedPermissions = ((AppDatabase) app).sessions.loadPermissionCodes();
        Iterable allPermissions = DbSchema.permissionDefs;
        ArrayList result = new ArrayList(CollectionsKt.collectionSizeOrDefault(allPermissions, 10));
        Iterator iterator = allPermissions.iterator();
        while (iterator.hasNext()) {
            Triple permission = (Triple) iterator.next();
            String code = (String) permission.getFirst();
            String label = (String) permission.getSecond();
            Pair codePair = new Pair("code", code);
            Pair labelPair = new Pair("label", label);
            Boolean allowed = allowedPermissions.contains(code);
            Pair allowedPair = new Pair("allowed", allowed);
            result.add(MapsKt.mapOf(codePair, labelPair, allowedPair));
        }
        return result;
    }

    /**
     * INSERT OR REPLACE overwrites an existing key; the key is not checked against editableKeys
     * here.
     */
    public void saveSetting(String key, String value) {
        ((AppDatabase) app).database.executeSql("INSERT OR REPLACE INTO settings(key, value) VALUES(?,?)", key, value);
    }

    /**
     * Throws a 403 SETUP_DONE error once setup is recorded; completeSetup calls this first.
     */
    public void ensureNotSetUp() {
        if (((AppDatabase) app).isSetupDone()) {
            throw new ApiException("Setup sudah selesai", "SETUP_DONE", 403);
        }
    }

    public Map completeSetup(JsonObject body) {
        Intrinsics.checkNotNullParameter(body, "b");
        ensureNotSetUp();
        // A missing mode defaults to "empty", and lowercasing with Locale.ROOT makes "DEMO"
        // accepted as "demo".
        String modeValue = JsonAccess.getTrimmedString(body, "mode");
        if (modeValue == null) {
            modeValue = "empty";
        }
        String mode = modeValue.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(mode, "toLowerCase(...)");
        Boolean catalogInstalled = null;
        if (!mode.equals("demo") && !mode.equals("empty") && !mode.equals("catalog")) {
            ApiErrors.throwBadRequest("Mode harus 'demo', 'catalog' atau 'empty'");
            throw null;
        }
        AppDatabase storeDb = (AppDatabase) app;
        DatabaseHelper database = storeDb.database;
        boolean catalogSynced = false;
        // When several owners exist, the one with the lowest id is used.
        Map adminRow = DbMapUtils.queryRow(database, "SELECT id FROM users WHERE role='owner' ORDER BY id LIMIT 1");
        if (adminRow == null) {
            ApiErrors.throwBadRequest("Buat akun pemilik dulu");
            throw null;
        }
        String storeName = storeDb.getSetting("store_name");
        if (storeName == null || StringsKt.isBlank(storeName)) {
            ApiErrors.throwBadRequest("Isi profil toko dulu");
            throw null;
        }
        long adminId = DbMapUtils.getLong("id", adminRow);
        ApiRouter sessionOps = storeDb.sessions;
        CurrentUser admin = sessionOps.findActiveUser(adminId);
        // Fails if the owner is not returned as an active user.
        Intrinsics.checkNotNull(admin);
        // catalog_enabled is "0" only in empty mode.
        String catalogEnabled = mode.equals("empty") ? "0" : "1";
        storeDb.runInTransaction(new BackgroundAction(storeDb, "catalog_enabled", catalogEnabled, 7));
        if (!mode.equals("empty")) {
            // Both demo and catalog modes seed the products before their own step.
            storeDb.products.seedProducts();
        }
        if (mode.equals("catalog")) {
            StoreService catalogImporter = storeDb.syncStore;
            catalogImporter.getClass();
            // A failed sync is swallowed and leaves catalogInstalled false. In other modes it
            // stays null, so catalog_ok in the response is null.
            try {
                catalogImporter.syncCatalog(new JsonObject(MapsKt.emptyMap()), null, true);
                catalogSynced = true;
            } catch (Exception catalogException) {
            }
            catalogInstalled = catalogSynced;
        }
        if (mode.equals("demo")) {
            DemoDataLoader demoSeeder = storeDb.demoLoader;
            demoSeeder.getClass();
            DemoTask demoTask = new DemoTask(2, demoSeeder, admin);
            demoSeeder.getApp().runInTransaction(demoTask);
        }
        // setup_done is written after all seeding, so a failure before this point leaves
        // ensureNotSetUp passing on a retry. Earlier writes such as catalog_enabled are already
        // committed.
        storeDb.runInTransaction(new BackgroundAction(storeDb, "setup_done", "1", 7));
        // For example, catalog mode with a failed sync logs "Katalog Produk Maju (bawaan,
        // offline)".
        String modeDescription = mode.equals("demo") ? "dengan data contoh" : mode.equals("catalog") ? "Katalog Produk Maju" + (Intrinsics.areEqual(catalogInstalled, Boolean.TRUE) ? "" : " (bawaan, offline)") : "data kosong";
        storeDb.recordEvent(admin, "setup", "Setup selesai (" + modeDescription + ")");
        sessionOps.getClass();
        // Open a session for the owner right away.
        byte[] tokenBytes = new byte[24];
        // The token is built from 24 random bytes encoded by PinHasher.toHex.
        PinHasher.random.nextBytes(tokenBytes);
        String token = PinHasher.toHex(tokenBytes);
        long userId = admin.userId;
        AppDatabase sessionDb = (AppDatabase) sessionOps.primary;
        // The session timestamp comes from the session database's own clock.
        long now = sessionDb.currentTime();
        sessionDb.runInTransaction(new SessionCreateTask(sessionOps, token, userId, now));
        // The token is returned with the owner's data, so the client is signed in without a
        // separate login.
        Map responseMap = MapsKt.mapOf(new Pair("ok", Boolean.TRUE), new Pair("token", token), new Pair("user", admin.toMap()), new Pair("catalog_ok", catalogInstalled));
        return responseMap;
    }

    /**
     * Missing text settings become empty strings. Each show_ flag is true unless its setting is
     * exactly "0", so an absent setting counts as true.
     */
    public Map getStoreProfile() {
        AppDatabase storeDb = (AppDatabase) app;
        String name = storeDb.getSetting("store_name");
        String safeName = name == null ? "" : name;
        Pair namePair = new Pair("name", safeName);
        name = storeDb.getSetting("store_address");
        String safeAddress = name == null ? "" : name;
        Pair addressPair = new Pair("address", safeAddress);
        name = storeDb.getSetting("store_phone");
        String safePhone = name == null ? "" : name;
        Pair phonePair = new Pair("phone", safePhone);
        String logoFilename = storeDb.getSetting("store_logo");
        String logoUrl = AppDatabase.imageUrl(logoFilename);
        Pair logoPair = new Pair("logo_url", logoUrl);
        name = storeDb.getSetting("receipt_footer");
        String footer = name == null ? "" : name;
        Pair footerPair = new Pair("footer", footer);
        Boolean showAddress = !Intrinsics.areEqual(storeDb.getSetting("receipt_show_address"), "0");
        Pair showAddressPair = new Pair("show_address", showAddress);
        Boolean showPhone = !Intrinsics.areEqual(storeDb.getSetting("receipt_show_phone"), "0");
        Pair showPhonePair = new Pair("show_phone", showPhone);
        Boolean showLogo = !Intrinsics.areEqual(storeDb.getSetting("receipt_show_logo"), "0");
        Pair showLogoPair = new Pair("show_logo", showLogo);
        name = storeDb.getSetting("wa_receipt_message");
        // The default template is used only when the setting is absent; a stored empty string is
        // returned as is.
        String waMessage = name == null ? "Halo {pelanggan} 👋\nTerima kasih sudah berbelanja di *{toko}* 🙏\nBerikut kami kirimkan nota belanja Anda:\n🧾 No. Nota: {no}\n📅 {tanggal}\n💰 Total: {total}\n\nSemoga produknya bermanfaat. Sampai jumpa kembali! 😊" : name;
        Pair waMessagePair = new Pair("wa_message", waMessage);
        return MapsKt.mapOf(namePair, addressPair, phonePair, logoPair, footerPair, showAddressPair, showPhonePair, showLogoPair, waMessagePair);
    }
}
