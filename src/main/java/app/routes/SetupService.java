package app.routes;

import android.content.Context;

import app.actions.DatabaseHelper;
import app.actions.DemoTask;
import app.actions.SettingWriteTask;
import app.cache.Cache;
import app.clock.Clock;
import app.collections.CatalogData;
import app.collections.CollectionUtils;
import app.collections.MapUtil;
import app.config.Config;
import app.context.ContextFactory;
import app.core.ApiErrors;
import app.core.DbMapUtils;
import app.core.JsonAccess;
import app.event.EventProvider;
import app.factory.Factory;
import app.inject.Provider;
import app.internal.Checks;
import app.json.JsonObject;
import app.lang.CachedKeyCheck;
import app.lang.Pair;
import app.options.ClientOptions;
import app.queue.TaskQueue;
import app.scheduler.SchedulerService;
import app.scheduler.TaskScheduler;
import app.text.StringUtils;
import app.transport.EncodedPayload;
import app.transport.EventRecord;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * The six fields are untyped and reused by unrelated roles. build() reads them as event parts, the
 * store methods cast storeService to StoreDatabase, and get() reads them as factories. A method
 * that doesn't match what was stored throws ClassCastException.
 */
public final class SetupService implements Provider {
    public Object storeService;
    public Object protectedKeys;
    public Object excludedKeys;
    public Object publicKeys;
    public Object settingsStore;
    public Object accessFactory;

    public SetupService(Object storeService, Object protectedKeys, Object excludedKeys, Object publicKeys, Object settingsStore, Object accessFactory) {
        this.storeService = storeService;
        this.protectedKeys = protectedKeys;
        this.excludedKeys = excludedKeys;
        this.publicKeys = publicKeys;
        this.settingsStore = settingsStore;
        this.accessFactory = accessFactory;
    }

    /**
     * A null keys gives empty sets. protectedKeys is a read-only view of the caller's set, so
     * later changes to that set show through; excludedKeys is a separate copy.
     */
    public SetupService(Set keys, String primaryValue, String secondaryValue) {
        ClientOptions defaultOptions = ClientOptions.DEFAULT;
        Set keySet = keys == null ? Collections.EMPTY_SET : Collections.unmodifiableSet(keys);
        this.protectedKeys = keySet;
        Map extras = Collections.EMPTY_MAP;
        this.storeService = primaryValue;
        this.publicKeys = secondaryValue;
        this.settingsStore = defaultOptions;
        Set result = new HashSet(keySet);
        for (Object obj : extras.values()) {
            obj.getClass();
            throw new ClassCastException();
        }
        this.excludedKeys = Collections.unmodifiableSet(result);
    }

    /**
     * Requires accessFactory to already hold a HashMap; null throws IllegalStateException.
     */
    public void putAutoMetadata(String key, String value) {
        HashMap accessFactory = (HashMap) this.accessFactory;
        if (accessFactory == null) {
            throw new IllegalStateException("Property \"autoMetadata\" has not been set");
        }
        accessFactory.put(key, value);
    }

    /**
     * Every missing field is collected before throwing, so one message names them all, e.g.
     * "Missing required properties: transportName eventMillis". protectedKeys is not checked and
     * may be null.
     */
    public EventRecord build() {
        String missing;
        if ((String) storeService == null) {
            missing = " transportName";
        } else {
            missing = "";
        }
        if ((EncodedPayload) excludedKeys == null) {
            missing = missing.concat(" encodedPayload");
        }
        if ((Long) publicKeys == null) {
            missing = missing + " eventMillis";
        }
        if ((Long) settingsStore == null) {
            missing = missing + " uptimeMillis";
        }
        if ((HashMap) accessFactory == null) {
            missing = missing + " autoMetadata";
        }
        if (!missing.isEmpty()) {
            throw new IllegalStateException("Missing required properties:".concat(missing));
        }
        return new EventRecord((String) storeService, (Integer) protectedKeys, (EncodedPayload) excludedKeys, (Long) publicKeys, (Long) settingsStore, (HashMap) accessFactory);
    }

    public Map uploadStoreLogo(SetupService file, CurrentUser currentUser) {
        StoreDatabase storeDb = (StoreDatabase) storeService;
        // The old name is read before the new one is stored so the replaced file can still be
        // found afterwards.
        String previousLogo = storeDb.getSetting("store_logo");
        String logoFile = storeDb.seedStore.saveUpload(file, "logo");
        storeDb.runInTransaction(new SettingWriteTask(storeDb, "store_logo", logoFile, 7));
        // Remove the replaced logo file from disk.
        if (previousLogo != null && !StringUtils.isBlank(previousLogo) && !previousLogo.equals(logoFile)) {
            // Skipped when the upload got the same name, which would otherwise delete the file
            // just saved; a failed delete is ignored.
            File imageFile = new File(storeDb.getImagesDir(), previousLogo);
            if (!imageFile.exists()) {
                imageFile = null;
            }
            if (imageFile != null) {
                imageFile.delete();
            }
        }
        // The event is logged only for a known user; the upload itself happens either way.
        if (currentUser != null) {
            storeDb.recordEvent(currentUser, "pengaturan", "Ganti logo toko");
        }
        String logoUrl = StoreDatabase.imageUrl(logoFile);
        return MapUtil.mapOfSingle(new Pair("logo_url", logoUrl));
    }

    /**
     * Rows come back ordered by key and LinkedHashMap keeps that order. store_logo_url is always
     * appended last, for owners and others alike. A null key fails checkNotNull.
     */
    public LinkedHashMap listSettings(CurrentUser user) {
        LinkedHashMap settings = new LinkedHashMap();
        StoreDatabase storeDb = (StoreDatabase) storeService;
        Iterator rows = storeDb.database.query("SELECT key, value FROM settings ORDER BY key").iterator();
        while (rows.hasNext()) {
            Map row = (Map) rows.next();
            String key = DbMapUtils.getString("key", row);
            Checks.checkNotNull(key);
            // Hidden keys are skipped; non-owners only see the shared ones.
            if (!((Set) this.protectedKeys).contains(key) && (user.isOwner() || ((Set) this.publicKeys).contains(key))) {
                String value = DbMapUtils.getString("value", (Map) row);
                settings.put(key, value);
            }
        }
        String logoFilename = storeDb.getSetting("store_logo");
        String logoUrl = StoreDatabase.imageUrl(logoFilename);
        settings.put("store_logo_url", logoUrl);
        return settings;
    }

    /**
     * One entry per defined permission, in DbSchema order; allowed is true only when its code is
     * among the stored permission codes.
     */
    public ArrayList listPermissions() {
        Set allowedPermissions = ((StoreDatabase) storeService).settingsStore.loadPermissionCodes();
        Iterable allPermissions = DbSchema.permissionDefs;
        ArrayList result = new ArrayList(CollectionUtils.sizeOrDefault(allPermissions, 10));
        Iterator iterator = allPermissions.iterator();
        while (iterator.hasNext()) {
            CachedKeyCheck permission = (CachedKeyCheck) iterator.next();
            String code = (String) permission.code;
            String label = (String) permission.label;
            Pair codePair = new Pair("code", code);
            Pair labelPair = new Pair("label", label);
            Boolean allowed = allowedPermissions.contains(code);
            Pair allowedPair = new Pair("allowed", allowed);
            result.add(MapUtil.mapOf(codePair, labelPair, allowedPair));
        }
        return result;
    }

    /**
     * INSERT OR REPLACE overwrites a row that conflicts on a unique key, so with key unique each
     * save replaces the old value.
     */
    public void saveSetting(String key, String value) {
        ((StoreDatabase) storeService).database.executeSql("INSERT OR REPLACE INTO settings(key, value) VALUES(?,?)", key, value);
    }

    public void ensureNotSetUp() {
        if (((StoreDatabase) storeService).isSetupDone()) {
            throw new HttpException("Setup sudah selesai", "SETUP_DONE", 403);
        }
    }

    /**
     * All checks run before the first write: setup not yet done, a valid mode, an existing owner
     * and a store name.
     */
    public Map completeSetup(JsonObject body) {
        Checks.checkNotNullParameter(body, "b");
        ensureNotSetUp();
        String modeValue = JsonAccess.getTrimmedString(body, "mode");
        if (modeValue == null) {
            modeValue = "empty";
        }
        // Locale.ROOT keeps lowercasing independent of the device locale.
        String mode = modeValue.toLowerCase(Locale.ROOT);
        Checks.checkNotNullValue(mode, "toLowerCase(...)");
        Boolean catalogInstalled = null;
        if (!mode.equals("demo") && !mode.equals("empty") && !mode.equals("catalog")) {
            ApiErrors.throwBadRequest("Mode harus 'demo', 'catalog' atau 'empty'");
            throw null;
        }
        StoreDatabase storeDb = (StoreDatabase) storeService;
        DatabaseHelper database = storeDb.database;
        boolean catalogSynced = false;
        // The owner with the lowest id becomes the session user.
        Map adminRow = DbMapUtils.queryRow(database, "SELECT id FROM users WHERE role='owner' ORDER BY id LIMIT 1");
        if (adminRow == null) {
            ApiErrors.throwBadRequest("Buat akun pemilik dulu");
            throw null;
        }
        String storeName = storeDb.getSetting("store_name");
        if (storeName == null || StringUtils.isBlank(storeName)) {
            ApiErrors.throwBadRequest("Isi profil toko dulu");
            throw null;
        }
        long adminId = DbMapUtils.getLong("id", adminRow);
        SessionOps sessionOps = storeDb.settingsStore;
        CurrentUser admin = sessionOps.findActiveUser(adminId);
        Checks.checkNotNull(admin);
        String catalogEnabled = mode.equals("empty") ? "0" : "1";
        storeDb.runInTransaction(new SettingWriteTask(storeDb, "catalog_enabled", catalogEnabled, 7));
        if (!mode.equals("empty")) {
            storeDb.seedStore.seed();
        }
        if (mode.equals("catalog")) {
            CatalogImporter catalogImporter = storeDb.androidStore;
            // A catalog sync failure is swallowed. Setup still completes and catalog_ok reports
            // false; in other modes catalog_ok stays null.
            catalogImporter.getClass();
            try {
                catalogImporter.syncCatalog(new JsonObject(CatalogData.json), null, true);
                catalogSynced = true;
            } catch (Exception catalogException) {
            }
            catalogInstalled = catalogSynced;
        }
        if (mode.equals("demo")) {
            SalesDemoSeeder demoSeeder = storeDb.supplierStore;
            demoSeeder.getClass();
            DemoTask demoTask = new DemoTask(2, demoSeeder, admin);
            demoSeeder.store.runInTransaction(demoTask);
        }
        // setup_done is written only after seeding, so an exception during seeding leaves it
        // unwritten.
        storeDb.runInTransaction(new SettingWriteTask(storeDb, "setup_done", "1", 7));
        // Example: catalog mode with a failed sync gives "Katalog Produk Maju (bawaan, offline)".
        String modeDescription = mode.equals("demo") ? "dengan data contoh" : mode.equals("catalog") ? "Katalog Produk Maju" + (Checks.areEqual(catalogInstalled, Boolean.TRUE) ? "" : " (bawaan, offline)") : "data kosong";
        storeDb.recordEvent(admin, "setup", "Setup selesai (" + modeDescription + ")");
        sessionOps.getClass();
        // Open a session for the owner right away.
        byte[] tokenBytes = new byte[24];
        // The token comes from 24 random bytes and is stored with the owner's id and the current
        // time.
        PinHasher.random.nextBytes(tokenBytes);
        String token = PinHasher.toHex(tokenBytes);
        long userId = admin.userId;
        StoreDatabase sessionDb = (StoreDatabase) sessionOps.primary;
        long now = sessionDb.currentTime();
        sessionDb.runInTransaction(new SessionCreateTask(sessionOps, token, userId, now));
        Map responseMap = MapUtil.mapOf(new Pair("ok", Boolean.TRUE), new Pair("token", token), new Pair("user", admin.toMap()), new Pair("catalog_ok", catalogInstalled));
        return responseMap;
    }

    public Map getStoreProfile() {
        StoreDatabase storeDb = (StoreDatabase) storeService;
        String name = storeDb.getSetting("store_name");
        // Missing text settings come back as empty strings. Only null is replaced; an empty stored
        // value is kept.
        String safeName = name == null ? "" : name;
        Pair namePair = new Pair("name", safeName);
        name = storeDb.getSetting("store_address");
        String safeAddress = name == null ? "" : name;
        Pair addressPair = new Pair("address", safeAddress);
        name = storeDb.getSetting("store_phone");
        String safePhone = name == null ? "" : name;
        Pair phonePair = new Pair("phone", safePhone);
        String logoFilename = storeDb.getSetting("store_logo");
        String logoUrl = StoreDatabase.imageUrl(logoFilename);
        Pair logoPair = new Pair("logo_url", logoUrl);
        name = storeDb.getSetting("receipt_footer");
        String footer = name == null ? "" : name;
        Pair footerPair = new Pair("footer", footer);
        // Show flags are true unless the stored value is exactly "0", so an unset flag counts as
        // on.
        Boolean showAddress = !Checks.areEqual(storeDb.getSetting("receipt_show_address"), "0");
        Pair showAddressPair = new Pair("show_address", showAddress);
        Boolean showPhone = !Checks.areEqual(storeDb.getSetting("receipt_show_phone"), "0");
        Pair showPhonePair = new Pair("show_phone", showPhone);
        Boolean showLogo = !Checks.areEqual(storeDb.getSetting("receipt_show_logo"), "0");
        Pair showLogoPair = new Pair("show_logo", showLogo);
        name = storeDb.getSetting("wa_receipt_message");
        // The default message uses the placeholders {pelanggan}, {toko}, {no}, {tanggal} and
        // {total}.
        String waMessage = name == null ? "Halo {pelanggan} 👋\nTerima kasih sudah berbelanja di *{toko}* 🙏\nBerikut kami kirimkan nota belanja Anda:\n🧾 No. Nota: {no}\n📅 {tanggal}\n💰 Total: {total}\n\nSemoga produknya bermanfaat. Sampai jumpa kembali! 😊" : name;
        Pair waMessagePair = new Pair("wa_message", waMessage);
        return MapUtil.mapOf(namePair, addressPair, phonePair, logoPair, footerPair, showAddressPair, showPhonePair, showLogoPair, waMessagePair);
    }

    /**
     * Leaves every field null; build() then reports all five checked properties as missing until
     * they are set.
     */
    public SetupService() {
    }

    /**
     * Each call builds a new SchedulerService with a fresh TaskQueue and calls each factory's
     * get() once.
     */
    @Override
    public Object get() {
        Context context = (Context) ((ContextFactory) storeService).context;
        Config authorizer = (Config) ((Factory) protectedKeys).get();
        Clock basicAuthenticator = (Clock) ((Factory) excludedKeys).get();
        TaskScheduler session = (TaskScheduler) ((EventProvider) publicKeys).get();
        Executor httpClient = (Executor) ((Factory) settingsStore).get();
        Cache taskQueue = (Cache) ((Factory) accessFactory).get();
        TaskQueue workerMetadataCodec = new TaskQueue();
        return new SchedulerService(context, authorizer, basicAuthenticator, session, httpClient, taskQueue, workerMetadataCodec);
    }
}
