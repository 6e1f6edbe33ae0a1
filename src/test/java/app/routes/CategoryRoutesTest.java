/*
 * Walks a product category through create, count, rename and delete over the category routes, with
 * one product linked to it.
 */
package app.routes;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class CategoryRoutesTest extends OwnerSessionTest {

    @Test
    public void categoriesAreMadeCountedRenamedAndDeleted() throws Exception {
        String t = ownerToken();
        long snack = ok(call("POST", "/api/categories", "{\"name\":\"Snack\"}", t)).getLong("id");
        // Names are compared ignoring case, so snack duplicates Snack, and a name made of only a
        // space is refused as well.
        refused(400, call("POST", "/api/categories", "{\"name\":\"snack\"}", t));
        refused(400, call("POST", "/api/categories", "{\"name\":\" \"}", t));
        ok(call("POST", "/api/products", "{\"name\":\"Keripik\",\"category_id\":" + snack + "}", t));
        JSONObject row = byField(ok(call("GET", "/api/categories", null, t)).getJSONArray("items"), "id", snack);
        // count is the number of products in the category, one here.
        assertEquals(1, row.getLong("count"));

        ok(call("PUT", "/api/categories/" + snack, "{\"name\":\"Makanan Ringan\"}", t));
        assertEquals("Makanan Ringan", byField(ok(call("GET", "/api/categories", null, t)).getJSONArray("items"), "id", snack).getString("name"));
        refused(404, call("PUT", "/api/categories/999", "{\"name\":\"X\"}", t));

        // A category that still holds a product cannot be deleted; removing the only product, the
        // first item in the list, unblocks the delete.
        refused(400, call("DELETE", "/api/categories/" + snack, null, t));
        long product = ok(call("GET", "/api/products", null, t)).getJSONArray("items").getJSONObject(0).getLong("id");
        ok(call("DELETE", "/api/products/" + product, null, t));
        ok(call("DELETE", "/api/categories/" + snack, null, t));
        JSONArray left = ok(call("GET", "/api/categories", null, t)).getJSONArray("items");
        assertEquals(null, byField(left, "id", snack));
    }
}
