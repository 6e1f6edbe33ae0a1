package app.core;

public abstract class StockMoveTypes {
   /**
    * Display label of a stock_moves type, for the stock mutation report. Unknown types, and the
    * "-" that stands for a missing type, pass through unchanged.
    */
   public static final String label(String type) {
      if (type != null) {
         switch(type) {
         case "init":
            return "Stok awal";
         case "stock_init":
            return "Upload stok awal";
         case "stock_init_old":
            return "Upload stok awal (lama)";
         case "stock_init_undo":
            return "Hapus upload stok awal";
         case "adjust":
            return "Koreksi stok";
         case "purchase":
            return "Pembelian";
         case "void_purchase":
            return "Batal pembelian";
         case "sale":
            return "Penjualan";
         case "void_sale":
            return "Batal penjualan";
         default:
            break;
         }
      }
      return type;
   }
}
