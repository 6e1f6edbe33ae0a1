/*
 * Holds one product import row. The final fields are the parsed input values, and
 * ProductImportTask treats their nulls as absent. The mutable fields record how the row was
 * matched. Status starts as "new"; ProductImportTask updates rows whose status is "update", using
 * productId, and inserts all others.
 */
package app.routes;

import java.util.ArrayList;
import java.util.List;

public final class ProductRow {
    public final int rowNumber;
    public final String code;
    public final String barcode;
    public final String name;
    public final String categoryName;
    public final Long price;
    public final Double avgCost;
    public final Long stock;
    public Long productId;
    public String status;
    public String note;
    public String error;
    public final List<String> changes;
    public String oldName;
    public Long oldStock;

    public ProductRow(
            int rowNumber,
            String code,
            String barcode,
            String name,
            String categoryName,
            Long price,
            Double avgCost,
            Long stock
    ) {
        this.rowNumber = rowNumber;
        this.code = code;
        this.barcode = barcode;
        this.name = name;
        this.categoryName = categoryName;
        this.price = price;
        this.avgCost = avgCost;
        this.stock = stock;
        this.productId = null;
        this.status = "new";
        this.note = null;
        this.error = null;
        // Each row gets its own empty list of changes.
        this.changes = new ArrayList();
        this.oldName = null;
        this.oldStock = null;
    }
}
