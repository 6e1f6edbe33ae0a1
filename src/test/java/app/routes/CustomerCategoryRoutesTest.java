package app.routes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.json.JSONArray;
import org.junit.Test;

public class CustomerCategoryRoutesTest extends OwnerSessionTest {

    @Test
    public void customerCategoriesAreListedWithCountsAndAdded() throws Exception {
        String t = ownerToken();
        JSONArray items = ok(call("GET", "/api/customer-categories", null, t)).getJSONArray("items");
        assertEquals(0, byField(items, "name", "Reseller").getLong("count"));
        JSONArray after = ok(call("POST", "/api/customer-categories", "{\"name\":\"  Grosir   Besar \"}", t)).getJSONArray("items");
        assertEquals(items.length() + 1, after.length());
        assertNotNull(byField(after, "name", "Grosir Besar"));
        refused(400, call("POST", "/api/customer-categories", "{\"name\":\"grosir besar\"}", t));
        refused(400, call("POST", "/api/customer-categories", "{\"name\":\"Umum\"}", t));
        refused(400, call("POST", "/api/customer-categories", "{}", t));
        assertEquals(after.length(), ok(call("GET", "/api/customer-categories", null, t)).getJSONArray("items").length());
    }
}
