package app.routes;

import app.actions.DatabaseHelper;
import app.core.AccountingQueries;
import app.core.ApiErrors;
import app.core.DbMapUtils;
import app.core.DecimalRounding;
import app.core.JsonAccess;
import app.core.StockMoveTypes;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class PurchaseService {
	public final AppDatabase app;

	public PurchaseService(AppDatabase app, int variant) {
		switch (variant) {
			case 1:
				this.app = app;
				return;
			default:
				this.app = app;
				return;
		}
	}

	/**
	 * Validates the request, writes the purchase in one transaction, then re-reads it by the id
	 * the transaction returns, so the response has the stored shape.
	 */
	public final LinkedHashMap create(JsonObject req, CurrentUser user, long now, boolean demo) {
		List items;
		String str = JsonAccess.getTrimmedString(req, "method");
		// A missing method defaults to cash, and Locale.ROOT keeps the lowercasing independent of
		// the default locale.
		if (str == null) {
			str = "cash";
		}
		String lowerCase = str.toLowerCase(Locale.ROOT);
		if (!lowerCase.equals("cash") && !lowerCase.equals("credit")) {
			ApiErrors.throwBadRequest("Metode bayar pembelian harus cash atau credit");
			throw null;
		}
		JsonArray itemsArray = JsonAccess.getArray(req, "items");
		if (itemsArray != null) {
			ArrayList arrayList = new ArrayList();
			// Entries that are not JSON objects are dropped silently, so an array holding only
			// such entries fails the emptiness check below.
			for (JsonElement element : (List<JsonElement>) itemsArray) {
				JsonObject item = element instanceof JsonObject ? (JsonObject) element : null;
				if (item != null) {
					arrayList.add(item);
				}
			}
			items = arrayList;
		}
		else {
			items = CollectionsKt.emptyList();
		}
		if (items.isEmpty()) {
			ApiErrors.throwBadRequest("Belum ada barang yang dibeli");
			throw null;
		}
		String supplierName = JsonAccess.getTrimmedString(req, "supplier_name");
		// An empty supplier name counts as absent.
		if (supplierName == null || supplierName.length() <= 0) {
			supplierName = null;
		}
		// Credit purchases need a supplier; cash purchases may have none.
		if (lowerCase.equals("credit") && supplierName == null) {
			ApiErrors.throwBadRequest("Pembelian kredit wajib mengisi nama supplier");
			throw null;
		}
		LinkedHashMap action = getPurchase(((Number)this.app.runInTransaction(new PurchaseWriter(supplierName, items, req, lowerCase, this, now, demo, user))).longValue());
		return action;
	}

	public final LinkedHashMap getPurchase(long id) {
		Map row = DbMapUtils.queryRow(this.app.database, "SELECT * FROM purchases WHERE id=?", new Object[] {id});
		if (row == null) {
			ApiErrors.throwNotFound("Pembelian tidak ditemukan");
			throw null;
		}
		LinkedHashMap linkedHashMap = new LinkedHashMap(row);
		ArrayList rows = this.app.database.query("SELECT * FROM purchase_items WHERE purchase_id=? ORDER BY id", new Object[] {id});
		ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(rows, 10));
		Iterator iterator = rows.iterator();
		while (iterator.hasNext()) {
			Map item = (Map)iterator.next();
			LinkedHashMap linkedHashMap2 = new LinkedHashMap(item);
			linkedHashMap2.put("unit_cost", DecimalRounding.round(DbMapUtils.getDouble("unit_cost", item)));
			// Rows with no disc_type but a positive disc_pct get a percent discount added. Its
			// amount is qty*price minus line_total, floored at 0: qty 3, price 10000, line_total
			// 27000 gives 3000.
			if (item.get("disc_type") == null && DbMapUtils.getDouble("disc_pct", item) > 0.0d) {
				linkedHashMap2.put("disc_type", "pct");
				linkedHashMap2.put("disc_value", DbMapUtils.getDouble("disc_pct", item));
				linkedHashMap2.put("discount", Math.max(0L, DbMapUtils.getLong("qty", item) * DbMapUtils.getLong("price", item) - DbMapUtils.getLong("line_total", item)));
			}
			arrayList.add(linkedHashMap2);
		}
		linkedHashMap.put("items", arrayList);
		// Ordering by created_at then id keeps payments with equal timestamps in a stable order.
		linkedHashMap.put("payments", this.app.database.query("SELECT * FROM payable_payments WHERE purchase_id=? ORDER BY created_at, id", new Object[] {id}));
		Object obj = linkedHashMap.get("method");
		linkedHashMap.put("method_label", AccountingQueries.paymentTypeLabel(obj != null ? obj.toString() : null));
		// item_discount is copied from discount_total only when item and total discounts are both
		// zero.
		if (PurchaseService.longOrZero(linkedHashMap, "item_discount") == 0L && PurchaseService.longOrZero(linkedHashMap, "total_discount") == 0L && PurchaseService.longOrZero(linkedHashMap, "discount_total") > 0L) {
			linkedHashMap.put("item_discount", PurchaseService.longOrZero(linkedHashMap, "discount_total"));
		}
		return linkedHashMap;
	}

	/**
	 * Missing or non-numeric values read as 0; fractional numbers are truncated by longValue.
	 */
	public static final long longOrZero(LinkedHashMap linkedHashMap, String str) {
		Object obj;
		long value;

		Object obj2 = linkedHashMap.get(str);
		if (obj2 instanceof Number) {
			obj = (Number)obj2;
		}
		else {
			obj = null;
		}
		if (obj != null) {
			value = ((Number)obj).longValue();
		}
		else {
			value = 0L;
		}
		return value;
	}

	public final LinkedHashMap stockReport(DatePeriod period, String filter) {
		// per produk: {sejak awal periode, setelah akhir periode, masuk, keluar}
		HashMap linkedHashMap = new HashMap();
		// Stock before the period is current stock minus every move dated from its start. Stock
		// after it is current stock minus every move dated after its end. With stock 50, moves
		// since from totalling +20 and +5 of them after to, open is 30 and close is 45. qout is
		// made positive.
		for (Map row : (ArrayList<Map>) this.app.database.query("SELECT product_id AS pid,\n                 SUM(CASE WHEN date>=? THEN qty ELSE 0 END) AS since_from,\n                 SUM(CASE WHEN date>? THEN qty ELSE 0 END) AS after_to,\n                 SUM(CASE WHEN date>=? AND date<=? AND qty>0 THEN qty ELSE 0 END) AS qin,\n                 SUM(CASE WHEN date>=? AND date<=? AND qty<0 THEN -qty ELSE 0 END) AS qout\n               FROM stock_moves WHERE date>=? GROUP BY product_id", new Object[] {period.getFrom(), period.getTo(), period.getFrom(), period.getTo(), period.getFrom(), period.getTo(), period.getFrom()})) {
			linkedHashMap.put(Long.valueOf(DbMapUtils.getLong("pid", row)), new long[] {DbMapUtils.getLong("since_from", row), DbMapUtils.getLong("after_to", row), DbMapUtils.getLong("qin", row), DbMapUtils.getLong("qout", row)});
		}
		Map linkedHashMap2 = new LinkedHashMap();
		DatabaseHelper databaseHelper = this.app.database;
		for (Map row2 : (ArrayList<Map>) databaseHelper.query("SELECT type, SUM(qty) AS q FROM stock_moves WHERE date>=? AND date<=? GROUP BY type", new Object[] {period.getFrom(), period.getTo()})) {
			String str = DbMapUtils.getString("type", row2);
			if (str == null) {
				str = "-";
			}
			linkedHashMap2.put(str, Long.valueOf(DbMapUtils.getLong("q", row2)));
		}
		ArrayList arrayList2 = databaseHelper.query("SELECT p.id, p.code, p.name, p.stock, p.avg_cost, p.active, p.image, c.name AS category FROM products p\n               LEFT JOIN categories c ON c.id=p.category_id ORDER BY p.name COLLATE NOCASE", new Object[0]);
		ArrayList sortedArguments = new ArrayList();
		// total stok awal, masuk, keluar, akhir
		long openTotal = 0L;
		long values = 0L;
		long dup = 0L;
		long closeTotal = 0L;
		// nilai stok awal dan akhir
		double echWhoUpdate = 0.0d;
		double securityChangeRule = 0.0d;
		for (Map searchProduct : (ArrayList<Map>) arrayList2) {
			long productId = DbMapUtils.getLong("id", searchProduct);
			// Products with no moves since the period start have open and close equal to current
			// stock.
			long[] moves = (long[]) linkedHashMap.get(Long.valueOf(productId));
			long stock = DbMapUtils.getLong("stock", searchProduct);
			long keWill = stock - (moves != null ? moves[0] : 0L);
			long keWill2 = stock - (moves != null ? moves[1] : 0L);
			long foodSetting = (moves != null ? moves[2] : 0L);
			long outputPlace = (moves != null ? moves[3] : 0L);
			// Inactive products are dropped only when every figure is zero.
			if (DbMapUtils.getLong("active", searchProduct) != 1L && foodSetting == 0L && outputPlace == 0L && keWill == 0L && keWill2 == 0L) continue;
			double catchesSpamAttacks = DbMapUtils.getDouble("avg_cost", searchProduct);
			// Totals cover every product not skipped above, whatever the filter.
			openTotal += keWill;
			closeTotal += keWill2;
			values += foodSetting;
			dup += outputPlace;
			// Negative stock adds no value.
			echWhoUpdate += (double)Math.max(0L, keWill) * catchesSpamAttacks;
			securityChangeRule += (double)Math.max(0L, keWill2) * catchesSpamAttacks;
			// With no filter or an unrecognised one, only products moved in the period are listed.
			boolean cInvolve = foodSetting != 0L || outputPlace != 0L;
			String mode = filter;
			if (mode != null) {
				switch (mode) {
					case "all": {
						cInvolve = true;
						break;
					}
					case "empty": {
						cInvolve = (keWill2 <= 0L);
						break;
					}
					case "in": {
						cInvolve = (foodSetting > 0L);
						break;
					}
					case "out": {
						cInvolve = (outputPlace > 0L);
						break;
					}
				}
			}
			if (cInvolve) {
				// Row close_value is rounded per product while the total is rounded once, so the
				// rows may not sum to it exactly.
				sortedArguments.add(MapsKt.linkedMapOf(new Pair[] {new Pair("id", Long.valueOf(productId)), new Pair("code", DbMapUtils.getString("code", searchProduct)), new Pair("name", DbMapUtils.getString("name", searchProduct)), new Pair("category", DbMapUtils.getString("category", searchProduct)), new Pair("image_url", AppDatabase.imageUrl(DbMapUtils.getString("image", searchProduct))), new Pair("open", Long.valueOf(keWill)), new Pair("in", Long.valueOf(foodSetting)), new Pair("out", Long.valueOf(outputPlace)), new Pair("close", Long.valueOf(keWill2)), new Pair("avg_cost", DecimalRounding.round(catchesSpamAttacks)), new Pair("close_value", Long.valueOf(Math.round((double)Math.max(0L, keWill2) * catchesSpamAttacks)))}));
			}
		}
		int moved;
		if (arrayList2.isEmpty()) {
			moved = 0;
		} else {
			moved = 0;
			Iterator iterator = arrayList2.iterator();
			while (iterator.hasNext()) {
				long[] productMoves = 
						(long[]) linkedHashMap.get(Long.valueOf(DbMapUtils.getLong(
								"id", (Map) iterator.next())));
				boolean isMovedThisInterval = productMoves != null &&
						(productMoves[2] != 0 || productMoves[3] != 0);
				if (isMovedThisInterval) {
					moved++;
					if (moved < 0) {
						CollectionsKt.throwCountOverflow();
						throw null;
					}
				}
			}
		}
		int activeCount;
		if (arrayList2.isEmpty()) {
			activeCount = 0;
		} else {
			activeCount = 0;
			for (Map productForLoop : (ArrayList<Map>) arrayList2) {
				// Counts active products across the full list, including those the filter hides.
				if (DbMapUtils.getLong("active", productForLoop) == 1L) {
					activeCount++;
					if (activeCount < 0) {
						CollectionsKt.throwCountOverflow();
						throw null;
					}
				}
			}
		}
		LinkedHashMap linkedHashMap3 = MapsKt.linkedMapOf(new Pair[] {new Pair("moved", Integer.valueOf(moved)), new Pair("all", Integer.valueOf(activeCount))});
		Map periodMap = period.toQueryParams();
		LinkedHashMap totals = MapsKt.linkedMapOf(new Pair[] {new Pair("open", Long.valueOf(openTotal)), new Pair("in", Long.valueOf(values)), new Pair("out", Long.valueOf(dup)), new Pair("close", Long.valueOf(closeTotal)), new Pair("open_value", Long.valueOf(Math.round(echWhoUpdate))), new Pair("close_value", Long.valueOf(Math.round(securityChangeRule)))});
		ArrayList byType = new ArrayList(linkedHashMap2.size());
		Iterator typeIterator = linkedHashMap2.entrySet().iterator();
		// by_type sums signed quantities per move type within the period; a null type is grouped
		// under "-".
		while (typeIterator.hasNext()) {
			Map.Entry entry = (Map.Entry) typeIterator.next();
			String sResolveType = (String) entry.getKey();
			long qty = ((Number) entry.getValue()).longValue();
			byType.add(MapsKt.linkedMapOf(new Pair[] {new Pair("type", sResolveType), new Pair("label", StockMoveTypes.label(sResolveType)), new Pair("qty", Long.valueOf(qty))}));
		}
		return MapsKt.linkedMapOf(new Pair[] {new Pair("period", periodMap), new Pair("items", sortedArguments), new Pair("counts", linkedHashMap3), new Pair("total", totals), new Pair("by_type", byType)});
	}
}
