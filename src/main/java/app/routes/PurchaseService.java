/*
 * Creates and reads purchases, builds a stock movement report for a period, and writes a sale.
 * create checks the request, hands the insert to a PurchaseWriter inside the app's transaction,
 * then reads the stored purchase back through getPurchase. getPurchase reshapes item rows and
 * attaches payments. stockReport derives each product's opening and closing stock by subtracting
 * summed stock_moves from its current stock. insertSale checks all input before inserting the
 * sale, its lines, stock moves, deposit entry, shipping expense and log row through the shared
 * database.
 */
package app.routes;

import app.actions.DatabaseHelper;
import app.core.AccountingQueries;
import app.core.ApiErrors;
import app.core.CurrencyFormat;
import app.core.DbMapUtils;
import app.core.DecimalRounding;
import app.core.DiscountTypeUtils;
import app.core.JsonAccess;
import app.core.StockMoveTypes;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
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
	/**
	 * Every query and write below goes through this handle's database, settings, ledger or
	 * transaction runner.
	 */
	public final AppDatabase app;

	/**
	 * Both branches of the switch store app the same way, so variant has no effect on the
	 * instance.
	 */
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
	 * All checks run before anything is written: method defaults to cash and must be cash or
	 * credit, at least one item object is needed, and credit needs a supplier name. The Number
	 * that runInTransaction returns from PurchaseWriter is the new purchase id, which is then read
	 * back, so the response has getPurchase's shape.
	 */
	public final LinkedHashMap create(JsonObject req, CurrentUser user, long now, boolean demo) {
		List items;
		String methodText = JsonAccess.getTrimmedString(req, "method");
		if (methodText == null) {
			methodText = "cash";
		}
		// Locale.ROOT lower-casing lets "CASH" or "Credit" pass, whatever the device locale.
		String method = methodText.toLowerCase(Locale.ROOT);
		if (!method.equals("cash") && !method.equals("credit")) {
			ApiErrors.throwBadRequest("Metode bayar pembelian harus cash atau credit");
			throw null;
		}
		JsonArray itemsArray = JsonAccess.getArray(req, "items");
		if (itemsArray != null) {
			ArrayList objects = new ArrayList();
			// Elements that are not JSON objects are dropped, so an array holding only numbers or
			// strings counts as empty and is refused below.
			for (JsonElement element : (List<JsonElement>) itemsArray) {
				JsonObject item = element instanceof JsonObject ? (JsonObject) element : null;
				if (item != null) {
					objects.add(item);
				}
			}
			items = objects;
		}
		else {
			items = CollectionsKt.emptyList();
		}
		if (items.isEmpty()) {
			ApiErrors.throwBadRequest("Belum ada barang yang dibeli");
			throw null;
		}
		String supplierName = JsonAccess.getTrimmedString(req, "supplier_name");
		// An empty supplier name becomes null, so a credit purchase sending "" is refused the same
		// as one without the field.
		if (supplierName == null || supplierName.length() <= 0) {
			supplierName = null;
		}
		if (method.equals("credit") && supplierName == null) {
			ApiErrors.throwBadRequest("Pembelian kredit wajib mengisi nama supplier");
			throw null;
		}
		LinkedHashMap purchase = getPurchase(((Number)this.app.runInTransaction(new PurchaseWriter(supplierName, items, req, method, this, now, demo, user))).longValue());
		return purchase;
	}

	/**
	 * Returns the purchase row plus its items ordered by id, its payable payments ordered by
	 * created_at then id, and a method_label. An unknown id ends in the not-found error before any
	 * item query.
	 */
	public final LinkedHashMap getPurchase(long id) {
		Map row = DbMapUtils.queryRow(this.app.database, "SELECT * FROM purchases WHERE id=?", new Object[] {id});
		if (row == null) {
			ApiErrors.throwNotFound("Pembelian tidak ditemukan");
			throw null;
		}
		LinkedHashMap purchase = new LinkedHashMap(row);
		ArrayList rows = this.app.database.query("SELECT * FROM purchase_items WHERE purchase_id=? ORDER BY id", new Object[] {id});
		ArrayList lines = new ArrayList(CollectionsKt.collectionSizeOrDefault(rows, 10));
		Iterator iterator = rows.iterator();
		while (iterator.hasNext()) {
			Map item = (Map)iterator.next();
			LinkedHashMap line = new LinkedHashMap(item);
			line.put("unit_cost", DecimalRounding.round(DbMapUtils.getDouble("unit_cost", item)));
			// Rows with a positive disc_pct but no disc_type get pct fields, and the discount is
			// what the line lost. For example, qty 3 at price 10000 with line_total 27000 gives
			// discount 3000, held at 0 or more.
			if (item.get("disc_type") == null && DbMapUtils.getDouble("disc_pct", item) > 0.0d) {
				line.put("disc_type", "pct");
				line.put("disc_value", DbMapUtils.getDouble("disc_pct", item));
				line.put("discount", Math.max(0L, DbMapUtils.getLong("qty", item) * DbMapUtils.getLong("price", item) - DbMapUtils.getLong("line_total", item)));
			}
			lines.add(line);
		}
		purchase.put("items", lines);
		purchase.put("payments", this.app.database.query("SELECT * FROM payable_payments WHERE purchase_id=? ORDER BY created_at, id", new Object[] {id}));
		Object method = purchase.get("method");
		purchase.put("method_label", AccountingQueries.paymentTypeLabel(method != null ? method.toString() : null));
		// When item_discount and total_discount are both zero or absent but discount_total is
		// positive, discount_total is shown as item_discount: discount_total 5000 gives
		// item_discount 5000.
		if (PurchaseService.longOrZero(purchase, "item_discount") == 0L && PurchaseService.longOrZero(purchase, "total_discount") == 0L && PurchaseService.longOrZero(purchase, "discount_total") > 0L) {
			purchase.put("item_discount", PurchaseService.longOrZero(purchase, "discount_total"));
		}
		return purchase;
	}

	/**
	 * A missing key, a null or any non-Number (such as the string "12") gives 0. A fractional
	 * Number is cut to a whole value by longValue.
	 */
	public static final long longOrZero(LinkedHashMap map, String key) {
		Object number;
		long value;

		Object raw = map.get(key);
		if (raw instanceof Number) {
			number = (Number)raw;
		}
		else {
			number = null;
		}
		if (number != null) {
			value = ((Number)number).longValue();
		}
		else {
			value = 0L;
		}
		return value;
	}

	/**
	 * Builds per-product open, in, out and close quantities, totals with open and close values at
	 * avg_cost, counts, and net quantity per move type. The filter "all", "empty", "in" or "out"
	 * chooses which products are listed. A null or other filter lists only products that moved
	 * within the period.
	 */
	public final LinkedHashMap stockReport(DatePeriod period, String filter) {
		// per produk: {sejak awal periode, setelah akhir periode, masuk, keluar}
		HashMap movesByProduct = new HashMap();
		// The seven parameters follow the placeholders in order: from, to, from, to, from, to,
		// from. since_from sums every move from the period start on, and after_to only those after
		// its end, so both are signed nets. Moves before from never reach any sum.
		for (Map row : this.app.database.query("SELECT product_id AS pid,\n                 SUM(CASE WHEN date>=? THEN qty ELSE 0 END) AS since_from,\n                 SUM(CASE WHEN date>? THEN qty ELSE 0 END) AS after_to,\n                 SUM(CASE WHEN date>=? AND date<=? AND qty>0 THEN qty ELSE 0 END) AS qin,\n                 SUM(CASE WHEN date>=? AND date<=? AND qty<0 THEN -qty ELSE 0 END) AS qout\n               FROM stock_moves WHERE date>=? GROUP BY product_id", new Object[] {period.getFrom(), period.getTo(), period.getFrom(), period.getTo(), period.getFrom(), period.getTo(), period.getFrom()})) {
			// Slots: 0 since_from, 1 after_to, 2 quantity in within the period, 3 quantity out as
			// a positive number.
			movesByProduct.put(Long.valueOf(DbMapUtils.getLong("pid", row)), new long[] {DbMapUtils.getLong("since_from", row), DbMapUtils.getLong("after_to", row), DbMapUtils.getLong("qin", row), DbMapUtils.getLong("qout", row)});
		}
		Map qtyByType = new LinkedHashMap();
		DatabaseHelper databaseHelper = this.app.database;
		// Each type's qty is a signed sum over the period, so a type with both in and out moves
		// shows only its net.
		for (Map typeRow : databaseHelper.query("SELECT type, SUM(qty) AS q FROM stock_moves WHERE date>=? AND date<=? GROUP BY type", new Object[] {period.getFrom(), period.getTo()})) {
			String type = DbMapUtils.getString("type", typeRow);
			if (type == null) {
				type = "-";
			}
			qtyByType.put(type, Long.valueOf(DbMapUtils.getLong("q", typeRow)));
		}
		// Every product is read, inactive ones included, sorted by name case-insensitively.
		// Skipping and filtering happen in the loop.
		ArrayList products = databaseHelper.query("SELECT p.id, p.code, p.name, p.stock, p.avg_cost, p.active, p.image, c.name AS category FROM products p\n               LEFT JOIN categories c ON c.id=p.category_id ORDER BY p.name COLLATE NOCASE", new Object[0]);
		ArrayList items = new ArrayList();
		// total stok awal, masuk, keluar, akhir
		long openTotal = 0L;
		long inTotal = 0L;
		long outTotal = 0L;
		long closeTotal = 0L;
		// nilai stok awal dan akhir
		double openValue = 0.0d;
		double closeValue = 0.0d;
		for (Map product : (ArrayList<Map>) products) {
			long productId = DbMapUtils.getLong("id", product);
			long[] moves = (long[]) movesByProduct.get(Long.valueOf(productId));
			long stock = DbMapUtils.getLong("stock", product);
			// Current stock minus the net since the start gives the stock at the start, and minus
			// the net after the end gives the stock at the end. Stock 50, +15 inside the period
			// and -5 after it gives since_from 10, after_to -5, open 40 and close 55.
			long open = stock - (moves != null ? moves[0] : 0L);
			long close = stock - (moves != null ? moves[1] : 0L);
			long qtyIn = (moves != null ? moves[2] : 0L);
			long qtyOut = (moves != null ? moves[3] : 0L);
			// An inactive product is left out of both the list and the totals only when it has no
			// in, no out and zero open and close stock.
			if (DbMapUtils.getLong("active", product) != 1L && qtyIn == 0L && qtyOut == 0L && open == 0L && close == 0L) continue;
			double avgCost = DbMapUtils.getDouble("avg_cost", product);
			openTotal += open;
			closeTotal += close;
			inTotal += qtyIn;
			outTotal += qtyOut;
			// Negative stock is valued as 0 rather than lowering the value. Open and close are
			// both priced at the product's current avg_cost.
			openValue += (double)Math.max(0L, open) * avgCost;
			closeValue += (double)Math.max(0L, close) * avgCost;
			// The totals above are summed before this choice, so the filter changes only which
			// rows are listed, never the totals.
			boolean listed = qtyIn != 0L || qtyOut != 0L;
			String mode = filter;
			if (mode != null) {
				switch (mode) {
					case "all": {
						listed = true;
						break;
					}
					case "empty": {
						listed = (close <= 0L);
						break;
					}
					case "in": {
						listed = (qtyIn > 0L);
						break;
					}
					case "out": {
						listed = (qtyOut > 0L);
						break;
					}
				}
			}
			if (listed) {
				// close_value is max(0, close) times avg_cost, rounded to a whole amount: close 3
				// at avg_cost 1250.4 gives 3751.
				items.add(MapsKt.linkedMapOf(new Pair[] {new Pair("id", Long.valueOf(productId)), new Pair("code", DbMapUtils.getString("code", product)), new Pair("name", DbMapUtils.getString("name", product)), new Pair("category", DbMapUtils.getString("category", product)), new Pair("image_url", AppDatabase.imageUrl(DbMapUtils.getString("image", product))), new Pair("open", Long.valueOf(open)), new Pair("in", Long.valueOf(qtyIn)), new Pair("out", Long.valueOf(qtyOut)), new Pair("close", Long.valueOf(close)), new Pair("avg_cost", DecimalRounding.round(avgCost)), new Pair("close_value", Long.valueOf(Math.round((double)Math.max(0L, close) * avgCost)))}));
			}
		}
		// moved counts every product read, including inactive ones skipped above, whose in or out
		// is nonzero. The counter check stops at int overflow.
		int moved;
		if (products.isEmpty()) {
			moved = 0;
		} else {
			moved = 0;
			Iterator iterator = products.iterator();
			while (iterator.hasNext()) {
				long[] productMoves = 
						(long[]) movesByProduct.get(Long.valueOf(DbMapUtils.getLong(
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
		// all counts products with active equal to 1, whatever their movement or the filter.
		int activeCount;
		if (products.isEmpty()) {
			activeCount = 0;
		} else {
			activeCount = 0;
			for (Map product : (ArrayList<Map>) products) {
				if (DbMapUtils.getLong("active", product) == 1L) {
					activeCount++;
					if (activeCount < 0) {
						CollectionsKt.throwCountOverflow();
						throw null;
					}
				}
			}
		}
		LinkedHashMap counts = MapsKt.linkedMapOf(new Pair[] {new Pair("moved", Integer.valueOf(moved)), new Pair("all", Integer.valueOf(activeCount))});
		Map periodMap = period.toQueryParams();
		LinkedHashMap totals = MapsKt.linkedMapOf(new Pair[] {new Pair("open", Long.valueOf(openTotal)), new Pair("in", Long.valueOf(inTotal)), new Pair("out", Long.valueOf(outTotal)), new Pair("close", Long.valueOf(closeTotal)), new Pair("open_value", Long.valueOf(Math.round(openValue))), new Pair("close_value", Long.valueOf(Math.round(closeValue)))});
		// by_type keeps the order in which types came from the query and adds a label for each
		// type.
		ArrayList byType = new ArrayList(qtyByType.size());
		Iterator typeIterator = qtyByType.entrySet().iterator();
		while (typeIterator.hasNext()) {
			Map.Entry entry = (Map.Entry) typeIterator.next();
			String type = (String) entry.getKey();
			long qty = ((Number) entry.getValue()).longValue();
			byType.add(MapsKt.linkedMapOf(new Pair[] {new Pair("type", type), new Pair("label", StockMoveTypes.label(type)), new Pair("qty", Long.valueOf(qty))}));
		}
		return MapsKt.linkedMapOf(new Pair[] {new Pair("period", periodMap), new Pair("items", items), new Pair("counts", counts), new Pair("total", totals), new Pair("by_type", byType)});
	}

	/**
	 * Writes one sale and returns its sales row id; DemoDataLoader.createSale runs it in its
	 * transaction and reads the sale back. Lines are priced at the product's price and cost at its
	 * avg_cost through DiscountCalculation, and every check runs before the first write. The line
	 * totals leave out the sale discount; net_sales is the lines' net minus it, and grand_total adds
	 * the shipping only when the customer pays it (shipping_by 'store' is booked as an expense).
	 * paid_amount includes the deposit part (deposit_used), which the receipt and loadSale take off
	 * again; a credit sale's paid_amount in the request is the part paid besides the deposit.
	 */
	public final long insertSale(JsonObject body, CurrentUser user, long now, boolean isDemo) {
		DatabaseHelper db = this.app.database;
		// The is_demo columns take 1 or 0, while the boolean isDemo goes to the stock and shipping
		// helpers.
		int demo = isDemo ? 1 : 0;
		String methodText = JsonAccess.getTrimmedString(body, "method");
		if (methodText == null) {
			methodText = "cash";
		}
		// createSale has already refused an unknown method and an empty cart.
		String method = methodText.toLowerCase(Locale.ROOT);
		ArrayList<JsonObject> items = new ArrayList<>();
		JsonArray itemsArray = JsonAccess.getArray(body, "items");
		// Non-object entries are dropped here too, so they neither fail nor add a line.
		if (itemsArray != null) {
			for (JsonElement element : (List<JsonElement>) itemsArray) {
				if (element instanceof JsonObject) {
					items.add((JsonObject) element);
				}
			}
		}
		// The customer's name and category are copied onto the sale, as the receipt and lists read them.
		Long customerId = JsonAccess.getLong(body, "customer_id");
		Map customer = null;
		if (customerId != null) {
			// An unknown customer_id fails with not-found before any product is read or any row
			// written.
			customer = DbMapUtils.queryRow(db, "SELECT * FROM customers WHERE id=?", customerId);
			if (customer == null) {
				ApiErrors.throwNotFound("Pelanggan tidak ditemukan");
				throw null;
			}
		}
		String customerName = customer != null ? DbMapUtils.getString("name", customer) : null;
		String customerCategory = customer != null ? DbMapUtils.getString("category", customer) : null;

		// Without allow_negative_stock, a product's quantity over all lines must be in stock.
		boolean allowNegative = Intrinsics.areEqual(this.app.getSetting("allow_negative_stock"), "1");
		ArrayList<DiscountCalculation> lines = new ArrayList<>(items.size());
		HashMap<Long, Long> cartQty = new HashMap<>();
		for (JsonObject item : items) {
			Long productId = JsonAccess.getLong(item, "product_id");
			if (productId == null) {
				ApiErrors.throwBadRequest("product_id wajib");
				throw null;
			}
			Map product = DbMapUtils.queryRow(db, "SELECT * FROM products WHERE id=?", productId);
			if (product == null) {
				ApiErrors.throwBadRequest("Barang #" + productId + " tidak ditemukan");
				throw null;
			}
			Long qtyObj = JsonAccess.getLong(item, "qty");
			long qty = qtyObj != null ? qtyObj.longValue() : 0L;
			if (qty <= 0L) {
				ConfigUtils.failWithMessage("Jumlah ", DbMapUtils.getString("name", product), " harus lebih dari 0");
				throw null;
			}
			Double discValue = JsonAccess.getDouble(item, "disc_value");
			lines.add(new DiscountCalculation(product, qty, DiscountTypeUtils.normalizeDiscountType(JsonAccess.getTrimmedString(item, "disc_type")), discValue != null ? discValue.doubleValue() : 0.0d));
			// cartQty adds the product's quantity over the lines seen so far, so split lines are
			// checked together. Lines of 3 and 4 against stock 6 pass the first and fail the
			// second with wanted 7.
			Long inCart = cartQty.get(productId);
			long wanted = qty + (inCart != null ? inCart.longValue() : 0L);
			cartQty.put(productId, wanted);
			long stock = DbMapUtils.getLong("stock", product);
			if (!allowNegative && wanted > stock) {
				ConfigUtils.failWithMessage("Stok ", DbMapUtils.getString("name", product), " tidak cukup (sisa " + stock + ")");
				throw null;
			}
		}
		long subtotal = 0L;
		long itemDiscount = 0L;
		double cogs = 0.0d;
		// subtotal and itemDiscount add up each DiscountCalculation's amounts. cogs sums avgCost
		// times quantity as a double and is stored unrounded.
		for (DiscountCalculation line : lines) {
			subtotal += line.subtotal;
			itemDiscount += line.discountAmount;
			cogs += line.avgCost * (double) line.quantity;
		}
		long netItems = subtotal - itemDiscount;

		// The sale discount takes DiscountCalculation's rule on the lines' net: a percentage held to
		// 0..100, an amount held to 0..net.
		String discType = DiscountTypeUtils.normalizeDiscountType(JsonAccess.getTrimmedString(body, "disc_type"));
		Double discValueObj = JsonAccess.getDouble(body, "disc_value");
		double discValue = discValueObj != null ? discValueObj.doubleValue() : 0.0d;
		long totalDiscount = 0L;
		if (Intrinsics.areEqual(discType, "pct")) {
			// Net 100000 with disc_value 10 gives 10000. Disc_value 150 counts as 100 and gives
			// 100000. A net at or below zero gives 0.
			totalDiscount = RangesKt.coerceIn(Math.round((double) netItems * Math.min(Math.max(discValue, 0.0d), 100.0d) / 100.0d), 0L, Math.max(netItems, 0L));
		} else if (Intrinsics.areEqual(discType, "rp")) {
			// An amount of 20000 on a net of 15000 is cut to 15000, and a negative amount becomes
			// 0.
			totalDiscount = RangesKt.coerceIn(Math.round(discValue), 0L, Math.max(netItems, 0L));
		}
		// A discount that comes out as 0 (no type, value 0 or an empty net) is stored with a null
		// disc_type and disc_value 0, whatever the request sent.
		if (totalDiscount == 0L) {
			discType = null;
			discValue = 0.0d;
		}
		Long shippingObj = JsonAccess.getLong(body, "shipping");
		long shipping = shippingObj != null ? shippingObj.longValue() : 0L;
		if (shipping < 0L) {
			ApiErrors.throwBadRequest("Ongkos kirim tidak boleh minus");
			throw null;
		}
		String shippingByText = JsonAccess.getTrimmedString(body, "shipping_by");
		// Any shipping_by other than "store", including none, counts as paid by the customer.
		String shippingBy = shippingByText != null && shippingByText.toLowerCase(Locale.ROOT).equals("store") ? "store" : "customer";
		long netSales = netItems - totalDiscount;
		// Net sales 90000 with shipping 10000 gives grand 100000 when the customer pays, and stays
		// 90000 when the store pays.
		long grandTotal = netSales + (shippingBy.equals("customer") ? shipping : 0L);

		// A deposit sale is paid wholly from the customer's deposit; other methods may use part of it.
		long depositUsed;
		if (method.equals("deposit")) {
			depositUsed = grandTotal;
		} else {
			Long depositObj = JsonAccess.getLong(body, "deposit_used");
			depositUsed = depositObj != null ? depositObj.longValue() : 0L;
		}
		// For a deposit sale this holds by construction. Other methods are refused for values such
		// as -1 or anything above grandTotal.
		if (depositUsed < 0L || depositUsed > grandTotal) {
			ConfigUtils.failWithMessage("Pemakaian deposit harus antara 0 dan total (", CurrencyFormat.formatRupiah(grandTotal), ")");
			throw null;
		}
		if (depositUsed > 0L) {
			if (customerId == null) {
				ApiErrors.throwBadRequest("Bayar dari deposit wajib memilih pelanggan");
				throw null;
			}
			// The balance is checked before anything is written, so a short balance leaves no
			// partial sale.
			long balance = this.app.ledger.depositBalance(customerId.longValue());
			if (depositUsed > balance) {
				ConfigUtils.failWithMessage("Saldo deposit tidak cukup (", CurrencyFormat.formatRupiah(balance), ")");
				throw null;
			}
		}
		// due is what the chosen method still has to settle after the deposit part.
		long due = grandTotal - depositUsed;
		long paidAmount = grandTotal;
		long cashReceived = 0L;
		long change = 0L;
		// With grand 50000 and deposit 20000, due is 30000. Cash_received 50000 gives change
		// 20000, and paid_amount stays 50000.
		if (method.equals("cash")) {
			// Without cash_received the cash is taken as exact.
			Long cashObj = JsonAccess.getLong(body, "cash_received");
			cashReceived = cashObj != null ? cashObj.longValue() : due;
			if (cashReceived < due) {
				ConfigUtils.failWithMessage("Uang tunai kurang dari total (", CurrencyFormat.formatRupiah(due), ")");
				throw null;
			}
			change = cashReceived - due;
		} else if (method.equals("credit")) {
			// The part paid now (DP) lies in 0..what the deposit leaves; the rest is receivable.
			Long paidObj = JsonAccess.getLong(body, "paid_amount");
			long downPayment = paidObj != null ? paidObj.longValue() : 0L;
			if (downPayment < 0L || downPayment > due) {
				ConfigUtils.failWithMessage("Jumlah dibayar harus antara 0 dan total (", CurrencyFormat.formatRupiah(due), ")");
				throw null;
			}
			// With grandTotal 100000, deposit 20000 and DP 30000, paid_amount is 50000 and
			// balance_due is 50000.
			paidAmount = downPayment + depositUsed;
		}
		// Every method other than credit keeps paidAmount at grandTotal, so balance_due is 0 for
		// them. Only credit leaves a receivable.
		long balanceDue = grandTotal - paidAmount;

		// The number uses prefix PJ and is reused as the reference on the stock moves, the deposit
		// note, the shipping text and the log.
		String no = AccountingQueries.nextDocumentNumber(this.app, "PJ", "sales", now);
		// status is fixed to 'done'. cash_received and change_amount stay 0 for every non-cash
		// method.
		long saleId = db.insert("INSERT INTO sales(no, date, created_at, user_id, user_name, customer_id, customer_name, customer_category, subtotal,\n                   item_discount, disc_type, disc_value, total_discount, shipping, shipping_by, grand_total, net_sales, cogs, method,\n                   paid_amount, cash_received, change_amount, balance_due, deposit_used, note, status, is_demo)\n                   VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,'done',?)", no, DateUtils.formatEpochMillis(now), now, user.userId, user.name, customerId, customerName, customerCategory, subtotal, itemDiscount, discType, discValue, totalDiscount, shipping, shippingBy, grandTotal, netSales, cogs, method, paidAmount, cashReceived, change, balanceDue, depositUsed, JsonAccess.getTrimmedString(body, "note"), demo);
		// Each line leaves stock as a negative "sale" move at the cost it is booked at; the void
		// gives the same quantity back at that unit_cost.
		for (DiscountCalculation line : lines) {
			long productId = DbMapUtils.getLong("id", line.product);
			// A line with no discount amount stores a null disc_type and disc_value 0, even if the
			// request named a type.
			String lineType = line.discountAmount > 0L ? line.discountType : null;
			db.insert("INSERT INTO sale_items(sale_id, product_id, code, name, qty, price, disc_type, disc_value, discount, line_total, unit_cost, is_demo)\n                   VALUES(?,?,?,?,?,?,?,?,?,?,?,?)", saleId, productId, DbMapUtils.getString("code", line.product), DbMapUtils.getString("name", line.product), line.quantity, line.unitPrice, lineType, lineType != null ? line.discountValue : 0.0d, line.discountAmount, line.netAmount, line.avgCost, demo);
			AccountingQueries.recordStockMove(this.app, productId, -line.quantity, "sale", line.avgCost, no, user.name, now, isDemo);
		}
		// The deposit part is a negative "sale" entry tied to the sale, which the void refunds.
		if (depositUsed > 0L) {
			// This entry has a null method, and its note is "Bayar" followed by the sale number.
			db.insert("INSERT INTO customer_deposits(customer_id, date, created_at, type, amount, method, sale_id, note, user_name, is_demo) VALUES(?,?,?,?,?,?,?,?,?,?)", customerId, DateUtils.formatEpochMillis(now), now, "sale", -depositUsed, null, saleId, "Bayar " + no, user.name, demo);
		}
		// Shipping the store pays is an expense tied to the sale, removed again by the void.
		if (shippingBy.equals("store")) {
			// The expense is booked for the full shipping amount, which is 0 when the store pays
			// but no shipping was sent.
			AccountingQueries.recordShippingExpense(this.app, shipping, "sale_shipping", saleId, "Ongkir penjualan " + no + (customerName != null ? " (" + customerName + ")" : ""), user.name, now, isDemo);
		}
		// Demo sales are not written to the activity log.
		if (!isDemo) {
			// The log text names the buyer "Umum" when no customer was chosen and adds the
			// method's label.
			db.insert("INSERT INTO activity_log(created_at, user_id, user_name, action, detail) VALUES(?,?,?,?,?)", now, user.userId, user.name, "penjualan", "Penjualan " + no + " " + CurrencyFormat.formatRupiah(grandTotal) + " ke " + (customerName != null ? customerName : "Umum") + " (" + AccountingQueries.paymentTypeLabel(method) + ")");
		}
		return saleId;
	}
}
