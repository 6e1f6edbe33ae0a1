/*
 * Checks the customer-category routes for listing, adding, renaming and deleting, each of which
 * answers with the full category list and a customer count for each category.
 */
package app.routes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.json.JSONArray;
import org.junit.Test;

public class CustomerCategoryRoutesTest extends OwnerSessionTest {

    @Test
    public void customerCategoriesAreListedWithCountsAddedRenamedAndDeleted() throws Exception {
        String t = ownerToken();
        JSONArray items = ok(call("GET", "/api/customer-categories", null, t)).getJSONArray("items");
        assertEquals(0, byField(items, "name", "Reseller").getLong("count"));
        // Spaces are trimmed and runs of spaces collapse, so the stored name becomes Grosir Besar.
        JSONArray after = ok(call("POST", "/api/customer-categories", "{\"name\":\"  Grosir   Besar \"}", t)).getJSONArray("items");
        assertEquals(items.length() + 1, after.length());
        assertNotNull(byField(after, "name", "Grosir Besar"));
        // Duplicates are found ignoring case, Umum and a missing name are refused as well, and the
        // count check that follows shows none of the three was added.
        refused(400, call("POST", "/api/customer-categories", "{\"name\":\"grosir besar\"}", t));
        refused(400, call("POST", "/api/customer-categories", "{\"name\":\"Umum\"}", t));
        refused(400, call("POST", "/api/customer-categories", "{}", t));
        assertEquals(after.length(), ok(call("GET", "/api/customer-categories", null, t)).getJSONArray("items").length());

        ok(call("POST", "/api/customers", "{\"name\":\"Budi\",\"category\":\"Reseller\"}", t));
        // The old name is matched ignoring case, and its customers move to the new name, so the
        // new category counts the one customer.
        JSONArray renamed = ok(call("PUT", "/api/customer-categories", "{\"old\":\"reseller\",\"name\":\"Toko\"}", t)).getJSONArray("items");
        assertEquals(null, byField(renamed, "name", "Reseller"));
        assertEquals(1, byField(renamed, "name", "Toko").getLong("count"));
        // Deleting a category that still has customers needs move_to; with it, the customer moves
        // to the existing Agen category, matched ignoring case, and the list shrinks by one.
        refused(400, call("DELETE", "/api/customer-categories?name=Toko", null, t));
        JSONArray moved = ok(call("DELETE", "/api/customer-categories?name=toko&move_to=agen", null, t)).getJSONArray("items");
        assertEquals(after.length() - 1, moved.length());
        assertEquals(null, byField(moved, "name", "Toko"));
        assertEquals(1, byField(moved, "name", "Agen").getLong("count"));
    }
}
