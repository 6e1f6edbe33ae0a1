/*
 * One parsed row of a stock upload: the final fields are the values read for that row, and the
 * mutable fields start empty, to be set later with the matched product id, its current values, the
 * chosen action and a message.
 */
package app.routes;

public final class StockRow {
    public final int rowNumber;
    public final String code;
    public final String name;
    public final String barcode;
    public final String categoryName;
    public final Long price;
    public final Double avgCost;
    public final Long stock;
    public Long id;
    public Long currentStock;
    public String action;
    public String message;
    public String currentName;
    public Long currentPrice;
    public Double currentCost;

    public StockRow(int rowNumber, String code, String name, String barcode,
             String categoryName, Long price, Double avgCost, Long stock) {
        this.rowNumber = rowNumber;
        this.code = code;
        this.name = name;
        this.barcode = barcode;
        this.categoryName = categoryName;
        this.price = price;
        this.avgCost = avgCost;
        this.stock = stock;
        this.id = null;
        this.currentStock = null;
        // With the default of "update" a row is handled as an existing product unless action is
        // changed; StockInitTask inserts for any other value.
        this.action = "update";
        this.message = null;
        this.currentName = null;
        this.currentPrice = null;
        this.currentCost = null;
    }
}
