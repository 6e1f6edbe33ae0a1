/*
 * Exercises the store's low-level query helpers and two accounting queries directly against the
 * test database held by the base class. DbMapUtils reads one row into an ordered map and turns
 * column values into text, long or double, giving zero or null where a value or row is missing.
 * AccountingQueries.recordStockMove updates a product's stock and logs the move in one call.
 * nextDocumentNumber builds the next per-day document number from the rows already stored in the
 * named table.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import app.actions.DatabaseHelper;
import app.routes.ApiException;
import app.routes.DateUtils;

import id.sr12.kasir.AppTestBase;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Map;

import org.junit.Test;

/** app.core's query rules on the app's own SQLite store database. */
public class CoreStoreTest extends AppTestBase {

    /**
     * Inserts a product whose code and name are built from the stock value, so two calls with the
     * same stock in one test would give identical codes; returns the new row id.
     */
    private long product(long stock) {
        return app.database.insert("INSERT INTO products(code, name, stock) VALUES(?,?,?)", "P" + stock, "Barang " + stock, stock);
    }

    @Test
    public void queryHelpersReadFirstRowAndTreatNoRowAsZero() {
        DatabaseHelper db = app.database;
        long id = product(4);
        // The literal columns test each kind of value without extra tables, and the key order
        // asserted next shows that the row map keeps SELECT order.
        Map<String, Object> row = DbMapUtils.queryRow(db, "SELECT name, stock, 2.9 AS f, '12' AS t, NULL AS n FROM products WHERE id=?", id);
        assertEquals("[name, stock, f, t, n]", row.keySet().toString());
        assertEquals("Barang 4", DbMapUtils.getString("name", row));
        assertEquals("4", DbMapUtils.getString("stock", row));
        assertNull(DbMapUtils.getString("n", row));
        // getLong truncates rather than rounds (2.9 becomes 2), parses numeric text ('12' becomes
        // 12), and yields 0 for text that is not a number or for a key that is absent.
        assertEquals(2L, DbMapUtils.getLong("f", row));
        assertEquals(12L, DbMapUtils.getLong("t", row));
        assertEquals(12.0, DbMapUtils.getDouble("t", row), 0);
        assertEquals(0L, DbMapUtils.getLong("name", row));
        assertEquals(0.0, DbMapUtils.getDouble("missing", row), 0);
        // A query that matches no row gives null, not an empty map.
        assertNull(DbMapUtils.queryRow(db, "SELECT * FROM products WHERE id=?", id + 1));

        assertEquals(2L, DbMapUtils.queryLong(db, "SELECT 2.9"));
        // Only the first column of the first row counts: the extra 9 is ignored and the stock of 4
        // comes back.
        assertEquals(4L, DbMapUtils.queryLong(db, "SELECT stock, 9 FROM products WHERE id=?", id));
        assertEquals(0L, DbMapUtils.queryLong(db, "SELECT stock FROM products WHERE id=?", id + 1));
        assertEquals(2.5, DbMapUtils.queryDouble(db, "SELECT ?", 2.5), 0);
        assertEquals(0.0, DbMapUtils.queryDouble(db, "SELECT NULL"), 0);
        // Unlike getDouble on the row map, queryDouble does not parse text, so '7' reads as 0.0,
        // just like NULL or no row.
        assertEquals(0.0, DbMapUtils.queryDouble(db, "SELECT '7'"), 0);
        assertEquals(0.0, DbMapUtils.queryDouble(db, "SELECT stock FROM products WHERE id=?", id + 1), 0);
    }

    @Test
    public void stockMoveChangesStockAndWritesTheMove() {
        long id = product(10);
        // Built from a local time in the system zone, so the move's date column, derived from this
        // instant, lands on the calendar day asserted below.
        long at = LocalDateTime.of(2024, 3, 5, 9, 30).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        // A move of -3 on a stock of 10 leaves 7, and the last argument marks the move as demo
        // data, stored as is_demo=1.
        AccountingQueries.recordStockMove(app, id, -3, "sale", 1500.5, "PJ-1", "kasir", at, true);
        assertEquals(7L, DbMapUtils.queryLong(app.database, "SELECT stock FROM products WHERE id=?", id));
        assertEquals(at, DbMapUtils.queryLong(app.database, "SELECT updated_at FROM products WHERE id=?", id));
        Map<String, Object> move = DbMapUtils.queryRow(app.database,
                "SELECT product_id, date, created_at, type, qty, stock_after, unit_cost, ref, user_name, is_demo FROM stock_moves");
        assertEquals("{product_id=" + id + ", date=2024-03-05, created_at=" + at
                + ", type=sale, qty=-3, stock_after=7, unit_cost=1500.5, ref=PJ-1, user_name=kasir, is_demo=1}", move.toString());

        // A move for an id with no product must throw a 404 ApiException, and the count check
        // after the block shows no row was written for it.
        try {
            AccountingQueries.recordStockMove(app, id + 1, 5, "adjust", 0, null, "kasir", at, false);
            fail("a move on a missing product was written");
        } catch (ApiException e) {
            assertEquals(404, e.statusCode);
        }
        assertEquals(1L, DbMapUtils.queryLong(app.database, "SELECT COUNT(*) FROM stock_moves"));
    }

    @Test
    public void documentNumbersCountUpPerDay() {
        // Set one minute before midnight, so now + 60_000 falls on the next day and starts that
        // day's sequence.
        long now = LocalDateTime.of(2024, 3, 5, 23, 59).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        // With no rows yet the sequence starts at 0001; the number is the prefix, a two-digit
        // year, month and day, then a four-digit counter.
        assertEquals("PJ-240305-0001", AccountingQueries.nextDocumentNumber(app, "PJ", "sales", now));
        for (String no : new String[] {"PJ-240305-0009", "PJ-240305-0041", "PJ-240306-0100", "PB-240305-0500"}) {
            app.database.insert("INSERT INTO sales(no, date, created_at) VALUES(?,?,?)", no, DateUtils.formatEpochMillis(now), now);
        }
        // The next number is the day's highest counter plus one (41 + 1 = 42), not the row count
        // plus one, and rows for another day or another prefix are skipped.
        assertEquals("PJ-240305-0042", AccountingQueries.nextDocumentNumber(app, "PJ", "sales", now));
        assertEquals("PJ-240306-0101", AccountingQueries.nextDocumentNumber(app, "PJ", "sales", now + 60_000));
        // Each prefix is looked up in its own table, so the PB row stored in sales does not move
        // the purchases sequence.
        assertEquals("PB-240305-0001", AccountingQueries.nextDocumentNumber(app, "PB", "purchases", now));
    }
}
