/*
 * Runs one of five background jobs, chosen by an integer kind, with the two constructor arguments
 * cast to whatever that job needs. Kind 0 reads a content URI into a base64 JSON result. Kind 1
 * saves a map of settings. Kind 2 seeds a month of demo customers, purchases, sales, expenses,
 * payments and stock counts through the app's ledger and sales services. Kind 3 links products to
 * catalog codes, and kind 4 (also used for any other kind) adds a category. Every throwable from a
 * job is rethrown unchanged through sneakyThrow, so checked I/O exceptions reach the caller of
 * invoke without being wrapped.
 */
package app.actions;

import app.core.DbMapUtils;
import app.core.JsonAccess;
import app.routes.AppDatabase;
import app.routes.ConfigUtils;
import app.routes.CurrentUser;
import app.routes.DateUtils;
import app.routes.DemoDataLoader;
import app.routes.ProductContext;
import app.routes.SetupService;

import kotlin.Pair;
import kotlin.Triple;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import android.content.ContentResolver;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.time.LocalDate;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONObject;

/**
 * Implements the Kotlin Function0 interface, so an instance can be handed to Kotlin code as a
 * no-argument lambda whose result is returned as Object.
 */
public final class DemoTask implements Function0<Object> {

    /**
     * Selects the job in invoke: 0 to 4 pick a case, and any other value runs the category job
     * because default shares case 4's body.
     */
    public final int kind;
    /**
     * Main input, cast per kind: a JsBridge for 0, a String map for 1, a DemoDataLoader for 2, a
     * JsonArray for 3 and a ProductContext for 4.
     */
    public final Object source;
    /**
     * Second input, cast per kind: a Uri for 0, a SetupService for 1, a CurrentUser for 2, a
     * ProductContext for 3 and a category name for 4.
     */
    public final Object extra;

    /**
     * Only stores the three values; nothing is checked until invoke casts them, so a wrong type
     * for the kind fails there with ClassCastException.
     */
    public DemoTask(int kind, Object source, Object extra) {
        this.kind = kind;
        this.source = source;
        this.extra = extra;
    }

    /**
     * Returns the job's result: a JSONObject for 0, Unit for 1 and 2, whatever executeSql returns
     * for 3, and the inserted id for 4.
     */
    @Override
    public final Object invoke() {
        // A single try around the whole switch routes every exception, checked or not, into
        // sneakyThrow.
        try {
            switch (kind) {

                // reads the picked file and returns it as base64 in a JSON object
                case 0: {
                    // The bridge supplies the activity whose ContentResolver can open the URI.
                    JsBridge bridge = (JsBridge) source;
                    ContentResolver resolver = bridge.activity.getContentResolver();
                    Uri fileUri = (Uri) extra;
                    // openInputStream may return null, and the next check turns that into an
                    // exception instead of a later NullPointerException.
                    InputStream input = resolver.openInputStream(fileUri);
                    Intrinsics.checkNotNull(input);
                    byte[] data;
                    try {
                        ByteArrayOutputStream output = new ByteArrayOutputStream();
                        // Copies in 16 KiB chunks until read returns a negative count, which marks
                        // end of stream; the whole file ends up in memory.
                        byte[] buffer = new byte[16384];
                        while (true) {
                            int read = input.read(buffer);
                            if (read < 0) break;
                            output.write(buffer, 0, read);
                        }
                        data = output.toByteArray();
                    } catch (Throwable th) {
                        // On a failure the stream is closed with closeFinally, which attaches any
                        // close error to the original throwable, and the original is rethrown.
                        try {
                            throw th;
                        } finally {
                            CloseableKt.closeFinally(input, th);
                        }
                    }
                    // Normal path: the stream is closed only after the full byte array has been
                    // built.
                    input.close();
                    JSONObject fileResult = new JSONObject().put("ok", true);
                    Intrinsics.checkNotNullParameter(fileResult, "$this$ok");
                    // The last path segment serves as the file name, with "file" used when the URI
                    // has none.
                    String fileName = fileUri.getLastPathSegment();
                    fileResult.put("name", fileName == null ? "file" : fileName);
                    // NO_WRAP keeps line breaks out of the string.
                    fileResult.put("base64", Base64.encodeToString(data, Base64.NO_WRAP));
                    return fileResult;
                }

                // stores every entry as a setting
                case 1: {
                    // Entries are saved one by one in the LinkedHashMap's insertion order; an
                    // exception from saveSetting stops the loop and leaves earlier entries saved.
                    for (Map.Entry<String, String> entry : ((LinkedHashMap<String, String>) source).entrySet()) {
                        String entryKey = entry.getKey();
                        String value = entry.getValue();
                        ((SetupService) extra).saveSetting(entryKey, value);
                    }
                    return Unit.INSTANCE;
                }

                // fills the store with 30 days of demo customers, purchases, sales and expenses
                case 2: {
                    // The seeder gives access to the app, and its Companion helpers write each
                    // dated purchase, sale and expense.
                    DemoDataLoader seeder = (DemoDataLoader) source;
                    CurrentUser admin = (CurrentUser) extra;
                    // A fixed seed makes every run produce the same data for the same products.
                    // Every later rng call draws from one sequence, so adding, removing or
                    // reordering any nextInt call shifts all values drawn after it.
                    Random rng = new Random(20260927L);
                    AppDatabase app = seeder.getApp();
                    long now = app.currentTime();
                    LocalDate today = DateUtils.epochMillisToLocalDate(now);
                    DatabaseHelper db = app.database;
                    // Only active products take part, ordered by code; this order fixes which ones
                    // become featured and which go into the second purchase batch.
                    ArrayList rawProducts = db.query("SELECT * FROM products WHERE active=1 ORDER BY code", new Object[0]);
                    // With no active products nothing is seeded and the demo_loaded flag is not
                    // set.
                    if (!rawProducts.isEmpty()) {
                        // move newer product creation dates back to before the demo period
                        long preDemoTime = DemoDataLoader.Companion.timestampOf(today, now, 61, 8, 0);
                        // Products created after the pre-demo timestamp are moved back to it, so
                        // no product appears newer than the demo purchases and sales recorded for
                        // it.
                        db.executeSql("UPDATE products SET created_at=? WHERE created_at>?", preDemoTime, preDemoTime);
                        ArrayList bestProducts = new ArrayList<>();
                        for (Map row : (ArrayList<Map>) rawProducts) {
                            // A product counts as a best seller only when its best column reads
                            // exactly 1.
                            if (DbMapUtils.getLong("best", row) == 1L) {
                                bestProducts.add(row);
                            }
                        }
                        // featured products: up to 14 best sellers, then every third product (at most 34)
                        int bestCount = CollectionsKt.collectionSizeOrDefault(bestProducts, 10);
                        ArrayList<Long> bestIds = new ArrayList<>(bestCount);
                        for (Map bestRow : (ArrayList<Map>) bestProducts) {
                            bestIds.add(Long.valueOf(DbMapUtils.getLong("id", bestRow)));
                        }
                        AbstractCollection featuredIds = new LinkedHashSet();
                        // LinkedHashSet keeps insertion order and drops duplicates, so best
                        // sellers lead the list and a best seller reached again by the index scan
                        // is not added twice.
                        featuredIds.addAll(CollectionsKt.take(bestIds, 14));
                        int idx = 0;
                        for (Object productObj : rawProducts) {
                            int curIdx = idx++;
                            if (curIdx < 0) CollectionsKt.throwIndexOverflow();
                            Map product = (Map) productObj;
                            // Indices 0, 3, 6 and so on qualify, and every product qualifies when
                            // there are 12 or fewer. With 20 products and 2 best sellers, indices
                            // 0, 3 up to 18 add up to 7 more, fewer if any of them is already a
                            // best seller.
                            if (curIdx % 3 == 0 || rawProducts.size() <= 12) {
                                // The 34 limit applies to the whole set, best sellers included.
                                if (featuredIds.size() < 34) {
                                    featuredIds.add(DbMapUtils.getLong("id", product));
                                }
                            }
                        }
                        List<Long> featuredList = CollectionsKt.toList(featuredIds);
                        // The first 4 and first 10 featured ids. topTen drives the larger
                        // first purchase, the demand weight of 5 and the day-3 exclusion.
                        Set topFour = CollectionsKt.toSet(CollectionsKt.take(featuredList, 4));
                        Set topTen = CollectionsKt.toSet(CollectionsKt.take(featuredList, 10));
                        // non-featured first pool of 6
                        int productCount = CollectionsKt.collectionSizeOrDefault(rawProducts, 10);
                        ArrayList<Long> allIds = new ArrayList<>(productCount);
                        for (Map productRow : (ArrayList<Map>) rawProducts) {
                            allIds.add(Long.valueOf(DbMapUtils.getLong("id", productRow)));
                        }
                        ArrayList nonFeatured = new ArrayList();
                        for (long productId : allIds) {
                            // Non-featured ids keep the product order of the query.
                            if (!featuredIds.contains(productId)) nonFeatured.add(Long.valueOf(productId));
                        }
                        ArrayList everyNinth = new ArrayList();
                        int stepIdx = 0;
                        for (Object nonFeaturedId : nonFeatured) {
                            int curStep = stepIdx++;
                            if (curStep < 0) CollectionsKt.throwIndexOverflow();
                            long productId = ((Long) nonFeaturedId).longValue();
                            // Picks positions 4, 13, 22 and so on of the non-featured list;
                            // take(6) then keeps at most six, and with fewer than five
                            // non-featured products the second batch is empty.
                            if (curStep % 9 == 4) everyNinth.add(Long.valueOf(productId));
                        }
                        List secondBatchIds = CollectionsKt.take(everyNinth, 6);
                        // price & stock maps
                        int priceCount = CollectionsKt.collectionSizeOrDefault(rawProducts, 10);
                        // Sized from the product count with a floor of 16; this only sets the
                        // initial capacity, not the contents.
                        int priceCap = MapsKt.mapCapacity(priceCount);
                        if (priceCap < 16) priceCap = 16;
                        LinkedHashMap priceMap = new LinkedHashMap(priceCap);
                        for (Map productRow : (ArrayList<Map>) rawProducts) {
                            // Unit prices keyed by product id. Sale totals and payment amounts
                            // below are computed from these prices, not re-read from the database.
                            priceMap.put(DbMapUtils.getLong("id", productRow), DbMapUtils.getLong("price", productRow));
                        }
                        HashMap stockMap = new HashMap();
                        for (Map productRow : (ArrayList<Map>) rawProducts) {
                            // The stock map is an in-memory copy that this loop updates itself
                            // after each purchase, sale and stock count, so cart quantities can be
                            // clamped without querying the database.
                            stockMap.put(DbMapUtils.getLong("id", productRow), DbMapUtils.getLong("stock", productRow));
                        }
                        // demo customers (12)
                        List demoCustomers = CollectionsKt.listOf(
                                new Pair<>("Siti Aminah", "Reseller"), new Pair<>("Dewi Lestari", "Agen"),
                                new Pair<>("Budi Santoso", "Sub Agen"), new Pair<>("Maya Sari", "Distributor"),
                                new Pair<>("Fitri Nuraini", "Reseller"), new Pair<>("Rina Wati", "Marketer"),
                                new Pair<>("Hendra Saputra", "Marketer"), new Pair<>("Nur Hidayah", "Reseller"),
                                new Pair<>("Ahmad Fauzi", "Sub Agen"), new Pair<>("Lina Marlina", "Agen"),
                                new Pair<>("Yuni Kartika", "Reseller"), new Pair<>("Rahmat Hidayat", "Distributor"));
                        // customers creation
                        List cities = CollectionsKt.listOf("Bandung", "Cimahi", "Garut", "Tasikmalaya", "Sumedang", "Subang");
                        int customerCount = CollectionsKt.collectionSizeOrDefault(demoCustomers, 10);
                        ArrayList customerRows = new ArrayList<>(customerCount);
                        int customerIdx = 0;
                        for (Object customerObj : demoCustomers) {
                            int curIdx = customerIdx++;
                            if (curIdx < 0) CollectionsKt.throwIndexOverflow();
                            Pair customer = (Pair) customerObj;
                            String customerName = (String) customer.getFirst();
                            String category = (String) customer.getSecond();
                            // Phone numbers end in a five-digit number from index*37+1001, for
                            // example index 2 gives 01075, so the twelve numbers are distinct.
                            String phone = "0812000".concat(String.format("%05d", Arrays.copyOf(new Object[]{Integer.valueOf(curIdx * 37 + 1001)}, 1)));
                            // Cities repeat every six customers, and every fourth customer
                            // (indices 0, 4, 8) gets a note; the others store null.
                            Object city = cities.get(curIdx % cities.size());
                            String address = "Jl. Contoh No. " + (curIdx + 3) + ", " + city;
                            String note = curIdx % 4 == 0 ? "Pelanggan contoh" : null;
                            // Customers are marked is_demo=1 and dated to the pre-demo time, like
                            // the products moved back above.
                            Long insertId = db.insert("INSERT INTO customers(name, category, phone, address, note, active, created_at, is_demo) VALUES(?,?,?,?,?,1,?,1)",
                                    new Object[]{customerName, category, phone, address, note, Long.valueOf(preDemoTime)});
                            // Each Triple holds the new id, name and category; later sales use the
                            // id for customer_id and the category for discounts.
                            customerRows.add(new Triple(insertId, customerName, category));
                        }
                        // purchases — first batch
                        String mainSupplier = app.isCatalogEnabled() ? "Mitra Pusat" : "Supplier Utama";
                        String branchSupplier = app.isCatalogEnabled() ? "Mitra Cabang Bandung" : "Supplier Cabang";
                        int firstBatchSize = CollectionsKt.collectionSizeOrDefault(featuredList, 10);
                        ArrayList firstItems = new ArrayList<>(firstBatchSize);
                        for (long featuredId : featuredList) {
                            // Top-ten products start with 24 units; the rest get 10 to 17, drawn
                            // from rng in featured-list order.
                            long startQty = topTen.contains(featuredId) ? 24L : 10L + rng.nextInt(8);
                            firstItems.add(new Pair<>(Long.valueOf(featuredId), Long.valueOf(startQty)));
                        }
                        // purchases — second batch
                        int secondBatchSize = CollectionsKt.collectionSizeOrDefault(secondBatchIds, 10);
                        ArrayList secondItems = new ArrayList<>(secondBatchSize);
                        for (Object secondId : secondBatchIds) {
                            long productId = ((Long) secondId).longValue();
                            int extraQty = rng.nextInt(5);
                            // Second-batch quantities are 4 to 8 units each.
                            secondItems.add(new Pair<>(Long.valueOf(productId), Long.valueOf(4L + extraQty)));
                        }
                        List mergedBatches = CollectionsKt.plus(firstItems, secondItems);
                        // Both batches go into one purchase dated 60 days back, before the daily
                        // loop starts at 29, so stock exists before the first sale; seedPurchase
                        // receives stockMap together with the other inputs.
                        DemoDataLoader.Companion.seedPurchase(seeder, admin, rng, priceMap, today, now, stockMap, 60, 9, mainSupplier, mergedBatches, 30.0, "cash", null, 50000L);
                        ArrayList demandWeights = new ArrayList();
                        for (long featuredId : featuredList) {
                            // Weights run parallel to featuredList by index: 5 for top-ten
                            // products, 1 for the rest.
                            demandWeights.add(Integer.valueOf(topTen.contains(featuredId) ? 5 : 1));
                        }
                        int totalDemand = 0;
                        for (Object weight : demandWeights) {
                            // With 14 featured products the total is 10×5 + 4×1 = 54, the bound
                            // for the weighted draw below.
                            totalDemand += ((Integer) weight).intValue();
                        }
                        // one pass per day, from 29 days ago up to today
                        for (int daysAgo = 29; -1 < daysAgo; daysAgo--) {
                            if (daysAgo == 3) {
                                // credit purchase of products outside the top ten
                                ArrayList deliveryCandidates = new ArrayList();
                                // Featured products outside the top ten keep featured order, and
                                // take(3) picks the first three of them for six units each on
                                // credit.
                                for (long featuredId : featuredList) {
                                    if (!topTen.contains(featuredId)) deliveryCandidates.add(Long.valueOf(featuredId));
                                }
                                List deliveryPick = CollectionsKt.take(deliveryCandidates, 3);
                                int deliverySize = CollectionsKt.collectionSizeOrDefault(deliveryPick, 10);
                                ArrayList deliveryItems = new ArrayList(deliverySize);
                                for (Long deliveryId : (Iterable<? extends Long>) deliveryPick) {
                                    deliveryItems.add(new Pair(deliveryId, 6L));
                                }
                                // If all featured products are in the top ten, nothing qualifies
                                // and no credit purchase is made.
                                if (!deliveryItems.isEmpty()) {
                                    DemoDataLoader.Companion.seedPurchase(seeder, admin, rng, priceMap, today, now, stockMap, daysAgo, 10, "Agen Berkah Jaya", deliveryItems, 25.0, "credit", 0L, 0L);
                                }
                            }
                            if (daysAgo == 15) {
                                // Days 22, 15 and 8 get a bulk sale through seedSales, each with
                                // different settings: cash or credit, 100 or 50, a 0 or 25000
                                // amount, and the top-four set or none.
                                DemoDataLoader.Companion.seedSales(stockMap, topTen, priceMap, seeder, admin, rng, today, now, daysAgo, branchSupplier, "credit", 50, 0L, topFour, featuredList);
                            } else if (daysAgo == 22) {
                                DemoDataLoader.Companion.seedSales(stockMap, topTen, priceMap, seeder, admin, rng, today, now, daysAgo, mainSupplier, "cash", 100, 0L, SetsKt.emptySet(), featuredList);
                            } else if (daysAgo == 8) {
                                DemoDataLoader.Companion.seedSales(stockMap, topTen, priceMap, seeder, admin, rng, today, now, daysAgo, mainSupplier, "cash", 100, 25000L, topFour, featuredList);
                            }
                            // expenses
                            if (daysAgo == 2) {
                                // Each expense falls on one fixed day; the chain is exclusive, but
                                // day 6 also triggers the supplier payment below because that is a
                                // separate if.
                                DemoDataLoader.Companion.insertExpense(seeder, admin, today, now, daysAgo, "Gaji", 1200000L, "Gaji karyawan");
                            } else if (daysAgo == 6) {
                                DemoDataLoader.Companion.insertExpense(seeder, admin, today, now, daysAgo, "Transport", 35000L, "Ojek ambil barang");
                            } else if (daysAgo == 9) {
                                DemoDataLoader.Companion.insertExpense(seeder, admin, today, now, daysAgo, "Lain-lain", 30000L, "Plastik & kantong");
                            } else if (daysAgo == 14) {
                                DemoDataLoader.Companion.insertExpense(seeder, admin, today, now, daysAgo, "Transport", 45000L, "Bensin antar barang");
                            } else if (daysAgo == 20) {
                                DemoDataLoader.Companion.insertExpense(seeder, admin, today, now, daysAgo, "Pulsa/Internet", 100000L, "Paket data");
                            } else if (daysAgo == 25) {
                                DemoDataLoader.Companion.insertExpense(seeder, admin, today, now, daysAgo, "Listrik/Air", 350000L, "Token listrik & PDAM");
                            } else if (daysAgo == 28) {
                                DemoDataLoader.Companion.insertExpense(seeder, admin, today, now, daysAgo, "Sewa", 1500000L, "Sewa kios bulan ini");
                            }
                            // pay off half of one supplier's debt
                            if (daysAgo == 6) {
                                // Takes the oldest completed demo purchase with an open balance;
                                // if none has one, no supplier payment is made.
                                Map supplierRow = DbMapUtils.queryRow(db, "SELECT supplier_id FROM purchases WHERE is_demo=1 AND status='done' AND balance_due>0 ORDER BY date LIMIT 1", new Object[0]);
                                if (supplierRow != null) {
                                    Object supplierId = DbMapUtils.getLong("supplier_id", supplierRow);
                                    // The debt sums every completed purchase of that supplier, not
                                    // only demo ones.
                                    long totalDebt = DbMapUtils.queryLong(db, "SELECT COALESCE(SUM(balance_due),0) FROM purchases WHERE supplier_id=? AND status='done'", new Object[]{supplierId});
                                    long payHalf = totalDebt / 2;
                                    // Half the debt rounded down to a multiple of 1000: a
                                    // 2,345,000 debt gives 1,172,500, then 1,172,000. Debts under
                                    // 2000 round to 0 and are skipped.
                                    long roundedPay = 1000 * (payHalf / 1000);
                                    if (roundedPay > 0L) {
                                        JsonObject payPayload = DemoDataLoader.Companion.toJsonObject(MapsKt.mapOf(
                                                new Pair("supplier_id", DbMapUtils.getLong("supplier_id", supplierRow)),
                                                new Pair("amount", Long.valueOf(roundedPay)),
                                                new Pair("method", "transfer"),
                                                new Pair("note", "Cicilan")));
                                        long payTimestamp = DemoDataLoader.Companion.timestampOf(today, now, daysAgo, 11, 0);
                                        // The payment goes through the ledger with the timestamp
                                        // set to 11:00 that day.
                                        app.ledger.recordSupplierPayment(payPayload, admin, payTimestamp, true);
                                    }
                                }
                            }
                            // stock opname notes
                            if (daysAgo == 4 || daysAgo == 10) {
                                // Day 10 counts featured product 7 and day 4 counts product 11,
                                // each index wrapped by the list size; with 8 featured products
                                // day 4 picks index 3.
                                int pickDay = daysAgo == 10 ? 7 : 11;
                                long opnameProduct = ((Long) featuredList.get(pickDay % featuredList.size())).longValue();
                                // Reads the database stock, not the stockMap copy, so the count
                                // starts from the value the stored purchases and sales have
                                // produced.
                                Map stockRow = DbMapUtils.queryRow(db, "SELECT stock FROM products WHERE id=?", new Object[]{Long.valueOf(opnameProduct)});
                                Intrinsics.checkNotNull(stockRow);
                                long currentStock = DbMapUtils.getLong("stock", stockRow);
                                // Day 10 records one unit damaged, never going below 1 (stock 1
                                // stays 1); day 4 records one extra unit found.
                                long countedStock = daysAgo == 10 ? Math.max(currentStock - 1, 1L) : currentStock + 1L;
                                List opnameLines = CollectionsKt.listOf(MapsKt.mapOf(
                                        new Pair("product_id", Long.valueOf(opnameProduct)),
                                        new Pair("counted", Long.valueOf(countedStock)),
                                        new Pair("reason", daysAgo == 10 ? "Rusak" : "Selisih hitung"),
                                        new Pair("note", "Data contoh")));
                                JsonObject opnamePayload = DemoDataLoader.Companion.toJsonObject(MapsKt.mapOf(new Pair("items", opnameLines)));
                                long opnameTimestamp = DemoDataLoader.Companion.timestampOf(today, now, daysAgo, 18, 0);
                                app.ledger.adjustStock(opnamePayload, admin, opnameTimestamp, true);
                                // Keeps the in-memory copy in line with the counted value so later
                                // carts are clamped against it.
                                stockMap.put(Long.valueOf(opnameProduct), countedStock);
                            }
                            // customer payments
                            if (daysAgo == 1 || daysAgo == 5 || daysAgo == 12 || daysAgo == 20) {
                                int debtorIdx = 0;
                                // Only balances on sales dated at least daysAgo+3 days back are
                                // included, so a debt is at least three days old before it is
                                // paid. Rows are grouped and ordered by customer, giving a stable
                                // index for the parity rule.
                                for (Object debtor : db.query("SELECT customer_id, SUM(balance_due) AS b FROM sales WHERE is_demo=1 AND status='done' AND balance_due>0 AND date<=? GROUP BY customer_id ORDER BY customer_id", today.minusDays(daysAgo + 3).toString())) {
                                    int payCurIdx = debtorIdx++;
                                    if (payCurIdx < 0) CollectionsKt.throwIndexOverflow();
                                    Map debtRow = (Map) debtor;
                                    // Only debtors whose row index has the same parity as daysAgo
                                    // pay: on day 5 rows 1, 3, 5, on day 12 rows 0, 2, 4.
                                    if (payCurIdx % 2 == daysAgo % 2) {
                                        long receivable = DbMapUtils.getLong("b", debtRow);
                                        // Rows 0, 3, 6 and so on pay in full. The others pay half
                                        // rounded down to 5000, but at least min(balance, 5000):
                                        // 37,000 gives max(15,000, 5,000) = 15,000, and 3,000
                                        // gives max(0, 3,000) = 3,000.
                                        if (payCurIdx % 3 != 0) {
                                            receivable = Math.max(5000L * (receivable / 2 / 5000L), Math.min(receivable, 5000L));
                                        }
                                        if (receivable > 0L) {
                                            JsonObject debtPayPayload = DemoDataLoader.Companion.toJsonObject(MapsKt.mapOf(
                                                    new Pair("customer_id", DbMapUtils.getLong("customer_id", debtRow)),
                                                    new Pair("amount", Long.valueOf(receivable)),
                                                    new Pair("method", payCurIdx % 2 == 0 ? "cash" : "transfer")));
                                            // Minutes 13:10, 13:11 and so on, one per row, keep
                                            // same-day payments in row order.
                                            long customerPayTimestamp = DemoDataLoader.Companion.timestampOf(today, now, daysAgo, 13, payCurIdx + 10);
                                            app.ledger.recordCustomerPayment(debtPayPayload, admin, customerPayTimestamp, true);
                                        }
                                    }
                                }
                            }
                            // random checkouts for the day
                            int checkoutRoll = rng.nextInt(5);
                            // Two to six checkouts per day.
                            int checkoutCount = checkoutRoll + 2;
                            int checkoutIdx = 0;
                            while (checkoutIdx < checkoutCount) {
                                int checkoutCurIdx = checkoutIdx;
                                // Spreads checkouts over 9:00 to about 19:00, each slot starting
                                // at 9 + i*10/n: for n = 4 the starts are 9, 11, 14 and 16, and
                                // one more hour may then be added at random.
                                int slotStart = 9 + checkoutCurIdx * 10 / checkoutCount;
                                // Hour and minute are drawn even for today, where they go unused,
                                // so the rng sequence advances the same way on every day.
                                int hour = slotStart + rng.nextInt(2);
                                int minute = rng.nextInt(60);
                                long checkoutTimestamp;
                                if (daysAgo != 0) {
                                    checkoutTimestamp = DemoDataLoader.Companion.timestampOf(today, now, daysAgo, hour, minute);
                                } else {
                                    // today: spread checkouts between midnight and one minute ago
                                    long dayStart = DateUtils.startOfDayMillis(today);
                                    // Time elapsed today up to one minute before now, held at 0
                                    // when now is within the first minute.
                                    long endOfDay = (now - 60000L) - DateUtils.startOfDayMillis(today);
                                    long normalizedEnd = endOfDay < 0 ? 0L : endOfDay;
                                    // checkoutRoll+3 is one more than the checkout count, so the
                                    // fractions run 1/(n+1) up to n/(n+1) and every sale today
                                    // stays before now minus a minute. With 3 checkouts and 10
                                    // hours elapsed, they land at 2.5, 5 and 7.5 hours.
                                    checkoutTimestamp = dayStart + normalizedEnd * (checkoutCurIdx + 1) / (checkoutRoll + 3);
                                }
                                long customerRoll = rng.nextInt(100);
                                Triple selectedCustomer = null;
                                // Rolls 45 to 99 pick a demo customer (55 of 100 outcomes);
                                // otherwise the sale has no customer.
                                if (customerRoll >= 45) {
                                    selectedCustomer = (Triple) customerRows.get(rng.nextInt(customerRows.size()));
                                }
                                String customerCategory = selectedCustomer != null ? (String) selectedCustomer.getThird() : null;
                                // Agen, Distributor and Sub Agen customers buy larger quantities
                                // and may get a percentage discount; a null category (no customer)
                                // is never wholesale.
                                boolean wholesaleBuyer = Intrinsics.areEqual(customerCategory, "Agen")
                                        || Intrinsics.areEqual(customerCategory, "Distributor")
                                        || Intrinsics.areEqual(customerCategory, "Sub Agen");
                                // Ordered by first pick; the same product drawn twice adds to one
                                // line instead of creating a second.
                                LinkedHashMap cartQty = new LinkedHashMap();
                                int itemCount = 1 + rng.nextInt(3);
                                int itemIdx = 0;
                                while (itemIdx < itemCount) {
                                    int itemCurIdx = itemIdx;
                                    // weighted pick of a featured product
                                    int demandIdx = rng.nextInt(totalDemand);
                                    // The last featured product is preset as a fallback; since the
                                    // draw is below the weight total, the loop picks a product
                                    // before it ends.
                                    long pickedProduct = ((Long) CollectionsKt.last(featuredList)).longValue();
                                    int demandCount = featuredList.size();
                                    int demandCur = 0;
                                    while (demandCur < demandCount) {
                                        demandIdx -= ((Integer) demandWeights.get(demandCur)).intValue();
                                        if (demandIdx < 0) {
                                            pickedProduct = ((Long) featuredList.get(demandCur)).longValue();
                                            break;
                                        }
                                        demandCur++;
                                    }
                                    // Wholesale buyers want 2 to 5 units, others 1 or 2.
                                    int qtyBase = wholesaleBuyer ? 2 + rng.nextInt(4) : 1 + rng.nextInt(2);
                                    long pickedStock = ((Long) stockMap.get(pickedProduct)) != null ? ((Long) stockMap.get(pickedProduct)).longValue() : 0L;
                                    long availableStock = pickedStock - 1L;
                                    long alreadyInCart = ((Long) cartQty.get(pickedProduct)) != null ? ((Long) cartQty.get(pickedProduct)).longValue() : 0L;
                                    // Caps the quantity so at least one unit of the product stays
                                    // in stock after this cart. With stock 4, 3 already in the
                                    // cart and 5 wanted, min(5, 3-3) = 0, so nothing more is
                                    // added.
                                    long clampedQty = Math.min((long) qtyBase, availableStock - alreadyInCart);
                                    // A zero or negative cap skips the pick, so a cart can end up
                                    // empty and then no sale is made for that checkout.
                                    if (clampedQty > 0L) {
                                        Long productId = Long.valueOf(pickedProduct);
                                        Object prevQty = cartQty.get(productId);
                                        long touchedQty = clampedQty + (prevQty != null ? ((Long) prevQty).longValue() : 0L);
                                        cartQty.put(productId, Long.valueOf(touchedQty));
                                    }
                                    itemIdx = itemCurIdx + 1;
                                }
                                if (!cartQty.isEmpty()) {
                                    ArrayList cartLines = new ArrayList(cartQty.size());
                                    for (Object entry : cartQty.entrySet()) {
                                        Map.Entry<Long, Long> cartEntry = (Map.Entry<Long, Long>) entry;
                                        long cartProduct = ((Long) cartEntry.getKey()).longValue();
                                        long lineQty = ((Long) cartEntry.getValue()).longValue();
                                        Pair<String, Long> productField = new Pair<>("product_id", Long.valueOf(cartProduct));
                                        Pair<String, Long> qtyField = new Pair<>("qty", Long.valueOf(lineQty));
                                        Map cartLine = MapsKt.mutableMapOf(productField, qtyField);
                                        // Wholesale lines get a percentage discount one time in
                                        // three: 15 for Distributor, 10 for Agen or Sub Agen.
                                        // Resellers instead get a flat 2000 per unit one time in
                                        // six; the rng call for the reseller test runs only when
                                        // the wholesale test fails.
                                        if (wholesaleBuyer && rng.nextInt(3) == 0) {
                                            cartLine.put("disc_type", "pct");
                                            if (Intrinsics.areEqual(customerCategory, "Distributor")) {
                                                cartLine.put("disc_value", 15);
                                            } else {
                                                cartLine.put("disc_value", 10);
                                            }
                                        } else if (Intrinsics.areEqual(customerCategory, "Reseller") && rng.nextInt(6) == 0) {
                                            cartLine.put("disc_type", "rp");
                                            cartLine.put("disc_value", 2000L * lineQty);
                                        }
                                        cartLines.add(cartLine);
                                    }
                                    Iterable cartTotalEntries = cartQty.entrySet();
                                    Intrinsics.checkNotNullExpressionValue(cartTotalEntries, "<get-entries>(...)");
                                    long totalPrice = 0L;
                                    // The list-price total ignores line and sale discounts and
                                    // shipping; it only sizes cash_received and the credit down
                                    // payment.
                                    for (Object totalEntry : cartTotalEntries) {
                                        Map.Entry<Long, Long> entryRef = (Map.Entry<Long, Long>) totalEntry;
                                        Intrinsics.checkNotNull(entryRef);
                                        Object key = entryRef.getKey();
                                        Intrinsics.checkNotNullExpressionValue(key, "component1(...)");
                                        long entryProduct = ((Long) key).longValue();
                                        Object value = entryRef.getValue();
                                        Intrinsics.checkNotNullExpressionValue(value, "component2(...)");
                                        long entryQty = ((Long) value).longValue();
                                        long entryPrice = priceMap.get(Long.valueOf(entryProduct)) != null ? ((Long) priceMap.get(Long.valueOf(entryProduct))).longValue() : 0L;
                                        totalPrice += entryQty * entryPrice;
                                    }
                                    String paymentMethod;
                                    if (selectedCustomer == null) {
                                        // Walk-in sales are cash four times in five, otherwise
                                        // transfer, and never credit because there is no customer
                                        // to owe.
                                        paymentMethod = rng.nextInt(5) != 0 ? "cash" : "transfer";
                                    } else {
                                        int payRoll = rng.nextInt(100);
                                        // Customer sales: rolls 0 to 39 are cash, 40 to 67
                                        // transfer, 68 to 99 credit.
                                        if (payRoll < 40) {
                                            paymentMethod = "cash";
                                        } else if (payRoll >= 68) {
                                            paymentMethod = "credit";
                                        } else {
                                            paymentMethod = "transfer";
                                        }
                                    }
                                    // customer_id is null for walk-in sales, and the note is
                                    // always an empty string.
                                    Map salePayload = MapsKt.mutableMapOf(new Pair("customer_id", selectedCustomer != null ? (Long) selectedCustomer.getFirst() : null), new Pair("items", cartLines), new Pair("method", paymentMethod), new Pair("note", ""));
                                    // One sale in eight gets a flat 5000 discount on the whole
                                    // sale.
                                    if (rng.nextInt(8) == 0) {
                                        salePayload.put("disc_type", "rp");
                                        salePayload.put("disc_value", 5000);
                                    }
                                    if (selectedCustomer != null) {
                                        if (rng.nextInt(5) == 0) {
                                            // One customer sale in five adds shipping of 10,000,
                                            // 15,000 or 20,000, paid by the store one time in
                                            // three and by the customer otherwise.
                                            salePayload.put("shipping", 10000L + rng.nextInt(3) * 5000L);
                                            salePayload.put("shipping_by", rng.nextInt(3) == 0 ? "store" : "customer");
                                        }
                                    }
                                    if (paymentMethod.equals("cash")) {
                                        // Rounds total+20000 down to 50,000 and adds one step, so
                                        // the amount is always more than 20,000 above the list
                                        // total: 73,000 gives (1 + 93,000/50,000) × 50,000 =
                                        // 100,000.
                                        salePayload.put("cash_received", (1L + (totalPrice + 20000) / 50000) * 50000L);
                                    } else if (paymentMethod.equals("credit")) {
                                        long paidPart;
                                        if (rng.nextInt(2) == 0) {
                                            paidPart = 0L;
                                        } else {
                                            // Half the credit sales pay nothing up front; the rest
                                            // pay 30, 40 or 50 percent rounded down to 10,000:
                                            // 87,000 at 40 percent is 34,800, then 30,000.
                                            paidPart = totalPrice * (30 + rng.nextInt(3) * 10) / 100 / 10000L * 10000L;
                                        }
                                        salePayload.put("paid_amount", Long.valueOf(paidPart));
                                    }
                                    JsonObject salePayloadJson = DemoDataLoader.Companion.toJsonObject(salePayload);
                                    // The sale is recorded at the chosen timestamp through the
                                    // sales service.
                                    app.sales.createSale(salePayloadJson, admin, checkoutTimestamp, true);
                                    Iterator<Map.Entry<Long, Long>> stockIter = cartQty.entrySet().iterator();
                                    // The sold quantities come off the in-memory stock only after
                                    // createSale returns, so a failed sale throws out of invoke
                                    // before the copy changes.
                                    while (stockIter.hasNext()) {
                                        Map.Entry<Long, Long> stockEntry = stockIter.next();
                                        long stockProduct = stockEntry.getKey().longValue();
                                        long stockQty = stockEntry.getValue().longValue();
                                        Object curStock = stockMap.get(Long.valueOf(stockProduct));
                                        long newStock = (curStock != null ? (Long) curStock : 0L) - stockQty;
                                        stockMap.put(Long.valueOf(stockProduct), Long.valueOf(newStock));
                                    }
                                }
                                checkoutIdx = checkoutCurIdx + 1;
                            }
                        }
                        // Set only after every day has been seeded; a failure partway leaves the
                        // flag unset while earlier rows stay written.
                        db.executeSql("INSERT OR REPLACE INTO settings(key, value) VALUES('demo_loaded','1')");
                    }
                    return Unit.INSTANCE;
                }

                // links existing products to catalog entries by code
                case 3: {
                    // Elements that are not JSON objects, or that have no trimmed code, are
                    // skipped.
                    for (Object item : ((JsonArray) source)) {
                        JsonElement element = (JsonElement) item;
                        JsonObject catalogItem = element instanceof JsonObject ? (JsonObject) element : null;
                        if (catalogItem == null) continue;
                        String catalogCode = JsonAccess.getTrimmedString(catalogItem, "code");
                        if (catalogCode == null) continue;
                        DatabaseHelper db = ((ProductContext) extra).getApp().database;
                        Long priceVal = JsonAccess.getLong(catalogItem, "price");
                        long catPrice = priceVal != null ? priceVal.longValue() : 0L;
                        // Links only products whose code equals the catalog code and that have no
                        // catalog code yet, so products already linked keep their link. COALESCE
                        // keeps any existing catalog price and revision, and a missing price is
                        // stored as 0.
                        db.executeSql("UPDATE products SET catalog_code=?, catalog_price=COALESCE(catalog_price, ?), catalog_rev=COALESCE(catalog_rev, 1) WHERE code=? AND catalog_code IS NULL", catalogCode, catPrice, catalogCode);
                    }
                    // The flag is written after the loop, even when no product matched, and
                    // executeSql's result becomes the job's result.
                    return ((ProductContext) extra).getApp().database.executeSql("INSERT OR REPLACE INTO settings(key, value) VALUES('catalog_linked','1')");
                }

                // creates a category at the end of the sort order
                default:
                case 4: {
                    ProductContext products = (ProductContext) source;
                    String categoryName = (String) extra;
                    // Names are compared exactly as given, with no trimming.
                    Object existing = DbMapUtils.queryRow(products.getApp().database, "SELECT id FROM categories WHERE name=?", new Object[]{categoryName});
                    if (existing != null) {
                        // A duplicate name ends the job through failWithMessage with a message
                        // built from the name.
                        ConfigUtils.failWithMessage("Kategori ", categoryName, " sudah ada");
                        throw null;
                    }
                    DatabaseHelper catDb = products.getApp().database;
                    // The new category goes after all others: max sort plus one, or 1 when the
                    // table is empty.
                    Object nextSort = DbMapUtils.queryLong(catDb, "SELECT COALESCE(MAX(sort),0)+1 FROM categories");
                    return catDb.insert("INSERT INTO categories(name, sort) VALUES(?,?)", new Object[]{categoryName, nextSort});
                }
            }
        } catch (Throwable thrown) {
            // sneakyThrow never returns; the throw keyword is there only so the compiler treats
            // this path as ending.
            throw sneakyThrow(thrown);
        }
    }

    // rethrows checked exceptions unchanged
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable, checked exceptions
        // included, leaves unchanged without needing a throws clause on invoke.
        throw (T) thrown;
    }
}
